package com.zalvazo.ccl.structure;

/**
 * A named CCL parameter with its value held as a string, plus a type code.
 */
public interface Parameter {
    /**
     * Type string for a parameter.
     */
    public static final String booleanColumnTypeString = "BooleanColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String integerColumnTypeString = "IntegerColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String floatColumnTypeString = "FloatColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String intervalColumnTypeString = "IntervalColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String longColumnTypeString = "LongColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String stringColumnTypeString = "StringColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String timestampColumnTypeString = "TimestampColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String blobColumnTypeString = "BlobColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String xmlColumnTypeString = "XmlColumnType";
    /**
     * Type string for a parameter.
     */
    public static final String untypedString = "untyped";
    
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int BOOLEAN_TYPE = 1;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int INTEGER_TYPE = 2;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int FLOAT_TYPE = 3;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int INTERVAL_TYPE = 4;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int LONG_TYPE = 5;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int STRING_TYPE = 6;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int TIMESTAMP_TYPE = 7;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int BLOB_TYPE = 8;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int XML_TYPE = 9;
    /**
     * A code representing the type of this parameter for use
     * with <code>getType()</code>.
     */
    public static final int UNTYPED = 0xA; // UNTYPED = 10
    
    /**
     * The raw value text. Its interpretation depends on getType(), which returns one of the codes
     * above.
     */
    public String getValue();
    
    public int getType();

    /**
     * The name of the parameter, or the fully qualified name
     * if the parameter belongs to an adapter or a module.
     */
    public String getName();
    
    /**
     * True if this parameter was explicitly named in the CCL,
     * false otherwise.
     */
    public boolean hasName();
            
    /**
     * True if this parameter was explicitly documented in the 
     * CCL, false otherwise.
     */
    public boolean hasDescription();
    
    /**
     * User-supplied documentation or comments about this parameter.
     */
    public String getDescription();
}
