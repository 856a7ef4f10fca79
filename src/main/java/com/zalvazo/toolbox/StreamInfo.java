package com.zalvazo.toolbox;

import com.zalvazo.tuple.TupleDescriptor;

/**
 * Collection of information necessary to set up stream handling for
 * input, output and local streams: the stream name, binding URI, type,
 * delays, timestamp behavior and an optional tuple descriptor.
 * <p>
 * Use the static factory methods to create bound or unbound input streams,
 * bound or unbound output streams, and local streams. Unbound streams may
 * carry a tuple descriptor, given directly or compiled from a schema file
 * with {@link Toolbox#compileSchema Toolbox.compileSchema}.
 */
public class StreamInfo
{

    /** Stream name */
    private String name=null;

    /** <code>host:port</code>; null if this is a non-bound stream. */
    private String bindingUri=null;

    /** Must be either INPUT, OUTPUT or LOCAL */
    private int type=-1;

    /** Whether or not this is an out of order stream */
    private boolean outOfOrder=defaultOutOfOrder;

    /** In microseconds */
    private long maxDelay=defaultMaxDelay;

    /** In microseconds */
    private long outOfOrderDelay=defaultOutOfOrderDelay;

    /** Whether or not we're using the server's timestamps. */
    private boolean isSetServerTimestamp=defaultSetServerTimestamp;

    /**
     * Tuple descriptor for the stream; null if none was given
     */
    private TupleDescriptor td=null;

    /**
     * The stream is an input stream: data is sent from us into the server.
     */
    public static final int INPUT = 1;

    /**
     * The stream is an output stream: data is sent from the server to us.
     */
    public static final int OUTPUT = 2;

    /**
     * The stream is an internal stream, not exposed to the outside world.
     */
    public static final int LOCAL = 3;

    // Default values for stream creation
    private static long defaultMaxDelay = 1000000L;
    /**
     * These defaults are static and not final. They are read whenever an instance is built, and
     * the initial delays of 1000000 microseconds equal one second.
     */
    private static boolean defaultOutOfOrder = false;
    private static long defaultOutOfOrderDelay = 1000000;
    private static boolean defaultSetServerTimestamp = false;

    /**
     * Constructor
     *
     * @param name stream name
     * @param uri <code>host:port</code>; null if this is a non-bound stream
     * @param type Either INPUT, OUTPUT or LOCAL
     */
    public StreamInfo(String name, String uri, int type)
    {
        // Sanity check
        checkType(type);

        // The type is checked before any field is set, so an invalid type throws before anything
        // is assigned.
        setName(name);
        setBindingUri(uri);
        setType(type);
    }

    /**
     * Internal use only
     */
    private StreamInfo()
    {
    }

    /**
     * @return Stream name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name Stream name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Same as {@link #getUri}
     * @return Binding URI
     */
    public String getBindingUri()
    {
        return bindingUri;
    }

    /**
     * @return Stream URI
     */
    public String getUri()
    {
        return getBindingUri();
    }

    /**
     * Same as {@link #setUri}
     * @param bindingUri Binding URI
     */
    public void setBindingUri(String bindingUri)
    {
        this.bindingUri = bindingUri;
    }

    /**
     * @param bindingUri Stream URI
     */
    public void setUri(String bindingUri)
    {
        setBindingUri(bindingUri);
    }

    /**
     * @return Type of stream
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param type Type of stream
     */
    public void setType(int type)
    {
        // Sanity check
        checkType(type);

        this.type = type;
    }

    /**
     * Check a type against the list of int enumerated types
     * @param t Input type
     */
    private void checkType(int t)
    {
        switch (t) {
            case INPUT:
            case OUTPUT:
            case LOCAL:
                return;
            default:
                throw new IllegalArgumentException("Invalid type value: "+t);
        }
    }

    /**
     * @return If out of order stream
     */
    public boolean isOutOfOrder()
    {
        return outOfOrder;
    }

