/*
 * Checks the expression functions through TDLRoot.evaluateExpression and the tags through render,
 * which follows the servlet's path for a template file: @INLINE expansion, encoding to XML, DOM
 * parsing, the tag tree walk and decoding. render uses the servlet's tag collection, so it starts
 * TestServer first. The last test checks the encode and decode streams alone.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.xml.sax.InputSource;

import com.ibm.xml.parsers.DOMParser;

import tdls.tags.TDLRoot;
import tdls.tags.WWInlineInputStream;
import tdls.template.Template;
import tdls.xmlstream.XMLDecodeReader;
import tdls.xmlstream.XMLEncodeInputStream;

/** The rules of the language: expressions, tags, @INLINE and the encode/decode streams. */
class LanguageRulesTest {

    static String evaluate(String expression) {
        Hashtable properties = new Hashtable();
        properties.put("a", "5");
        properties.put("name", " Ann Lee ");
        properties.put("empty", "");
        TDLRoot tag = new TDLRoot();
        tag.setTDLLocalProperties(properties);
        return tag.evaluateExpression(expression);
    }

    /** Renders the body as the servlet renders a template file, with the tags of conf/wisdom_tdl.conf. */
    static String render(String body) throws Exception {
        TestServer.start();
        Template template = new Template(TDLServlet.tagCollection);
        template.addToProperties("TEMPLATE_LOCATION", "file:src/test/resources/rules/");
        template.addToProperties("IFLEVEL", "0");
        template.addToProperties("empty", "");
        // The encoder gets every tag name of the collection, plus ?XML so that the declaration
        // added below stays markup instead of being encoded as text.
        Vector names = new Vector(TDLServlet.tagCollection.keySet());
        names.addElement("?XML");
        // @INLINE is expanded against the template before encoding, and the body is wrapped in a
        // declaration and a DOCUMENT root so the parser sees one element.
        InputStream in = new XMLEncodeInputStream(new WWInlineInputStream(
            new ByteArrayInputStream(("<?XML VERSION=\"1.0\"?><DOCUMENT>" + body + "</DOCUMENT>").getBytes()), template), names);
        DOMParser parser = new DOMParser();
        parser.parse(new InputSource(in));
        TDLRoot root = new TDLRoot();
        root.setTagCollection(TDLServlet.tagCollection);
        // parseTagTree returns the output still encoded; XMLDecodeReader turns it back, and its
        // lines are joined with \n.
        String out = root.parseTagTree(template, parser.getDocument().getDocumentElement(), template.cloneTemplateProperties(), null);
        return new BufferedReader(new XMLDecodeReader(new StringReader(out))).lines().collect(Collectors.joining("\n"));
    }

    @Test
    void arithmeticAndStringFunctions() {
        assertEquals("8", evaluate("%add(${a},3)"));
        // %sub takes every later argument from the first, 10 - 5 - 2 = 3; %mul(2,2.5) shows that a
        // whole result prints without a decimal part.
        assertEquals("3", evaluate("%sub(10,${a},2)"));
        assertEquals("5", evaluate("%mul(2,2.5)"));
        assertEquals("3.5", evaluate("%div(7,2)"));
        assertEquals("0", evaluate("%div(1,0)"));
        assertEquals("9|3", evaluate("%max(3,9,4)|%min(3,9,4)"));
        // Inner calls go first: %mul(5,2) = 10, then %add(10,-2) = 8, and the text x= around the
        // call is kept.
        assertEquals("x=8", evaluate("x=%add(%mul(${a},2),-2)"));
        assertEquals(" ANN LEE |Ann Lee|AnnLee|ab", evaluate("%toupper(${name})|%trim(${name})|%nospace(${name})|%tolower(AB)"));
        // ${$} gives a dollar sign and ${quot} a double quote; ${true} is TRUE and ${false} empty,
        // so nothing follows TRUE.
        assertEquals("$5 \" TRUE", evaluate("${$}${a} ${quot} ${true}${false}"));
        assertEquals("12.5", evaluate("12.5"));
        // In backticks a Java method is called; String.valueOf(${a}) yields 5.0, so the 5 reaches
        // it as a decimal number.
        assertEquals("5.0", evaluate("`java.lang.String.valueOf(${a})`"));
        assertEquals("x5", evaluate("`java.lang.String.concat(x${a})`"));
        assertEquals("[] 50% or more, 100%", evaluate("[${unset}] 50% or more, 100%"));
    }

    @Test
    void comparisonsAndLogic() {
        // A true comparison gives true and a false one the empty string, the value that IF and the
        // logic functions take as false.
        assertEquals("true|", evaluate("%equ(${a},5)|%equ(${a},6)"));
        assertEquals("true|", evaluate("%dif(1,2)|%dif(2,2)"));
        assertEquals("true||true|", evaluate("%gre(${a},4)|%les(${a},4)|%nog(5,5)|%nol(4,5)"));
        assertEquals("|true", evaluate("%and(${a},${empty})|%or(${empty},${a})"));
        assertEquals("TRUE|", evaluate("%not(%equ(1,2))|%not(%equ(2,2))"));
    }

