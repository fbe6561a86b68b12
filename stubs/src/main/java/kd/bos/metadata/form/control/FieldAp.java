/* Stand-in for the host platform's API. */
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.Field;

/** The layout item of a field; createControl describes it for a container. */
public class FieldAp {
    private String key;
    private String fieldId;
    private LocaleString name;
    private boolean fireUpdEvt;
    private Tips ctlTips;
    private Field field;

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("fieldId", fieldId);
        control.put("name", name == null ? null : name.toString());
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("tips", ctlTips == null ? null : ctlTips.getContent().toString());
        control.put("fieldType", field == null ? null : field.getClass().getSimpleName());
        control.put("mustInput", field != null && field.isMustInput());
        return control;
    }
}
