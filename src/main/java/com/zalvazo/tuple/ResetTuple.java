package com.zalvazo.tuple;

/** 
 * This represents a "reset" message in the CCX world. This is used to "reset" a subscriber
 * with respect to the content between <code>getTimestamp()</code> and <code>Timestamp.currentTimestamp()</code>.
 * <p>
 * This has no data content, and is just a signal message to the subscribers to kill existing state
 * and re-init it based on current view of events.
 */
public interface ResetTuple extends Message {
    /**
     * Type tag for reset messages, which carry no data content of their own.
     */
    public final static int MAGIC_NUMBER = -1751672937;
}
