/* Stand-in for the host platform's API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.control.events.FilterGridF7CloseCallBackListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/** A grid of filter rows on the fields of an entity; its value is the state's condition. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<FilterGridF7CloseCallBackListener> f7CloseListeners = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }

    /** Sets the grid's value, which is the state's condition; null gives an empty condition. */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.setState(filterCondition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addFilterGridF7CloseCallBackListeners(FilterGridF7CloseCallBackListener listener) {
        f7CloseListeners.add(listener);
    }

    /** The user opens the lookup of a row's base-data field: each listener sees the same event. */
    public BeforeF7SelectEvent openF7(String fieldName, String refEntityId) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, null, new ListShowParameter(), refEntityId, fieldName);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        return evt;
    }

    /** The user closes that lookup with these rows; a listener's exception reaches the caller. */
    public void closeF7(ListSelectedRowCollection rows) {
        FilterGridF7CloseCallBackEvent evt = new FilterGridF7CloseCallBackEvent(this, rows);
        for (FilterGridF7CloseCallBackListener listener : new ArrayList<>(f7CloseListeners)) {
            listener.f7CloseCallBack(evt);
        }
    }

    /** What the grid holds: its filter condition, never null. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }
}
