/*
 * Holds the CCLNS namespace URI string for code that uses it.
 */
package com.zalvazo.ccl;

public class Constants {
    public static final String CCLNS = "http://www.zalvazo.com/cpl/2004/04/";
}
