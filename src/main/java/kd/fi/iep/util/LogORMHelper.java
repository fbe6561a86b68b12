package kd.fi.iep.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogORMHelper {

    /**
     * Rows of the entity with the given fields that meet the filters, from row start (0 = first)
     * and at most limit rows.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int start) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, fields, filters);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < all.size() && rows.size() < limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
