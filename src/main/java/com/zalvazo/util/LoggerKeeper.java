/*
 * Holds the process-wide Logger, which starts as one that discards everything; the class named by
 * the c8.logger.class system property replaces it at class load, and setLogger can replace it
 * later. Reads and writes share one lock, so other threads see each replacement.
 */
package com.zalvazo.util;

public class LoggerKeeper
{
    private static final Object guard = new Object();
    private static Logger logger = new NullLogger();

    static {
        // The named class needs a public no-argument constructor and must implement Logger;
        // otherwise the error is printed to standard error and the discarding logger stays in
        // place.
        final String lgrClass = System.getProperty("c8.logger.class");
        if (lgrClass != null && lgrClass.length() > 0) {
            try {
                Class cls = Class.forName(lgrClass);
                synchronized (guard) {
                    logger = (Logger) cls.newInstance();
                }
            }
            catch (ClassNotFoundException e) {
                System.err.println("Could not create logger `" + lgrClass + ": " + e);
            }
            catch (IllegalAccessException e) {
                System.err.println("Could not create logger `" + lgrClass + ": " + e);
            }
            catch (InstantiationException e) {
                System.err.println("Could not create logger `" + lgrClass + ": " + e);
            }
            catch (ClassCastException e) {
                System.err.println("Could not create logger `" + lgrClass + ": " + e);
            }
        }
    }

    public static void setLogger(Logger newLogger)
    {
        // Rejecting null means getLogger never returns null.
        if (newLogger == null) {
            throw new IllegalArgumentException("NULL logger passed");
        }

        synchronized (guard) {
            logger = newLogger;
        }
    }

    public static Logger getLogger()
    {
        synchronized (guard) {
            return logger;
        }
    }
}
