package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Tuple;

/**
 * Handler to be registered with a subscription.  When a message
 * is received from the server, the appropriate method of 
 * this interface will be called.
 *  
 */
public interface MessageProcessor
{
    /**
     * One callback per message kind; MessageProcessorDispatcher chooses the callback from the
     * message's runtime type.
     */
    void onTuple(Tuple t);
    void onNegativeTuple(Tuple t);
    void onReset(ResetTuple t);
    void onBundle(MessageBundle b);
    void onTracer(TracerMessage t);
}
