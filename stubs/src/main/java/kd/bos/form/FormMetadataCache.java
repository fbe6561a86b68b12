/* Stand-in for the host platform's API. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    /** The list filter metadata of a form: its FilterContainer as JSON text, when it has one. */
    public static Map<String, Object> getFilterMeta(String formId) {
        Map<String, Object> meta = new HashMap<>();
        JSONObject form = EntityMetadataCache.getMeta(formId);
        if (form != null && form.get("filter") != null) {
            meta.put("FilterContainer", form.getJSONObject("filter").toJSONString());
        }
        return meta;
    }
}
