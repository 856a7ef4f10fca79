/*
 * Routes one message to the MessageProcessor callback that matches the message's runtime type.
 */
package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Tuple;

public class MessageProcessorDispatcher
{
    public static void dispatch(Message m, MessageProcessor p)
    {
        // Tuples are tested first and split by isNegative; a message matching none of the four
        // types is dropped without error, and a null message matches none of them.
        if (m instanceof Tuple) {
            Tuple t = (Tuple) m;
            if (t.isNegative())
                p.onNegativeTuple(t);
            else
                p.onTuple(t);
        }
        else if (m instanceof ResetTuple) {
            p.onReset((ResetTuple) m);
        }
        else if (m instanceof MessageBundle) {
            p.onBundle((MessageBundle) m);
        }
        else if (m instanceof TracerMessage) {
            p.onTracer((TracerMessage) m);
        }
    }
    
}
