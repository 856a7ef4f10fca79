/*
 * Read-only view of one adapter parameter: its name, type, default, required flag, display texts,
 * MultiLine value and numeric bounds.
 */
package com.zalvazo.adl;

public interface AdapterParameter {
    String getName();
    
    String getType();
    
    String getDefault();
    
    String getDescription();
    
    boolean isRequired();
    
    String getScreenName();
    
    String getDocumentation();
    
    int getMultiLine();
    
    long getMax();
    
    long getMin();
}
