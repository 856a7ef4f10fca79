/*
 * A local stream with only a name, description and schema; getType is fixed at LOCAL, so isLocal
 * always answers true.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchema;
import com.zalvazo.ccl.structure.LocalCclStream;

public class LocalCclStreamImpl extends BaseCclStreamImpl implements LocalCclStream {
    public LocalCclStreamImpl(String name, String description, CclStreamSchema schema) {
        super(name, description, schema);
    }

    public int getType() {
        return LOCAL;
    }
}
