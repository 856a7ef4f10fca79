package com.zalvazo.adl;

import java.util.List;

/**
 * Defines an adapter.
 *
 */
public interface AdapterDefinition {
    /**
     * Name of the adapter.
     */
    String getType();
    
    /**
     * A user-friendly name for the adapter.
     */
    String getScreenName();
    
    /**
     * True if this is an input adapter, false otherwise.
     */
    boolean isInput();
    
    /**
     * True if this is an output adpater, false otherwise.
     */
    boolean isOutput();
    
    /**
     * The author's vendor name.
     */
    String getVendor();
    
    /**
     * A version number for the adapter.
     */
    String getVersion();
    
    /**
     * True if this adapter is enabled, false otherwise.
     */
    boolean isEnabled();
    
    /**
     * A description of the adapter.
     */
    String getDescription();
    
    /**
     * Documentation for the adapter.
     */
    String getDocumentation();
    
    /**
     * The parameters of the adapter.
     * @return A List of <code>AdapterParameter</code> objects.
     */
    List getParameters();
}
