/* Stand-in for the host platform's API. */
package kd.bos.entity.filter;

/** A row of a built filter. */
public class FilterRow {
    private final FilterResult filterResult;

    FilterRow(FilterResult filterResult) {
        this.filterResult = filterResult;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
