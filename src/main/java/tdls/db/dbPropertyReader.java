/*
 * Reads named properties through stored-procedure calls kept in one PropStat per Connection, so
 * each connection's calls are prepared once and then reused. A static Hashtable maps each
 * connection to its PropStat. The constructor creates that table, so at least one dbPropertyReader
 * must be constructed before any static getter runs. disposeStatement drops a connection's entry,
 * and the next getter call builds a fresh one. The getters come in a general family returning
 * strings and an image family returning numbers, each with zero to three integer filters, each
 * form bound to its own reused statement and returning null after an SQLException.
 */
package tdls.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import tdls.utils.ExceptionHandler;

public class dbPropertyReader {

	private boolean initialized = false;
	private Connection sconn;
    /**
     * Static and shared by every instance; the first constructor creates it.
     */
    static Hashtable statements = null;

    /**
     * The argument is ignored. Only the first construction creates the shared table, and later
     * ones keep its entries.
     */
    public dbPropertyReader(Object p) {
        if (statements == null)
            statements = new Hashtable();
    }


	/**
	 * Function for get general property getting statement for connection
	 */
	private static PropStat getPropStat(Connection sconn) throws SQLException {
        // Creates and stores the PropStat for a connection on first use. The check-then-put relies
        // on its only callers, the class-synchronized getters, to keep two threads from building
        // two PropStats for one connection.
        PropStat s = (PropStat) statements.get(sconn);
        if (s != null)
            return s;
        s = new PropStat(sconn);
        statements.put(sconn, s);
        return s;
    }

    public static void disposeStatement(Connection sconn) {

            // Only the mapping is removed; whatever the PropStat holds is not closed here.
            statements.remove(sconn);

    }

