/*
 * Calls the database helpers that tag plug-ins use: dbCachedCore, dbPropertyReader and Prefetcher.
 * They run on the demo template's instances, with a connection taken from the servlet's pool
 * before each test and released after it. The expectations rest on the demo data: presentations
 * 100 and 200, foils 101 to 107, users and edu objects. Tests that check limits build their own
 * cache or pool; the one that swaps dbCachedCore's static pool puts it back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tdls.cache.ServletCache;
import tdls.db.DateStringContainer;
import tdls.db.EduTypeContainer;
import tdls.db.FoilInfoContainer;
import tdls.db.FourNumbersContainer;
import tdls.db.NumberStringContainer;
import tdls.db.ThreeStringContainer;
import tdls.db.dbCachedCore;
import tdls.db.dbPropertyReader;
import tdls.prefetch.Prefetcher;
import tdls.template.Template;
import tdls.utils.ConnectionPool;

/**
 * What a tag plug-in calls on the database, called as a plug-in calls it: through the template
 * demo and a connection of the servlet's pool, on the database that .ci/run makes.
 */
class PluginCallsTest {

    Template demo;
    Connection conn;

    @BeforeEach
    void connect() throws Exception {
        // Requesting a demo page first has the servlet running and holding the demo template,
        // which the next line reads from templateCollection.
        TestServer.get("/servlet/TDLServlet/demo/login.tdl");
        demo = (Template) TDLServlet.templateCollection.get("demo");
        conn = TDLServlet.connectionPool.getConnection(TestServer.DB_URL);
    }

    @AfterEach
    void release() {
        TDLServlet.connectionPool.releaseConnection(conn);
    }

    static List<Integer> ids(Vector foils) {
        List<Integer> ids = new ArrayList<>();
        for (Object foil : foils)
            ids.add(((FoilInfoContainer) foil).id);
        return ids;
    }

    @Test
    void cachedReads() {
        dbCachedCore db = demo.dbCCInstance;
        // The underscore methods run the SQL through the template's dbCCInstance; getInteger_
        // gives null when the query returns no row.
        assertEquals("Welcome", db.getString_(conn, "SELECT TITLE FROM ELEMENT WHERE ID = 101"));
        assertEquals(3, db.getNumber_(conn, "SELECT ELEMENT_TYPE FROM ELEMENT WHERE ID = 101"));
        assertEquals(Integer.valueOf(100), db.getInteger_(conn, "SELECT ID FROM PRESENTATION WHERE NAME = 'welcome'"));
        assertNull(db.getInteger_(conn, "SELECT ID FROM PRESENTATION WHERE NAME = 'none'"));
        NumberStringContainer nsc = db.getNumberString_(conn, "SELECT ID, NAME FROM PRESENTATION WHERE ID = 200");
        assertEquals(200, nsc.number);
        assertEquals("internals", nsc.string);
        assertEquals(List.of("welcome", "internals"), db.getMultiString_(conn, "SELECT NAME FROM PRESENTATION ORDER BY ID"));
        Vector pairs = db.getMultiNumberString_(conn, "SELECT ID, TITLE FROM ELEMENT WHERE ID IN (201, 202) ORDER BY ID");
        assertEquals("Storage", ((NumberStringContainer) pairs.elementAt(1)).string);
        Vector three = db.getMultiThreeString_(conn, "SELECT LOGIN_NAME, PASSWORD, USER_PRIVILEGES FROM USERS WHERE USID = 2");
        assertEquals("_CAN_USE_WW", ((ThreeStringContainer) three.elementAt(0)).st3);
        Vector dates = db.getMultiDateString_(conn, "SELECT DATE '1998-05-01', DATE '1998-06-30', 'term'");
        assertEquals("1998-06-30", ((DateStringContainer) dates.elementAt(0)).dt2.toString());

        String sql = "SELECT (random() * 1000000000)::int";
        // random() would give another value if the query ran again, so equal results show the
        // second call was answered from the cache.
        assertEquals(db.getNumber_(conn, sql), db.getNumber_(conn, sql), "the second call comes from the cache");
    }

    @Test
    void queryCacheLimits() throws Exception {
        String sql = "SELECT (random() * 1000000000)::int";
        // ServletCache(2, -1) allows two hits: the first call reads and stores, the next two are
        // hits, and the fourth reads the database again.
        dbCachedCore twoHits = new dbCachedCore(new ServletCache(2, -1));
        int first = twoHits.getNumber_(conn, sql);
        assertEquals(first, twoHits.getNumber_(conn, sql));
        assertEquals(first, twoHits.getNumber_(conn, sql));
        assertNotEquals(first, twoHits.getNumber_(conn, sql), "read again after two hits");

        // Sleeping 100 ms outlasts the limit given as 50L, so the third call reads again.
        dbCachedCore shortLived = new dbCachedCore(new ServletCache(50L));
        first = shortLived.getNumber_(conn, sql);
        assertEquals(first, shortLived.getNumber_(conn, sql));
        Thread.sleep(100);
        assertNotEquals(first, shortLived.getNumber_(conn, sql), "read again once expired");
    }

