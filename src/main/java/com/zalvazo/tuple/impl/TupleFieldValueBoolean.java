/*
 * Holds one boolean field value for a tuple and supplies the base class's callbacks for equality,
 * hashing, text, a one-byte binary form and boxed objects for JDBC and JMS. Every setter and
 * fromString stores the value and then calls setNull(false). isValue and outputCB call
 * checkThatValueIsNotNull before they read the value.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.util.BooleanParser;

import java.io.DataOutput;
import java.io.IOException;

public class TupleFieldValueBoolean extends TupleFieldValueBase
{
    private boolean value;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueBoolean ret = (TupleFieldValueBoolean) super.clone();
        ret.value = value;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        if (!(o instanceof TupleFieldValueBoolean))
            return false;
        return value == ((TupleFieldValueBoolean)o).value;
    }

    @Override
    protected int hashCodeCB()
    {
        // True maps to 1 and false to 0, which matches equalsCB comparing only the boolean.
        return value ? 1 : 0;
    }

    @Override
    protected String toStringCB()
    {
        return Boolean.toString(value);
    }

    public TupleFieldValueBoolean(boolean v)
    {
        super(false);
        value = v;
    }

    public TupleFieldValueBoolean()
    {
        super(true);
        value = false; // for a primitive data type
    }

    public TupleFieldValueBoolean(String s)
    {
        super(false);
        fromString(s);
    }

    @Override
    protected int getLengthInBytesCB()
    {
        return 1;
    }

    @Override
    protected void outputCB(DataOutput out) throws IOException
    {
        checkThatValueIsNotNull();
        // Writes one byte, as getLengthInBytesCB reports: 1 for true and 0 for false.
        out.writeByte(value ? 1 : 0);
    }

    @Override
    protected Object toJDBCObjectCB()
    {
        return new Boolean(value);
    }

    @Override
    protected Object toJMSObjectCB()
    {
        return new Boolean(value);
    }

    public void fromString(String s)
    {
        // Parsing runs before setNull(false), so if BooleanParser.parse throws, this call does not
        // clear the null flag.
        value = BooleanParser.parse(s);
        setNull(false);
    }

    public boolean isValue()
    {
        checkThatValueIsNotNull();
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
        setNull(false);
    }
}
