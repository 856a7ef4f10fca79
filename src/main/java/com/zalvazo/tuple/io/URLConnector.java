package com.zalvazo.tuple.io;

import com.zalvazo.client.Client;
import com.zalvazo.toolbox.Credentials;
import com.zalvazo.util.IOConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Transports data using HTTP to a specified URL. */
public class URLConnector implements Connector, IOConstants {

    /**
     * Creates a new connector to send data to the specified URL using the
     * specified credentials. Return data
     * from the URL will be ignored.
     *
     * @param url an http:// or https:// URL.
     *
     * @param creds the credentials to use for logging in to the specified 
     *     URL.
     */
    public static Connector newConnectorForSending(String url, Credentials creds) {
        return new URLConnector(url, creds, null, true, false);
    }

    /**
     * Same as newConnectorForReceiving(url, creds, null).
     */
    public static Connector newConnectorForReceiving(String url,
            Credentials creds) {
        return newConnectorForReceiving(url, creds, null);
    }

    /**
     * Creates a new connector to receive data from the specified URL using the
     * specified credentials.
     *
     * @param url an http:// or https:// URL.
     *
     * @param creds the credentials to use for logging in to the specified 
     *     URL.
     *
     * @param response consumes HTTP status,e.g. 5xx server error (can be null)
     */
    public static Connector newConnectorForReceiving(String url,
            Credentials creds, ResponseConsumer response) {
        return new URLConnector(url, creds, response, false, false);
    }

    /** Tuples will be serialized to XML for transmission. */
    public static Connector newConnectorForSendingXML(String url,
            Credentials creds) {
        return new URLConnector(url, creds, null, true, true);
    }

    /**
     * Same as newConnectorForReceiving(url, creds, null).
     */
    public static Connector newConnectorForReceiving(URL url,
            Credentials creds) {
        return newConnectorForReceiving(url.toString(), creds, null);
    }

    /**
     * Same as newConnectorForReceiving(url, creds, response).
     */
    public static Connector newConnectorForReceiving(URL url,
            Credentials creds, ResponseConsumer response) {
        return newConnectorForReceiving(url.toString(), creds, response);
    }

    /**
     * Same as newConnectorForSending(url.toString(), creds).
     */
    public static Connector newConnectorForSending(URL url,
            Credentials creds) {
        return newConnectorForSending(url.toString(), creds);
    }

    public static Connector newConnectorForSendingXML(URL url,
            Credentials creds) {
        return newConnectorForSendingXML(url.toString(), creds);
    }

    /**
     * Connects to the URL.
     *
     * @throws IOException if connection fails or login fails.
     */
    public void connect()
            throws IOException {
        URL url = null;
        try {
            // Any resolution failure surfaces as an IOException naming the URL.
            url = Client.resolveToHttp(creds, urlStr);
        } catch (Exception e) {
            throw new IOException("Could not resolve url `" + urlStr + "': "
                    + e);
        }

        // Sending writes its own HTTP/1.0 POST header on a plain or TLS socket. The body then
        // streams through getOutputStream without a Content-Length. Receiving uses URLConnection.
        if (forSending) {
            String protocol = url.getProtocol();
            if (protocol.equals("https")) {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.
                        getDefault();
                // The resolved URL needs an explicit port, since URL.getPort returns -1 when none
                // is given.
                SSLSocket ssl = (SSLSocket) factory.createSocket(url.getHost(), url.getPort());
                SSLParameters params = ssl.getSSLParameters();
                // Makes the TLS handshake check the server certificate against the host name.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                socket = ssl;
            } else {
                socket = new Socket(url.getHost(), url.getPort());
            }
            socket.setKeepAlive(true);
            // Disables Nagle's algorithm so small tuple writes go out without waiting to coalesce.
            socket.setTcpNoDelay(true);
            OutputStream os = socket.getOutputStream();
            // Autoflush acts only on println, printf and format, not print, so the header is
            // flushed explicitly below.
            PrintWriter pw = new PrintWriter(os, true);
            pw.print("POST " + url.getPath() + " HTTP/1.0\r\n");
            pw.print("Host: " + url.getHost() + ":" + url.getPort() + "\r\n");
            String user = "";
            String pwd = "";
            if (creds != null) {
                user = creds.getUsername();
                pwd = creds.getPassword();
            }
            // Credential headers are sent only for a non-empty user name. Null creds send none.
            if (user.length() > 0) {
                pw.print("X-C8-Username: " + user + "\r\n");
                pw.print("X-C8-Password: " + pwd + "\r\n");
            }
            if (xml) {
                pw.print("X-C8-StreamFormat: XML\r\n");
            }
            // The blank line ends the header; everything written afterwards is the request body.
            pw.print("\r\n");
            pw.flush();
            socket.getOutputStream().flush();
            // A new parser per connection, read later by getAccessDenied.
            responseParser = new HttpResponseCodeParser(socket.getInputStream());
        } else {
            conn = url.openConnection();
            String user = "";
            String pwd = "";
            if (creds != null) {
                user = creds.getUsername();
                pwd = creds.getPassword();
            }
            if (user.length() > 0) {
                conn.addRequestProperty(X_C8_USERNAME, user);
                conn.addRequestProperty(X_C8_PASSWORD, pwd);
            }
            // Only reached when forSending is false, so output is off and input is on.
            conn.setDoOutput(forSending);
            conn.setDoInput(!forSending);
            if (response != null) {
                // getResponseCode sends the request and waits for the status line before connect
                // returns.
                response.consume(((HttpURLConnection) conn).getResponseCode());
            }
        }
    }