    @Test
    void foilTrees() {
        // 103 is hidden; the component 104 holds 106 and 105, in FOIL_NUMBER order
        assertEquals(List.of(101, 102, 104, 107), ids(dbCachedCore.getFoils(100, conn)));
        // The flat lists replace component 104 by its foils 106 and 105; all three variants give
        // the same ids for this data.
        assertEquals(List.of(101, 102, 106, 105, 107), ids(dbCachedCore.getPresentationComponentsFlat(100, conn)));
        assertEquals(List.of(101, 102, 106, 105, 107), ids(dbCachedCore.getPresentationComponentsFlatForThumbnails(100, conn)));
        assertEquals(List.of(101, 102, 106, 105, 107), ids(dbCachedCore.getPresentationComponentsFlatWithoutEduTypes(100, conn)));
        assertEquals(List.of(101), ids(dbCachedCore.getPresentationComponentsFlatForFirstFoil(100, conn)));
        // For a component, the first foil is its own first one, 106.
        assertEquals(List.of(106), ids(dbCachedCore.getPresentationComponentsFlatForFirstFoil(104, conn)));
        // getFoilsForFirstFoil leaves etc null, filling no edu types.
        assertNull(((FoilInfoContainer) dbCachedCore.getFoilsForFirstFoil(100, conn).elementAt(0)).etc);

        FoilInfoContainer welcome = (FoilInfoContainer) dbCachedCore.getFoils(100, conn).elementAt(0);
        assertEquals("Welcome", welcome.title);
        assertEquals(3, welcome.elementType);
        EduTypeContainer etc = welcome.etc;
        // Welcome has an image, a text and a thumbnail, and none of the other three kinds.
        assertTrue(etc.hasImage && etc.hasText && etc.hasThumbnail);
        assertFalse(etc.hasAddOn || etc.hasExternal || etc.hasWebPage);
        assertEquals(List.of(1, 2, 3), List.of(etc.imageEid, etc.textEid, etc.thumbnailEid), "the 160x120 image, not the 640x480 one");
        EduTypeContainer thumbs = ((FoilInfoContainer) dbCachedCore.getFoilsForThumbs(100, conn).elementAt(0)).etc;
        // The thumbnail variant sets only the thumbnail flag.
        assertTrue(thumbs.hasThumbnail && !thumbs.hasImage && !thumbs.hasText);
        assertEquals(6, dbCachedCore.fillEduTypesForFoil(106, conn).webPageEid);
        // Foil 102 has no thumbnail, so its id reads 0.
        assertEquals(0, dbCachedCore.fillEduTypesForThumbs(102, conn).thumbnailEid);
    }

    static List<Integer> nav(FourNumbersContainer n) {
        return List.of(n.n1, n.n2, n.n3, n.n4);
    }

    @Test
    void navigation() {
        // From the expectations, the numbers are the first, previous, next and last foil of the
        // flat order 101, 102, 106, 105, 107. At either end, previous or next is the foil itself.
        assertEquals(List.of(101, 101, 102, 107), nav(dbCachedCore.getNavFoilIDs(100, 101, conn)), "first foil");
        assertEquals(List.of(101, 102, 105, 107), nav(dbCachedCore.getNavFoilIDs(100, 106, conn)), "into the component");
        assertEquals(List.of(101, 105, 107, 107), nav(dbCachedCore.getNavFoilIDs(100, 107, conn)), "last foil");
    }

