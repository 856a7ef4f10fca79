/*
 * Field type for XML text fields: it reads a length-prefixed UTF-8 string from the tuple byte
 * stream, converts other objects by their text, and makes a small random document.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueXml;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

/**
 * Class XmlFieldType.
 */
@SuppressWarnings("serial")
public class XmlFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public XmlFieldType (String name) { super (name); }

    public XmlFieldType () { super (); }

    /**
     * Reads a 4-byte length that counts itself, then the UTF-8 bytes, then the padding.
     */
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        int l = din.readInt();
        if (littleEndian) l = ByteOrderUtils.reverseBytes (l);
        // Unlike strings, this text has no terminating 0, so a length of exactly 4 is allowed and
        // gives empty text.
        if (l < 4) throw new IOException ("Invalid string length: " + l);
        int align_ = AlignmentUtils.alignOffset (l, align);
        byte[] bs = new byte[l - 4];
        din.readFully (bs);
        din.skipBytes (align_);
        // All l - 4 bytes are decoded. For example, a length of 10 reads 6 bytes, then the padding
        // that alignOffset gives for 10 bytes.
        return (new TupleFieldValueXml (new String (bs, "UTF-8")));
    }

    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueXml());
        if (v instanceof TupleFieldValueXml) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueXml (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueXml());
    }

    public TupleFieldValue makeRandomValue (Random rnd) {
        return (new TupleFieldValueXml ("<r>" + rnd.nextInt() + "</r>"));
    }

    public String getFieldType() { return ("XmlFieldType"); }
}