    /**
     * @param outOfOrder out of order
     */
    public void setOutOfOrder(boolean outOfOrder)
    {
        this.outOfOrder = outOfOrder;
    }

    /**
     * @return max delay (microsecs)
     */
    public long getMaxDelay()
    {
        return maxDelay;
    }

    /**
     * Max delay should be specified in microseconds
     *
     * @param maxDelay
     */
    public void setMaxDelay(long maxDelay)
    {
        this.maxDelay = maxDelay;
    }

    /**
     * @return out of order delay (microsecs)
     */
    public long getOutOfOrderDelay()
    {
        return outOfOrderDelay;
    }

    /**
     * Out of order delay should be specified in microseconds
     *
     * @param outOfOrderDelay
     */
    public void setOutOfOrderDelay(long outOfOrderDelay)
    {
        this.outOfOrderDelay = outOfOrderDelay;
    }

    /**
     * @return If setting server timestamp
     */
    public boolean isSetServerTimestamp()
    {
        return isSetServerTimestamp;
    }

    /**
     * @param setServerTimestamp
     */
    public void setSetServerTimestamp(boolean setServerTimestamp)
    {
        // The setter writes the field isSetServerTimestamp, whose name differs from the setter's.
        isSetServerTimestamp = setServerTimestamp;
    }

    /**
     * @return Tuple descriptor
     */
    public TupleDescriptor getTd()
    {
        return td;
    }

    /**
     * @param td Tuple descriptor
     */
    public void setTd(TupleDescriptor td)
    {
        this.td = td;
    }

    // Static constructors

