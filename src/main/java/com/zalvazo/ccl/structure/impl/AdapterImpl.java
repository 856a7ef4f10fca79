/*
 * Holds one adapter's settings: name and description, a type string, the stream it is attached to,
 * a direction fixed at construction, a parameter map and an enabled flag.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.Adapter;

import java.util.HashMap;
import java.util.Map;

public class AdapterImpl extends NamedDescribableImpl implements Adapter {

    String type;
    // 1 = input adapter, 2 = output adapter
    int direction;
    Map parameters = new HashMap();
    boolean enabled;
    private String stream;

    /**
     * directionStr is matched ignoring case, so "Input" or "OUTPUT" are accepted; any other text
     * throws IllegalArgumentException, and a null directionStr throws NullPointerException.
     */
    public AdapterImpl(String name, String type, String stream, String directionStr, Map parameters,
                       boolean enabled, String description) {
        super(name, description);
        this.type = type;
        if (directionStr.equalsIgnoreCase("input")) {
            this.direction = INPUT;
        } else if (directionStr.equalsIgnoreCase("output")) {
            this.direction = OUTPUT;
        } else
            throw new IllegalArgumentException("Invalid direction value `" + directionStr + "'");
        // The entries are copied into this object's own HashMap, so later changes to the caller's
        // map do not reach the adapter; a null map makes putAll throw.
        this.parameters.putAll(parameters);
        this.enabled = enabled;
        this.stream = stream;
    }

    public String getType() {
        return this.type;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isInput() {
        return direction == INPUT;
    }

    public boolean isOutput() {
        return direction == OUTPUT;
    }

    public Map getParameters() {
        return parameters;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getStream() {
        return stream;
    }
}
