package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.Parameter;

public class ParameterImpl extends NamedDescribableImpl implements Parameter {
    private int type;
    private String value;

    /**
     * These codes differ from CclStreamSchemaFieldImpl's, for example boolean is 1 here but 2
     * there, so the two must not be mixed.
     */
    static int str2Type(String s) throws Exception {
        if (s.equals("BlobColumnType"))
            return 8;
        if (s.equals("BooleanColumnType"))
            return 1;
        if (s.equals("FloatColumnType"))
            return 3;
        if (s.equals("IntegerColumnType"))
            return 2;
        if (s.equals("IntervalColumnType"))
            return 4;
        if (s.equals("LongColumnType"))
            return 5;
        if (s.equals("StringColumnType"))
            return 6;
        if (s.equals("TimestampColumnType"))
            return 7;
        // "untyped" is accepted only for parameters and maps to 10.
        if (s.equals("untyped"))
            return 10;
        if (s.equals("XmlColumnType"))
            return 9;
        // Plain checked Exception, so the constructor must declare it; a null string throws
        // NullPointerException instead.
        throw new Exception("Unsupported parameter type: `" + s + "'");
    }

    public ParameterImpl(String name, String typeStr, String value, String description) throws Exception {
        super(name, description);
        this.type = str2Type(typeStr);
        // The value is kept as given, with no check against the type.
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }


}
