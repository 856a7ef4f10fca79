/*
 * Logger that writes each message as one line to standard error, and prints the Throwable's stack
 * trace only when enabled.
 */
package com.zalvazo.util;

public class StderrLogger
    implements Logger
{
    public boolean isDoStackTraces()
    {
        return doStackTraces;
    }

    public void setDoStackTraces(boolean doStackTraces)
    {
        this.doStackTraces = doStackTraces;
    }

    boolean doStackTraces;

    public StderrLogger()
    {
        // Setting either system property to "true" (in any case) turns stack traces on;
        // setDoStackTraces can change this afterwards.
        this.doStackTraces =
            Boolean.getBoolean("coral8.logger.printStackTraces")
            ||
            Boolean.getBoolean("c8.logger.printStackTraces");
    }

    public void log(String diag)
    {
        System.err.println(diag);
    }

    public void log(String diag, Throwable reason)
    {
        System.err.println(diag);
        if (doStackTraces) {
            reason.printStackTrace();
        }
    }
}
