package ru.bribelia.eda;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * android.util.Xml.parse runs on the platform's native Expat, which Robolectric lacks (UnsatisfiedLinkError):
 * the JDK's SAX parser stands in, namespace-aware as Expat is, so handlers get their local names.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness the JDK parser passes empty local names to handlers that
            // read them.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | IOException e) {
            // Configuration and reader errors are wrapped, because SAXException is the only
            // exception the signature allows.
            throw new SAXException(e);
        }
    }
}
