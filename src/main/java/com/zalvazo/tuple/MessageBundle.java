package com.zalvazo.tuple;

import java.util.List;

/** 
 * A bundle of messages: this is no different than a tuple count array (as in CCX wire format).
 * However, it is represented as a message that contains one or more (child) messages.
 * When reading a MessageBundle, you should be prepared to get several messages
 * of the original message.
 */
public interface MessageBundle extends Message {
    /**
     * Type tag for bundles, compared with the values returned by getMagic to pick the type to
     * unmarshal.
     */
    public final static int MAGIC_NUMBER = -875836469;
    
    /**
     * Number of child messages held directly by this bundle.
     */
    public int getMessageCount ();
    public Message getMessageAtPosition (int pos);
    public void addMessage (Message m);
    
    public List getMessages ();
    public void setMessages (List chldrn);
    
    public TupleDescriptor getTupleDescriptor ();
}
