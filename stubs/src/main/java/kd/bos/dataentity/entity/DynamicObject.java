/* Stand-in for the host platform's API. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;

/**
 * A map of values typed by its entity type. A base-data property holds the referenced object or
 * its id (loaded from the store when read); "a.b" follows references and "x_id" gives a base-data
 * property's id.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private IDataEntityProperty property(String name) {
        return type == null ? null : type.getProperty(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            IDataEntityProperty p = property(name);
            if (v != null && p instanceof BasedataProp && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                return MemoryStore.find(((BasedataProp) p).getBaseEntityId(), v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && property(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object v = values.get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        if (type instanceof MainEntityType && ((MainEntityType) type).getEntry(name) != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            values.put(name, rows);
            return rows;
        }
        // A name the type lacks gives null here, unlike the platform's DynamicObject, which throws
        // for a property its type does not define.
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
