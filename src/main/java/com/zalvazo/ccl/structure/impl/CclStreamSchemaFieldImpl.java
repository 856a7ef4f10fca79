package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchemaField;

public class CclStreamSchemaFieldImpl extends NamedDescribableImpl implements CclStreamSchemaField {

    private int type;

    public CclStreamSchemaFieldImpl(String columnName, String columnType, String columnDesc) {
        super(columnName, columnDesc);
        this.type = typeName2Type(columnType);
    }

    /**
     * Codes 1 to 9 here must match getFieldTypeStr and the switch in
     * CclStreamSchemaImpl.toTupleDescriptor; they differ from the codes in ParameterImpl.str2Type.
     */
    private int typeName2Type(String columnType) {
        // Names are matched exactly and case-sensitively; null matches nothing and is rejected
        // below.
        if ("BlobColumnType".equals(columnType))
            return 1;
        if ("BooleanColumnType".equals(columnType))
            return 2;
        if ("FloatColumnType".equals(columnType))
            return 3;
        if ("IntegerColumnType".equals(columnType))
            return 4;
        if ("IntervalColumnType".equals(columnType))
            return 5;
        if ("LongColumnType".equals(columnType))
            return 6;
        if ("StringColumnType".equals(columnType))
            return 7;
        if ("TimestampColumnType".equals(columnType))
            return 8;
        if ("XmlColumnType".equals(columnType))
            return 9;
        throw new IllegalArgumentException("Unknown type: `" + columnType + "'");
    }

    public int getType() {
        return type;
    }

    /**
     * Inverse of typeName2Type, so a name survives the round trip unchanged.
     */
    public String getFieldTypeStr() {
        switch (type) {
            case 1:
                return "BlobColumnType";
            case 2:
                return "BooleanColumnType";
            case 3:
                return "FloatColumnType";
            case 4:
                return "IntegerColumnType";
            case 5:
                return "IntervalColumnType";
            case 6:
                return "LongColumnType";
            case 7:
                return "StringColumnType";
            case 8:
                return "TimestampColumnType";
            case 9:
                return "XmlColumnType";
        }
        // Reached only if type holds a value the constructor could not have produced.
        throw new IllegalArgumentException("Unknown type: `" + type + "'");
    }

}
