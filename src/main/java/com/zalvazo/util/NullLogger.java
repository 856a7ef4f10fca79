package com.zalvazo.util;

/**
 * Logger instance that does no logging at all: a bitbucket.
 */
public class NullLogger
    implements Logger
{

    /**
     * Both methods discard everything, so getLogger can always be called.
     */
    public void log(String diag)
    {}

    public void log(String diag, Throwable reason)
    {}

}
