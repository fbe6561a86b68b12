package kd.fi.iep.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.iep.dao.FormDesignDao;

/**
 * Keeps the base rows and shows each row's business object (bussiness, an entity number) and
 * operation (oper, an operation key) by their names; a code without a name is kept.
 */
public class BussinessAndOperProviderNew extends ListDataProvider {

    public BussinessAndOperProviderNew(IFormView view) {
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            // 单行失败不影响其他行
            try {
                String bussiness = row.getString("bussiness");
                if (bussiness != null && !bussiness.isEmpty()) {
                    row.set("oper", FormDesignDao.getOperationNameWithVoucher(bussiness, row.getString("oper")));
                    row.set("bussiness", FormDesignDao.getFormNameWithPeriodClose(bussiness, null));
                }
            } catch (Exception e) {
                // 获取名称失败，保持原始编码
            }
        }
        return rows;
    }
}
