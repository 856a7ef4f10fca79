package com.zalvazo.util;

/**
 * Convenience class for providing access to security settings inside a
 * VM.  For example, if SSL is in use or not.
 */
public class SecuritySettings
{
    /**
     * Returns either "http" or "https", depending on c8.enableSSL
     */
    public static String getHttpPrefix()
    {
        return isSslEnabled() ? "https" : "http";
    }

    public static boolean isSslEnabled()
    {
        // True only when the property is "true", ignoring case; an unset property selects "http".
        return Boolean.getBoolean("c8.enableSSL");
    }
    
    public static boolean isHttp(String protocol)
    {
        // Case-insensitive; a null protocol gives false.
        return "http".equalsIgnoreCase( protocol ) ||
            "https".equalsIgnoreCase( protocol );
    }
}
