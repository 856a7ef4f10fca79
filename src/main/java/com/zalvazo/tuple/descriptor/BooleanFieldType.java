/*
 * Describes a true/false field. readValue decodes one byte from the wire and skips its padding,
 * while checkValue, newValue and makeRandomValue build TupleFieldValueBoolean values. The
 * remaining methods let Castor validate and marshal the descriptor object itself to and from XML.
 */
package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.impl.TupleFieldValueBoolean;
import com.zalvazo.tuple.io.AlignmentUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class BooleanFieldType.
 */
@SuppressWarnings("serial")
public class BooleanFieldType extends com.zalvazo.tuple.descriptor.TupleFieldType 
implements java.io.Serializable {

    public BooleanFieldType (String name) { super (name); }
    public BooleanFieldType () { super (); }
    
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException {
        // Any nonzero byte counts as true, so 0x01 and 0xFF both decode as true. A single byte has
        // no byte order, so littleEndian goes unused here.
        boolean v = din.readByte() != 0;
        // The value is 1 byte wide, so alignOffset receives 1 and the alignment. The padding count
        // it returns is skipped before the next field is read.
        din.skipBytes (AlignmentUtils.alignOffset (1, align));
        return (new TupleFieldValueBoolean (v));
    }
    
    /**
     * A null value gives a default value and an existing boolean value goes through makeACopy.
     * Anything else, such as a Boolean or a String, reaches the String constructor through its
     * toString() text.
     */
    public Object checkValue (Object v) {
        if (v == null) return (new TupleFieldValueBoolean());
        if (v instanceof TupleFieldValueBoolean) return (((TupleFieldValue) v).makeACopy());
        return (new TupleFieldValueBoolean (v.toString()));
    }
    
    public TupleFieldValue makeRandomValue (Random rnd) {
        // nextBoolean returns true or false, for random tuples.
        return (new TupleFieldValueBoolean (rnd.nextBoolean()));
    }

    public Object newValue () {
        return (new TupleFieldValueBoolean());
    }
    
    public String getFieldType() { return ("BooleanFieldType"); }
    /**
     * Method isValid.
     * @return boolean
     */
    public boolean isValid() {
        // Only Castor's ValidationException becomes false; any other exception still propagates.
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
     * Method unmarshalBooleanFieldType.
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     * @return Object
     */
    public static java.lang.Object unmarshalBooleanFieldType (java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Because of the cast, XML that describes another class throws ClassCastException despite
        // the Object return type.
        return (com.zalvazo.tuple.descriptor.BooleanFieldType) Unmarshaller.unmarshal(com.zalvazo.tuple.descriptor.BooleanFieldType.class, reader);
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