    /**
     * @throws IllegalStateException if the connection was established using
     *     newConnectorForSending.
     */
    public InputStream getInputStream()
            throws IOException {
        if (forSending) {
            throw new IllegalStateException("This connector is for output only");
        }
        return conn.getInputStream();
    }

    /**
     * @throws IllegalStateException if the connection was not using
     *     newConnectorForSending.
     */
    public OutputStream getOutputStream()
            throws IOException {
        if (forSending) {
            return socket.getOutputStream();
        }
        throw new IllegalStateException("This connector is for input only");
    }

    private URLConnector(String url, Credentials creds, ResponseConsumer
            response,
            boolean forSending, boolean xml) {
        this.urlStr = url;
        this.forSending = forSending;
        this.xml = xml;
        this.creds = creds;
        this.response = response;
    }

    /**
     * Errors are swallowed so this can run from finally blocks and on an already closed
     * connection.
     */
    public void disconnect() {
        try {
            if (conn != null) {
                ((HttpURLConnection) conn).disconnect();
            } else if (socket != null) {
                socket.close();
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Receiving checks the status code for 403. Sending scans the response bytes that have already
     * arrived. With neither set up, the answer is false.
     */
    public boolean getAccessDenied() throws IOException {
        if (conn != null) {
            return ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN;
        } else if (responseParser != null) {
            return responseParser.getAccessDenied();
        }

        return false;
    }

    private String urlStr;

    private URLConnection conn = null;
    private boolean accessDenied = true;

    private boolean forSending;
    private boolean xml;
    private Credentials creds = null;
    private ResponseConsumer response;

    HttpResponseCodeParser responseParser = null;
    private Socket socket;

    private class HttpResponseCodeParser {

        public HttpResponseCodeParser(InputStream in) {
            inputStream = in;
        }
        
        /**
         * Returns true if access was denied (HTTP response code 403).
         *
         * @return true if access denied
         */
        public boolean getAccessDenied() throws IOException {
            // Once matched, the result stays true for the life of this parser.
            if (doneParsing()) {
                return true;
            }
            // A false result may only mean the response has not arrived yet. The next call reads
            // whatever has come since.
            return doParse(fetchResponseData());
        }

        /**
         * Steps through the given string character by character and looks for 
         * the expected sequence of characters. Note that this is a pretty 
         * straightforward approach that is sufficient when the input data 
         * source
         * is monolithic and not continuously feeding new data as data might 
         * get missed at the edges during chunks that are passed to this 
         * method. For our use case here we just need to know whether or not 
         * access is denied or not within the first chunk of data received 
         * (which is most likely the HTTP header) and we will do nothing 
         * afterwards. It should be noted that parts of a valid expected 
         * sequence that get split across two consecutive chunks will be 
         * missed. Since our use case already stipulates that we never 
         * inspect additional data once the full header has been processed
         * (which is likely to be all delivered in a single chunk), this 
         * is a satisfactory solution for our purpose.
         */
        private boolean doParse(String str) {

            if (str != null) {
                for (int i = 0; i < str.length(); i++) {
                    assert (expectedState < expectedHeader.length());
                    
                    char c = str.charAt(i);
                    if (c == expectedHeader.charAt(expectedState)) {
                        expectedState++;
                    } else {
                        expectedState = 0;
                    }
                    
                    // Returns at the first full match and leaves the rest of the chunk unread.
                    if (doneParsing()) {
                        //we have a complete match
                        return true;
                    }
                }
            }

            return false;
        }
        
        /**
         * Returns true once we have processed the full expected sequence of characters.
         */
        private boolean doneParsing() {
            assert(expectedState <= expectedHeader.length());
            return expectedState >= expectedHeader.length();
        }
        
        private String fetchResponseData() throws IOException {
            // available() keeps this from blocking the sending thread, and null means nothing has
            // arrived.
            int len = inputStream.available();
            if (len > 0) {
                try {
                    byte[] buf = new byte[len];
                    inputStream.read(buf, 0, len);
                    return new String(buf);
                } catch (Throwable e) {
                    System.out.println("Exception: " + e);
                    return null;
                }
            }
            return null;
        }

        private InputStream inputStream = null;
        /**
         * HTTP_FORBIDDEN is 403, so only the status line "HTTP/1.0 403" is matched.
         */
        private String expectedHeader = "HTTP/1.0 " + HttpURLConnection.
                HTTP_FORBIDDEN;

        /**
         * Number of leading characters of expectedHeader matched so far, from 0 up to its length.
         */
        private int expectedState = 0;
    }
}
