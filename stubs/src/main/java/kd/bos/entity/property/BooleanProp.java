/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return value instanceof Boolean ? value : value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
