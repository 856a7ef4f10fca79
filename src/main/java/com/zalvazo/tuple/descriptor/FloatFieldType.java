/*
 * Describes a floating-point field that is stored on the wire as an 8-byte IEEE double. readValue
 * decodes it in either byte order and skips its padding, and checkValue, newValue and
 * makeRandomValue build TupleFieldValueFloat values. The Castor methods validate and marshal the
 * descriptor object itself as XML.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueFloat;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class FloatFieldType.
 */
@SuppressWarnings("serial")
public class FloatFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

	public FloatFieldType (String name) { super (name); }
	
	public FloatFieldType () { super(); }
	
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        double v;
        // DataInput reads only big-endian. For a little-endian stream the raw 64 bits are
        // therefore read as a long and byte-reversed, and only then reinterpreted as a double.
        // Reversing after readDouble would be too late, because by then the bits would already
        // have been interpreted in the wrong order.
        if (littleEndian) {
            long lng = din.readLong();
            lng = ByteOrderUtils.reverseBytes (lng);
            v = Double.longBitsToDouble (lng);
        } else v = din.readDouble();
        // The value is 8 bytes wide, so alignOffset receives 8 and the alignment, and the padding
        // count it returns is skipped before the next field.
        din.skipBytes (AlignmentUtils.alignOffset (8, align));
        return (new TupleFieldValueFloat (v));
    }
    
    /**
     * A null value gives a default value and an existing float value goes through makeACopy. Any
     * other object, such as a Double or a numeric String, passes its toString() text to the String
     * constructor.
     */
    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueFloat());
        if (v instanceof TupleFieldValueFloat) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueFloat (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueFloat());
    }
    
    public TupleFieldValue makeRandomValue (Random rnd) {
        // nextDouble returns values in [0.0, 1.0), so random floats always fall inside that range.
        return (new TupleFieldValueFloat (rnd.nextDouble()));
    }

    public String getFieldType() { return ("FloatFieldType"); }
    /**
     * Method isValid.
     * @return boolean
     */
    public boolean isValid() {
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
     * Method unmarshalFloatFieldType.
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     * @return Object
     */
    public static java.lang.Object unmarshalFloatFieldType (java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Because of the cast, XML that describes another class throws ClassCastException despite
        // the Object return type.
        return (com.zalvazo.tuple.descriptor.FloatFieldType) Unmarshaller.unmarshal(com.zalvazo.tuple.descriptor.FloatFieldType.class, reader);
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
