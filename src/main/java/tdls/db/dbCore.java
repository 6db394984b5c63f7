/*
 * Holds uncached static readers that run raw SQL on a caller-owned connection and return the first
 * column of the first row as an Integer, an int or a String. Each one closes its statement, which
 * under JDBC also closes the result set, prints any exception and returns the default instead of
 * throwing.
 */
package tdls.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class dbCore
{

    /**
     * Returns null for no row, SQL NULL or failure, which lets callers tell those cases apart from
     * a stored 0.
     */
    public static Integer getInteger_(Connection sqlConn, String SQL)
    {
        Integer returner = null;

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    returner = new Integer(rs.getInt(1));
                    if(rs.wasNull())
                        {
                            returner = null;
                        }
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                e.printStackTrace();
            }
        return returner;
    }


    /**
     * Returns 0 for no row, SQL NULL or failure, so a real 0 looks the same as those cases.
     */
    public static int getNumber_(Connection sqlConn, String SQL)
    {
        int returner = 0;

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    returner = rs.getInt(1);
                    if(rs.wasNull())
                        {
                            returner = 0;
                        }
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                e.printStackTrace();
            }
        return returner;
    }

    /**
     * Returns null for no row, SQL NULL or failure.
     */
    public static  String getString_(Connection sqlConn, String SQL)
    {
        String returner=null;

        Statement stmt = null;
        try {
            stmt = sqlConn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL);
            if(rs.next())
                {
                    returner = rs.getString(1);
                    if(rs.wasNull())
                        {
                            returner = null;
                        }
                }
            stmt.close();
        }
        catch (Exception e)
            {
                try { if (stmt != null) stmt.close(); } catch (Exception ce) {}
                e.printStackTrace();
            }
        return returner;
    }
}
