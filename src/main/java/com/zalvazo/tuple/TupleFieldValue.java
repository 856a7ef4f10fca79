package com.zalvazo.tuple;

import java.io.DataOutput;
import java.io.IOException;

public interface TupleFieldValue extends Cloneable {
    /** 
     * Returns the length in bytes when output. This may return 
     * -1 if unknown
     */
    public int getLengthInBytes ();
    
    /**
     * Writes the binary form. getLengthInBytes, when it is not -1, should match the number of
     * bytes written.
     */
    public void output (DataOutput dout) throws IOException;
    
    public Object toJDBCObject ();
    public Object toJMSObject ();
    /** Converts from a Java string to this data representation.
     * An empty string or a null string means that the object
     * is null. For a determinate NULL representation for all objects, 
     * use the <code>setNull</code> method.
     */
    public void fromString (String v);
    
    /** 
     * Convenience method that tells whether the value
     * of the object is null.
     */
    public boolean isNull ();
    
    /** Sets the value to a null value. */
    public void setNull ();
        
    /**
     * Declared public so that callers outside the class can copy values. makeACopy does the same
     * without the checked exception.
     */
    public Object clone() throws CloneNotSupportedException;
    public TupleFieldValue makeACopy ();    
}
