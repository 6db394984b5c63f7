/*
 * Drives the servlet over HTTP through TestServer and checks the HTML it answers for error
 * screens, config pages, rendered xmldemo pages, login, the output cache and the template file
 * cache. Several tests also read or change the servlet's static state (templateCollection,
 * outputCache, tagCollection) directly, because the server runs in the same JVM with the same
 * classes. The cache tests put back maxTime 60 and maxHits -1 after changing them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tdls.template.Template;

/** The servlet's jobs on the sample template xmldemo (zipped XML exports), over HTTP. */
class ServletJobsTest {

    static final String S = "/servlet/TDLServlet";

    /**
     * Checks each part in turn and fails on the first one missing, printing the whole page so the
     * failure shows what came back.
     */
    static void assertHas(String page, String... parts) {
        for (String part : parts)
            assertTrue(page.contains(part), "no '" + part + "' in:\n" + page);
    }

    /** The template's place in the list, as the config pages ?24N and ?33N number them. */
    static int place(String template) {
        // The index follows the Hashtable's key enumeration order; an unknown name gives -1, so
        // the URL becomes e.g. "/config?24-1". If xmldemo were the third key, this returns 2 and
        // the page is "/config?242".
        return Collections.list(TDLServlet.templateCollection.keys()).indexOf(template);
    }

    @Test
    void errorScreens() throws Exception {
        assertHas(TestServer.get(S), "Wrong parameters");
        assertHas(TestServer.get(S + "/nosuch/login.tdl"), "No such template");
        assertHas(TestServer.get(S + "/xmldemo/missing.tdl"), "No connection to template WWW server");
        // After one decoding, %252e becomes %2e and then '.', so the path spells
        // xmldemo/../xmldemo/login.tdl. The test expects the same error as a missing file rather
        // than the login page.
        assertHas(TestServer.get(S + "/xmldemo/%252e%252e/xmldemo/login.tdl"), "No connection to template WWW server");
    }

    @Test
    void configPages() throws Exception {
        assertHas(TestServer.get(S + "/config?11"), "Servlet information", "Servlet version: <I>1.0");
        assertHas(TestServer.get(S + "/config?12"), "Known Tags", "<TT>FOR</TT>");
        assertHas(TestServer.get(S + "/config?21"), "Registered templates", "file:templates/xmldemo/");
        // The page for one template is picked by appending its place to the page code 24.
        assertHas(TestServer.get(S + "/config?24" + place("xmldemo")), "Properties for template : xmldemo",
            "<TD><TT>XML:templates/xmldemo/data</TT>");
        assertHas(TestServer.get(S + "/config?31"), "Cache information");
        assertHas(TestServer.get(S + "/config?32"), "Output ServletCache control");
        assertHas(TestServer.get(S + "/config?33" + place("demo")), "Cache control for template : demo");
        assertHas(TestServer.get(S + "/config?abc"), "Wrong parameters");
    }

    @Test
    void rendersTemplatePages() throws Exception {
        String login = TestServer.get(S + "/xmldemo");
        assertHas(login, "<TITLE>TDL demo on XML exports</TITLE>", "<INPUT TYPE=\"HIDDEN\" NAME=\"template\" VALUE=\"xmldemo\">");
        // Template markup ("^^" markers, INLINE, the DOCUMENT root) must not leak into the
        // rendered page.
        assertFalse(login.contains("^^") || login.contains("INLINE") || login.contains("<DOCUMENT>"), login);

        String index = TestServer.get(S + "/xmldemo/index.tdl?USID=0&render=1");
        assertHas(index, "User id: 0<BR>", "XML data: every login is taken.", "Presentations (2.0):",
            "<A HREF=\"index.tdl?USID=0&pres=1\">presentation 1</A>", "<A HREF=\"index.tdl?USID=0&pres=2\">presentation 2</A>");
        // xmldemo takes its data from XML exports, so the database login text must not appear.
        assertFalse(index.contains("Logged in by the database"), index);
    }

    @Test
    void xmlProviderPicksTheZipOfThePresentation() throws Exception {
        assertHas(TestServer.get(S + "/xmldemo/login.tdl?zips=0"), "Data file: templates/xmldemo/data/intro.zip");
        String first = TestServer.get(S + "/xmldemo/index.tdl?USID=0&pres=1");
        String second = TestServer.get(S + "/xmldemo/index.tdl?USID=0&pres=2");
        // Keeps only the text between "Data file: " and the next "<BR>"; if the page has no such
        // line, the whole page is left and the comparison fails.
        String zip1 = first.replaceAll("(?s).*Data file: ([^<]*)<BR>.*", "$1");
        String zip2 = second.replaceAll("(?s).*Data file: ([^<]*)<BR>.*", "$1");
        // Compared as a set, so it does not matter which presentation maps to which zip. Set.of
        // also throws if both pages name the same zip.
        assertEquals(Set.of("templates/xmldemo/data/intro.zip", "templates/xmldemo/data/archive/advanced.zip"), Set.of(zip1, zip2));

        // After each presentation page, login.tdl still reports intro.zip, so the zip picked for a
        // presentation does not carry over to the next request.
        for (String pres : new String[] {"1", "2"}) {
            TestServer.get(S + "/xmldemo/index.tdl?USID=0&pres=" + pres);
            assertHas(TestServer.get(S + "/xmldemo/login.tdl?zips=" + pres), "Data file: templates/xmldemo/data/intro.zip");
        }
        Template t = (Template) TDLServlet.templateCollection.get("xmldemo");
        Hashtable request = new Hashtable();
        // A TEMPLATE_LOCATION given in the query must not replace the template's configured
        // location, and the request table receives only w and QUERY_STRING.
        t.setQueryParameters("w=1&TEMPLATE_LOCATION=file:/", request);
        assertEquals("file:templates/xmldemo/", t.getProperty("TEMPLATE_LOCATION"));
        assertEquals(Set.of("w", "QUERY_STRING"), request.keySet());
    }

