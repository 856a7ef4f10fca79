package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.Message;

import java.util.Map;

/**
 * Abstracted subscription interface.  This interface allows
 * application developers to access the message stream in
 * a consistent way, regardless of the adapter/messaging
 * system they are using.
 */
public interface Subscription
{
    /**
     * Read side, to be used through the blocking calls below.
     */
    boolean getAccessDenied();
    
    //----------------------------------------
    // Normal (method) access.
    
    /**   
     * Blocks until the next message is received from the server.
     * If you register a MessageProcessor, you will block in
     * processNextMessage(); and it is recommended that you use that
     * method below.  
     */  
    Message getNextMessage()
        throws InterruptedException;
    
    /**
     * Blocks until either the specified number of milliseconds have
     * elapsed or the next message is received from the server.
     * If you register a MessageProcessor, you will block in
     * processNextMessage(long) and it is recommended that you use
     * that method below.  
     */
    Message getNextMessage(long millis)
        throws InterruptedException;

    /**
     * Variant for callers who registered a MessageProcessor. The comments above recommend it over
     * getNextMessage in that case, and the millis overload bounds the wait.
     */
    boolean processNextMessage(MessageProcessor p)
        throws InterruptedException;
        
    /**
     * Same as above, but waits at most millis milliseconds.
     */
    boolean processNextMessage(MessageProcessor p, long millis)
        throws InterruptedException;

    
    /**
     * Returns true if a message is queued; false if no message is queued.
     */
    boolean hasMessagesPending();
    
    //----------------------------------------
    // Reverse access
    
    /**
     * Blocks until the next message is received from the node.
     * If the message is a tuple, the row data is returned as a
     * Map of Strings to java Objects created during unmarshalling.
     * If the message is not a Tuple, null is returned.
     */
    Map getNextRowAsMap()
        throws InterruptedException;

    
    /**
     * Blocks until either the specified number of milliseconds have
     * elapsed or the next message is received from the node.
     * If the message is a tuple, the row data is returned as a
     * Map of Strings to java Objects created during unmarshalling.
     * If the message is not a Tuple, null is returned.
     */
    Map getNextRowAsMap(long millis)
        throws InterruptedException;    
    
    // End reverse access
    //----------------------------------------

    void disconnect();

}
