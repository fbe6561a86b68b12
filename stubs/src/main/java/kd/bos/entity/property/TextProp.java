/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
