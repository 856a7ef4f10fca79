/*
 * Adds an optional default binding name to the guaranteed-delivery stream base; the binding stays
 * unset until setDefaultBinding is called.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchema;

public abstract class BoundGDCclStreamImpl extends GDCclStream {
    private String binding;

    public BoundGDCclStreamImpl(String name, String description, CclStreamSchema schema) {
        super(name, description, schema);
    }

    public String getDefaultBinding() {
        return binding;
    }

    public void setDefaultBinding(String binding) {
        this.binding = binding;
    }

    /**
     * False both while the binding is still null and after it has been set to an empty string.
     */
    public boolean hasDefaultBinding() {
        return ImplUtils.hasValue(this.binding);
    }
}
