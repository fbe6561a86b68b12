package kd.fi.iep.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;

/**
 * The application, business object and operation combos (bussiness, oper) of the execution
 * scheme dialogs, and the operation parameter definitions (gl_intelloper_param).
 */
public class IntellExecSchemaUtil {
    private static final String BUSSINESS = "bussiness";
    private static final String OPER = "oper";

    /** The entity behind a form: the form metadata's entity when it names one, else the form itself. */
    public static String getRealEntity(String form) {
        JSONObject meta = EntityMetadataCache.getMeta(form);
        String entity = meta == null ? null : meta.getString("entity");
        return entity == null || entity.isEmpty() ? form : entity;
    }

    /** Fills the bussiness combo with the business objects of the application (caption name, value number). */
    public static void setBussinessComnoByData(String appId, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObjectCollection objs = QueryServiceHelper.query("bos_entityobject", "id,number,name",
                new QFilter[] {new QFilter("bizappid", "=", appId)});
        for (DynamicObject obj : objs) {
            String name = obj.getString("name");
            items.add(new ComboItem(new LocaleString(name == null || name.isEmpty() ? obj.getString("number") : name),
                    obj.getString("number")));
        }
        setItems(view, BUSSINESS, items);
    }

    /** After the application changed: clears bussiness and oper and refills the combos for the new application. */
    public static void setBussinessComnoByData(PropertyChangedArgs e, IFormView view) {
        view.getModel().setValue(BUSSINESS, null);
        view.getModel().setValue(OPER, null);
        setItems(view, OPER, new ArrayList<>());
        Object app = e.getChangeSet()[0].getNewValue();
        if (app instanceof DynamicObject) {
            setBussinessComnoByData(String.valueOf(((DynamicObject) app).getPkValue()), view);
        } else {
            setItems(view, BUSSINESS, new ArrayList<>());
        }
    }

    /** Fills the oper combo with the business object's operations (caption name, value key); returns its entity. */
    public static String setOperComboByData(String bussiness, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
        if (ops != null) {
            for (Map<String, Object> op : ops) {
                String key = (String) op.get("key");
                items.add(new ComboItem(new LocaleString(FormDesignDao.getOperationNameWithVoucher(bussiness, key)), key));
            }
        }
        setItems(view, OPER, items);
        return getRealEntity(bussiness);
    }

    /** After the business object changed: clears oper and refills its combo for the new object. */
    public static void setOperComboListOperByData(PropertyChangedArgs e, IFormView view) {
        view.getModel().setValue(OPER, null);
        Object bussiness = e.getChangeSet()[0].getNewValue();
        if (bussiness == null || bussiness.toString().isEmpty()) {
            setItems(view, OPER, new ArrayList<>());
        } else {
            setOperComboByData(bussiness.toString(), view);
        }
    }

    /** The operation parameter definitions (gl_intelloper_param) that meet the filters. */
    public static List<DynamicParamModel> getParamList(QFilter[] filters) {
        List<DynamicParamModel> models = new ArrayList<>();
        DynamicObject[] defs = BusinessDataServiceHelper.load("gl_intelloper_param",
                "bizapp,bussiness,oper,entryentity.number,entryentity.name,entryentity.type,entryentity.mustinput,entryentity.paramval",
                filters);
        for (DynamicObject def : defs) {
            DynamicParamModel model = new DynamicParamModel();
            model.setUniqueKey(DynamicParamModel.getUniqueKey(def.getString("bizapp"), def.getString(BUSSINESS), def.getString(OPER)));
            for (DynamicObject row : def.getDynamicObjectCollection("entryentity")) {
                ParamEntry param = new ParamEntry();
                param.setNumber(row.getString("number"));
                param.setName(row.getString("name"));
                param.setType(row.getString("type"));
                param.setMustinput(row.getBoolean("mustinput"));
                param.setParamval(row.getString("paramval"));
                model.getParams().add(param);
            }
            models.add(model);
        }
        return models;
    }

    /** Whether the operation is of type generatevoucher. */
    public static boolean isGenerateVoucherOperation(String entity, String oper) {
        return isOperationType(entity, oper, "generatevoucher");
    }

    /** Whether the operation is of type pushandsave. */
    public static boolean isPushandsaveOperation(String entity, String oper) {
        return isOperationType(entity, oper, "pushandsave");
    }

    private static boolean isOperationType(String entity, String oper, String type) {
        if (entity == null || oper == null) {
            return false;
        }
        Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entity, oper);
        return op != null && type.equals(op.get("type"));
    }

    private static void setItems(IFormView view, String key, List<ComboItem> items) {
        Control control = view.getControl(key);
        if (control instanceof ComboEdit) {
            ((ComboEdit) control).setComboItems(items);
        }
    }
}
