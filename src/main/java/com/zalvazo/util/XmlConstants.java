package com.zalvazo.util;

/**
 * A short class which contains XML constants.
 */
public class XmlConstants
{
    /**
     * The XML Schema instance namespace URI, bound to the xsi prefix for attributes such as
     * xsi:type.
     */
    public static final String XSINS = "http://www.w3.org/2001/XMLSchema-instance";
}
