/*
 * Parses an XML string into a Body by reading the text of eight named tags. It turns off external
 * entity and external DTD loading before parsing. For each tag, only the first match anywhere in
 * the document is used. Any failure, including a missing tag, is printed and turns the whole
 * result into null.
 */
package ir.co.quaberex.dastine.util;

import ir.co.quaberex.dastine.model.webservice.Body;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class BodyXmlParser {

    public static Body parseBody (String xmlString) {
        Body body = new Body();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These features stop the parser from fetching external entities or DTDs. A feature
            // that this parser does not support is skipped, not fatal.
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new InputSource(new StringReader(xmlString)));
            // normalize() merges adjacent text nodes. getTextContent then returns all text under
            // the first match, including text in child elements.
            document.getDocumentElement().normalize();

            NodeList nodeList = document.getElementsByTagName("activekey");
            // If the tag is absent, item(0) returns null and the next line throws
            // NullPointerException. The catch then discards the fields already set.
            Node currentNode = nodeList.item(0);
            String value = currentNode.getTextContent();
            body.setActivekey(value);

            nodeList = document.getElementsByTagName("customercode");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setCustomercode(value);

            nodeList = document.getElementsByTagName("customertype");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setCustomertype(value);

            nodeList = document.getElementsByTagName("email");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setEmail(value);

            nodeList = document.getElementsByTagName("license");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setLicense(value);

            nodeList = document.getElementsByTagName("nationalid");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setNationalid(value);

            nodeList = document.getElementsByTagName("sysinfo");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setSysinfo(value);

            nodeList = document.getElementsByTagName("tel");
            currentNode = nodeList.item(0);
            value = currentNode.getTextContent();
            body.setTel(value);

            return body;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached only after an exception, so callers must handle a null Body.
        return null;
    }

    /**
     * Only ParserConfigurationException is swallowed here; other exceptions from setFeature
     * propagate to parseBody's catch.
     */
    private static void disableFeature (DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser implementation
        }
    }

}
