/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Gives FilterBuilder the values of a row: by default the row's own values, in order. */
public class DefaultFilterValueSetter {

    public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
        List<Object> values = new ArrayList<>();
        for (FilterValue v : simpleFilterRow.getValue()) {
            values.add(v.getValue());
        }
        return values;
    }
}
