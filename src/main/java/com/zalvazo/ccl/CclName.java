package com.zalvazo.ccl;

/**
 * Rule for the names of workspaces, queries and streams: a letter or underscore, then letters,
 * digits and underscores.
 */
public class CclName {
    public static boolean isValid(String name) {
        // Null is invalid, and so is the empty string, because the pattern needs at least one
        // character.
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
}
