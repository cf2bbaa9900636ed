// Stand-in for the form platform: one row of a DataSet, columns by name (case-insensitive).
package kd.bos.algo;

public interface Row {

    /** The column's value as a Long, or null for SQL NULL. */
    Long getLong(String column);
}
