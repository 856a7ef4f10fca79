/*
 * Field type for D2S interval values held as a 64-bit long: it reads one from a tuple byte stream,
 * converts other objects into one, and makes empty or random values. Unlike LongFieldType, it
 * swaps the bytes when the tuple is big-endian.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueIntervalD2S;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

/**
 * Class IntervalD2SFieldType.
 */
@SuppressWarnings("serial")
public class IntervalD2SFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public IntervalD2SFieldType (String name) { super (name); }

    public IntervalD2SFieldType () { super (); }

    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        long v = din.readLong();
        // The writer reverses the bytes before the tuple byte order applies, so this mirrors it.
        if (!littleEndian) v = ByteOrderUtils.reverseBytes (v);
        // After the eight value bytes, skips the padding that alignOffset gives for an 8-byte
        // value under this alignment, so the next field starts at its aligned position.
        din.skipBytes (AlignmentUtils.alignOffset (8, align));
        return (new TupleFieldValueIntervalD2S (v));
    }

    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueIntervalD2S());
        // An existing value is copied rather than shared; any other object is parsed from its
        // toString text.
        if (v instanceof TupleFieldValueIntervalD2S) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueIntervalD2S (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueIntervalD2S());
    }

    public TupleFieldValue makeRandomValue (Random rnd) {
        return (new TupleFieldValueIntervalD2S (rnd.nextLong()));
    }

    public String getFieldType() { return ("IntervalD2SFieldType"); }
}
