package kd.fi.iep.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;

public class FormDesignDao {

    /**
     * The display name of a form in the current language; the form number itself when the form
     * is unknown or has no name. appId is not needed to find a form (form numbers are unique).
     */
    public static String getFormNameWithPeriodClose(String formNumber, String appId) {
        JSONObject meta = EntityMetadataCache.getMeta(formNumber);
        String name = meta == null ? null : LocaleString.of(meta.get("name")).getLocaleValue();
        return name == null || name.isEmpty() ? formNumber : name;
    }

    /**
     * The display name of an operation of an entity in the current language; the operation code
     * when the operation is unknown or has no name (null when oper is null).
     */
    public static String getOperationNameWithVoucher(String entity, String oper) {
        if (entity == null || oper == null) {
            return oper;
        }
        Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entity, oper);
        Object name = op == null ? null : op.get("name");
        if (name instanceof Map) {
            name = ((Map<?, ?>) name).get(Lang.get().name());
        }
        return name == null || name.toString().isEmpty() ? oper : name.toString();
    }
}
