/*
 * Parses the words yes, true, on and 1, or no, false, off and 0, into a boolean.
 */
package com.zalvazo.util;

public class BooleanParser
{
    public static boolean parse(String s)
    {
        // Trimming first lets " On " parse as true; a null argument fails here with
        // NullPointerException.
        s = s.trim();
        
        if (s.equalsIgnoreCase("yes") ||
            s.equalsIgnoreCase("true") ||
            s.equalsIgnoreCase("on") ||
            s.equals("1"))
        {
            return true;
        }
        if (s.equalsIgnoreCase("no") ||
            s.equalsIgnoreCase("false") ||
            s.equalsIgnoreCase("off") ||
            s.equals("0"))
        {
            return false;
        }
        
        // Any other text, such as "2", is rejected.
        throw new IllegalArgumentException("Invalid boolean value: " + s);
    }
}
