/*
 * Stores a long interval value and supplies the base callbacks for equality, hashing, text, binary
 * output and boxed Long objects for JDBC and JMS. fromString first tries the text as a JDBC
 * timestamp and then as a plain long, so the stored number is either epoch milliseconds or the
 * given integer. Unlike the plain long field, outputCB passes the value through
 * ByteOrderUtils.reverseBytes before writeLong.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;

/** Interval - dateTime to seconds  */
public class TupleFieldValueIntervalD2S extends TupleFieldValueBase
{
    private long value = 0;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueIntervalD2S ret = (TupleFieldValueIntervalD2S) super.clone();
        ret.value = value;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        assert o != null;
        if (!(o instanceof TupleFieldValueIntervalD2S))
            return false;
        return value == ((TupleFieldValueIntervalD2S)o).value;
    }

    @Override
    protected int hashCodeCB()
    {
        // The cast keeps only the low 32 bits, so 4294967297 (2^32 + 1) hashes to 1.
        return (int)value;
    }

    public TupleFieldValueIntervalD2S()
    {
        super(true);
    }

    public TupleFieldValueIntervalD2S(long i)
    {
        super(false);
        value = i;
    }

    public TupleFieldValueIntervalD2S(String s)
    {
        super(false);
        fromString(s);
    }

    public void fromString(String s)
    {
        // Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss[.f...], reads it in the JVM's default time
        // zone and throws IllegalArgumentException on any other text. That sends "12345" to the
        // Long.parseLong branch, and text that fits neither form makes Long.parseLong throw
        // NumberFormatException out of this method.
        try
        {
            Timestamp ts = Timestamp.valueOf(s);
            // change to further time from ref point 1970-1-1 00:00:00; getTime holds the milliseconds
            value = ts.getTime();
            setNull(false);
        }
        catch (Exception e)
        {
            value = Long.parseLong(s);
            setNull(false);
        }
    }

    @Override
    protected String toStringCB()
    {
        return Long.toString(value);
    }

    @Override
    protected int getLengthInBytesCB()
    {
        return 8;
    }

    @Override
    protected void outputCB(DataOutput out) throws IOException
    {
        out.writeLong(ByteOrderUtils.reverseBytes(value));
    }

    @Override
    protected Object toJDBCObjectCB()
    {
        return new Long(value);
    }

    @Override
    protected Object toJMSObjectCB()
    {
        return new Long(value);
    }

    public long getValue()
    {
        checkThatValueIsNotNull();
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
        setNull(false);
    }

}
