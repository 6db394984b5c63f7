import java.sql.Connection;
import java.sql.ResultSet;

import tdls.tags.General;

/**
 * A tag plug-in for the tests: it reads the database through the connection that the servlet
 * hands to the tags, then through the one that CONNECT opens from CONNECTION_STRING.
 */
public class ProbeTag extends General {

    static Connection handed;

    public String PROBE() throws Exception {
        handed = getConn();
        String out = "handed:" + users(handed);
        CONNECT("");
        out += " connect:" + users(getConn()) + " same:" + (getConn() == handed);
        getConn().close();
        return out;
    }

    private static int users(Connection conn) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM USERS");
        rs.next();
        return rs.getInt(1);
    }
}
