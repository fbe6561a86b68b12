/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** The QFilter of one row and its texts: {field name, readable "caption compare values", compare-type id}. */
public class FilterResult {
    private final QFilter qFilter;
    private final String[] filterGroup;

    FilterResult(QFilter qFilter, String[] filterGroup) {
        this.qFilter = qFilter;
        this.filterGroup = filterGroup;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] getFilterGroup() {
        return filterGroup;
    }
}
