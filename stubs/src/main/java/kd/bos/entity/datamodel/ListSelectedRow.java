// Stand-in for the host platform: one row picked in a list form.
package kd.bos.entity.datamodel;

/**
 * A row the user picked in a list, known by its primary key.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
