/*
 * Field type for 64-bit integer fields: it reads a long from the tuple byte stream, turns other
 * objects into one, and makes empty or random values. Reads are big-endian, as DataInput gives
 * them, and are byte-swapped when the tuple is little-endian.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueLong;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

/**
 * Class LongFieldType.
 */
@SuppressWarnings("serial")
public class LongFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public LongFieldType (String name) { super (name); }

    public LongFieldType () { super (); }

    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        long v = din.readLong();
        if (littleEndian) v = ByteOrderUtils.reverseBytes (v);
        din.skipBytes (AlignmentUtils.alignOffset (8, align));
        return (new TupleFieldValueLong (v));
    }

    public Object checkValue (Object v) {
        // Null becomes an empty value and a value of the same class is copied; anything else goes
        // through its toString text, so Integer 5 becomes the text "5".
        if (v == null) return (new TupleFieldValueLong());
        if (v instanceof TupleFieldValueLong) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueLong (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueLong());
    }

    public TupleFieldValue makeRandomValue (Random rnd) {
        return (new TupleFieldValueLong (rnd.nextLong()));
    }

    public String getFieldType() { return ("LongFieldType"); }
}
