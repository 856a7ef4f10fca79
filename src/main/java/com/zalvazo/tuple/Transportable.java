package com.zalvazo.tuple;

import com.zalvazo.tuple.io.TupleOutputContext;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * Represents an abstract transportable entity in the CCX system. All the 
 * provided entities in this system are derived from this class. It is possible
 * to extend this class to create non-standard tuples.
 * <p>
 * This class provides a means to write the entity to a binary output context,
 * to read it back from a byte array, and to convert it to an XML representation.
 * <p>
 * A note about XML operations: XML creation is not performed by strings, but rather by
 * manipulating an XML document using the <code>org.w3c.dom.Document</code> and
 * related objects.
 * <p>
 * The magic number of the class (as returned by a call to {@link #getMagic})
 * identifies the type of the entity.
 */
public interface Transportable {
    /**
     * Namespace shared by the XML forms of transportable entities.
     */
    public final static String CPXNS = "http://www.zalvazo.com/cpx/2004/03/";
    /**
     * Name of the XML attribute that holds an entity's timestamp.
     */
    public final static String TIMESTAMPATTRNAME = "Timestamp";

    /** 
    * Writes this entity in binary format to the given output context.
    */
    public void toStream (TupleOutputContext otc) throws IOException;
    
    /** Reads the data of this entity from an array. */
    public void fromArray (byte[] data) throws IOException;
    
    /** Returns the current size of this data section in binary format. */
    public int getSize();

    /** 
    * Returns the implementation-dependent magic number of this partition. 
    * This number is used to determine which type of data to unmarshall, or 
    * convert to/from XML.
    */
    public int getMagic();
    
    /** some XML utilities for standardization of these reader and writer methods */
    public String toXML () throws IOException;
    /**
     * Builds the element with the given document as its owner, so that it can be appended to that
     * document.
     */
    public Element toXMLElement (Document doc) throws IOException;
}
