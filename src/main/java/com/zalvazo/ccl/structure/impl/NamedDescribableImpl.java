/*
 * Adds an optional description to a name; hasDescription is false for null or empty text, and only
 * code in the package or a subclass can replace the description.
 */
package com.zalvazo.ccl.structure.impl;

public class NamedDescribableImpl extends NamedImpl {

    private String description;

    public NamedDescribableImpl(String name, String description) {
        super(name);
        this.description = description;
    }

    public boolean hasDescription() {
        return ImplUtils.hasValue(this.description);
    }

    public String getDescription() {
        return description;
    }

    protected void setDescription(String d) {
        this.description = d;
    }
}
