package com.zalvazo.tuple;

import java.util.List;
import java.util.Map;

/** 
 * This class represents a tuple that is proceessed by CCX applications.
 * A tuple is an object that has a fixed set of fields, those are instances of classes
 * that are sub-classes of TupleFieldValue. In addition, a tuple is associated
 * with a tuple descriptor (via <code>getTupleDescriptor()</code>).
 * <p>
 * A tuple element that is not bound to a descriptor has indeterminate behavior, and
 * may not appear properly in an XML representation of it.
 */
public interface Tuple extends Message {
    /**
     * Type tag for single tuples; it must differ from the other message magic numbers so that
     * readers can tell them apart.
     */
    public final static int MAGIC_NUMBER = 1465341783;
    
    /** 
     * Returns the negative flag of this tuple. If true, this tuple represents a value that
     * belongs to a counter array, with a negative sign.
     */
    public boolean isNegative ();
    /** Sets the negative flag. This method should only be invokable for 
     * tuples that represent count elements.
     */
    public void setNegative (boolean v);
    
    /** Sets the value of this field. v is an object of the appropriate type. */
    public void setValueAt (int pos, Object v);
    /** Sets the value of the field with the given name. */
    public void setValue (String name, Object v);
    
    /**
     * Positions follow the descriptor's field order, 0 to getFieldCount()-1.
     */
    public TupleFieldValue getValueAt (int pos);
    /**
     * Looks the name up through the descriptor, so it relies on the tuple being bound to one.
     */
    public TupleFieldValue getValue (String name);
    
    /**
     * A tuple without a descriptor cannot resolve field names or types.
     */
    public TupleDescriptor getTupleDescriptor ();
    
    /** Sets all the field given in the Map. If a key does not exist in this tuple
     * values, it is ignored. If this tuple's fields are set, and not present in the 
     * Map, they keep their current values.
     */
    public void setValues (Map values);
    
    /** 
     * Returns the map of values in this tuple.
     */
    public Map getValues ();
    
    /**
     * Returns the map of values in this tuple, as strings.
     */
    public Map getValuesAsStrings ();
    
    /**
     * Sets the value of this tuple: this list must contain as many items as
     * the field count of this tuple's descriptor.
     */
    public void setValues (List values);
}
