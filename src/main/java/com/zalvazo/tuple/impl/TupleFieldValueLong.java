/*
 * Holds a 64-bit long tuple field and supplies the base callbacks for equality, hashing, text, an
 * 8-byte binary form and boxed Long objects for JDBC and JMS. Values come from the long
 * constructor, from setValue or from decimal text through fromString, and each of these leaves the
 * field non-null. getValue checks the null flag before it returns.
 */
package com.zalvazo.tuple.impl;

import java.io.DataOutput;
import java.io.IOException;

public class TupleFieldValueLong extends TupleFieldValueBase
{
    private long value = 0;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueLong ret = (TupleFieldValueLong) super.clone();
        ret.value = value;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        if (!(o instanceof TupleFieldValueLong))
            return false;
        return value == ((TupleFieldValueLong)o).value;
    }

    @Override
    protected int hashCodeCB()
    {
        // The cast keeps the low 32 bits, so 4294967296 (2^32) and 0 both hash to 0, while equal
        // values still hash alike.
        return (int)value;
    }

    public TupleFieldValueLong()
    {
        super(true);
    }

    public TupleFieldValueLong(long i)
    {
        super(false);
        value = i;
    }

    public TupleFieldValueLong(String s)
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
        // Writes the value as it is, big-endian through DataOutput.writeLong, with no
        // ByteOrderUtils step as in the interval type.
        out.writeLong(value);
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
