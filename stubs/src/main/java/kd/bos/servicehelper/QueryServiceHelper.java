/* Stand-in for the host platform's API. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Queries the in-memory store; rows are flattened to the selected field names, a row per entry row when a field goes through an entry. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /**
     * orderBys is ignored here, so rows keep the store's order, whereas the platform's query sorts
     * by it.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String[] names = fields.split(",");
        String entry = null;
        for (String n : names) {
            String head = n.trim().split("\\.")[0];
            entry = type != null && type.getEntry(head) != null ? head : entry;
        }
        for (DynamicObject row : MemoryStore.query(entity, filters)) {
            List<DynamicObject> subRows = new ArrayList<>();
            if (entry != null) {
                subRows.addAll(row.getDynamicObjectCollection(entry));
            }
            if (subRows.isEmpty()) {
                subRows.add(null);
            }
            for (DynamicObject sub : subRows) {
                DynamicObject flat = new DynamicObject(null);
                for (String n : names) {
                    n = n.trim();
                    Object v = entry != null && n.startsWith(entry + ".")
                            ? (sub == null ? null : sub.get(n.substring(entry.length() + 1))) : row.get(n);
                    flat.set(n, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(flat);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBys) {
        return query(entity, fields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * orderBys is ignored here as well, and close() does nothing.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.stream().<Row>map(r -> r::getString).iterator();
            }

            @Override
            public void close() {
            }
        };
    }
}
