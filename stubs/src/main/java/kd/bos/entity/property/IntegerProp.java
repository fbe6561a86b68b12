/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    private String dataScope;
    private BigDecimal max;
    private BigDecimal min;

    @Override
    public Object convert(Object value) {
        return number(value, Integer.class);
    }

    @Override
    public Object getDefaultValue() {
        Object v = convert(super.getDefaultValue());
        return v == null ? 0 : v;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }
}
