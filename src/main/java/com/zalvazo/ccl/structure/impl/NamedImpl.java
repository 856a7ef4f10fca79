/*
 * Package-private holder of a name; hasName treats null and empty names alike as absent.
 */
package com.zalvazo.ccl.structure.impl;

class NamedImpl {

    private String name;

    public NamedImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return ImplUtils.hasValue(this.name);
    }

    protected void setName(String name) {
        this.name = name;
    }
}
