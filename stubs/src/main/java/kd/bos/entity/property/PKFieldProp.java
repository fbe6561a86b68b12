/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return number(value, Long.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
