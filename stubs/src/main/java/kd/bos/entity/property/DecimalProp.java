/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return number(value, null);
    }
}
