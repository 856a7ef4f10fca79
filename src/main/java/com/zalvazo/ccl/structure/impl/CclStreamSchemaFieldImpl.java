/*
 * Represents one schema column. The constructor turns the column's type name into an int code,
 * which is the only state beyond name and description, and getFieldTypeStr turns the code back
 * into the same name. Both directions use the same nine name/code pairs, so a round trip returns
 * the original string.
 */
package com.zalvazo.ccl.structure.impl;

import com.zalvazo.ccl.structure.CclStreamSchemaField;

public class CclStreamSchemaFieldImpl extends NamedDescribableImpl implements CclStreamSchemaField {

    private int type;

    public CclStreamSchemaFieldImpl(String columnName, String columnType, String columnDesc) {
        super(columnName, columnDesc);
        this.type = typeName2Type(columnType);
    }

    /**
     * Names are compared with exact, case-sensitive equals called on the constant, so a null
     * columnType matches nothing and ends in the IllegalArgumentException, whose message then
     * reads null.
     */
    private int typeName2Type(String columnType) {
        if (BLOB_COLUMN_TYPE_STR.equals(columnType))
            return BLOB_TYPE;
        if (BOOLEAN_COLUMN_TYPE_STR.equals(columnType))
            return BOOLEAN_TYPE;
        if (FLOAT_COLUMN_TYPE_STR.equals(columnType))
            return FLOAT_TYPE;
        if (INTEGER_COLUMN_TYPE_STR.equals(columnType))
            return INTEGER_TYPE;
        if (INTERVAL_COLUMN_TYPE_STR.equals(columnType))
            return INTERVAL_TYPE;
        if (LONG_COLUMN_TYPE_STR.equals(columnType))
            return LONG_TYPE;
        if (STRING_COLUMN_TYPE_STR.equals(columnType))
            return STRING_TYPE;
        if (TIME_COLUMN_TYPE_STR.equals(columnType))
            return TIME_TYPE;
        if (XML_COLUMN_TYPE_STR.equals(columnType))
            return XML_TYPE;
        throw new IllegalArgumentException("Unknown type: `" + columnType + "'");
    }

    public int getType() {
        return type;
    }

    /**
     * type is only set from typeName2Type, so it always holds one of the nine codes handled below,
     * and each case returns the name that produced that code.
     */
    public String getFieldTypeStr() {
        switch (type) {
            case BLOB_TYPE:
                return BLOB_COLUMN_TYPE_STR;
            case BOOLEAN_TYPE:
                return BOOLEAN_COLUMN_TYPE_STR;
            case FLOAT_TYPE:
                return FLOAT_COLUMN_TYPE_STR;
            case INTEGER_TYPE:
                return INTEGER_COLUMN_TYPE_STR;
            case INTERVAL_TYPE:
                return INTERVAL_COLUMN_TYPE_STR;
            case LONG_TYPE:
                return LONG_COLUMN_TYPE_STR;
            case STRING_TYPE:
                return STRING_COLUMN_TYPE_STR;
            case TIME_TYPE:
                return TIME_COLUMN_TYPE_STR;
            case XML_TYPE:
                return XML_COLUMN_TYPE_STR;
        }
        throw new IllegalArgumentException("Unknown type: `" + type + "'");
    }

}
