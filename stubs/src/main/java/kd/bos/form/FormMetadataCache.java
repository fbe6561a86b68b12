/* Stand-in for the host platform's API. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    /** The list filter metadata of a form: its FilterContainer as JSON text, when it has one. */
    public static Map<String, Object> getFilterMeta(String formId) {
        Map<String, Object> meta = new HashMap<>();
        JSONObject form = EntityMetadataCache.getMeta(formId);
        if (form != null && form.get("filter") != null) {
            JSONObject filter = JSON.parseObject(form.getJSONObject("filter").toJSONString());
            // Every item carries a caption: one the file leaves out is its field's display name.
            MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
            for (Object group : list(filter)) {
                for (Object o : list((JSONObject) group)) {
                    JSONObject item = (JSONObject) o;
                    IDataEntityProperty p = type == null ? null : type.findProperty(item.getString("FieldName").split("\\.")[0]);
                    item.putIfAbsent("Caption", p == null ? new LocaleString(item.getString("FieldName")) : p.getDisplayName());
                }
            }
            meta.put("FilterContainer", filter.toJSONString());
        }
        return meta;
    }

    private static JSONArray list(JSONObject o) {
        return o.getJSONArray("Items") == null ? new JSONArray() : o.getJSONArray("Items");
    }
}
