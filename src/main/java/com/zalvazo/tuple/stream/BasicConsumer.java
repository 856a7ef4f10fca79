/*
 * Gives a MessageProcessor subclass a consume entry point that routes each incoming message to the
 * handler matching its type.
 */
package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.Message;

public abstract class BasicConsumer extends BasicMessageProcessor implements MessageConsumer
{
    public void consume(Message t) throws Exception
    {
        MessageProcessorDispatcher.dispatch(t, this);
    }
}
