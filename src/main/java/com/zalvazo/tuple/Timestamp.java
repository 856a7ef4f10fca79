/*
 * Holds a point in time as one count of microseconds in us, and converts it to and from
 * milliseconds, java.util.Date and formatted text. Every millisecond input is multiplied by 1000,
 * so values taken from the clock or from a Date end in three zero microsecond digits. equals,
 * hashCode and toString all work on that raw count alone.
 */
package com.zalvazo.tuple;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * This class represents a time stamp, with microsecond resolution. 
 */
public class Timestamp {
    private long us = 0;
    
    /** 
     * Returns a new timestamp matching the current time (down to milliseconds).
     */
    static public Timestamp currentTimestamp () {
    	return (newInstanceFromMilliSeconds(System.currentTimeMillis()));
    }
    static public Timestamp newInstanceFromMicroSeconds (long d) { 
    	Timestamp r;
    	
    	r = new Timestamp (0); r.fromMicroSeconds(d); return r;
    }
    static public Timestamp newInstanceFromMilliSeconds (long d) { 
    	Timestamp r; 

    	r = new Timestamp (0); r.fromMilliSeconds(d); return r;
    }
    static public Timestamp newInstanceFromDate (Date ts) { return (new Timestamp (ts));	}

    /**
     * Used by the factories, which then overwrite the zero through fromMicroSeconds or
     * fromMilliSeconds.
     */
    private Timestamp (long d) { us = d; }
    
    public Timestamp () {
    	fromMilliSeconds(System.currentTimeMillis());
    }
    
    public Timestamp (Date ts) {
    	fromMilliSeconds (ts.getTime());}
    
    public long toMicroSeconds () { 
    	return (us); }
    
    /**
     * Integer division truncates toward zero: 1234567 us gives 1234 ms, and -1500 us gives -1.
     */
    public long toMilliSeconds () { 
    	return (us / 1000); }
    
    public Date toDate () { 
    	return (new Date (toMilliSeconds()));
    }
    
    public void fromMicroSeconds (long d) { 
    	us = d;
    }
    
    /**
     * There is no overflow check, so inputs beyond Long.MAX_VALUE / 1000 wrap silently.
     */
    public void fromMilliSeconds (long d) { 
    	fromMicroSeconds (d * 1000); 
    }
    
    public boolean equals (Object rhs__) { 
    	if (this == rhs__) return (true);
    	if (! (rhs__ instanceof Timestamp)) return (false);
    	Timestamp rhs = (Timestamp) rhs__;
    	return (us == rhs.us);
    }
    
    /**
     * Keeps only the low 32 bits of the count, which stays consistent with equals because both use
     * us alone.
     */
    public int hashCode () { 
    	return ((int)us); }
    
    public String toString () { 
    	return (Long.toString(us)); }
    
    /**
     * toDate drops the sub-millisecond digits before formatting, and the text uses the default
     * pattern and locale.
     */
    public String format () { 
    	SimpleDateFormat fmt = new SimpleDateFormat();
            return (fmt.format(toDate()));
    }
    
    public String format (String fmtStr) { 
    	SimpleDateFormat fmt = new SimpleDateFormat(fmtStr);
            return (fmt.format(toDate()));
    }
}
