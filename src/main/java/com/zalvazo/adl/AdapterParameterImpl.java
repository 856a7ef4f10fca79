/*
 * Stores one adapter parameter's values. The constructor sets them once, and the AdapterParameter
 * getters return them unchanged.
 */
package com.zalvazo.adl;

public class AdapterParameterImpl implements AdapterParameter {
    private String name;
    private String type;
    private String defaultValue;
    private String description;
    private boolean required;
    private String screenName;
    private String documentation;
    private int multiLine;
    private long min;
    private long max;

    /**
     * Package-private constructor that takes min before max, while the interface lists getMax
     * before getMin, so callers must pass the bounds in this order. DefinitionParser passes 1 for
     * multiLine, and 0 for min or max, when the XML gives no parsable number.
     */
    AdapterParameterImpl(String name, String type,
                         String defaultValue, String description,
                         boolean required, String screenName,
                         String documentation, int multiLine,
                         long min, long max) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.description = description;
        this.required = required;
        this.screenName = screenName;
        this.documentation = documentation;
        this.multiLine = multiLine;
        this.min = min;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDefault() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getDocumentation() {
        return documentation;
    }

    public int getMultiLine() {
        return multiLine;
    }

    public long getMax() {
        return max;
    }

    public long getMin() {
        return min;
    }
}
