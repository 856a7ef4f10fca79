/*
 * Read-only view of a parsed module. It lists streams by kind and together, along with the
 * module's parameters and adapters. Each lookup by name returns the matching object or throws a
 * checked NoSuchStreamException, NoSuchParameterException or NoSuchAdapterException, so callers
 * must handle a missing name.
 */
package com.zalvazo.ccl.structure;

import java.util.List;

public interface ModuleStructure {
    public boolean hasCategory();
    
    public String getCategory();

    public List getInputStreams();
    
    public List getOutputStreams();
    
    public List getLocalStreams();
    
    public List getStreams();
    
    public InputCclStream getInputStream(String name) throws NoSuchStreamException;
    
    public OutputCclStream getOutputStream(String name) throws NoSuchStreamException;
    
    public LocalCclStream getLocalStream(String name) throws NoSuchStreamException;
    
    public CclStream getStream(String name) throws NoSuchStreamException;
    
    public List getParameters();
    
    public Parameter getParameter(String name) throws NoSuchParameterException;
    
    public List getAdapters();
    
    public Adapter getAdapter(String name) throws NoSuchAdapterException;
    
    public String getName();
    
    public boolean hasName();
    
    public boolean hasDescription();
    
    public String getDescription();
}
