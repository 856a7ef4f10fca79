/*
 * Minimal logging contract: a message, optionally with the Throwable that caused it.
 */
package com.zalvazo.util;

public interface Logger
{
    void log(String diag);
    void log(String diag, Throwable reason);
}
