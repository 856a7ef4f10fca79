/*
 * Describes a 32-bit integer field. readValue decodes four bytes in either byte order and skips
 * the alignment padding, and checkValue, newValue and makeRandomValue produce
 * TupleFieldValueInteger values. The Castor methods validate and marshal this descriptor object
 * itself as XML, not the field data.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueInteger;
import com.zalvazo.tuple.io.AlignmentUtils;
import com.zalvazo.tuple.io.ByteOrderUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class IntegerFieldType.
 */
@SuppressWarnings("serial")
public class IntegerFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public IntegerFieldType (String name) { super (name); }
    
    public IntegerFieldType () { super (); }
    
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        // DataInput reads big-endian. When littleEndian is set, the value goes through
        // ByteOrderUtils.reverseBytes so that both encodings yield the same int.
        int v = din.readInt();
        if (littleEndian) v = ByteOrderUtils.reverseBytes (v);
        // The value is 4 bytes wide, so alignOffset receives 4 and the alignment. The padding
        // count it returns is skipped so that the next field's read starts after the padding.
        din.skipBytes (AlignmentUtils.alignOffset (4, align));
        return (new TupleFieldValueInteger (v));
    }

    /**
     * A null value gives a default value and an existing integer value goes through makeACopy. Any
     * other object is converted through its toString() text, so an Integer 42 and the String "42"
     * take the same path.
     */
    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueInteger());
        if (v instanceof TupleFieldValueInteger) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueInteger (v.toString()));
    }

    public Object newValue () {
        return (new TupleFieldValueInteger());
    }

    public TupleFieldValue makeRandomValue (Random rnd) {
        // nextInt covers the whole int range, negatives included, unlike the [0.0, 1.0) range of
        // the float type.
        return (new TupleFieldValueInteger (rnd.nextInt()));
    }
    
    public String getFieldType() { return ("IntegerFieldType"); }
    /**
     * Method isValid.
     * @return boolean
     */
    public boolean isValid() {
        // Only a Castor ValidationException becomes false; any other exception still propagates.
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
     * Method unmarshalIntegerFieldType.
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     * @return Object
     */
    public static java.lang.Object unmarshalIntegerFieldType (java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Because of the cast, XML that describes another class throws ClassCastException despite
        // the Object return type.
        return (com.zalvazo.tuple.descriptor.IntegerFieldType) Unmarshaller.unmarshal(com.zalvazo.tuple.descriptor.IntegerFieldType.class, reader);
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
