package com.zalvazo.tuple;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;

/**
 * One field of a descriptor: it decodes its binary value, converts loose values to its type, and
 * makes empty or random values.
 */
public interface TupleDescriptorField {
    /** Reads a value into a TupleFieldValue data object. */
    public TupleFieldValue readValue (DataInput din, boolean littleEndian, int align) throws IOException;

    /** 
     * Checks a given value for validity. If the value given is not 
     * correct, a best-effort attempt is made to convert this object into
     * another object.
     */
    public Object checkValue (Object v);

    /** 
     * Returns a new storage area for this field type.
     */
    public Object newValue ();
    
    /** used for simulation purpose */
    public TupleFieldValue makeRandomValue (Random rnd); 
    
    /**
     * Field names share one namespace within a descriptor, which lets getFieldIndex resolve them.
     */
    public String getName ();
    
    /**
     * Returns a type key such as "IntegerFieldType", which TupleDescriptorUtilities maps to a
     * column type.
     */
    public String getFieldType ();  
}
