/*
 * Shared base for CCL streams that keeps the schema and answers isLocal, isInput and isOutput by
 * comparing the type code that each subclass returns from getType.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStream;
import com.zalvazo.ccl.structure.CclStreamSchema;

public abstract class BaseCclStreamImpl extends NamedDescribableImpl implements CclStream {

    private CclStreamSchema schema;

    public BaseCclStreamImpl(String name, String description, CclStreamSchema schema) {
        super(name, description);
        this.schema = schema;
    }

    // Stream type codes: 1 = local, 2 = input, 3 = output
    public boolean isLocal() {
        // getType is not defined in this class; each concrete subclass returns a fixed code.
        return this.getType() == LOCAL;
    }

    public boolean isInput() {
        return this.getType() == INPUT;
    }

    public boolean isOutput() {
        return this.getType() == OUTPUT;
    }

    public CclStreamSchema getSchema() {
        return schema;
    }
}
