/*
 * Drives the servlet over HTTP through TestServer. It checks how pages and tag plug-ins get
 * connections from TDLServlet.connectionPool, that a full pool group holds up only its own URL,
 * and that a failing page gives its connection back. It also checks the demo template's login and
 * presentation-link access rules. The probe template is put into TDLServlet's static collections
 * on first use and reused by later tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import tdls.template.Template;
import tdls.utils.ConnectionPool;

/** The database jobs on the sample template demo, over HTTP, on the database that .ci/run makes. */
class DatabaseJobsTest {

    static final String S = "/servlet/TDLServlet";

    /** Registers the template probe, on the database, with the tag PROBE of ProbeTag. */
    static synchronized void registerProbe() throws Exception {
        TestServer.start();
        // The collections are static and outlive a test, so this check makes registration happen
        // once; synchronized keeps two callers from both registering.
        if (TDLServlet.templateCollection.containsKey("probe"))
            return;
        TDLServlet.tagCollection.subPut("PROBE", "ProbeTag.PROBE()|0");
        Template probe = new Template(TDLServlet.tagCollection);
        probe.addToProperties("TEMPLATE_LOCATION", "file:src/test/resources/probe/");
        probe.addToProperties("IFLEVEL", "0");
        TDLServlet.templateCollection.put("probe", probe);
    }

    static int connections() throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.DB_URL)) {
            // pg_stat_activity lists the PostgreSQL server's sessions; the count includes the one
            // this method opens, which is the same for every count taken.
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM pg_stat_activity WHERE datname = 'wisdom'");
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void pageGetsThePooledConnectionAndConnectOpensOne() throws Exception {
        registerProbe();
        // ProbeTag prints the USERS count through both connections; same:false shows that CONNECT
        // opened a connection other than the one handed to the tag.
        ServletJobsTest.assertHas(TestServer.get(S + "/probe/probe.tdl"), "handed:5 connect:5 same:false");
        // Taking and releasing one connection here shows, by identity, that the page was handed
        // the pool's connection for this URL.
        Connection pooled = TDLServlet.connectionPool.getConnection(TestServer.DB_URL);
        TDLServlet.connectionPool.releaseConnection(pooled);
        assertSame(pooled, ProbeTag.handed, "the page's connection is the pool's, released after the page");
    }

    @Test
    void aFullPoolGroupHoldsUpOnlyItsOwnUrl() throws Exception {
        TestServer.start();
        ConnectionPool pool = new ConnectionPool(1);
        Connection first = pool.getConnection(TestServer.DB_URL);
        // This thread asks the full pool of one for a second connection and blocks until first is
        // released.
        Thread waiting = new Thread(() -> {
            try {
                pool.releaseConnection(pool.getConnection(TestServer.DB_URL));
            } catch (SQLException e) {
            }
        });
        waiting.start();
        while (waiting.getState() != Thread.State.WAITING && waiting.isAlive())
            Thread.sleep(10);
        // The same server under another URL string has its own group in the pool, so this request
        // must not wait behind the blocked thread.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pool.getConnection(TestServer.DB_URL.replace("localhost", "127.0.0.1")).close());
        pool.releaseConnection(first);
        waiting.join();
    }

    @Test
    void brokenPageShowsAnErrorAndKeepsThePool() throws Exception {
        registerProbe();
        Connection pooled = TDLServlet.connectionPool.getConnection(TestServer.DB_URL);
        TDLServlet.connectionPool.releaseConnection(pooled);
        ServletJobsTest.assertHas(TestServer.get(S + "/probe/broken.tdl"), "Servlet error");
        // Getting the same object as before the broken page shows that the page's connection went
        // back into the pool.
        Connection next = TDLServlet.connectionPool.getConnection(TestServer.DB_URL);
        TDLServlet.connectionPool.releaseConnection(next);
        assertSame(pooled, next);
    }

    @Test
    void loginChecksPasswordAndPrivilege() throws Exception {
        ServletJobsTest.assertHas(TestServer.get(S + "/demo"), "NAME=\"template\" VALUE=\"demo\"");
        String admin = TestServer.post(S + "/", "todo=login&template=demo&user=admin&pass=admin");
        ServletJobsTest.assertHas(admin, "User logged in", "URL=demo/index.tdl?USID=1\"");
        ServletJobsTest.assertHas(TestServer.post(S + "/", "todo=login&template=demo&user=admin&pass=wrong"), "Login incorrect");
        ServletJobsTest.assertHas(TestServer.post(S + "/", "todo=login&template=demo&user=guest&pass=guest"), "Login incorrect");
        ServletJobsTest.assertHas(TestServer.get(S + "/demo/index.tdl?USID=1"), "User id: 1<P>");

        // Five rounds of login and presentation link must add fewer than five sessions, so each
        // round closes the connections it opens.
        int before = connections();
        for (int i = 0; i < 5; i++) {
            TestServer.post(S + "/", "todo=login&template=demo&user=admin&pass=admin");
            TestServer.get(S + "/presentation/welcome/demo");
        }
        assertTrue(connections() < before + 5, "logins and presentation links close their connections");
    }

    static String target(String path) throws Exception {
        String page = TestServer.get(S + "/presentation/" + path);
        // (?s) lets .* span lines. The first branch keeps a refresh URL and the second keeps the
        // message after "Servlet error: </B>". $1$2 joins them because only one group matches. A
        // page that matches neither comes back whole.
        return page.replaceAll("(?s).*URL=([^\"]*)\".*|(?s).*Servlet error: </B>([^<]*)<.*", "$1$2");
    }

    @Test
    void presentationLinksFollowTheAccessRules() throws Exception {
        // Paths read presentation/template[/user]. The public presentation opens as its own user,
        // USID 3, while internals needs a named user with read access.
        assertEquals("/servlet/TDLServlet/demo/presindex.tdl?pres=100&USID=3&fld=0", target("welcome/demo"), "public, as its user");
        assertEquals("/servlet/TDLServlet/demo/presindex.tdl?pres=200&USID=2&fld=0", target("internals/demo/reader"));
        assertEquals("/servlet/TDLServlet/demo/presindex.tdl?pres=200&USID=4&fld=0", target("internals/demo/owner"));
        assertEquals("No rights for presentation", target("internals/demo"), "default: no_access");
        assertEquals("No rights for presentation", target("internals/demo/writer"), "no r access");
        assertEquals("No rights for presentation", target("welcome/demo/nobody"));
        assertEquals("No such presentation", target("nosuch/demo"));
        assertEquals("No such template", target("welcome/nosuch"));
        ServletJobsTest.assertHas(TestServer.get(S + "/demo/presindex.tdl?pres=100&USID=3&fld=0"), "Presentation 100</H2>", "User id: 3<P>");
    }
}
