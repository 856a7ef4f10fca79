package com.zalvazo.toolbox;

/**
 * Base of the input and output stream bindings: the name of a stream in a CCL module and the
 * stream it is bound to.
 */
public abstract class StreamBinding {
    /**
     * Both fields are set only by the subclasses, since this class has no constructor or setter
     * for them.
     */
    protected String name;
    protected String value;

    public String getName () {
        return name;
    }

    public String getValue () {
        return value;
    }

    /** 0 for an input binding, 1 for an output binding. */
    public abstract int getType ();
}
