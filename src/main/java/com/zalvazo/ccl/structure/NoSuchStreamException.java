/*
 * Checked exception that the ModuleStructure stream lookups declare for a failed lookup. Its
 * constructors mirror those of Exception.
 */
package com.zalvazo.ccl.structure;

public class NoSuchStreamException extends Exception {
    public NoSuchStreamException() { super(); }
    public NoSuchStreamException(String message) { super(message); }
    public NoSuchStreamException(Throwable cause) { super(cause); }
    public NoSuchStreamException(String message, Throwable cause) { super(message, cause); }
}
