package com.ibm.xml.parsers;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for IBM's XML4J DOM parser, which no registry serves. It hands on to the JDK's DOM
 * parser. Templates begin with an upper-case declaration such as
 * <?XML VERSION="1.0" CACHE="YES"?>, which XML4J took as a processing instruction; the JDK
 * parser reports its reserved target as a fatal error, so that one error is passed over and
 * every other one still ends the parse.
 */
public class DOMParser {

    private Document document;

    public void parse(InputSource source) throws SAXException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) {
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    // the reserved target "XML" is the only fatal error that is let through
                    if (e.getMessage() == null || e.getMessage().indexOf("[xX][mM][lL]") == -1)
                        throw e;
                }
            });
            document = builder.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public Document getDocument() {
        return document;
    }
}
