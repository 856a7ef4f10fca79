package com.zalvazo.tuple;

/** 
 * This class is used to represent tuples used in the CCX trace data, as a message. 
 * These messages represent a tuple trace, and a creation time, frequency and uri (of the 
 * original schema).
 */
public interface TracerMessage extends Message {
    /**
     * Type tag for tracer messages, compared with getMagic when choosing how to unmarshal.
     */
    public final static int MAGIC_NUMBER = 1768515945;
    
    public void setCreationUri (String creationUri);
    public String getCreationUri ();
    
    public void setCreationTime (Timestamp creationTime);
    public Timestamp getCreationTime ();
    
    /**
     * Stored as a raw long, so its unit depends on the caller.
     */
    public void setCreationFrequency (long creationFrequency);
    public long getCreationFrequency ();
}
