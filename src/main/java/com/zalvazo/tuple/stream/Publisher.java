/*
 * Declares a message sender whose queue size and reconnect count have settable limits; both send
 * methods declare exceptions for exceeding either limit, and flush declares IOException.
 */
package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.io.MaxQueueSizeExceededException;
import com.zalvazo.tuple.io.MaxReconnectCountExceededException;

import java.io.IOException;
import java.util.List;

public interface Publisher
{
    void disconnect();
    
    boolean getAccessDenied();
    
    void sendMessage(Message m)
        throws MaxQueueSizeExceededException, MaxReconnectCountExceededException;
    /**
     * The list is raw, so the types of its elements are not checked at compile time.
     */
    void sendMessages(List messages)
        throws MaxQueueSizeExceededException, MaxReconnectCountExceededException;
    
    int getNumberOfMessagesInQueue();
    
    int getMaxReconnectCount();
    
    void setMaxReconnectCount(int maxReconnectCount);
    
    int getMaxQueueSize();
    
    void setMaxQueueSize(int maxQueueSize);
    
    void flush()
        throws IOException;
}
