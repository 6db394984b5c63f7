package wisdom.xml.file;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import tdls.utils.ExceptionHandler;

/**
 * Reads an exported database from the XML file of a zip: under the root element each row of a
 * table is an element named after the table, its columns as attributes.
 */
public class XMLFile {

    /**
     * Returns the DOM of the first XML file in the zip, or null when there is none or it cannot
     * be read.
     */
    public static Document loadXMLFileFromZipFile(ZipFile zipFile) {
        try {
            for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.getName().toLowerCase().endsWith(".xml")) {
                    InputStream is = zipFile.getInputStream(entry);
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                    is.close();
                    return doc;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "XMLFile.loadXMLFileFromZipFile");
        }
        return null;
    }

    /**
     * The rows of the table as Hashtables of column name to value. The condition "" takes every
     * row, "COLUMN=value" the rows whose COLUMN has that value.
     */
    public static Vector getTableFromXMLFile(Document doc, String table, String condition) {
        Condition cond = new Condition();
        int index = condition.indexOf("=");
        if (index != -1)
            cond.addAndCondition(condition.substring(0, index).trim(), '=', condition.substring(index + 1).trim());
        return getTableFromXMLFileComposite(doc, table, cond);
    }

    /**
     * The rows of the table that meet all of the conditions; '=' is the only operator.
     */
    public static Vector getTableFromXMLFileComposite(Document doc, String table, Condition cond) {
        Vector rows = new Vector();
        NodeList elements = doc.getDocumentElement().getElementsByTagName(table);
        for (int i = 0; i < elements.getLength(); i++) {
            NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
            Hashtable row = new Hashtable();
            for (int j = 0; j < attributes.getLength(); j++)
                row.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            boolean meets = true;
            for (int j = 0; j < cond.columns.size(); j++) {
                if (((Character) cond.operators.elementAt(j)).charValue() != '='
                        || !cond.values.elementAt(j).equals(row.get(cond.columns.elementAt(j))))
                    meets = false;
            }
            if (meets)
                rows.addElement(row);
        }
        return rows;
    }
}
