package wisdom.xml.db;

import java.util.Hashtable;

/**
 * Reads the columns of a row that XMLFile returns.
 */
public class DB {

    /**
     * The column's value, or null when the row has no such column.
     */
    public static String getString(String column, Hashtable row) {
        return (String) row.get(column);
    }
}
