package com.zalvazo.ccl.structure;

/**
 * Each type code has a matching *_COLUMN_TYPE_STR string. getFieldTypeStr() is expected to return
 * the string for the same type as getType().
 */
public interface CclStreamSchemaField {
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int BLOB_TYPE = 0x01;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int BOOLEAN_TYPE = 0x02;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int FLOAT_TYPE = 0x03;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int INTEGER_TYPE = 0x04;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int INTERVAL_TYPE = 0x05;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int LONG_TYPE = 0x06;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int STRING_TYPE = 0x07;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int TIME_TYPE = 0x08;
    /**
     * Code for the type of the field for use with <code>getType()</code>.
     */
    public static final int XML_TYPE = 0x09;
    
    /**
     * These type strings are identical to Parameter's column type strings. The numeric codes are
     * not, so for example INTEGER_TYPE is 4 here but 2 in Parameter.
     */
    public static final String BLOB_COLUMN_TYPE_STR = "BlobColumnType";
    public static final String BOOLEAN_COLUMN_TYPE_STR = "BooleanColumnType";
    public static final String FLOAT_COLUMN_TYPE_STR = "FloatColumnType";
    public static final String INTEGER_COLUMN_TYPE_STR = "IntegerColumnType";
    public static final String INTERVAL_COLUMN_TYPE_STR = "IntervalColumnType";
    public static final String LONG_COLUMN_TYPE_STR = "LongColumnType";
    public static final String STRING_COLUMN_TYPE_STR = "StringColumnType";
    /**
     * The time type is spelled "Timestamp" in its string form but named TIME here.
     */
    public static final String TIME_COLUMN_TYPE_STR = "TimestampColumnType";
    public static final String XML_COLUMN_TYPE_STR = "XmlColumnType";
    
    public int getType();
    
    public String getName();
    
    public boolean hasName();
    
    public boolean hasDescription();
    
    public String getDescription();
    
    public String getFieldTypeStr();

}
