import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import tdls.template.Template;

/** The database jobs on the sample template demo, over HTTP, on the database that .ci/run makes. */
class DatabaseJobsTest {

    static final String S = "/servlet/TDLServlet";

    @Test
    void pageGetsThePooledConnectionAndConnectOpensOne() throws Exception {
        TestServer.start();
        TDLServlet.tagCollection.subPut("PROBE", "ProbeTag.PROBE()|0");
        Template probe = new Template(TDLServlet.tagCollection);
        probe.addToProperties("TEMPLATE_LOCATION", "file:src/test/resources/probe/");
        probe.addToProperties("IFLEVEL", "0");
        TDLServlet.templateCollection.put("probe", probe);

        ServletJobsTest.assertHas(TestServer.get(S + "/probe/probe.tdl"), "handed:5 connect:5 same:false");
        Connection pooled = TDLServlet.connectionPool.getConnection(TestServer.DB_URL);
        TDLServlet.connectionPool.releaseConnection(pooled);
        assertSame(pooled, ProbeTag.handed, "the page's connection is the pool's, released after the page");
    }

    @Test
    void loginChecksPasswordAndPrivilege() throws Exception {
        ServletJobsTest.assertHas(TestServer.get(S + "/demo"), "NAME=\"template\" VALUE=\"demo\"");
        String admin = TestServer.post(S + "/", "todo=login&template=demo&user=admin&pass=admin");
        ServletJobsTest.assertHas(admin, "User logged in", "URL=demo/index.tdl?USID=1\"");
        ServletJobsTest.assertHas(TestServer.post(S + "/", "todo=login&template=demo&user=admin&pass=wrong"), "Login incorrect");
        ServletJobsTest.assertHas(TestServer.post(S + "/", "todo=login&template=demo&user=guest&pass=guest"), "Login incorrect");
        ServletJobsTest.assertHas(TestServer.get(S + "/demo/index.tdl?USID=1"), "User id: 1<P>");
    }

    static String target(String path) throws Exception {
        String page = TestServer.get(S + "/presentation/" + path);
        return page.replaceAll("(?s).*URL=([^\"]*)\".*|(?s).*Servlet error: </B>([^<]*)<.*", "$1$2");
    }

    @Test
    void presentationLinksFollowTheAccessRules() throws Exception {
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
