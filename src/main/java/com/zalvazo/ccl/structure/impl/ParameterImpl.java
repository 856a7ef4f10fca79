/*
 * A named parameter holding a type code and its value as text; the constructor maps the type name
 * to the code and fails on names it does not know.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.Parameter;

public class ParameterImpl extends NamedDescribableImpl implements Parameter {
    private int type;
    private String value;

    /**
     * Unlike the schema field mapping, s is the receiver of equals, so a null name throws
     * NullPointerException; this mapping also covers TIMESTAMP_TYPE and UNTYPED.
     */
    static int str2Type(String s) throws Exception {
        if (s.equals(blobColumnTypeString))
            return BLOB_TYPE;
        if (s.equals(booleanColumnTypeString))
            return BOOLEAN_TYPE;
        if (s.equals(floatColumnTypeString))
            return FLOAT_TYPE;
        if (s.equals(integerColumnTypeString))
            return INTEGER_TYPE;
        if (s.equals(intervalColumnTypeString))
            return INTERVAL_TYPE;
        if (s.equals(longColumnTypeString))
            return LONG_TYPE;
        if (s.equals(stringColumnTypeString))
            return STRING_TYPE;
        if (s.equals(timestampColumnTypeString))
            return TIMESTAMP_TYPE;
        if (s.equals(untypedString))
            return UNTYPED;
        if (s.equals(xmlColumnTypeString))
            return XML_TYPE;
        throw new Exception("Unsupported parameter type: `" + s + "'");
    }

    public ParameterImpl(String name, String typeStr, String value, String description) throws Exception {
        super(name, description);
        this.type = str2Type(typeStr);
        // The value is stored as given and is not checked against the type.
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }


}
