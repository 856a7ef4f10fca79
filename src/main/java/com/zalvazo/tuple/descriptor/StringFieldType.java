/*
 * Field type for string fields: it reads a length-prefixed, zero-terminated UTF-8 string from the
 * tuple byte stream, converts other objects by their text, and makes random values from a random
 * long written in base 36.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueString;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

/**
 * Class StringFieldType.
 */
@SuppressWarnings("serial")
public class StringFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public StringFieldType (String name) { super (name); }

    public StringFieldType () { super (); }

    /**
     * Reads a 4-byte length that counts itself and the terminating 0, then the UTF-8 bytes, then the padding.
     */
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        int l = din.readInt();
        if (littleEndian) l = ByteOrderUtils.reverseBytes (l);
        // A length below 5 leaves no room even for the terminating 0, so it is rejected before the
        // byte array is allocated.
        if (l < 5) throw new IOException ("Invalid string length: " + l);
        int align_ = AlignmentUtils.alignOffset (l, align);
        // Example: "ab" has length 7 (4 + 2 + 1), so 3 bytes are read and the string is built from
        // the first 2, dropping the 0.
        byte[] bs = new byte[l - 4];
        din.readFully (bs);
        din.skipBytes (align_);
        return (new TupleFieldValueString (new String (bs, 0, bs.length - 1, "UTF-8")));
    }

    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueString());
        if (v instanceof TupleFieldValueString) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueString (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueString());
    }

    public TupleFieldValue makeRandomValue (Random rnd) {
        return (new TupleFieldValueString (Long.toString (rnd.nextLong(), 36)));
    }

    public String getFieldType() { return ("StringFieldType"); }
}
