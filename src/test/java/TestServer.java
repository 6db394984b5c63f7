import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Hosts the servlet from src/main/webapp/WEB-INF/web.xml in an embedded Jetty, once for all
 * tests, and speaks HTTP to it.
 */
class TestServer {

    /**
     * Written in the jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:DATABASE form that
     * OracleDriver.connect splits apart.
     */
    static final String DB_URL = "jdbc:oracle:thin:wisdom/wisdom@localhost:5432:wisdom";

    /**
     * -1 means the server is not started yet; otherwise it holds the port Jetty bound.
     */
    private static int port = -1;

    /**
     * Synchronized so that concurrent first requests start only one server.
     */
    static synchronized void start() throws Exception {
        if (port != -1)
            return;
        // Port 0 lets the OS choose a free port.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Loads classes from the test classpath first, so the TDLServlet static fields that the
        // tests read are the ones the servlet uses.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static String get(String path) throws Exception {
        return request(path, null);
    }

    /** POSTs the form, given as name=value&... */
    static String post(String path, String form) throws Exception {
        return request(path, form);
    }

    private static String request(String path, String form) throws Exception {
        start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes("UTF-8"));
            }
        }
        // getResponseCode sends the request; any status other than 200 becomes an assertion
        // failure that names the path.
        if (c.getResponseCode() != 200)
            throw new AssertionError(path + " answered " + c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = c.getInputStream()) {
            is.transferTo(out);
        }
        return out.toString("UTF-8");
    }
}
