/*
 * Holds XML text as a string field and, like the string type, caches its UTF-8 bytes so that
 * length and output encode the text once. The cache is cleared whenever value changes and in
 * clone, and encode() builds it again on demand. The binary form is a 4-byte length followed by
 * the bytes, with no terminating zero byte, so for the same text it is one byte shorter than the
 * string type. No XML parsing or validation is done on the text.
 */
package com.zalvazo.tuple.impl;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TupleFieldValueXml extends TupleFieldValueBase
{
    private String value;
    private byte[] encoded = null;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TupleFieldValueXml ret = (TupleFieldValueXml) super.clone();
        ret.value = value;
        ret.encoded = null;
        return ret;
    }

    @Override
    protected boolean equalsCB(TupleFieldValueBase o)
    {
        assert o != null;
        if (!(o instanceof TupleFieldValueXml))
            return false;
        return value.equals(((TupleFieldValueXml)o).value);
    }

    @Override
    protected int hashCodeCB()
    {
        if (value == null)
            return 0;
        return value.hashCode();
    }

    public TupleFieldValueXml()
    {
        super(true);
        value = null;
        encoded = null;
    }

    public TupleFieldValueXml(String s)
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
        // Must match what outputCB writes: for "<a/>" (4 bytes) both give 8.
        return 4 + encoded.length; // sizeof(int) + encoded.length
    }

    private void encode()
    {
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
        // The prefix counts its own 4 bytes, so a reader takes len - 4 content bytes after it.
        int len = encoded.length + 4;
        out.writeInt(len);
        out.write(encoded);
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
