package com.zalvazo.status;

/**
 * A general exception thrown for 
 * workspace status information reators.  
 */
public class StatusException
               extends Exception {
    // make the constructor package
    // so only internal code can
    // generate this exception

    StatusException(String s) {
        // Package-private, so code outside the package can only create this exception with a
        // nested cause.
        super(s);
    }
    /**
     * Constructs a new instance of this class, using the specified nested
     * exception and message.
     *
     * @param   msg a description of the exception.
     * @param   e   a nested exception
     */
    public StatusException(String msg, Exception e) {
        // Public form keeps the underlying failure as the cause, so its stack trace is not lost.
        super(msg, e);
    }
}
