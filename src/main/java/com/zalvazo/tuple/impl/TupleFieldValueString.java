/*
 * Holds a text field value and caches its UTF-8 bytes, so computing the length and writing the
 * field encode the text only once. Every path that changes value (the constructors, fromString,
 * setValue and clone) resets encoded to null. encode() then fills the cache again on the next
 * getLengthInBytesCB or outputCB call. The binary form is a 4-byte total length, then the UTF-8
 * bytes, then a terminating zero byte.
 */
package com.zalvazo.tuple.impl;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TupleFieldValueString extends TupleFieldValueBase
{
    private String value;
    private byte[] encoded = null;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueString ret = (TupleFieldValueString) super.clone();
        ret.value = value;
        // The clone drops the cached bytes instead of sharing the array, so it encodes the text
        // again on first use.
        ret.encoded = null;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        assert o != null;
        if (!(o instanceof TupleFieldValueString))
            return false;
        return value.equals(((TupleFieldValueString)o).value);
    }

    @Override
    protected int hashCodeCB()
    {
        if (value == null)
            return 0;
        return value.hashCode();
    }

    public TupleFieldValueString()
    {
        super(true);
        value = null;
        encoded = null;
    }

    public TupleFieldValueString(String s)
    {
        super(false);
        value = s;
        encoded = null;
    }

    public void fromString(String s)
    {
        setNull(false);
        value = s;
        encoded = null;
    }

    @Override
    protected String toStringCB()
    {
        return value;
    }

    @Override
    protected int getLengthInBytesCB()
    {
        encode();
        return 4 + encoded.length + 1; // sizeof(int) + encoded.length + null
                                       // terminator
    }

    private void encode()
    {
        // The cache is reused as long as value is unchanged, so any new setter must clear encoded,
        // or the old bytes would be written.
        if (encoded != null)
            return;

        try
        {
            encoded = value.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            // TODO: handle unsupported utf-8
        }

        assert encoded != null;
    }

    @Override
    protected void outputCB(DataOutput out) throws IOException
    {
        checkThatValueIsNotNull();
        encode();
        // The length prefix counts itself and the terminator: "héllo" encodes to 6 bytes, so len
        // is 11, and 11 bytes are written in all.
        int len = encoded.length + 4 + 1; // 4 (int size) + 1 (null terminator)
        out.writeInt(len);
        out.write(encoded);
        out.writeByte(0);
    }

    @Override
    protected Object toJDBCObjectCB()
    {
        return value;
    }

    @Override
    protected Object toJMSObjectCB()
    {
        return value;
    }

    public String getValue()
    {
        checkThatValueIsNotNull();
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
        encoded = null;
        setNull(false);
    }

}
