/*
 * Adds input-only stream settings to CclStream: timestamp source, out-of-order handling with
 * delays kept as strings, guaranteed-delivery limits, and a default binding guarded by
 * hasDefaultBinding.
 */
package com.zalvazo.ccl.structure;

public interface InputCclStream extends CclStream {
    public boolean useMessageTimestamp();
    
    public boolean useServerTimestamp();
    
    public boolean outOfOrderEnabled();
    
    public String getMaxDelay();
    
    public String getMaxOutOfOrderDelay();
    
    public boolean guaranteedDeliveryEnabled();
    
    public long getGuaranteedDeliveryMaxQueueSize();
    
    public String getGuaranteedDeliveryMaxMessageAge();
    
    public String getDefaultBinding();
    
    public boolean hasDefaultBinding();
}
