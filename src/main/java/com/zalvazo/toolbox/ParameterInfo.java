package com.zalvazo.toolbox;

import com.zalvazo.tuple.Timestamp;

import java.text.SimpleDateFormat;

/**
 * Class for specifying parameter information.  The main use of this
 * class is for specifying an input stream map file for the compileApplication
 * call.
 */
public class ParameterInfo {
    /**
     * _FIRST and _LAST bound the type codes that setType accepts; they must be changed if a type
     * is added.
     */
    private static final int _FIRST = 1;

    public static final int
    /**
     * Value for an integer parameter.
     */
    INTEGER   = 1,
    /**
     * Value for an float/real parameter.
     */
    FLOAT     = 2,
    /**
     * Value for a string parameter.
     */
    STRING    = 3,
    /**
     * Value for a Boolean parameter.
     */
    BOOLEAN   = 4,
    /**
     * Value for a long parameter.
     */
    LONG      = 5,
    /**
     * Value for a timestamp parameter.
     */
    TIMESTAMP = 6,
    /**
     * Value for a interval.
     */
    INTERVAL  = 7,
    /**
     * Value for untyped string.
     * The string will be inserted and so light type-checking
     * will be performed.
     */
    UNTYPED  = 8;

    private static final int _LAST = 8;

    private String name;
    private int    type;
    private String value;

    public String
     getName () {
        return this.name;
    }

    public void
     setName (String name) {
        // Every setter rejects null and empty values, so a constructed instance always has a name,
        // a type and a value.
        if (name== null || name.length() == 0) {
            throw new IllegalArgumentException ("Null or empty name passed");
        }
        this.name = name;
    }

    public int
     getType () {
        return this.type;
    }

    public void
     setType (int type) {
        // Only codes 1 to 8 are accepted, so the default case in getTypeAsString can only be
        // reached if this range changes.
        if (type < _FIRST || type > _LAST) {
            throw new IllegalArgumentException ("Unknown parameter type");
        }
        this.type = type;
    }

    public String
     getValue () {
        return this.value;
    }

    public void
     setValue (String value) {
        // An empty value is rejected too, so newStringParameter with an empty string throws.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException ("Null or empty value passed");
        }
        this.value = value;
    }

    //
    // Constructors
    //

    // Suggest to use the new*Parameter functions
    private ParameterInfo (int type, String name, String value) {
        // The order differs from the public constructor, which takes the name first; both end up
        // in the same state.
        setName (name);
        setType (type);
        setValue (value);
    }

    // This usage is discouraged, the static methods
    // are more concise and allow for adding parameters
    // for which we have not yet developed a creation method
    /**
     * Basic constructor.
     */
    public ParameterInfo (String name, int type, String value) {
        setName (name);
        setType (type);
        setValue (value);
    }

    //
    // Methods
    //

    /**
     * Get the type information as a string for a parameter.
     * Useful when rendering a single parameter within an
     * XML document.
     * @return The value/string value for the type.
     */
    public String
    getTypeAsString () {
        // Each type code maps to the attribute name used in the XML property element.
        switch (type) {
            case INTEGER : return "IntegerColumnType";
            case FLOAT   : return "FloatColumnType";

            case STRING : return "StringColumnType";

            case BOOLEAN : return "BooleanColumnType";

            case LONG : return "LongColumnType";

            case TIMESTAMP : return "TimestampColumnType";

            case INTERVAL : return "IntervalColumnType";

            case UNTYPED : return "Untyped";

            default :
               throw new IllegalStateException ("Unknown parameter type");
        }
    }

    /**
     * Create an interval parameter.  The parameter
     * information is represented in an internal XML document as follows:
     * <verbatim>
     * <Property Name="....name..." IntervalColumnType="nnnn L microseconds"/>
     * </verbatim>
     * If the number of microseconds is too large, we use the 
     * Long syntax.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newIntervalParameter (String name, long value) {
        String val = Long.toString (value);
        // Values above 0xFFFFFFFF, that is 4294967295, get a trailing L; for example 5000000000
        // becomes "5000000000L microseconds".
        if (value > 0xFFFFFFFFL) {
            val += 'L';
        }
        val += " microseconds";
        return new ParameterInfo (INTERVAL, name, val);
    }
    /**
     * Create a boolean parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newBooleanParameter (String name, boolean value) {
        return new ParameterInfo (BOOLEAN, name, value ? "true": "false");
    }
    /**
     * Create an float parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newFloatParameter (String name, double value) {
        return new ParameterInfo (FLOAT, name, Double.toString(value));
    }
    /**
     * Create an integer parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newIntegerParameter (String name, int value) {
        return new ParameterInfo (INTEGER, name, Integer.toString (value));
    }
    /**
     * Create an long parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newLongParameter (String name, long value) {
        return new ParameterInfo (LONG, name, Long.toString (value));
    }
    /**
     * Create an timestamp parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newTimestampParameter (String name, Timestamp value) {
        // A fraction of the second in microseconds, for example 42 becomes "000042" after padding.
        // floorMod keeps it positive before 1970, matching the whole second the date shows.
        String us = Long.toString (Math.floorMod (value.toMicroSeconds(), 1000000L));
        // left-pad the fraction to six digits
        while (us.length() != 6) {
            us = "0" + us;
        }

        // The value is formatted in the default time zone.
        SimpleDateFormat sdf =
            new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        // The result is quoted and carries six fractional digits, for example '2007-01-02
        // 03:04:05.000042'.
        String v = "'" + sdf.format (value.toDate ()) + '.' + us + "'";

        return new ParameterInfo (TIMESTAMP, name, v);
    }
    /**
     * Create an timestamp parameter with a literal value.  The passed
     * value is a number of microseconds represented as a long.
     * @param name Name of the parameter.
     * @param valueInMicroseconds Value
     */
    public static ParameterInfo
    newTimestampParameter (String name, long valueInMicroseconds) {
        // Passes the raw count of microseconds with no quotes or formatting.
        return new ParameterInfo (TIMESTAMP, name, Long.toString(valueInMicroseconds));
    }
    /**
     * Create a string parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newStringParameter (String name, String value) {
        // Null or empty strings are rejected by setValue.
        return new ParameterInfo (STRING, name, value);
    }
    /**
     * Create an "untyped" string parameter.
     * @param name Name of the parameter.
     * @param value Value
     */
    public static ParameterInfo
    newUntypedParameter (String name, String value) {
        // The text is passed as it is, and only light type checking is performed on it.
        return new ParameterInfo (UNTYPED, name, value);
    }
}