    @Test
    void loginOnXmlTemplate() throws Exception {
        TestServer.get(S + "/xmldemo/login.tdl");
        String page = TestServer.post(S + "/", "todo=login&template=xmldemo&user=anyone&pass=x");
        assertHas(page, "User logged in", "URL=xmldemo/index.tdl?USID=0\"", "<A HREF=\"xmldemo/index.tdl?USID=0\"> Enter the template </A>");
        assertHas(TestServer.post(S + "/", "todo=login&template=nosuch&user=a&pass=b"), "No such template");
    }

    @Test
    void noStaticExportFromXml() throws Exception {
        assertHas(TestServer.get(S + "/presentation/intro/xmldemo"), "Static export from XML file is not supported");
    }

    @Test
    void outputCache() throws Exception {
        TestServer.get(S + "/xmldemo/index.tdl?USID=0&cache=1");
        // The cache key is the path followed directly by the query string, with no '?' between
        // them.
        assertTrue(TDLServlet.outputCache.containsKey("/xmldemo/index.tdl" + "USID=0&cache=1"));
        TDLServlet.outputCache.subPut("/xmldemo/index.tdl" + "USID=0&cache=2", "from the cache");
        // The stored body is returned as is, with a CRLF appended.
        assertEquals("from the cache\r\n", TestServer.get(S + "/xmldemo/index.tdl?USID=0&cache=2"));

        assertHas(TestServer.post(S, "todo=expireOutCache"), "Cache information");
        assertEquals(0, TDLServlet.outputCache.size());
        // ocacheoff toggles the cache: the first post turns it off, so the request at 108 stores
        // nothing, and the post at 110 turns it back on.
        assertHas(TestServer.post(S, "todo=ocacheoff"), "Cache active: <I><B>NO");
        TestServer.get(S + "/xmldemo/index.tdl?USID=0&cache=3");
        assertEquals(0, TDLServlet.outputCache.size());
        assertHas(TestServer.post(S, "todo=ocacheoff"), "Cache active: <I><B>YES");
        TestServer.get(S + "/xmldemo/index.tdl?USID=0&cache=4");
        assertHas(TestServer.post(S, "todo=ocacheexp"), "Number of entries: <I>0");
        assertHas(TestServer.post(S, "todo=ocacheapp&maxTime=30&maxHits=5"), "VALUE=\"30\"", "VALUE=\"5\"");
        assertEquals(30, TDLServlet.outputCache.getMaxTime());
        TestServer.post(S, "todo=ocacheapp&maxTime=60&maxHits=-1");
    }

    @Test
    void templateFileCache() throws Exception {
        Template t = (Template) TDLServlet.templateCollection.get("xmldemo");
        assertHas(TestServer.post(S, "todo=expireTemplateCache"), "Template file ServletCache");
        TestServer.get(S + "/xmldemo/index.tdl?USID=0&tcache=1");
        // index.tdl declares CACHE="NO" and login.tdl CACHE="YES", which decides whether the
        // parsed file is kept.
        assertEquals(0, t.getNoOfKeys(), "CACHE=\"NO\" is not kept");
        TestServer.get(S + "/xmldemo/login.tdl?tcache=1");
        assertEquals(1, t.getNoOfKeys(), "CACHE=\"YES\" is kept");

        // The template cache commands name the template twice: by name in templ and by its place
        // in extra.
        String form = "&templ=xmldemo&extra=" + place("xmldemo");
        assertHas(TestServer.post(S, "todo=tcacheexp" + form), "template : xmldemo", "Number of entries: <I>0");
        assertHas(TestServer.post(S, "todo=tcacheoff" + form), "Cache active: <I><B>NO");
        TestServer.get(S + "/xmldemo/login.tdl?tcache=2");
        assertEquals(0, t.getNoOfKeys());
        assertHas(TestServer.post(S, "todo=tcacheoff" + form), "Cache active: <I><B>YES");
        assertHas(TestServer.post(S, "todo=tcacheapp&maxTime=20&maxHits=3" + form), "VALUE=\"20\"", "VALUE=\"3\"");
        assertEquals(3, t.getTMaxHits());
        TestServer.post(S, "todo=tcacheapp&maxTime=60&maxHits=-1" + form);

        Template rules = new Template(TDLServlet.tagCollection);
        rules.addToProperties("TEMPLATE_LOCATION", "file:src/test/resources/rules/");
        // Counts this process's open file descriptors through /proc/self/fd, which exists only on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++)
            rules.getFileStream("deep.inc");
        // With 100 fetches, fewer than 50 new descriptors shows that the files are not left open.
        assertTrue(new File("/proc/self/fd").list().length < open + 50, "each fetch closes its file");
    }

    @Test
    void shutdownAndLog() throws Exception {
        // The shutdown URL answers with an empty body.
        assertEquals("", TestServer.get(S + "/tdlservlet_shutdown"));
        String log = Files.readString(Path.of("conf/TDLdebug.log"));
        assertHas(log, "Initialization complete. Waiting for requests.");
    }
}
