/*
 * Checked exception that ModuleStructure.getParameter declares for a failed lookup. Its
 * constructors mirror those of Exception.
 */
package com.zalvazo.ccl.structure;

public class NoSuchParameterException extends Exception {
    public NoSuchParameterException() { super(); }
    public NoSuchParameterException(String msg) { super(msg); }
    public NoSuchParameterException(Throwable cause) { super(cause); }
    public NoSuchParameterException(String msg, Throwable cause) { super (msg, cause); }
}
