package com.zalvazo.ccl.structure;

/**
 * A stream is exactly one of local, input or output. getType() returns one of the codes below, and
 * the is-methods mirror it.
 */
public interface CclStream {

    /**
     * Code representing the type of the stream for use with <code>getType()</code>.
     */
    public static final int LOCAL = 0x01;
    /**
     * Code representing the type of the stream for use with <code>getType()</code>.
     */
    public static final int INPUT = 0x02;
    /**
     * Code representing the type of the stream for use with <code>getType()</code>.
     */
    public static final int OUTPUT = 0x03;

    /**
     * Gets the type of the stream as an integer.
     * @return One of <code>LOCAL</code>, <code>INPUT</code>, or
     * <code>OUTPUT</code>
     */
    public int getType();

    /**
     * True if this stream is a local stream.
     */
    public boolean isLocal();
    /**
     * True if this stream is an input stream.
     */
    public boolean isInput();
    /**
     * True if this stream is an output stream.
     */
    public boolean isOutput();
    
    /**
     * Gets the stream schema associated with this stream.
     */
    public CclStreamSchema getSchema();
    
    /**
     * The name of the stream.
     */
    public String getName();
    
    /**
     * True if the stream was explicitly named in the CCL, false
     * otherwise.
     */
    public boolean hasName();
    
    /**
     * True if the stream was explicitly documented in the CCL, false
     * otherwise.
     */
    public boolean hasDescription();
    
    /**
     * User-supplied documentation or comments about this stream.
     */
    public String getDescription();
}
