package com.zalvazo.ccl.structure;

import java.util.Map;

/**
 * Represents an adapter attached to an input or output stream.
 *
 */
public interface Adapter {
    /**
     * A code representing the input direction of <code>getDirection()</code>
     */
    public static final int INPUT = 0x01;
    /**
     * A code representing the output direction of <code>getDirection()</code>
     */
    public static final int OUTPUT = 0x02;

    /**
     * The type of the adapter.
     */
    public String getType();

    /**
     * The direction of this adapter.
     * @return <code>INPUT</code> or <code>OUTPUT</code>
     */
    public int getDirection();

    /**
     * True if this is an input adapter.
     */
    public boolean isInput();

    /**
     * True if this is an output adpater.
     */
    public boolean isOutput();
    
    /**
     * A map of parameters for this adapter.  Keys are the
     * parameter name as a string.  Values are <code>Parameter</code>
     * objects.
     */
    public Map getParameters();
    
    /**
     * True if this adapter is enabled.
     */
    public boolean isEnabled();
    
    /**
     * The fully qualified name of the stream to which this
     * adapter is attached.
     */
    public String getStream();
    
    /**
     * The name of the adapter.
     */
    public String getName();
    
    /**
     * True if this adapter was explicitly named in the CCL,
     * false otherwise.
     */
    public boolean hasName();
    
    /**
     * True if this adapter was explicitly documented, false otherwise.
     */
    public boolean hasDescription();
    
    /**
     * User-supplied documentation or comments about this adapter.
     */
    public String getDescription();
}
