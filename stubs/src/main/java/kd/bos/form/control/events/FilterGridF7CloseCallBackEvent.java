/* Stand-in for the host platform's API. */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Sent when a lookup opened from a filter grid row closes with the chosen rows. */
public class FilterGridF7CloseCallBackEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public FilterGridF7CloseCallBackEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getRows() {
        return rows;
    }
}