    /**
     * Create a StreamInfo object to prepare for creation of a bound input stream
     *
     * @param name Stream name
     * @param uri Binding URI
     * 
     * @return StreamInfo object for creating bound input stream
     */
    public static StreamInfo newBoundInputStream(String name, String uri)
    {
        // The private constructor leaves type at -1, so every factory must call setType before
        // returning.
        StreamInfo ret = new StreamInfo();

        ret.setName(name);
        ret.setBindingUri(uri);
        ret.setType(INPUT);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of a bound input stream
     *
     * @param name Stream name
     * @param uri Binding URI
     * @param maxDelay Maximum delay in microsecs
     *
     * @return StreamInfo object for creating bound input stream
     */
    public static StreamInfo newBoundInputStream(String name, String uri, long maxDelay)
    {
        StreamInfo ret = newBoundInputStream(name, uri);
        ret.setMaxDelay(maxDelay);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of a bound input stream
     *
     * @param name Stream name
     * @param uri Binding URI
     * @param maxDelay Maximum delay in microsecs
     * @param outOfOrderDelay Out of order delay in microsecs
     *
     * @return StreamInfo object for creating bound input stream
     */
    public static StreamInfo newBoundInputStream(String name, String uri, long maxDelay,
        long outOfOrderDelay)
    {
        StreamInfo ret = newBoundInputStream(name, uri, maxDelay);
        // Only the overloads that take an out-of-order delay switch out-of-order on. The others
        // keep defaultOutOfOrder, which is false.
        ret.setOutOfOrder(true);
        ret.setOutOfOrderDelay(outOfOrderDelay);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound input stream
     * @param name Stream name
     * @param schemaFileName Schema file name
     * 
     * @return StreamInfo object for creating unbound input stream
     */
    public static StreamInfo newUnboundInputStream(String name, String schemaFileName)
        throws Exception
    {
        // Exceptions from compileSchema propagate to the caller, and no StreamInfo is returned.
        TupleDescriptor td = Toolbox.compileSchema(schemaFileName);
        return newUnboundInputStream(name, td);
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound input stream
     * @param name Stream name
     * @param td Tuple descriptor
     *
     * @return StreamInfo object for creating unbound input stream
     */
    public static StreamInfo newUnboundInputStream(String name, TupleDescriptor td)
    {
        // Unbound streams leave bindingUri null, which is what marks them as non-bound.
        StreamInfo ret = new StreamInfo();

        ret.setName(name);
        ret.setType(INPUT);
        ret.setTd(td);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound input stream
     *
     * @param name Stream name
     * @param schemaFileName Schema file name
     * @param maxDelay Maximum delay in microsecs
     *
     * @return StreamInfo object for creating unbound input stream
     */
    public static StreamInfo newUnboundInputStream(String name, String schemaFileName,
        long maxDelay) throws Exception
    {
        StreamInfo ret = newUnboundInputStream(name, schemaFileName);
        ret.setMaxDelay(maxDelay);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound input stream
     *
     * @param name Stream name
     * @param td Tuple descriptor
     * @param maxDelay Maximum delay in microsecs
     *
     * @return StreamInfo object for creating unbound input stream
     */
    public static StreamInfo newUnboundInputStream(String name, TupleDescriptor td, long maxDelay)
    {
        StreamInfo ret = newUnboundInputStream(name, td);
        ret.setMaxDelay(maxDelay);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound input stream
     *
     * @param name Stream name
     * @param schemaFileName Schema file name
     * @param maxDelay Maximum delay in microsecs
     * @param outOfOrderDelay Out of order delay in microsecs
     *
     * @return StreamInfo object for creating unbound input stream
     */
    public static StreamInfo newUnboundInputStream(String name, String schemaFileName,
        long maxDelay, long outOfOrderDelay) throws Exception
    {
        // Unlike the descriptor form, a failed schema compile here throws before the delays are
        // applied.
        StreamInfo ret = newUnboundInputStream(name, schemaFileName);
        ret.setMaxDelay(maxDelay);
        ret.setOutOfOrder(true);
        ret.setOutOfOrderDelay(outOfOrderDelay);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound input stream
     *
     * @param name Stream name
     * @param td Tuple descriptor
     * @param maxDelay Maximum delay in microsecs
     * @param outOfOrderDelay Out of order delay in microsecs
     *
     * @return StreamInfo object for creating unbound input stream
     */
    public static StreamInfo newUnboundInputStream(String name, TupleDescriptor td, long maxDelay,
        long outOfOrderDelay)
    {
        StreamInfo ret = newUnboundInputStream(name, td);
        ret.setMaxDelay(maxDelay);
        ret.setOutOfOrder(true);
        ret.setOutOfOrderDelay(outOfOrderDelay);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of a bound output stream
     * @param name Stream name
     * @param uri Binding URI
     *
     * @return StreamInfo object for creating bound output stream
     */
    public static StreamInfo newBoundOutputStream(String name, String uri)
    {
        StreamInfo ret = new StreamInfo();

        ret.setName(name);
        ret.setBindingUri(uri);
        ret.setType(OUTPUT);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound output stream
     * @param name Stream name
     * @param schemaFileName Schema file name
     *
     * @return StreamInfo object for creating unbound output stream
     */
    public static StreamInfo newUnboundOutputStream(String name, String schemaFileName)
        throws Exception
    {
        TupleDescriptor td = Toolbox.compileSchema(schemaFileName);
        return newUnboundOutputStream(name, td);
    }

    /**
     * Create a StreamInfo object to prepare for creation of an unbound output stream
     *
     * @param name Stream name
     * @param td Tuple descriptor
     *
     * @return StreamInfo object for creating unbound output stream
     */
    public static StreamInfo newUnboundOutputStream(String name, TupleDescriptor td)
    {
        StreamInfo ret = new StreamInfo();

        ret.setName(name);
        ret.setType(OUTPUT);
        ret.setTd(td);

        return ret;
    }

    /**
     * Create a StreamInfo object to prepare for creation of a local stream
     * @param name Stream name
     * @return StreamInfo object for creating local stream
     */
    public static StreamInfo newLocalStream(String name)
    {
        // A local stream has neither a binding URI nor a tuple descriptor.
        StreamInfo ret = new StreamInfo();

        ret.setName(name);
        ret.setType(LOCAL);

        return ret;
    }


}
