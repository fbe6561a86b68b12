/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** A built filter: its rows, and the whole condition as one QFilter (null when no row applies). */
public class FilterObject {
    private final List<FilterRow> filterRows;
    private final QFilter qFilter;

    FilterObject(List<FilterRow> filterRows, QFilter qFilter) {
        this.filterRows = filterRows;
        this.qFilter = qFilter;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
