/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.Objects;

/** One value of a filter row; numbers are equal by amount, so 1 and 1L read back from JSON match. */
public class FilterValue {
    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private static Object key(Object v) {
        try {
            return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
        } catch (NumberFormatException e) {
            return v;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterValue && Objects.equals(key(value), key(((FilterValue) o).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
