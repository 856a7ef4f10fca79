/*
 * Checked exception that ModuleStructure.getAdapter declares for a failed name lookup. Its four
 * constructors mirror those of Exception.
 */
package com.zalvazo.ccl.structure;

public class NoSuchAdapterException extends Exception {
    public NoSuchAdapterException() { super(); }
    
    public NoSuchAdapterException(String message) {
        super(message);
    }
    
    public NoSuchAdapterException(Throwable cause) {
        super(cause);
    }
    
    public NoSuchAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
