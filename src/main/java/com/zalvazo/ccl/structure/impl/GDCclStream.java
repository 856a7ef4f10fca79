/*
 * Adds guaranteed-delivery settings to the stream base: an enabled flag, a maximum queue size and
 * a maximum message age kept as text. They start as false, 0 and an empty string, and the setters
 * store new values without checks.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchema;

public abstract class GDCclStream extends BaseCclStreamImpl {

    // Guaranteed Delivery
    protected boolean gdEnabled = false;
    protected long gdMaxQueueSize = 0;
    protected String gdMaxMessageAgeStr = "";

    public GDCclStream(String name, String description, CclStreamSchema schema) {
        super(name, description, schema);
    }

    public void setGdEnabled(boolean gdEnabled) {
        this.gdEnabled = gdEnabled;
    }

    public void setGdMaxQueueSize(long gdMaxQueueSize) {
        this.gdMaxQueueSize = gdMaxQueueSize;
    }

    public void setGdMaxMessageAgeStr(String gdMaxMessageAgeStr) {
        this.gdMaxMessageAgeStr = gdMaxMessageAgeStr;
    }

    public boolean guaranteedDeliveryEnabled() {
        return gdEnabled;
    }

    public long getGuaranteedDeliveryMaxQueueSize() {
        return gdMaxQueueSize;
    }

    public String getGuaranteedDeliveryMaxMessageAge() {
        return gdMaxMessageAgeStr;
    }

}