	/**
	 *
	 * Synchronized function for general property getting function with no filters
	 */
	public static synchronized String getGeneralProperty(Connection sconn, String pr) {
		// Synchronized on the class, so that calls through any reader do not interleave on the
		// shared statements.
		try {
            PropStat s = getPropStat(sconn);
			// Parameters are cleared first because the same statement object serves every call on
			// this connection, and inputs from the previous call must not carry over.
			s.cstmtGetGenerProperty0.clearParameters();
			s.cstmtGetGenerProperty0.registerOutParameter(1,Types.VARCHAR);
			s.cstmtGetGenerProperty0.setString(2, pr);
			s.cstmtGetGenerProperty0.execute();
			// Parameter 1 holds the returned property value; a SQL NULL comes back as a null
			// String.
			return s.cstmtGetGenerProperty0.getString(1);
		} catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getGenerProperty0");
			return null;
		}
	}


	/**
	 *
	 * Synchronized function for general property getting function with one filter ID
	 */
	public static synchronized String getGeneralProperty(Connection sconn, String pr,
			int anyID) {
		try {
            PropStat s = getPropStat(sconn);
			s.cstmtGetGenerProperty1.clearParameters();
			s.cstmtGetGenerProperty1.registerOutParameter(1,Types.VARCHAR);
			s.cstmtGetGenerProperty1.setString(2, pr);
			// The single filter goes to parameter 3, right after the property name.
			s.cstmtGetGenerProperty1.setInt(3, anyID);
			s.cstmtGetGenerProperty1.execute();
			return s.cstmtGetGenerProperty1.getString(1);
		} catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getGenerProperty1");
			return null;
		}
	}


	/**
	 *
	 * Synchronized function for general property getting functions with ID and Type filters
	 */
	public static synchronized String getGeneralProperty(Connection sconn, String pr,
			int anyID, int subType) {
		try {
            PropStat s = getPropStat(sconn);
			s.cstmtGetGenerProperty2.clearParameters();
			s.cstmtGetGenerProperty2.registerOutParameter(1,Types.VARCHAR);
			s.cstmtGetGenerProperty2.setString(2, pr);
			// Filters are bound in reverse of the argument order: subType goes to parameter 3 and
			// anyID to parameter 4.
			s.cstmtGetGenerProperty2.setInt(3, subType);
			s.cstmtGetGenerProperty2.setInt(4, anyID);
			s.cstmtGetGenerProperty2.execute();
			return s.cstmtGetGenerProperty2.getString(1);
		} catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getGenerProperty2");
			return null;
		}
	}



	/**
	 *
	 * Synchronized function for general property getting function with SubID, ID and Type filters
	 */
	public static synchronized String getGeneralProperty(Connection sconn, String pr,
			int anyID, int subType, int subSubType) {
		try {
            PropStat s = getPropStat(sconn);
			s.cstmtGetGenerProperty3.clearParameters();
			s.cstmtGetGenerProperty3.registerOutParameter(1,Types.VARCHAR);
			s.cstmtGetGenerProperty3.setString(2, pr);
			// Bound innermost first: subSubType to 3, subType to 4, anyID to 5. Example: anyID 7,
			// subType 2 and subSubType 1 bind 1, 2, 7.
			s.cstmtGetGenerProperty3.setInt(3, subSubType);
			s.cstmtGetGenerProperty3.setInt(4, subType);
			s.cstmtGetGenerProperty3.setInt(5, anyID);
			s.cstmtGetGenerProperty3.execute();
			return s.cstmtGetGenerProperty3.getString(1);
		} catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getGenerProperty3");
			return null;
		}
    }


	/**
	 *
	 * Synchronized function for image property getting function with no filters
	 */
	public static synchronized Integer getImageProperty(Connection sconn, String pr) {
		try {
            PropStat s = getPropStat(sconn);
			s.cstmtGetImageProperty0.clearParameters();
			s.cstmtGetImageProperty0.registerOutParameter(1,Types.NUMERIC);
			s.cstmtGetImageProperty0.setString(2, pr);
			s.cstmtGetImageProperty0.execute();
			// getInt turns a SQL NULL into 0, so the image getters return Integer 0 for a missing
			// value and null only after an SQLException.
			return new Integer(s.cstmtGetImageProperty0.getInt(1));
		} catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getImageProperty0");
			return null;
		}
	}


    /**
     *
     * Synchronized function for image property getting function with one filter ID
     */
    public static synchronized Integer getImageProperty(Connection sconn, String pr,
            int anyID) {
        try {
            PropStat s = getPropStat(sconn);
            s.cstmtGetImageProperty1.clearParameters();
            s.cstmtGetImageProperty1.registerOutParameter(1,Types.NUMERIC);
            s.cstmtGetImageProperty1.setString(2, pr);
            s.cstmtGetImageProperty1.setInt(3, anyID);
            s.cstmtGetImageProperty1.execute();
            return new Integer(s.cstmtGetImageProperty1.getInt(1));
        } catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getImageProperty1");
            return null;
        }
    }


    /**
     *
     * Synchronized function for image property getting function with ID and Type filters
     */
    public static synchronized Integer getImageProperty(Connection sconn, String pr,
            int anyID, int subType) {
        try {
            PropStat s = getPropStat(sconn);
            s.cstmtGetImageProperty2.clearParameters();
            s.cstmtGetImageProperty2.registerOutParameter(1,Types.NUMERIC);
            s.cstmtGetImageProperty2.setString(2, pr);
            // Same reversed binding as the two-filter general getter.
            s.cstmtGetImageProperty2.setInt(3, subType);
            s.cstmtGetImageProperty2.setInt(4, anyID);
            s.cstmtGetImageProperty2.execute();
            return new Integer(s.cstmtGetImageProperty2.getInt(1));
        } catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getImageProperty2");
            return null;
        }
    }


    /**
     *
     * Synchronized function for image property getting function with SubID, ID and Type filters
     */
    public static synchronized Integer getImageProperty(Connection sconn, String pr,
            int anyID, int subType, int subSubType) {
        try {
            PropStat s = getPropStat(sconn);
            s.cstmtGetImageProperty3.clearParameters();
            s.cstmtGetImageProperty3.registerOutParameter(1,Types.NUMERIC);
            s.cstmtGetImageProperty3.setString(2, pr);
            // Same innermost-first binding as the three-filter general getter.
            s.cstmtGetImageProperty3.setInt(3, subSubType);
            s.cstmtGetImageProperty3.setInt(4, subType);
            s.cstmtGetImageProperty3.setInt(5, anyID);
            s.cstmtGetImageProperty3.execute();
            return new Integer(s.cstmtGetImageProperty3.getInt(1));
        } catch (SQLException e) {
            ExceptionHandler.handleException(e,"Exception in dbPropertyReader.getImageProperty3");
            return null;
        }
    }
}
