/*
 * Adds to CclStream the guaranteed-delivery and default-binding settings it shares with
 * InputCclStream.
 */
package com.zalvazo.ccl.structure;

public interface OutputCclStream extends CclStream {
    public boolean guaranteedDeliveryEnabled();
    
    public long getGuaranteedDeliveryMaxQueueSize();
    
    public String getGuaranteedDeliveryMaxMessageAge();
    
    public String getDefaultBinding();
    
    public boolean hasDefaultBinding();
}
