/* Stand-in for the host platform's API. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** User act: opens the lookup of this field; the listeners shape its list parameter. */
    public BeforeF7SelectEvent openF7() {
        ListShowParameter parameter = new ListShowParameter();
        String ref = ((BasedataProp) getProperty()).getBaseEntityId();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(ref);
        parameter.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), parameter, ref, getKey());
        listeners.forEach(l -> l.beforeF7Select(evt));
        return evt;
    }
}
