/*
 * hasValue is true for any non-null, non-empty string, including one made only of whitespace.
 */
package com.zalvazo.ccl.structure.impl;

class ImplUtils {
    static boolean hasValue(String v) {
        return (v != null && v.length() > 0);
    }
}
