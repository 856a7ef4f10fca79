/*
 * Field type for time fields held as a long count of microseconds since the epoch: it reads one
 * from the tuple byte stream and turns JDBC timestamps, dates, copies or text into one.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueTime;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

/**
 * Class TimeFieldType.
 */
@SuppressWarnings("serial")
public class TimeFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public TimeFieldType (String name) { super (name); }

    public TimeFieldType () { super (); }

    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        long v = din.readLong();
        if (littleEndian) v = ByteOrderUtils.reverseBytes (v);
        din.skipBytes (AlignmentUtils.alignOffset (8, align));
        return (new TupleFieldValueTime (v));
    }

    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueTime());
        if (v instanceof TupleFieldValueTime) return (((TupleFieldValue) v).makeACopy());
        // JDBC hands in Timestamps and Dates; the value is microseconds since the epoch.
        if (v instanceof java.sql.Timestamp) {
            java.sql.Timestamp t = (java.sql.Timestamp) v;
            // Whole seconds come from the milliseconds and the rest from getNanos, which holds the
            // full fraction; floorDiv keeps times before the epoch right. Example: 5.678 s gives 5
            // * 1000000 + 678000000 / 1000 = 5678000.
            return (new TupleFieldValueTime (Math.floorDiv(t.getTime(), 1000) * 1000000 + t.getNanos() / 1000));
        }
        // A plain Date carries only milliseconds, so 1500 ms becomes 1500000. This test comes
        // after the Timestamp one because Timestamp extends Date.
        if (v instanceof java.util.Date) return (new TupleFieldValueTime (((java.util.Date) v).getTime() * 1000));
        return (new TupleFieldValueTime (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueTime());
    }

    public TupleFieldValue makeRandomValue (Random rnd) {
        return (new TupleFieldValueTime (rnd.nextLong()));
    }

    public String getFieldType() { return ("TimeFieldType"); }
}
