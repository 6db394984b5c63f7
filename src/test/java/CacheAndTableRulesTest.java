/*
 * Checks three things. First, how ServletCache drops entries by hit count, by age and when
 * inactive. Second, how XMLFile filters the rows of the sample intro.zip export. Third, how
 * Template maps presentation ids to the zipped exports under templates/xmldemo/data. Each test
 * builds its own objects, and the file paths are relative to the working directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import tdls.cache.ServletCache;
import tdls.template.Template;
import tdls.template.ZipPresentationContainer;
import tdls.utils.AcceptedTagList;
import wisdom.xml.db.DB;
import wisdom.xml.file.Condition;
import wisdom.xml.file.XMLFile;
import wisdom.xml.file.ZIPFile;

/** The limits of the caches, and the tables of the zipped XML exports. */
class CacheAndTableRulesTest {

    @Test
    void servletCacheLimits() throws Exception {
        ServletCache cache = new ServletCache();
        // With one hit allowed, the get of page uses up that entry, while other, never read, keeps
        // its place.
        cache.setMaxHits(1);
        cache.subPut("page", "one");
        cache.subPut("other", "two");
        assertEquals("one", cache.get("page"));
        assertFalse(cache.containsKey("page"), "no hit left");
        assertTrue(cache.containsKey("other"));

        // The hit limit is set to -1 before the age check so that the lines below test the
        // one-second age limit; the 1100 ms sleep outlasts it with a margin.
        cache.setMaxHits(-1);
        cache.setMaxTime(1);
        assertEquals(1, cache.getMaxTime(), "seconds");
        cache.subPut("page", "one");
        Thread.sleep(1100);
        assertFalse(cache.containsKey("page"), "older than a second");
        assertNull(cache.get("page"));

        cache.setCacheInactive();
        cache.subPut("page", "one");
        assertEquals(0, cache.size(), "an inactive cache keeps nothing");
    }

    @Test
    void tableConditions() {
        Document doc = XMLFile.loadXMLFileFromZipFile(ZIPFile.openZipFile2Read("templates/xmldemo/data/intro.zip"));
        assertEquals(2, XMLFile.getTableFromXMLFile(doc, "COMPONENT", "").size());
        // getTableFromXMLFile splits ID=12 at the first '=' and trims both sides, then compares
        // with the attribute text exactly, so ID=99 finds no row.
        Vector rows = XMLFile.getTableFromXMLFile(doc, "ELEMENT", "ID=12");
        assertEquals(1, rows.size());
        assertEquals("Overview", DB.getString("TITLE", (Hashtable) rows.elementAt(0)));
        assertEquals(0, XMLFile.getTableFromXMLFile(doc, "ELEMENT", "ID=99").size());

        // The same Condition keeps growing: the third condition, HIDDEN=1, is ANDed with the first
        // two and leaves none of the one matching row.
        Condition cond = new Condition();
        cond.addAndCondition("PRESENTATION_ID", '=', "10");
        cond.addAndCondition("FOIL_NUMBER", '=', "2");
        rows = XMLFile.getTableFromXMLFileComposite(doc, "COMPONENT", cond);
        assertEquals(1, rows.size());
        assertEquals("12", DB.getString("ID", (Hashtable) rows.elementAt(0)));
        cond.addAndCondition("HIDDEN", '=', "1");
        assertEquals(0, XMLFile.getTableFromXMLFileComposite(doc, "COMPONENT", cond).size());
    }

    @Test
    void presentationsMappedToZips() {
        Template template = new Template(new AcceptedTagList());
        template.addToProperties("PATH_TO_XML_FILES", "templates/xmldemo/data");
        template.loadPid2ZipMappings();
        // Two mappings exist, numbered from 1, since the third is null; the test does not rely on
        // their order, so it picks the intro mapping by pid and compares the pids as a set.
        ZipPresentationContainer first = template.getZPCforPid(1), second = template.getZPCforPid(2);
        assertNull(template.getZPCforPid(3));
        ZipPresentationContainer intro = first.pid.equals("10") ? first : second;
        assertEquals(Set.of("10", "20"), Set.of(first.pid, second.pid));
        assertEquals("templates/xmldemo/data/intro.zip", intro.fileName);
        assertEquals("Introduction", intro.title);
        assertEquals("11", intro.ffid, "the first foil");
        assertEquals(intro.pid, ((ZipPresentationContainer) template.getPidsForZip(intro.fileName).elementAt(0)).pid);
        assertEquals(Integer.parseInt(intro.pid), template.getPid4XPid(Integer.parseInt(intro.xpid)));
    }
}
