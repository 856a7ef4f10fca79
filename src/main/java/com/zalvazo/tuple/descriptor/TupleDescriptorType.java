/*
 * Tuple descriptor held as a name plus an array of field types. It builds tuples through
 * MessageFactory, writes itself as XML, and sends that XML as a framed block on a byte stream. The
 * field array starts empty, so a new descriptor has a field count of zero. The XML it writes is
 * the form TupleDescriptorIO reads back.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Transportable;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleDescriptorField;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.util.XmlConstants;
import com.zalvazo.util.XmlToString;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class TupleDescriptorType: a named, ordered list of fields. Two descriptors are equal when
 * their field names and field types are, in order; the name does not count.
 */
@SuppressWarnings("serial")
public class TupleDescriptorType implements TupleDescriptor, java.io.Serializable {

    private String name = "";
    private TupleDescriptorField[] fields = new TupleDescriptorField[0];

    public TupleDescriptorType () { }

    public String getName () { return (name); }

    public void setName (String name) { this.name = name; }

    public void setField (TupleDescriptorField[] fields) { this.fields = fields; }

    public int getFieldCount () { return (fields.length); }

    public TupleDescriptorField getField (int pos) throws IndexOutOfBoundsException {
        if (pos < 0 || pos >= fields.length) throw new IndexOutOfBoundsException ("No field at " + pos);
        return (fields[pos]);
    }

    public int getFieldIndex (String name) throws IllegalArgumentException {
        for (int i = 0; i < fields.length; i++) {
            // When two fields share a name, the earlier position is returned.
            if (fields[i].getName().equals (name)) return (i);
        }
        throw new IllegalArgumentException ("No such field: " + name);
    }

    public Tuple makeNewTuple (Timestamp tm) {
        return (MessageFactory.newTuple (this, tm));
    }

    public Tuple makeNewTuple (Timestamp tm, Map values) {
        return (MessageFactory.newTuple (this, tm, values));
    }

    public Tuple makeNewTuple (Timestamp tm, List values) {
        Tuple t = MessageFactory.newTuple (this, tm);
        t.setValues (values);
        return (t);
    }

    public Tuple makeNewRandomTuple (Timestamp tm, Random rnd) {
        Tuple t = MessageFactory.newTuple (this, tm);
        // Each field makes its own random value, so the values follow the field types in order.
        for (int i = 0; i < fields.length; i++) t.setValueAt (i, fields[i].makeRandomValue (rnd));
        return (t);
    }

    public Tuple makeNewRandomTuple () {
        return (MessageFactory.makeRandomTuple (this));
    }

    /** Writes the descriptor frame: magic, total length, the XML in UTF-8, magic. */
    public void sendToStream (OutputStream outS) throws IOException {
        // The XML is encoded first so that its byte length, not its character count, goes into the
        // frame.
        byte[] xml = toXML().getBytes ("UTF-8");
        DataOutputStream dout = new DataOutputStream (outS);
        dout.writeInt (MAGIC_NUMBER);
        // The length counts the whole frame: two magic numbers, this length word and the XML, so
        // 100 XML bytes give 12 + 100 = 112.
        dout.writeInt (12 + xml.length);
        dout.write (xml);
        dout.writeInt (MAGIC_NUMBER);
        dout.flush();
    }

    public String toXML () throws IOException {
        Document doc = new DocumentImpl();
        Element root = doc.createElementNS (Transportable.CPXNS, "TupleDescriptor");
        // Declaring the xsi prefix on the root lets each Field's xsi:type attribute be written and
        // resolved with that prefix.
        root.setAttributeNS ("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XmlConstants.XSINS);
        root.setAttribute ("Name", name);
        for (int i = 0; i < fields.length; i++) {
            Element fld = doc.createElementNS (Transportable.CPXNS, "Field");
            fld.setAttribute ("Name", fields[i].getName());
            // The type written is the field class's simple name, which TupleDescriptorIO turns
            // back into a class of this package.
            fld.setAttributeNS (XmlConstants.XSINS, "xsi:type", fields[i].getFieldType());
            root.appendChild (fld);
        }
        doc.appendChild (root);
        return (XmlToString.xmlToString (doc));
    }

    public boolean equals (Object o) {
        // Compares with any TupleDescriptor, not only this class, using its field accessors.
        if (!(o instanceof TupleDescriptor)) return (false);
        TupleDescriptor td = (TupleDescriptor) o;
        if (td.getFieldCount() != fields.length) return (false);
        for (int i = 0; i < fields.length; i++) {
            TupleDescriptorField f = td.getField (i);
            if (!fields[i].getName().equals (f.getName())
                || !fields[i].getFieldType().equals (f.getFieldType())) return (false);
        }
        return (true);
    }

    public int hashCode () {
        // Uses the same field names and types as equals and leaves out the name, so equal
        // descriptors hash alike.
        int h = 17;
        for (int i = 0; i < fields.length; i++) {
            h = 31 * h + fields[i].getName().hashCode();
            h = 31 * h + fields[i].getFieldType().hashCode();
        }
        return (h);
    }
}
