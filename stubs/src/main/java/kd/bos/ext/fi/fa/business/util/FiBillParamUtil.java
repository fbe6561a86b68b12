/* Stand-in for the host platform's API. */
package kd.bos.ext.fi.fa.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Reads parameter values (fa_billparam: number, value and its scope) from the store; unset gives null or the default. */
public class FiBillParamUtil {

    private static String value(String key, List<QFilter> scope) {
        List<QFilter> filters = new ArrayList<>(scope == null ? List.of() : scope);
        filters.add(new QFilter("number", "=", key));
        List<DynamicObject> rows = MemoryStore.query("fa_billparam", filters.toArray(new QFilter[0]));
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    public static Integer getIntegerValue(String appId, String formId, String key, Object org) {
        String v = value(key, null);
        return v == null || v.isEmpty() ? null : Integer.valueOf(v);
    }

    public static String getStringValue(String appId, String formId, String key, Object org, boolean fromCache) {
        return value(key, null);
    }

    public static boolean getBooleanValue(String appId, String formId, String key, List<QFilter> scope) {
        return Boolean.parseBoolean(value(key, scope));
    }
}
