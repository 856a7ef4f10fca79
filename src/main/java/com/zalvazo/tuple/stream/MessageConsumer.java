/*
 * Single-method sink for messages; implementations may throw any checked exception.
 */
package com.zalvazo.tuple.stream;

import com.zalvazo.tuple.Message;

public interface MessageConsumer
{
    void consume(Message t) throws Exception;
}
