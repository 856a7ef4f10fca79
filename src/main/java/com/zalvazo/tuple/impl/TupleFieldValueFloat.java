/*
 * Holds a double as a tuple field value, whatever the class name says, and supplies the base
 * class's callbacks for equality, hashing, text, an 8-byte binary form and boxed Double objects
 * for JDBC and JMS. Setters and fromString store the number and then clear the null flag. getValue
 * throws IllegalStateException when isNull() reports the field is null.
 */
package com.zalvazo.tuple.impl;

import java.io.DataOutput;
import java.io.IOException;

public class TupleFieldValueFloat extends TupleFieldValueBase
{
    private double value;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueFloat ret = (TupleFieldValueFloat) super.clone();
        ret.value = value;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        assert o != null;
        if (!(o instanceof TupleFieldValueFloat))
            return false;
        // Uses primitive ==, so NaN never equals itself and 0.0 equals -0.0.
        return value == ((TupleFieldValueFloat)o).value;
    }

    @Override
    protected int hashCodeCB()
    {
        // The cast truncates toward zero, so 2.9 and 2.1 both hash to 2, and values that are equal
        // under equalsCB always get the same hash.
        return (int)value;
    }

    public TupleFieldValueFloat(double v)
    {
        super(false);
        value = v;
    }

    public TupleFieldValueFloat()
    {
        super(true);
        value = 0; // for a primitive data type
    }

    public TupleFieldValueFloat(String s)
    {
        super(false);
        fromString(s);
    }

    @Override
    protected String toStringCB()
    {
        return Double.toString(value);
    }

    @Override
    protected int getLengthInBytesCB()
    {
        return 8;
    }

    @Override
    protected void outputCB(DataOutput out) throws IOException
    {
        // Writes eight big-endian IEEE 754 bytes, as DataOutput.writeDouble defines, which matches
        // getLengthInBytesCB.
        out.writeDouble(value);
    }

    @Override
    protected Object toJDBCObjectCB()
    {
        return new Double(value);
    }

    @Override
    protected Object toJMSObjectCB()
    {
        return new Double(value);
    }

    public void fromString(String s)
    {
        // Double.parseDouble throws NumberFormatException on bad text before setNull(false) runs.
        value = Double.parseDouble(s);
        setNull(false);
    }

    public void setValue(double value)
    {
        this.value = value;
        setNull(false);
    }

    public double getValue()
    {
        if (isNull())
            throw new IllegalStateException("attempt to access NULL value");
        return value;
    }

}
