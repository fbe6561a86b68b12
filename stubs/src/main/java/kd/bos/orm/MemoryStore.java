/* Stand-in for the host platform's API. */
package kd.bos.orm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store: one list of data objects per entity, filled from the JSON file
 * &lt;entity&gt;.json (an array of records) in the folder named by the system property iep.data, and
 * by the saves the code makes.
 */
public class MemoryStore {
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Long> SEQUENCES = new HashMap<>();

    /** Forgets every row and sequence, so the next read loads the data folder again. */
    public static synchronized void reset() {
        TABLES.clear();
        SEQUENCES.clear();
    }

    /**
     * Rows live only in this process: an entity's list is filled from its JSON file on first use
     * (and stays empty when iep.data is unset or the file is absent), and it is never written
     * back, whereas the platform reads and writes its database.
     */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = TABLES.get(entity);
        if (rows == null) {
            rows = new ArrayList<>();
            TABLES.put(entity, rows);
            String dir = System.getProperty("iep.data");
            Path file = dir == null ? null : Path.of(dir, entity + ".json");
            if (file != null && Files.exists(file)) {
                try {
                    JSONArray records = JSON.parseArray(Files.readString(file, StandardCharsets.UTF_8));
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                    for (Object r : records) {
                        rows.add(fromJson(type, (JSONObject) r));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return rows;
    }

    /** Adds records given as JSON to an entity's rows. */
    public static void insert(String entity, String jsonArray) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSON.parseArray(jsonArray).forEach(r -> rows(entity).add(fromJson(type, (JSONObject) r)));
    }

    private static DynamicObject fromJson(EntityType type, JSONObject record) {
        DynamicObject obj = new DynamicObject(type);
        record.forEach((k, v) -> {
            EntryType entry = type instanceof MainEntityType ? ((MainEntityType) type).getEntry(k) : null;
            IDataEntityProperty p = type == null ? null : type.getProperty(k);
            if (entry != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((JSONArray) v).forEach(r -> rows.add(fromJson(entry, (JSONObject) r)));
                obj.set(k, rows);
            } else if (p instanceof BasedataProp && ((BasedataProp) p).isMulti()) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                ((JSONArray) v).forEach(id -> refs.add(find(((BasedataProp) p).getBaseEntityId(), id)));
                obj.set(k, refs);
            } else {
                obj.set(k, p instanceof BasedataProp ? (v instanceof Integer ? (Object) ((Integer) v).longValue() : v)
                        : p instanceof DynamicProperty ? ((DynamicProperty) p).convert(v) : v);
            }
        });
        return obj;
    }

    /** A new data object of the type with its default values; a user field defaulting to "currentUser" gets the current user. */
    public static DynamicObject newObject(EntityType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object def = dp.getDefaultValue();
            if (dp instanceof UserProp && "currentUser".equals(def)) {
                obj.set(p.getName(), RequestContext.get().getCurrUserId());
            } else if (dp instanceof BasedataProp && ((BasedataProp) dp).isMulti()) {
                obj.set(p.getName(), new DynamicObjectCollection());
            } else {
                obj.set(p.getName(), dp instanceof BasedataProp ? def : dp.convert(def));
            }
        }
        if (type instanceof MainEntityType) {
            ((MainEntityType) type).getEntries().forEach(e -> obj.set(e.getName(), new DynamicObjectCollection()));
        }
        return obj;
    }

    public static DynamicObject find(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        for (DynamicObject row : rows(entity)) {
            if (String.valueOf(id).equals(String.valueOf(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            boolean ok = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                ok &= f == null || f.match(row);
            }
            if (ok) {
                result.add(row);
            }
        }
        return result;
    }

    /** Saves a copy of the object under its entity, replacing the row with the same id. */
    public static synchronized void save(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((k, v) -> copy.set(k, v instanceof DynamicObjectCollection ? new DynamicObjectCollection((DynamicObjectCollection) v) : v));
        List<DynamicObject> rows = rows(obj.getDataEntityType().getName());
        rows.removeIf(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(obj.getPkValue())));
        rows.add(copy);
    }

    /**
     * Ids count up per table from 100001 (the first call gives 100000 + 1) and start again after
     * reset. The platform's id generation does not hand out such per-table counts.
     */
    public static synchronized long nextId(String table) {
        long next = SEQUENCES.getOrDefault(table, 100000L) + 1;
        SEQUENCES.put(table, next);
        return next;
    }
}
