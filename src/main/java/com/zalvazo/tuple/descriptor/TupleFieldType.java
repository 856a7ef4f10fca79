package com.zalvazo.tuple.descriptor;

import com.zalvazo.tuple.TupleDescriptorField;

/**
 * Base of every field type: holds the field name, which the subclasses leave to it.
 */
@SuppressWarnings("serial")
public abstract class TupleFieldType implements TupleDescriptorField, java.io.Serializable {

    /**
     * Null when the object is made with the no-argument constructor.
     */
    private String name;

    public TupleFieldType () { }

    public TupleFieldType (String name) { this.name = name; }

    public String getName () { return (name); }
}
