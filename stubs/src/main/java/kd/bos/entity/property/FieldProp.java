/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;
    private Object defaultValue;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    static Object number(Object value, Class<?> type) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        return type == Long.class ? (Object) d.longValue() : type == Integer.class ? (Object) d.intValue() : d;
    }
}
