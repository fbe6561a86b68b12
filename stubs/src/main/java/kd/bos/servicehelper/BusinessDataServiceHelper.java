/* Stand-in for the host platform's API. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Loads whole data objects from the in-memory store. */
public class BusinessDataServiceHelper {

    /**
     * Returns the stored rows themselves with every field and ignores fields, whereas the platform
     * loads fresh objects holding only the named fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.find(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        MemoryStore.query(entity, filters).forEach(r -> map.put(r.getPkValue(), r));
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return MemoryStore.newObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
