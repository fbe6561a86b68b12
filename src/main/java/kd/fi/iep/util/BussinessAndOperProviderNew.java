package kd.fi.iep.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.iep.dao.FormDesignDao;

/**
 * Keeps the base rows and shows each row's business object (bussiness, an entity number) and
 * operation (oper, an operation key) by their names; a code without a name is kept.
 */
public class BussinessAndOperProviderNew extends ListDataProvider {
    private final IFormView view;

    public BussinessAndOperProviderNew(IFormView view) {
        this.view = view;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            // 单行失败不影响其他行
            try {
                Object value = row.get("bussiness");
                String bussiness = value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                        : value == null ? null : value.toString();
                if (bussiness == null || bussiness.isEmpty()) {
                    continue;
                }
                String oper = row.getString("oper");
                if (oper != null && !oper.isEmpty()) {
                    row.set("oper", FormDesignDao.getOperationNameWithVoucher(bussiness, oper));
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType(bussiness);
                String name = type == null ? null : type.getDisplayName().toString();
                if (name != null && !name.isEmpty()) {
                    row.set("bussiness", name);
                }
            } catch (Exception e) {
                // 获取名称失败，保持原始编码
            }
        }
        return rows;
    }
}
