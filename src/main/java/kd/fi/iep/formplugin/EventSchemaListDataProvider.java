/*
 * A list data provider that keeps the base query's rows but rewrites each row's srcoper code into
 * a readable label before returning them.
 */
package kd.fi.iep.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.mvc.list.ListDataProvider;

public class EventSchemaListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            // Each row is handled in its own try block, so a failure on one row leaves the other
            // rows labelled.
            try {
                DynamicObject srcBussiness = row.getDynamicObject("srcbussiness");
                String srcOper = row.getString("srcoper");
                if (srcBussiness != null && srcOper != null && !srcOper.isEmpty()) {
                    String entityNumber = srcBussiness.getString("number");
                    // Operation metadata is looked up by the source entity's number and the
                    // operation code; a null result leaves the code unchanged.
                    Map<String, Object> operInfo = EntityMetadataCache.getDataEntityOperate(entityNumber, srcOper);
                    if (operInfo != null) {
                        Object nameObj = operInfo.get("name");
                        String operName;
                        // The name may be a map keyed by language name; for example, code save
                        // with the name Save becomes Save-save, while a missing name keeps just
                        // save.
                        if (nameObj instanceof Map) {
                            Object val = ((Map<?, ?>) nameObj).get(Lang.get().name());
                            operName = val != null ? val + "-" + srcOper : srcOper;
                        } else {
                            operName = nameObj != null ? nameObj + "-" + srcOper : srcOper;
                        }
                        row.set("srcoper", operName);
                    }
                }
            } catch (Exception e) {
                // 获取操作名称失败，保持原始操作编码
            }
        }
        return rows;
    }

}
