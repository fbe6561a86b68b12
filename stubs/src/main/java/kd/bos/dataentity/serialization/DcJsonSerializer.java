/* Stand-in for the host platform's API. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.domainmodel.DomainModelBinder;

/**
 * Turns a bean into a plain map and back, handed on to fastjson. Built with a list of types, it
 * reads a map back as the class of the first type (one made by OrmUtils.getDataEntityType);
 * otherwise it gives back a plain copy of the map.
 */
public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(DomainModelBinder binder) {
        this.types = new ArrayList<>();
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types == null ? new ArrayList<>() : types;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object option) {
        return obj == null ? null : (Map<String, Object>) SerializationUtils.plain(JSON.parse(JSON.toJSONString(obj)));
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        if (map == null) {
            return null;
        }
        if (!types.isEmpty() && types.get(0) instanceof OrmUtils.BeanType) {
            return JSON.parseObject(JSON.toJSONString(map), ((OrmUtils.BeanType) types.get(0)).getJavaClass());
        }
        return SerializationUtils.plain(map);
    }
}
