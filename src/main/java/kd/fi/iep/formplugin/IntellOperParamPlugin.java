/*
 * The operation parameter form gl_intellfoper_param: the custom param operParam (a
 * DynamicParamModel as JSON) gives a field per parameter, named uniqueKey + parameter number,
 * filled with the parameter's saved value.
 */
package kd.fi.iep.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;

/**
 * Both handlers re-read operParam, so the fields registered in getEntityType and the values set in
 * afterCreateNewData follow the same uniqueKey + number rule. A form opened without operParam, or
 * with no params, keeps its original entity type and data.
 */
public class IntellOperParamPlugin extends AbstractFormPlugin {

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        DynamicParamModel model = getParamModel();
        if (model == null || model.getParams() == null) {
            return;
        }
        MainEntityType type;
        // Fields are added to a clone, so the original entity type is left as it was; the extended
        // type takes effect only through setNewEntityType below.
        try {
            type = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        for (ParamEntry param : model.getParams()) {
            // Any type other than exactly "bigint", including null or "BigInt", gets a text field.
            FieldProp prop = "bigint".equals(param.getType()) ? new BigIntProp() : new TextProp();
            // Example: uniqueKey app1_demo_bill_audit and number p1 give the field
            // app1_demo_bill_auditp1. Two params with the same number in one model would get the
            // same name.
            String name = model.getUniqueKey() + param.getNumber();
            prop.setName(name);
            prop.setAlias(name);
            prop.setDisplayName(new LocaleString(param.getName() == null ? param.getNumber() : param.getName()));
            prop.setMustInput(param.isMustinput());
            type.registerSimpleProperty(prop);
        }
        e.setNewEntityType(type);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicParamModel model = getParamModel();
        if (model == null || model.getParams() == null) {
            return;
        }
        // 回显已保存的参数值
        for (ParamEntry param : model.getParams()) {
            // A null value is skipped, so the field keeps its default; an empty string is still
            // set.
            if (param.getParamval() != null) {
                getModel().setValue(model.getUniqueKey() + param.getNumber(), param.getParamval());
            }
        }
    }

    private DynamicParamModel getParamModel() {
        Object json = getView().getFormShowParameter().getCustomParam("operParam");
        return json == null ? null : SerializationUtils.fromJsonString(json.toString(), DynamicParamModel.class);
    }
}
