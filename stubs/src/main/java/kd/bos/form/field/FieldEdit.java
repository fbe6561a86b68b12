/* Stand-in for the host platform's API. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The editor of a field, bound to the model property of the same key. */
public class FieldEdit extends Control {
    private boolean focus;

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getKey());
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public void setEnable(String style, boolean enable, int rowIndex) {
        getView().setEnable(enable, getKey());
    }
}
