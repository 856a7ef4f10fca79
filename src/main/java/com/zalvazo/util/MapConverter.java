package com.zalvazo.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class used to convert between Map&lt;String,Object&gt; and
 * Map&lt;String,String&gt;.  The situation arises because there is no legal cast
 * between Map&lt;String,String&gt; and Map&lt;String,Object&gt;
 */
public class MapConverter
{

    /**
     * Values become their toString, and nulls stay null. Keys are copied unchanged into a new
     * HashMap, so the order is not preserved and the input is left untouched.
     */
    public static Map mapStringObject2MapStringString(Map m)
    {
        Map ret = new HashMap();
        
        for (Iterator iterator = m.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object v = entry.getValue();
            if (v != null) {
                v = v.toString();
            }
            ret.put(entry.getKey(), v);
        }

        return ret;
    }
}
