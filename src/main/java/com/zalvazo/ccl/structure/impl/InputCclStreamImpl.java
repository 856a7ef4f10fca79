/*
 * An input stream whose type code is fixed as INPUT. On top of binding and guaranteed delivery it
 * keeps timestamp and out-of-order settings, which default to message timestamps on, out-of-order
 * off and both delays set to "1 second".
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchema;
import com.zalvazo.ccl.structure.InputCclStream;

public class InputCclStreamImpl extends BoundGDCclStreamImpl implements InputCclStream {

    private boolean useMessageTimestamp = true;
    private boolean outOfOrderEnabled = false;
    /**
     * Both delays are kept as text, and the getters return them unparsed.
     */
    private String maxDelayString = "1 second";
    private String maxOutOfOrderDelayStr = "1 second";

    public void setUseMessageTimestamp(boolean useMessageTimestamp) {
        this.useMessageTimestamp = useMessageTimestamp;
    }

    public void setOutOfOrderEnabled(boolean outOfOrderEnabled) {
        this.outOfOrderEnabled = outOfOrderEnabled;
    }

    public void setMaxDelayString(String maxDelayString) {
        this.maxDelayString = maxDelayString;
    }

    public void setMaxOutOfOrderDelayStr(String maxOutOfOrderDelayStr) {
        this.maxOutOfOrderDelayStr = maxOutOfOrderDelayStr;
    }

    public InputCclStreamImpl(String name, String description, CclStreamSchema schema) {
        super(name, description, schema);
    }

    public boolean useMessageTimestamp() {
        return useMessageTimestamp;
    }

    /**
     * Derived from the single flag, so exactly one of useMessageTimestamp and useServerTimestamp
     * is true at any time.
     */
    public boolean useServerTimestamp() {
        return !useMessageTimestamp();
    }

    public boolean outOfOrderEnabled() {
        return outOfOrderEnabled;
    }

    public String getMaxDelay() {
        return maxDelayString;
    }

    public String getMaxOutOfOrderDelay() {
        return maxOutOfOrderDelayStr;
    }

    public int getType() {
        return INPUT;
    }
}
