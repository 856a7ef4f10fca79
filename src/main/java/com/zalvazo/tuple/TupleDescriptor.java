package com.zalvazo.tuple;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Stores a tuple descriptor. Tuple descriptors
 * are types, constructed with a name by the 
 * user, and containing a collection of fields.
 * Those fields have a name and type, and
 * all share the same namespace.
 */
public interface TupleDescriptor {
    /**
     * Type tag for descriptors. It sits in the same numeric space as the message magic numbers, so
     * it must not collide with them.
     */
    public final static int MAGIC_NUMBER = 1734829927;

    /** 
    * Returns the number of fields in this tuple descriptor.
    */
    public int getFieldCount ();
    
    /** Returns a new tuple for this tuple descriptor, at the specified time. */
    public Tuple makeNewTuple (Timestamp tm);
    /** Creates a new tuple with the properties given in the map */
    public Tuple makeNewTuple (Timestamp tm, Map values);
    /** Creates a new tuple with the properties given in the list */
    public Tuple makeNewTuple (Timestamp tm, List values);
    
    /** Returns a new random tuple */
    public Tuple makeNewRandomTuple (Timestamp tm, Random rnd);
    /** Returns a new random tuple. */
    public Tuple makeNewRandomTuple ();
    
    
    /** 
     * Returns the numeric index of the field. 
     * @return 0 <= position < getFieldCount(). Will throw an exception if the 
     * named field is not present in the index.
     */
    public int getFieldIndex (String name) throws IllegalArgumentException;

    /** Returns an object describing the field at a given position.
     * If pos < 0 or pos >= getFieldCount(), an IndexOutOfBoundsException is thrown.
     */
    public TupleDescriptorField getField (int pos) throws IndexOutOfBoundsException;
    
    /**
     * Writes the binary form of the descriptor, which readers need in order to decode tuples that
     * follow.
     */
    public void sendToStream (OutputStream outS) throws IOException;

    /**
     * Produces the XML form of the descriptor. TupleDescriptorUtilities builds the stream-schema
     * XML separately.
     */
    public String toXML () throws IOException;
}
