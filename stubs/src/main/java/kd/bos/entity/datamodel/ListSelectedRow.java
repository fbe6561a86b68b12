/* Stand-in for the host platform's API. */
package kd.bos.entity.datamodel;

/** A row chosen in a list, known by its primary key. */
public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
