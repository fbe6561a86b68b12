/* Stand-in for the host platform's API. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** Sent before a lookup opens, from a base-data field or from a filter grid row. */
public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final String refEntityId;
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter,
            String refEntityId, String fieldName) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.refEntityId = refEntityId;
        this.fieldName = fieldName;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
