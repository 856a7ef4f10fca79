/*
 * Holds a long time value and supplies the base callbacks for equality, hashing, text, 8-byte
 * binary output and JDBC and JMS objects. JMS receives the raw number as a Long, while JDBC
 * receives a java.sql.Timestamp built from it, so the two consumers see different types for the
 * same field. fromString parses text only as a decimal long.
 */
package com.zalvazo.tuple.impl;

import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;

public class TupleFieldValueTime extends TupleFieldValueBase
{
    private long value = 0;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueTime ret = (TupleFieldValueTime) super.clone();
        ret.value = value;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        assert o != null;
        if (!(o instanceof TupleFieldValueTime))
            return false;
        return value == ((TupleFieldValueTime)o).value;
    }

    @Override
    protected int hashCodeCB()
    {
        // Only the low 32 bits survive the cast, and equal values still hash alike.
        return (int)value;
    }

    public TupleFieldValueTime()
    {
        super(true);
    }

    public TupleFieldValueTime(long i)
    {
        super(false);
        value = i;
    }

    public TupleFieldValueTime(String s)
    {
        super(false);
        fromString(s);
    }

    public void fromString(String s)
    {
        value = Long.parseLong(s);
        setNull(false);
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
        out.writeLong(value);
    }

    @Override
    protected Object toJDBCObjectCB()
    {
        // The value is treated as microseconds. setNanos replaces the whole sub-second part, so
        // it is given all the microseconds below the second: 1500000 gives 1.5 s.
        Timestamp ret = new Timestamp(Math.floorDiv(value, 1000L));
        // floorMod keeps the remainder non-negative for values before the epoch. For -1, the
        // millis are floorDiv(-1, 1000) = -1 and the nanos are 999999000, which is 1 µs before the
        // epoch.
        ret.setNanos(1000 * (int)Math.floorMod(value, 1000000L));
        return ret;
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