    @Test
    void nestedIfThenElse() throws Exception {
        assertEquals("acd", render("<SET destination=\"x\" value=\"1\"/><IF condition=\"%equ(${x},1)\"><THEN>a"
            + "<IF condition=\"%equ(${x},2)\"><THEN>b</THEN><ELSE>c</ELSE></IF>d</THEN><ELSE>e</ELSE></IF>"));
        assertEquals("no|no|yes", render("<IF condition=\"${false}\"><THEN>yes</THEN><ELSE>no</ELSE></IF>|"
            + "<IF condition=\"${empty}\"><THEN>yes</THEN><ELSE>no</ELSE></IF>|"
            + "<IF condition=\"${true}\"><THEN>yes</THEN><ELSE>no</ELSE></IF>"));
    }

    /**
     * The timeout runs the test on a separate thread and ends it if a loop never stops.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void loops() throws Exception {
        // The counter prints as a decimal, 1.0; endValue is evaluated, %add(1,2) = 3, and a start
        // past the end runs the body no time.
        assertEquals("1.0 2.0 3.0 ", render("<FOR counter=\"i\" initValue=\"1\" endValue=\"%add(1,2)\" step=\"1\"><INSERT field=\"${i}\"/> </FOR>"));
        assertEquals("", render("<FOR counter=\"i\" initValue=\"3\" endValue=\"1\" step=\"1\">x</FOR>"));
        assertEquals("012", render("<SET destination=\"i\" value=\"0\"/><WHILE condition=\"%les(${i},3)\">"
            + "<INSERT field=\"${i}\"/><SET destination=\"i\" value=\"%add(${i},1)\"/></WHILE>"));
        assertEquals("", render("<WHILE condition=\"${false}\">x</WHILE>"));
        assertEquals("[a][B]", render("<ITERATION variable=\"v\" list=\"a,,%toupper(b)\">[<INSERT field=\"${v}\"/>]</ITERATION>"));
    }

    @Test
    void htmlAndInlineFiles() throws Exception {
        // Tags outside the collection, such as B and BR, pass through, and ^ and the backslash
        // survive encoding and decoding.
        assertEquals("<B>x^y\\z</B><BR/>", render("<B><INSERT field=\"x\"/>^y\\z</B><BR/>"));
        assertEquals("[inDEEPside]", render("[<@INLINE FILE=\"inner.inc\">]"));
        // A missing include file adds nothing, one file may be inlined many times, and an empty
        // FILE leaves the directive as text.
        assertEquals("[]", render("[<@INLINE FILE=\"missing.inc\">]"));
        assertEquals("[inDEEPside|inDEEPside|inDEEPside]", render("[<@INLINE FILE=\"inner.inc\">|<@INLINE FILE=\"inner.inc\">|<@INLINE FILE=\"inner.inc\">]"));
        assertEquals("[<@INLINE FILE=\"\">]", render("[<@INLINE FILE=\"\">]"));
    }

    @Test
    void encodeAndDecodeStreams() throws Exception {
        Vector names = new Vector();
        names.addElement("SET");
        String text = "a<b>^\\<SET x=\"1\"/><SETX></SET>";
        InputStream encoded = new XMLEncodeInputStream(new ByteArrayInputStream(text.getBytes()), names);
        String xml = new String(encoded.readAllBytes());
        // Only a < followed by a listed name stays. The < of b and of SETX, which merely starts
        // with SET, become ^^. A ^ becomes \^, and a backslash is doubled.
        assertEquals("a^^b>\\^\\\\<SET x=\"1\"/>^^SETX></SET>", xml);
        assertEquals(text, new BufferedReader(new XMLDecodeReader(new StringReader(xml))).readLine());
        byte[] latin = "<SET\tx=\"\u00ff\u00e9\"/>".getBytes("ISO-8859-1");
        assertArrayEquals(latin, new XMLEncodeInputStream(new ByteArrayInputStream(latin), names).readAllBytes());
        String digits = "0123456789".repeat(10);
        // This stream throws once, on its 70th read, before taking a byte from the data.
        InputStream failingOnce = new FilterInputStream(new ByteArrayInputStream(digits.getBytes())) {
            int reads;
            public int read() throws IOException {
                if (++reads == 70)
                    throw new IOException("read timed out");
                return super.read();
            }
        };
        // All 100 digits must come out, so the encoder goes on past the failed read without losing
        // a byte.
        assertEquals(digits, new String(new XMLEncodeInputStream(failingOnce, names).readAllBytes()));
    }
}
