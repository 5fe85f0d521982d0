package app.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class to abstract some XML functions
 */
public class XmlHelper {

    /******************************************************************************************/
    /**
     * This function will search the source document for an element with child tag 'tagName' with value 'value'
     *
     * @param sourceXml - The XML document
     * @param elementTag - The tag of the elements to search
     * @param tagName - The subtag within the element
     * @param value - the value that we are looking for
     *
     * @return The first element with a value=value
     */
    public static Element findElement(Document sourceXml, String elementTag, String tagName, String value) {

        // Returns the first match in document order. Elements lacking the sub tag are skipped.
        NodeList divs = sourceXml.getElementsByTagName(elementTag);
        for (int x=0; x < divs.getLength(); x++) {
            String element = XmlHelper.getElementValue((Element) divs.item(x), tagName);

            if (element != null && element.equals(value)) {
                return (Element) divs.item(x);
            }
        }
        return null;
    }
    /******************************************************************************************/
    /**
     * Search the xml string to find the prefix for a namespace
     *
     * @param xmlString - the xml string that contains the namespace
     * @param namespace - The namespace we're looking for
     *
     * @return Namespace prefix for namespace
     */
    public static String findNamespacePrefix(String xmlString, String namespace) {

        if (!xmlString.contains(namespace)) {
            return null;
        }

        // Matches the namespace only where it begins an attribute value. A match at index 0 is
        // treated as not found.
        int location = xmlString.indexOf("=\"" + namespace);
        while (location > 0) {
            // We've found the namespace
            int start = location - 5;
            if (xmlString.substring(start, location).contains("xmlns")) {
                // We found namespace default value
                return "";
            }
            // Step back until the xmlns:<prefix> declaration lies within the range
            do {
                // Widens the window six characters at a time. For `<x xmlns:aps="urn:x"` the first
                // widening gives "x xmlns:aps". The loop ends once "xmlns:" is inside the
                // window or the start of the string is reached.
                start -= 6;
            } while (start > 0 && !xmlString.substring(start, location).contains("xmlns:"));
            // Found the namespace, pull the string out from between xmlns:<prefix>=
            String namespaceString = xmlString.substring(Math.max(start, 0), location);
            int colLoc = namespaceString.lastIndexOf("xmlns:") + 5;
            // The prefix is everything after the last "xmlns:" in the window, so "x xmlns:aps"
            // yields "aps".
            if (colLoc >= 5 && namespaceString.indexOf('"', colLoc) < 0) {
                return namespaceString.substring(colLoc + 1);
            }
            // Not a declaration, try the next occurrence
            location = xmlString.indexOf("=\"" + namespace, location + 1);
        }
        return null;
    }
    /******************************************************************************************/
    /**
     * reads the supplied XML element for the first instance of the sub element
     *
     * @param sourceElement - the XML element we're looking for
     * @param subElementName - The sub element
     *
     * @return The value of the sub element
     */
    public static String getElementValue(Element sourceElement, String subElementName) {
        String value = null;
        try {
            // Searches all descendants, not just direct children; the first match in document
            // order wins.
            NodeList list = sourceElement.getElementsByTagName(subElementName);
            if (list != null && list.getLength() > 0) {
                // Reads only the first child node. For an element whose first child is another
                // element, getNodeValue returns null.
                NodeList subList = list.item(0).getChildNodes();

                if (subList != null && subList.getLength() > 0) {
                    value = subList.item(0).getNodeValue();
                }
            }
        }
        catch (DOMException e) {
            System.out.println("Getting Node Value caused DOMException. Message: " + e.getMessage());
        }
        return value;
    }
    /******************************************************************************************/
    /**
     * Parse the string to transform it into an Xml Document.
     *
     * @param input - the xml string
     *
     * @return The parsed document, or null if it could not be parsed
     */
    public static Document parseDocument(String input) {
        try {
            // The default factory is not namespace aware, so getElementsByTagName matches the full
            // qualified name: "WANAPBI" does not match "aps:WANAPBI".
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); //Set up the factory
            DocumentBuilder db = dbf.newDocumentBuilder();  //Get the XML document builder
            // Every external DTD or entity reference resolves to an empty stream, so parsing never
            // loads content from a DOCTYPE's system or public identifier.
            db.setEntityResolver( new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Resolve every external DTD and entity to empty content
                    return new InputSource(new ByteArrayInputStream("".getBytes()));
                }
            } );
            InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));
            Document document = db.parse(is);

            return document;
        } catch (UnsupportedEncodingException e) {
            System.out.println("Parsing String to xml caused UnsupportedEncodingException. Message: " + e.getMessage());
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            System.out.println("Parsing String to xml caused ParserConfigurationException. Message: " + e.getMessage());
            e.printStackTrace();
        } catch (SAXException e) {
            System.out.println("Parsing String to xml caused SAXException. Message: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Parsing String to xml caused IOException. Message: " + e.getMessage());
            e.printStackTrace();
        }
        // Any failure is logged and null is returned, so callers must check for null.
        return null;
    }
}
