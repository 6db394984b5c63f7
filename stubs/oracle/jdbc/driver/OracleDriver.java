package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's JDBC driver: no Oracle server can be had, so each connection is handed
 * on to PostgreSQL's JDBC driver, where src/main/sql/wisdom.sql builds the WISDOM database.
 * It takes jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:DATABASE URLs. On its connections a PL/SQL
 * call block "BEGIN ? := package.function(...); END;" becomes the JDBC call
 * "{? = call package.function(...)}", and a NUMERIC out parameter, which Oracle's driver reads
 * with getInt and PostgreSQL's refuses, is registered as INTEGER.
 */
public class OracleDriver implements Driver {

    static final String PREFIX = "jdbc:oracle:thin:";
    static final Pattern CALL_BLOCK =
        Pattern.compile("(?is)^\\s*BEGIN\\s*\\?\\s*:=\\s*(.*?)\\s*;\\s*END\\s*;\\s*$");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        int at = rest.lastIndexOf('@');
        String login = rest.substring(0, at);
        String[] address = rest.substring(at + 1).split(":");
        Properties props = new Properties();
        props.setProperty("user", login.substring(0, login.indexOf('/')));
        props.setProperty("password", login.substring(login.indexOf('/') + 1));
        return (Connection) wrap(new org.postgresql.Driver().connect(
            "jdbc:postgresql://" + address[0] + ":" + address[1] + "/" + address[2], props), Connection.class);
    }

    /**
     * A proxy that rewrites the calls above; it equals only itself, so that a connection can key
     * a Hashtable as the pool and dbPropertyReader use it.
     */
    static Object wrap(final Object target, Class type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] { type },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if (name.equals("equals"))
                        return Boolean.valueOf(proxy == args[0]);
                    if (name.equals("hashCode"))
                        return Integer.valueOf(System.identityHashCode(proxy));
                    if (name.equals("prepareCall"))
                        args[0] = CALL_BLOCK.matcher((String) args[0]).replaceAll("{? = call $1}");
                    if (name.equals("registerOutParameter") && args[1].equals(Integer.valueOf(Types.NUMERIC)))
                        args[1] = Integer.valueOf(Types.INTEGER);
                    try {
                        Object result = method.invoke(target, args);
                        return name.equals("prepareCall") ? wrap(result, CallableStatement.class) : result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
