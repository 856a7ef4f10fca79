/*
 * An in-memory tuple whose field values follow a TupleDescriptor: the list `values` holds one
 * TupleFieldValue per descriptor field, in descriptor order. The list is filled with each field's
 * default value as soon as the descriptor is set, and the setters then replace entries through the
 * descriptor's per-field checks. The tuple serialises to a binary frame (toStream, sized by
 * getSize), reads a frame body back (fromArray), and renders to XML or a text line. The two bulk
 * setters rebuild the list from scratch and put the old list back if any assignment throws.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.io.TupleOutputContext;
import com.zalvazo.util.MapConverter;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TupleImpl extends TimestampedMessage implements Tuple
{
    /**
     * Index i holds the value of descriptor field i; after construction the size always equals
     * td.getFieldCount().
     */
    private ArrayList values = new ArrayList();
    private TupleDescriptor td = null;
    private boolean negative = false;
    
    public boolean equals (Object rhs)
    {
        if (this == rhs)
            return true;
        if (!super.equals(rhs))
            return false;
        if (!(rhs instanceof TupleImpl))
            return false;
        TupleImpl t = (TupleImpl)rhs;
        if (negative != t.negative)
            return false;
        if (!td.equals(t.td))
            return false;
        if (null==values) {
            if (null==t.values)
                return true;
            return false;
        }
        if (values.size() == t.values.size())
            return values.equals(t.values);
        return false;
    }
    public boolean isNegative ()
    {
        return negative;
    }
    public void setNegative (boolean negative)
    {
        this.negative = negative;
    }
    /**
     * The descriptor is set here, before any values, because every later access resolves field
     * types and names through it.
     */
    TupleImpl (TupleDescriptor descriptor, Timestamp ts)
    {
        super(ts);
        setTupleDescriptor(descriptor);
    }
    /**
     * initialValues is applied through setValues(Map), so its keys must be field names the
     * descriptor can resolve.
     */
    TupleImpl (TupleDescriptor descriptor, Map initialValues, Timestamp ts)
    {
        super(ts);
        setTupleDescriptor(descriptor);
        setValues(initialValues);
    }
    /**
     * A non-null value is replaced by whatever the field's checkValue returns, and that result is
     * what is stored; null stores a fresh default from newValue() rather than a null entry, which
     * keeps the non-null list that toStream and toXMLElement assert on.
     */
    public void setValueAt (int pos, Object v)
    {
        if (v != null)
            v = td.getField(pos).checkValue(v);
        else
            v = td.getField(pos).newValue();

        values.set(pos, v);
    }
    public void setValue (String key, Object v)
    {
        if (key == null)
            throw new InvalidParameterException("null field name is passed");
        setValueAt(td.getFieldIndex(key), v);
    }
    public TupleFieldValue getValueAt (int pos) {
        return (TupleFieldValue)values.get(pos);
    }
    public TupleFieldValue getValue (String key) {
        return getValueAt(td.getFieldIndex(key));
    }
    public TupleDescriptor getTupleDescriptor ()
    {
        return td;
    }
    /**
     * The asserts allow a descriptor to be set only once and never to null; initializeValues then
     * sizes the list from it.
     */
    private void setTupleDescriptor (TupleDescriptor td)
    {
        assert td != null;
        assert this.td == null;
        this.td = td;
        initializeValues();
    }
    private void initializeValues ()
    {
        // values.clear() is needed because fromArray calls this on a tuple that is already
        // populated.
        values.clear();
        values.ensureCapacity(td.getFieldCount());
        for (int i = 0; i < td.getFieldCount(); i++) {
            values.add(td.getField(i).newValue());
        }
    }
    /**
     * On an empty map every field is left at its default; a key that setValue rejects aborts the
     * whole call and the previous list is restored by the finally block.
     */
    public void setValues (Map m)
    {
        ArrayList saveCurrent = values;
        boolean ok = false;
        try {
            // A new list is built, rather than the current one reset, so that saveCurrent still
            // holds the untouched old values if an exception occurs.
            values = new ArrayList();
            initializeValues();
            Iterator ii = m.entrySet().iterator();
            while (ii.hasNext()) {
                Map.Entry me = (Map.Entry)ii.next();
                String key = (String)me.getKey();
                setValue(key, me.getValue());
            }
            ok = true;
        } finally {
            if (!ok)
                values = saveCurrent;
        }
    }
    /**
     * Keys are field names and values are the stored TupleFieldValue objects themselves, not
     * copies.
     */
    public Map getValues ()
    {
        Map ret = new HashMap();
        for (int i = 0; i < values.size(); i++) {
            ret.put(td.getField(i).getName(), values.get(i));
        }
        return ret;
    }
    public Map getValuesAsStrings ()
    {
        return MapConverter.mapStringObject2MapStringString(getValues());
    }
    /**
     * Elements are assigned by position from 0; a shorter list leaves the remaining fields at
     * their defaults, and a longer one makes values.set throw, which restores the previous list.
     */
    public void setValues (List c)
    {
        ArrayList saveCurrent = values;
        boolean ok = false;
        try {
            values = new ArrayList();
            initializeValues();
            int ndx = 0;
            Iterator ii = c.iterator();
            while (ii.hasNext()) {
                setValueAt(ndx++, ii.next());
            }
            ok = true;
        } finally {
            if (!ok)
                values = saveCurrent;
        }
    }
    public void toStream (TupleOutputContext ctx) throws IOException
    {
        // determine data length
        int data_length = 0;
        // This is a ceiling of size/8, so each field gets one status bit; for 10 fields it gives 1
        // + 1 = 2 bytes.
        int bytes_for_status = values.size()/8 + ((values.size() % 8) > 0 ? 1 : 0);
        BitSet field_status = new BitSet (bytes_for_status * 8);
        for (int i = 0; i < values.size(); i++) {
            TupleFieldValue val = (TupleFieldValue)values.get(i);
            assert val != null;
            field_status.set(i, !val.isNull());
            assert val.isNull() ? val.getLengthInBytes() == 0 : true;
            data_length += val.getLengthInBytes();
        }

        // size of the tuple
        int length =
                4/*magic*/
                + 4/*length*/
                + 4/*flags*/
                + 8/*timestamp*/
                + bytes_for_status/* bytes for NA status */
                + data_length
                + 4/*magic*/
                ;

        DataOutput outNBO = ctx.getOutputStreamNetworkByteOrder();
        outNBO.writeInt(MAGIC_NUMBER);
        outNBO.writeInt(length);
        int flags = 0;
        if (isNegative()) flags |= 1;
        // Bit 15 marks a big-endian payload and bit 0 marks a negative tuple; fromArray reads both
        // back from these positions.
        if (!ctx.isLittleEndian()) flags |= 1<<15;
        outNBO.writeInt(flags);
        outNBO.writeLong(getTimestamp().toMicroSeconds());
        for (int i = 0; i < bytes_for_status; i++) {
            byte b = 0;
            byte mask = 1;
            // Field i*8+j goes into bit j of status byte i, least significant bit first, so field
            // 9 is bit 1 of the second byte.
            for (int j = 0; j < 8; j++) {
                if (field_status.get(j+i*8))
                    b |= mask;
                mask <<= 1;
            }
            outNBO.writeByte(b);
        }
        // The header and the status bytes use network byte order, while the field data uses the
        // context's other stream, whose endianness the flags word describes.
        DataOutput outC8BO = ctx.getOutputStreamC8Endianness();
        Iterator ii = values.iterator();
        while (ii.hasNext()) {
            TupleFieldValue val = (TupleFieldValue)ii.next();
            val.output(outC8BO);
        }
        outNBO.writeInt(MAGIC_NUMBER);
    }

    /**
     * Reading starts at the flags word: the leading magic and length words written by toStream are
     * not expected here, and anything left over after the last field value makes the method throw.
     */
    public void fromArray (byte[] ary) throws IOException
    {
        ByteArrayInputStream is = new ByteArrayInputStream (ary);
        DataInput in = new DataInputStream (is);
        int flags = in.readInt();
        setNegative(0 != (flags & 1));
        boolean littleEndian = 0==(flags&(1<<15));
        // Bits 8 to 10 hold a power of two: alignPower 3 gives an alignSize of 8, and 0 gives 1.
        int alignPower = (flags&(0x700))>>8;
        int alignSize = 1;
        for (int ap = 0; ap < alignPower; ap++)
            alignSize *= 2;
        long ts = in.readLong();
        setTimestamp(Timestamp.newInstanceFromMicroSeconds(ts));
        // Values are reset to defaults first, so a field whose status bit is clear keeps its
        // newValue() default.
        this.initializeValues();
        int bytesForStatus = values.size()/8 + ((values.size()%8)>0?1:0);
        BitSet fieldStatus = new BitSet (bytesForStatus * 8);
        for (int i = 0; i < bytesForStatus; i++) {
            byte b = in.readByte();
            for (int j = 0; j < 8; j++) {
                fieldStatus.set(i*8 + j, (b&1) != 0);
                b >>= 1;
            }
        }
        for (int i = 0; i < values.size(); i++) {
            if (fieldStatus.get(i)) {
                values.set(i, td.getField(i).readValue(in, littleEndian, alignSize));
            }
        }
        if (is.available() > 0) {
            throw new IOException("Input array too long");
        }
    }

    /**
     * This repeats toStream's size calculation without writing anything; both must change together
     * if the frame layout changes.
     */
    public int getSize ()
    {
        // determine data length
        int data_length = 0;
        int bytes_for_status = values.size() / 8 + ((values.size() % 8) > 0 ? 1 : 0);
        BitSet field_status = new BitSet(bytes_for_status * 8);
        for (int i = 0; i < values.size(); i++) {
            TupleFieldValue val = (TupleFieldValue) values.get(i);
            field_status.set(i, !val.isNull());
            data_length += val.getLengthInBytes();
        }

        // size of the tuple
        int length = 4/*magic*/
                + 4/*length*/
                + 4/*flags*/
                + 8/*timestamp*/
                + bytes_for_status/* bytes for NA status */
                + data_length
                + 4/*magic*/
                ;

        return length;
    }

    public String toString ()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append ("Timestamp=");
        buf.append (getTimestamp());
        
        for (int i = 0; i < values.size(); i++) {
            buf.append (',');
            buf.append (td.getField(i).getName());
            buf.append ("=");
            TupleFieldValue val = (TupleFieldValue)values.get(i);
            buf.append(val);
        }
        
        return buf.toString();
    }
    public int getMagic()
    {
        return MAGIC_NUMBER;
    }

    public String toXML() throws IOException {
        org.w3c.dom.Document doc = new DocumentImpl ();
        Element root = toXMLElement(doc);
        doc.appendChild(root);

        OutputFormat format    = new OutputFormat(doc);
        StringWriter stringOut = new StringWriter();
        XMLSerializer serial   = new XMLSerializer(stringOut,format);
        format.setIndent(2);
        format.setIndenting(true);
        format.setOmitXMLDeclaration(true);
        
        serial.setNamespaces(true);
        serial.asDOMSerializer();
        serial.serialize(doc.getDocumentElement());
        
        return stringOut.toString();
    }
    /**
     * A field whose value is null becomes an empty Field element with State="NA" instead of
     * carrying text.
     */
    public Element toXMLElement (Document doc) throws IOException
    {
        Element root = doc.createElementNS(CPXNS, "Tuple");
        if (isNegative())
            root.setAttribute("Type", "Negative");
        root.setAttribute(TIMESTAMPATTRNAME, Long.toString(getTimestamp().toMicroSeconds()));

        for (int i = 0; i < values.size(); i++) {
            Element fld = doc.createElementNS(CPXNS, "Field");
            fld.setAttribute("Name", td.getField(i).getName());
            TupleFieldValue v = (TupleFieldValue)values.get(i);
            assert v != null;
            if (v.isNull()) {
                fld.setAttribute("State", "NA");
            } else {
                fld.appendChild(doc.createTextNode(v.toString()));
            }
            root.appendChild(fld);
        }
        
        return root;
    }

    /**
     * Returns true because toStream and fromArray are implemented for this class.
     */
    public boolean isCompatibleWithBinaryFormat ()
    {
        return true;
    }
    
}