    @Test
    void eduObjectData() {
        dbCachedCore db = demo.dbCCInstance;
        // getBlob_ takes the URL, not a connection, and draws on dbCachedCore.connectionPool, as
        // the part below shows; it gives null when no row comes back.
        assertEquals("Welcome to the demo", db.getText(2, TestServer.DB_URL));
        assertEquals("image", new String(db.getBlob_(TestServer.DB_URL, "SELECT DATA_SIZE, DATA FROM EDUOBJECT WHERE EID = 1")));
        assertNull(db.getBlob_(TestServer.DB_URL, "SELECT DATA_SIZE, DATA FROM EDUOBJECT WHERE EID = 99"));

        ConnectionPool pool = dbCachedCore.connectionPool;
        // With a pool of one, a failing query that kept its connection would make the next
        // getConnection block past the timeout.
        dbCachedCore.connectionPool = new ConnectionPool(1);
        try {
            assertNull(db.getBlob_(TestServer.DB_URL, "SELECT DATA_SIZE, DATA FROM NO_SUCH_TABLE"));
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> dbCachedCore.connectionPool.getConnection(TestServer.DB_URL),
                "a failed query gives its connection back");
        } finally {
            // The servlet's pool goes back even when an assertion fails, so later tests use it as
            // before.
            dbCachedCore.connectionPool = pool;
        }
    }

    @Test
    void properties() {
        // set for 101 (blue) and 104 (green), default white; image_width 800 on 101, 320 on 104, default 640
        assertEquals("white", demo.dbPRInstance.getGeneralProperty(conn, "background"));
        // With several ids, the value of the last listed id that has one wins, else the default:
        // 101,104 gives green from 104, 101,102 blue from 101, and 102,105 white.
        assertEquals("blue", demo.dbPRInstance.getGeneralProperty(conn, "background", 101));
        assertEquals("white", demo.dbPRInstance.getGeneralProperty(conn, "background", 102));
        assertEquals("green", demo.dbPRInstance.getGeneralProperty(conn, "background", 101, 104));
        assertEquals("blue", demo.dbPRInstance.getGeneralProperty(conn, "background", 101, 102));
        assertEquals("white", demo.dbPRInstance.getGeneralProperty(conn, "background", 102, 105));
        assertEquals("green", demo.dbPRInstance.getGeneralProperty(conn, "background", 101, 102, 104));
        assertEquals("blue", demo.dbPRInstance.getGeneralProperty(conn, "background", 101, 102, 105));
        assertEquals(640, demo.dbPRInstance.getImageProperty(conn, "image_width").intValue());
        assertEquals(800, demo.dbPRInstance.getImageProperty(conn, "image_width", 101).intValue());
        assertEquals(320, demo.dbPRInstance.getImageProperty(conn, "image_width", 101, 104).intValue());
        assertEquals(800, demo.dbPRInstance.getImageProperty(conn, "image_width", 101, 102).intValue());
        // Order, not id size, decides: 102, 101, 104 gives 320 from 104; 102, 105 and 106 set
        // none, so the default 640 applies.
        assertEquals(320, demo.dbPRInstance.getImageProperty(conn, "image_width", 102, 101, 104).intValue());
        assertEquals(640, demo.dbPRInstance.getImageProperty(conn, "image_width", 102, 105, 106).intValue());
    }

    @Test
    void readersShareTheirStatements() throws Exception {
        // statements is a static field of dbPropertyReader, reached by reflection because the test
        // has no other access to it.
        Field statements = dbPropertyReader.class.getDeclaredField("statements");
        statements.setAccessible(true);
        demo.dbPRInstance.getGeneralProperty(conn, "background");
        Object cached = statements.get(null);
        // A new reader, built with null, must not replace the statements that the demo reader
        // filled.
        dbPropertyReader other = new dbPropertyReader(null);
        assertSame(cached, statements.get(null), "a new reader keeps the statements of the others");

        // Two threads ask for different answers at once through the shared statements and the same
        // connection; a mix-up would give one thread the other's value.
        Thread second = new Thread(() -> {
            for (int i = 0; i < 300; i++)
                assertEquals("green", other.getGeneralProperty(conn, "background", 101, 104));
        });
        List<Throwable> failures = new ArrayList<>();
        // A failing assertion in the second thread would end only that thread, so the handler
        // collects it for the check after join.
        second.setUncaughtExceptionHandler((t, e) -> failures.add(e));
        second.start();
        for (int i = 0; i < 300; i++)
            assertEquals("white", demo.dbPRInstance.getGeneralProperty(conn, "background", 102, 105));
        second.join();
        assertEquals(List.of(), failures);
    }

    @Test
    void prefetchesTheFoilsAfterTheCurrentOne() throws Exception {
        Prefetcher prefetcher = demo.getPrefetcher();
        // The prefetcher gets the flat foil order 101, 102, 106, 105, 107, and its parameters make
        // 106 the current foil.
        prefetcher.setIdVector(dbCachedCore.getPresentationComponentsFlat(100, conn));
        prefetcher.setParams("demo", "USID", 1, 0, 100, 106, "all", "AUTO");
        // run is called directly, so the prefetch is complete when it returns.
        prefetcher.run();
        for (int foil : new int[] { 101, 102, 106, 105, 107 }) {
            // An output cache key is the page path followed by its query string, without the ?.
            String key = "/demo/middle.tdl" + "USID=1&fld=0&pres=100&foil=" + foil + "&show=all&mode=AUTO";
            // Only the foils after 106 in the flat order, 105 and 107, are expected in the cache.
            assertEquals(foil == 105 || foil == 107, TDLServlet.outputCache.containsKey(key), "foil " + foil);
        }
        String page = TestServer.get("/servlet/TDLServlet/demo/middle.tdl?USID=1&fld=0&pres=100&foil=105&show=all&mode=AUTO");
        ServletJobsTest.assertHas(page, "Foil 105 of presentation 100");
    }
}
