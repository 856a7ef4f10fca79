/*
 * Holds a 32-bit int tuple field and supplies the base callbacks for equality, hashing, text,
 * binary output and boxed Integer objects for JDBC and JMS. The value and text constructors pass
 * false to the base, and the no-arg constructor passes true. setValue and fromString store the
 * value first and then clear the null flag, and getValue checks the flag before it returns.
 */
package com.zalvazo.tuple.impl;

import java.io.DataOutput;
import java.io.IOException;

public class TupleFieldValueInteger extends TupleFieldValueBase
{
    private int value = 0;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueInteger ret = (TupleFieldValueInteger) super.clone();
        ret.value = value;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        assert o != null;
        if (!(o instanceof TupleFieldValueInteger))
            return false;
        return value == ((TupleFieldValueInteger)o).value;
    }

    @Override
    protected int hashCodeCB()
    {
        // The int is its own hash, which is consistent with equalsCB comparing only value.
        return value;
    }

    public TupleFieldValueInteger()
    {
        super(true);
    }

    public TupleFieldValueInteger(int i)
    {
        super(false);
        value = i;
    }

    public TupleFieldValueInteger(String s)
    {
        super(false);
        fromString(s);
    }

    public void fromString(String s)
    {
        // Integer.parseInt accepts only an optional sign and decimal digits, so "12.0" or " 12"
        // throw NumberFormatException and leave the null flag as it was.
        value = Integer.parseInt(s);
        setNull(false);
    }

    @Override
    protected String toStringCB()
    {
        return Integer.toString(value);
    }

    @Override
    protected int getLengthInBytesCB()
    {
        return 4;
    }

    @Override
    protected void outputCB(DataOutput out) throws IOException
    {
        // Writes four big-endian bytes with DataOutput.writeInt, which matches getLengthInBytesCB.
        out.writeInt(value);
    }

    @Override
    protected Object toJDBCObjectCB()
    {
        return new Integer(value);
    }

    @Override
    protected Object toJMSObjectCB()
    {
        return new Integer(value);
    }

    public int getValue()
    {
        checkThatValueIsNotNull();
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
        setNull(false);
    }

}
