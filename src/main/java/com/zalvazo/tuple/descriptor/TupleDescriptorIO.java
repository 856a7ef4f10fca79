/*
 * Builds a TupleDescriptorType from XML. The root's Name attribute names the descriptor, and each
 * element child becomes one field, its class chosen by xsi:type and its name taken from its Name
 * attribute. This is the form TupleDescriptorType.toXML writes, so a descriptor written there can
 * be read back here.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleDescriptorField;
import com.zalvazo.util.XmlConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML form of a tuple descriptor: a TupleDescriptor element whose Field children give
 * the field names and, in xsi:type, the field classes of this package.
 */
public class TupleDescriptorIO {

    public static TupleDescriptor readFromStream (InputStream in, boolean binary) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware (true);
            Element root = dbf.newDocumentBuilder().parse (in).getDocumentElement();
            TupleDescriptorType td = new TupleDescriptorType();
            td.setName (root.getAttribute ("Name"));
            List fields = new ArrayList();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Text and comment nodes, such as indentation, are skipped; every element child is
                // read, whatever its tag.
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                Element el = (Element) n;
                String type = el.getAttributeNS (XmlConstants.XSINS, "type");
                Class cls = Class.forName ("com.zalvazo.tuple.descriptor." + type);
                // The xsi:type must name a TupleFieldType class of this package, such as
                // LongFieldType; that class is then built through its constructor that takes one
                // String.
                if (!TupleFieldType.class.isAssignableFrom (cls)) throw new IOException ("Unknown field type: " + type);
                fields.add (cls.getConstructor (new Class[] { String.class }).newInstance (new Object[] { el.getAttribute ("Name") }));
            }
            td.setField ((TupleDescriptorField[]) fields.toArray (new TupleDescriptorField[fields.size()]));
            return (td);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException ("Cannot read tuple descriptor: " + e, e);
        }
    }
}
