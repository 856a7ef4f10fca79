/*
 * Describes a variable-length binary field. readValue decodes a length-prefixed blob from the
 * wire, and checkValue, newValue and makeRandomValue produce TupleFieldValueBlob values. The
 * Castor methods marshal, unmarshal and validate the descriptor object itself as XML, not the
 * field data.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueBlob;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class BlobFieldType.
 */
@SuppressWarnings("serial")
public class BlobFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public BlobFieldType (String name) { super (name); }
    public BlobFieldType () { super (); }
    
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        // the length prefix counts its own 4 bytes
        int l = din.readInt();
        // DataInput reads big-endian, so for a little-endian stream the prefix goes through
        // ByteOrderUtils.reverseBytes before it is checked.
        if (littleEndian) l = ByteOrderUtils.reverseBytes (l);
        // A prefix below 4 cannot even cover its own bytes. A prefix of exactly 4 yields an empty
        // blob.
        if (l < 4) throw new IOException ("Invalid blob length: " + l);
        // Padding is computed from the full length, prefix included, before the prefix is
        // subtracted. For example, a prefix of 10 leaves 6 payload bytes.
        int align_ = AlignmentUtils.alignOffset (l, align);
        l -= 4;
        byte[] bs = readBytes (din, l);
        din.skipBytes (align_);
        return (new TupleFieldValueBlob (bs));
    }

    /**
     * Copies len bytes in chunks of at most 8192, so the scratch buffer stays small whatever
     * length is declared, and the output grows only as bytes actually arrive. Example: len 20000
     * reads 8192, then 8192, then 3616. With len 0 the buffer is empty, the loop is skipped and an
     * empty array is returned. A stream that ends early makes readFully throw EOFException.
     */
    private static byte[] readBytes (DataInput din, int len) throws IOException {
        byte[] buf = new byte[Math.min (len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream (buf.length);
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min (remaining, buf.length);
            din.readFully (buf, 0, n);
            out.write (buf, 0, n);
            remaining -= n;
        }
        return (out.toByteArray());
    }
    
    /**
     * A null value maps to an empty blob and an existing blob goes through makeACopy. A byte array
     * is wrapped, and any other object is stored as its toString() text.
     */
    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueBlob());
        if (v instanceof TupleFieldValueBlob) return (((TupleFieldValue) v).makeACopy());
        if (v instanceof byte[]) return (new TupleFieldValueBlob ((byte[]) v));
        return (new TupleFieldValueBlob (v.toString()));
    }
    
    public String getFieldType() { return ("BlobFieldType"); }

    public Object newValue () {
        return (new TupleFieldValueBlob());
    }
    
    public TupleFieldValue makeRandomValue (Random rnd) {
        // Fills a fixed 12-byte value for random tuples.
        byte[] ary = new byte[12];
        rnd.nextBytes (ary);
        return (new TupleFieldValueBlob (ary));
    }

    /**
     * Method isValid.
     * @return boolean
     */
    public boolean isValid() {
        // Turns Castor's ValidationException into a false result; other exceptions still
        // propagate.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }
    /**
     * Method marshal.
     * @param out
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal (java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }
    /**
     * Method marshal
     * @param handler
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal (org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }
    /**
     * Method unmarshalBlobFieldType.
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     * @return Object
     */
    public static java.lang.Object unmarshalBlobFieldType (java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Because of the cast, XML that describes another class throws ClassCastException, even
        // though the declared return type is Object.
        return (com.zalvazo.tuple.descriptor.BlobFieldType) Unmarshaller.unmarshal(com.zalvazo.tuple.descriptor.BlobFieldType.class, reader);
    }
    
    /**
     * Method validate.
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }
 }
