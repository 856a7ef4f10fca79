/*
 * An output stream that adds nothing to the binding and guaranteed-delivery base except a getType
 * fixed at OUTPUT.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchema;
import com.zalvazo.ccl.structure.OutputCclStream;

public class OutputCclStreamImpl extends BoundGDCclStreamImpl implements OutputCclStream {

    public OutputCclStreamImpl(String name, String description, CclStreamSchema schema) {
        super(name, description, schema);
    }

    public int getType() {
        return OUTPUT;
    }

}
