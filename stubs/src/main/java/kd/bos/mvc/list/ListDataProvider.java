/* Stand-in for the host platform's API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Gives a list its rows: copies of the list entity's stored objects that meet the list's filters. */
public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<DynamicObject> found = MemoryStore.query(entityType.getName(), qFilters.toArray(new QFilter[0]));
        for (int i = start; i < found.size() && rows.size() < limit; i++) {
            DynamicObject row = new DynamicObject(entityType);
            row.getValues().putAll(found.get(i).getValues());
            rows.add(row);
        }
        return rows;
    }
}
