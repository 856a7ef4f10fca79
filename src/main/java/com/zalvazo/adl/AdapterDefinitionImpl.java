/*
 * Stores one adapter definition's values. The constructor sets them once, and the
 * AdapterDefinition getters return them unchanged; no method here changes them afterward.
 */
package com.zalvazo.adl;

import java.util.List;

public class AdapterDefinitionImpl implements AdapterDefinition {
    /**
     * Holds the caller's list object itself, so later changes to that list show through
     * getParameters.
     */
    private List parameters;
    private String type;
    private String screenName;
    private boolean input;
    private String vendor;
    private String ver;
    private boolean enabled;
    private String description;
    private String documentation;

    /**
     * Package-private, so objects are built inside this package, as DefinitionParser does.
     * Direction is kept as the single boolean input, with no separate output flag.
     */
    AdapterDefinitionImpl(String type, String screenName,
                          boolean input, String vendor,
                          String ver, boolean enabled,
                          String description, String documentation,
                          List parameters) {
        this.parameters = parameters;
        this.type = type;
        this.screenName = screenName;
        this.input = input;
        this.vendor = vendor;
        this.ver = ver;
        this.enabled = enabled;
        this.description = description;
        this.documentation = documentation;
    }

    public String getType() {
        return type;
    }

    public String getScreenName() {
        return screenName;
    }

    public boolean isInput() {
        return input;
    }

    /**
     * Derived, not stored, so exactly one of isInput and isOutput is true for every instance.
     */
    public boolean isOutput() {
        return ! isInput();
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return ver;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }

    public String getDocumentation() {
        return documentation;
    }

    public List getParameters() {
        return parameters;
    }
}
