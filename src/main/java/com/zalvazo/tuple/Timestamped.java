package com.zalvazo.tuple;

/** 
 * Represents an abstract interface for object that have a timestamp attached 
 * to them. The timestamp is objects of the {@link Timestamp} class only.
 */
public interface Timestamped extends Transportable {
    /**
    * This returns the timestamp of this tuple represented as a <code>Timestamp</code>
    * object.
    */
    public Timestamp getTimestamp ();
    
    /** Sets the timestamp from a <code>Timestamp</code> object */
    public void setTimestamp (Timestamp dt);
}
