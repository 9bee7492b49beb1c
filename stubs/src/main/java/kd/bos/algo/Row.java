// Stand-in for the host platform: a row of a DataSet.
package kd.bos.algo;

/**
 * A row of a DataSet; columns by label, case-insensitive.
 */
public interface Row {

    Object get(String label);

    /** The value as text, null stays null. */
    String getString(String label);

    /** The value as a Long, null stays null. */
    Long getLong(String label);
}
