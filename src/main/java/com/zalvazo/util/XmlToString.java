/*
 * Serializes a DOM document's root element to a string with the Apache XMLSerializer, with
 * namespaces on and no XML declaration.
 */
package com.zalvazo.util;

import java.io.IOException;

public class XmlToString
{
    /**
     * @param doc an XML doc.
     * @param indent if set to 0 or less, the xml will have no line breaks.
     */
    public static String xmlToString(org.w3c.dom.Document doc, int indent)
        throws IOException
    {
        org.apache.xml.serialize.OutputFormat format = new org.apache.xml.serialize.OutputFormat(doc);
        java.io.StringWriter stringOut = new java.io.StringWriter();
        org.apache.xml.serialize.XMLSerializer serial = new org.apache.xml.serialize.XMLSerializer(
            stringOut, format);
        // A positive indent turns on line breaks and indenting at that width; zero or a negative
        // value writes everything without line breaks.
        if (indent > 0) {
            format.setIndent(indent);
            format.setIndenting(true);
        }
        else {
            format.setIndenting(false);
        }
        format.setOmitXMLDeclaration(true);
        serial.setNamespaces(true);
        serial.asDOMSerializer();
        // Only the document element is written, so nodes outside it, such as comments placed
        // before the root, are left out.
        serial.serialize(doc.getDocumentElement());
        return stringOut.toString();
    }    
    
    public static String xmlToString(org.w3c.dom.Document doc)
        throws IOException 
    {
        // Uses an indent width of 2 by default.
        return xmlToString(doc, 2);
    }
}
