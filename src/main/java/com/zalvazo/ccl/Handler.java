/*
 * Handles ccl URLs: such URLs can be built, but openConnection always throws IOException.
 */
package com.zalvazo.ccl;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL u) throws IOException {
        throw new IOException("Connecting to ccl URLs not supported");
    }
}
