/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The rows of a filter grid; a plain bean that goes to JSON and back. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterCondition && filterRow.equals(((FilterCondition) o).filterRow);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filterRow);
    }

    @Override
    public String toString() {
        return "FilterCondition" + filterRow;
    }
}
