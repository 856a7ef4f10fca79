package com.zalvazo.toolbox;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.descriptor.TupleDescriptorIO;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.tuple.io.MaxQueueSizeExceededException;
import com.zalvazo.tuple.io.MaxReconnectCountExceededException;
import com.zalvazo.tuple.io.TupleTransmitter;
import com.zalvazo.tuple.io.TupleTransmitterXml;
import com.zalvazo.tuple.io.URLConnector;
import com.zalvazo.util.LoggerKeeper;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tools for efficiently sending data to a CAE window, stream or stream URL
 */
public class SendTool
{
    /**
     * Private constructor prevents instances
     */
    private SendTool() {
        super();
    }

    /**
     * Send a row to a window, stream or stream URL
     * 
     * @param creds Credentials for the destination
     * @param windowOrStreamUrl The window or stream URL
     * @param msg Row data to send
     */
    public static void sendRow(Credentials creds, String windowOrStreamUrl, Message msg) {

        // Sanity check
        if (windowOrStreamUrl == null)
            throw new IllegalArgumentException("Destination not specified");

        if (msg == null)
            throw new IllegalArgumentException("Message not specified");

        // Check the format before getTransmitter, so a message that cannot be sent as binary never
        // opens or caches a connection.
        if (!msg.isCompatibleWithBinaryFormat())
            throw new IllegalArgumentException("Message can not be serialized to Coral8 binary format. " +
                "Please use another publishing method.");

        // Create or get the transmitter from the map
        TupleTransmitter xmtr = getTransmitter(windowOrStreamUrl, creds);

        // A full queue or too many reconnects is only logged, so the caller gets no signal and the
        // row is dropped. Any other runtime exception from sendTuple still reaches the caller.
        try {
            // Actually send
            xmtr.sendTuple(msg);

        } catch (MaxQueueSizeExceededException e) {
            LoggerKeeper.getLogger().log("Could not send message to " + windowOrStreamUrl + ": " + e, e);

        } catch (MaxReconnectCountExceededException e) {
            LoggerKeeper.getLogger().log("Could not send message to " + windowOrStreamUrl + ": " + e, e);
        }
    }


    
    /**
     * Send a row to a window or stream URL
     * 
     * This method is identical to {@link SendTool#sendRow(Credentials, String, Message)},
     * except the destination is specified as a URL instead of a String.
     * 
     * @param creds Credentials for the destination
     * @param windowOrStream A URL pointing to a stream binding or schema URL
     * @param msg Row data to send
     */
    public static void sendRow(Credentials creds, URL windowOrStream, Message msg) {
        // Sanity check
        if (windowOrStream == null)
            throw new IllegalArgumentException("Destination not specified");

        sendRow(creds, windowOrStream.toString(), msg);
    }

    
    /**
     * Send a row to a window or stream URL
     * 
     * @param creds Credentials for the destination
     * @param windowOrStreamUrl The window or stream URL
     * @param td Tuple descriptor of the row data 
     * @param row Row data as a <code>Map</code>. Data in <code>row</code> must match 
     * the schema in <code>td</code>.
     * @param ts Timestamp to apply to the row
     */
    public static void sendRow(Credentials creds, String windowOrStreamUrl, TupleDescriptor td, Map row, Date ts) {

        // Sanity check
        if (td == null)
            throw new IllegalArgumentException("No tuple descriptor passed");

        if (row == null)
            throw new IllegalArgumentException("No tuple field data passed");

        // Create the message
        Tuple tpl;

        try {
            // Any failure while building the tuple, such as a row that does not fit td, is logged
            // and the row is dropped without a send.
            tpl = MessageFactory.newTuple(td, new Timestamp(ts), row);
        } catch (Exception e) {
            LoggerKeeper.getLogger().log("Could not create tuple: " + e, e);
            return;
        }

        // Actually send
        sendRow(creds, windowOrStreamUrl, tpl);
    }


    /**
     * Send a row to a window or stream URL
     *
     * This method is identical to {@link SendTool#sendRow(Credentials, String, TupleDescriptor, Map, Date)}, 
     * except the destination is specfied as a URL instead of a String. 
     *
     * @param creds Credentials for the destination
     * @param windowOrStream The window or a stream URL
     * @param td Tuple descriptor of the row data
     * @param row Row data as a <code>Map</code>
     * @param ts Timestamp to apply to the row
     */
    public static void sendRow(Credentials creds, URL windowOrStream, TupleDescriptor td, Map row, Date ts) {
        // Sanity check
        if (null == windowOrStream)
            throw new IllegalArgumentException("Destination not specified");

        try {
            // Catching Exception here also takes in the IllegalArgumentException thrown for a null
            // td or row, so through the URL form those are logged instead of thrown.
            sendRow(creds, windowOrStream.toString(), td, row, ts);
        } catch (Exception e) {
            LoggerKeeper.getLogger().log("Could not send tuple: " + e, e);
        }
    }


    /**
     * Send a row to a window or stream URL
     *
     * The Timestamp of the message will be set to the current time. Same as
     * <code>sendRow(creds, windowOrStream, td, row, new Date());</code>
     *
     * This method is identical to {@link SendTool#sendRow(Credentials,String,TupleDescriptor,Map,Date) },
     * except the destination is specfied as a URL instead of a String.
     *
     * @param creds Credentials for the destination
     * @param windowOrStream The window or a stream URL
     * @param td Tuple descriptor of the row data
     * @param row Row data as a <code>Map</code>
     *
     * @see Date
     */
    public static void sendRow(Credentials creds, URL windowOrStream, TupleDescriptor td, Map row) {
        // The timestamp is taken when this is called, not when the row is actually transmitted.
        sendRow(creds, windowOrStream, td, row, new Date());
    }


    /**
     * Send a row to a window or stream URL
     *
     * The Timestamp of the message will be set to the current time. Same as
     * <code>sendRow(creds, windowOrStreamUrl, td, row, new Date());</code>
     *
     * @param creds Credentials for the destination
     * @param windowOrStreamUrl The window or stream URL
     * @param td Tuple descriptor of the row data
     * @param row Row data as a <code>Map</code>
     *
     * @see Date
     */
    public static void sendRow(Credentials creds, String windowOrStreamUrl, TupleDescriptor td, Map row) {
        sendRow(creds, windowOrStreamUrl, td, row, new Date());
    }


    /**
     * Send a row to a window or stream URL
     *
     * If the stream you are trying to send to does not exist, you
     * have to use {@link Toolbox#compileSchema} to create the
     * tuple descriptor first, which can be passed to
     * {@link SendTool#sendRow(Credentials,String,TupleDescriptor,Map,Date)}.
     *
     * Once created, the tuple descriptor is cached, so additional
     * sendRow() calls using the same <code>tdFilename</code> parameter
     * will not result in the tuple descriptor being read again.
     *
     * @param creds Credentials for the destination
     * @param windowOrStreamUrl The window or stream URL
     * @param tdFilename Filename of the tuple descriptor.
     * If <code>null</code>, returns immediately without error.
     * @param row Row data as a <code>Map</code>
     * @param ts Timestamp to apply to the row
     */
    public static void sendRow(Credentials creds, String windowOrStreamUrl, 
    	String tdFilename, Map row, Date ts) {

        if (null == tdFilename)
            return;

        // Get the tuple descriptor
        TupleDescriptor td;

        // The lock is held during the file read, so concurrent first calls for one filename wait
        // and the file is parsed only once. A failed read is not cached, so the next call tries
        // again.
        synchronized (tds) {
            td = (TupleDescriptor)tds.get(tdFilename);
            if (td == null) {
                try {
                    // The cache key is the filename string exactly as given. Two different
                    // spellings of one path get separate entries, and later edits to a cached file
                    // are never re-read.
                    FileInputStream in = new FileInputStream(tdFilename);
                    try {
                        td = TupleDescriptorIO.readFromStream(in, false);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    LoggerKeeper.getLogger().log("Could not read tuple descriptor: " + e, e);
                    return;
                }

                // Cache tuple descriptor for later use
                tds.put(tdFilename, td);
            }
        }

        // Pass on to the overloaded method
        sendRow(creds, windowOrStreamUrl, td, row, ts);
    }

    
    /**
     * Send a row to a window or stream URL
     *
     * The Timestamp of the message will be set to the current time. Same as
     * <code>sendRow(creds, windowOrStream, fn, row, new Date());</code>
     *
     * This method is identical to {@link SendTool#sendRow(Credentials,String,String,Map,Date) },
     * except the destination is specfied as a URL instead of a String.
     *
     * @param creds Credentials for the destination
     * @param windowOrStream The window or a stream URL
     * @param fn Filename of the tuple descriptor
     * @param row Row data as a <code>Map</code>
     *
     * @see Map
     * @see Date
     */
    public static void sendRow(Credentials creds, URL windowOrStream, String fn, Map row) {
        sendRow(creds, windowOrStream, fn, row, new Date());
    }

    
    /**
     * Send a row to a window or stream URL
     *
     * The Timestamp of the message will be set to the current time. Same as
     * <code>sendRow(creds, windowOrStreamUrl, tdFilename, row, new Date());</code>
     * 
     * @param creds Credentials for the destination
     * @param windowOrStreamUrl The window or stream URL
     * @param tdFilename Filename of the tuple descriptor
     * @param row Row data as a <code>Map</code>
     * 
     * @see Map
     * @see Date
     */
    public static void sendRow(Credentials creds, String windowOrStreamUrl, String tdFilename, Map row) {
        sendRow(creds, windowOrStreamUrl, tdFilename, row, new Date());
    }

    /**
     * Send a row to a window or stream URL
     *
     * This method is identical to {@link SendTool#sendRow(Credentials,String,String,Map,Date)},
     * except the destination is specfied as a URL instead of a String.
     *
     * @param creds Credentials for the destination
     * @param windowOrStream The window or a stream URL
     * @param fn Filename of the tuple descriptor
     * @param row Row data as a <code>Map</code>
     * @param ts Timestamp to apply to the row
     */
    public static void sendRow(Credentials creds, URL windowOrStream, String fn, Map row, Date ts) {
        // Sanity check
        if (null == windowOrStream)
            throw new IllegalArgumentException("Destination not specified");

        try {
            // As with the other URL forms, a failure below this point, including a bad descriptor
            // file, is logged rather than thrown.
            sendRow(creds, windowOrStream.toString(), fn, row, ts);
        } catch (Exception e) {
            LoggerKeeper.getLogger().log("Could not send tuple: " + e, e);
        }
    }


    /**
     * Send a row to a window or stream URL
     *
     * This is equivalent to <code>sendRow(creds, dest, row, new Date());</code>
     *
     * @param creds Credentials for the destination
     * @param dest URL of a window or stream
     * @param row Data to be sent as a <code>Map</code>
     *
     * @see Map
     * @see Date
     */
    public static void sendRow(Credentials creds, URL dest, Map row) {
        sendRow(creds, dest, row, new Date());
    }


    /**
     * Send a row to a window or stream URL
     *
     * @param creds Credentials for the destination
     * @param dest URL of a window or stream
     * @param row Data to be sent as a <code>Map</code>
     * @param dt Timestamp of the message
     *
     * @see Map
     * @see Date
     */
    public static void sendRow(Credentials creds, URL dest, Map row, Date dt) {
        // Sanity check
        if (null == dest)
            throw new IllegalArgumentException("Destination not specified");
        if (null == row)
            throw new IllegalArgumentException("Row data not specified");

        // Pass on to the overloaded send row method
        try {
            // This reaches the (String, Map, Date) overload, so rows sent without a descriptor
            // always go through the XML transmitter.
            sendRow(creds, dest.toString(), row, dt);
        } catch (Exception e) {
            LoggerKeeper.getLogger().log("Could not send tuple: " + e, e);
        }
    }


    /**
     * Send a row to a window or stream URL
     *
     * This is equivalent to <code>sendRow(creds, windowOrStream, row, new Date());</code>
     *
     * @param creds Credentials for the destination
     * @param windowOrStream URL of a window or stream
     * @param row Data to be sent as a <code>Map</code>
     *
     * @see Map
     * @see Date
     */
    public static void sendRow(Credentials creds, String windowOrStream, Map row) {
        sendRow(creds, windowOrStream, row, new Date());
    }


    /**
     * Send a row to a window or stream URL using the XML transmitter
     * cached for this destination and credentials.
     *
     * @param creds Credentials for the destination
     * @param windowOrStream URL of a window or stream
     * @param row Data to be sent as a <code>Map</code>
     * @param dt Timestamp of the message
     *
     * @see Map
     * @see Date
     */
    public static void sendRow(Credentials creds, String windowOrStream, Map row, Date dt) {
        // XML transmitters live in their own map. A destination used by both binary and Map-only
        // sends holds two separate connections.
        TupleTransmitterXml xmtr = getXmlTransmitter(windowOrStream, creds);

        try {
            // Any failure, including a row the XML transmitter rejects, is logged and not
            // rethrown.
            xmtr.sendTuple(row, new Timestamp(dt));
        } catch (Exception e) {
            LoggerKeeper.getLogger().log("Could not send tuple: " + e, e);
        }
    }


    /**
     * Aborts all connections, even if other threads are currently using them.
     *
     * After this method is called, the map of connections is flushed.
     * Subsequent calls to sendRow will create new connections on an as-needed
     * basis.
     */
    public static void abortAllConnections() {
        if (null != transmitters) {
            synchronized (transmitters) {
                // Throwable is caught for each entry, so one failing abort does not stop the rest,
                // and the map is still cleared.
                for (Iterator ii = transmitters.values().iterator(); ii.hasNext(); ) {
                    try {
                        TupleTransmitter xmtr = (TupleTransmitter)ii.next();
                        xmtr.abort();
                    } catch (Throwable e) {
                        LoggerKeeper.getLogger().log("Exception while aborting a connection: " + e, e);
                    }
                }

                // Clear the hashmap even if exceptions were thrown
                transmitters.clear();
            }
        }

        if (null != xmlTransmitters) {
            // The first map's lock is released before this one is taken, so the two maps are never
            // locked together.
            synchronized (xmlTransmitters) {
                for (Iterator ii = xmlTransmitters.values().iterator(); ii.hasNext(); ) {
                    try {
                        TupleTransmitterXml xmtr = (TupleTransmitterXml)ii.next();
                        xmtr.abort();
                    } catch (Throwable e) {
                        LoggerKeeper.getLogger().log("Exception while aborting the connection: " + e, e);
                    }
                }

                // Clear the hashmap even if exceptions were thrown
                xmlTransmitters.clear();
            }
        }
    }


    /**
     * Private class for use as a key in HashMap
     */
    private static class DestKey {

        String destination;
        Credentials creds;

        public DestKey(String destination, Credentials creds) {
            this.destination = destination;
            this.creds = creds;
        }

        /**
         * @param o
         * @return equal to or not
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final DestKey destKey = (DestKey) o;

            // Two keys match only if both the destination string and the credentials are equal by
            // Credentials.equals. Null matches only null.
            if (creds != null ? !creds.equals(destKey.creds) : destKey.creds != null) return false;
            if (destination != null ? !destination.equals(destKey.destination) : destKey.destination != null) return false;

            return true;
        }

        /**
         * @return hash
         */
        public int hashCode() {
            int result;
            // With destination hash h and credentials hash c, the result is 31*h + c; a null field
            // counts as 0. It must stay consistent with equals.
            result = (destination != null ? destination.hashCode() : 0);
            result = 31 * result + (creds != null ? creds.hashCode() : 0);
            return result;
        }
    }

    /**
     * Retrieves the TupleTransmitter to use for the specified window or stream URL.
     * If no TupleTransmitter is found it creates and stores a new one.
     *
     * @param windowOrStreamUrl URL of a window or stream
     * @param creds Credentials for the destination
     *
     * @return TupleTransmitter to use for the specified window or stream URL
     */
    private static TupleTransmitter getTransmitter(String windowOrStreamUrl, Credentials creds) {
        windowOrStreamUrl = checkDestination(windowOrStreamUrl);

        TupleTransmitter xmtr;
        synchronized (transmitters) {
            // Lookup and creation share one lock, so concurrent first sends for one key get a
            // single shared transmitter.
            final DestKey key = new DestKey(windowOrStreamUrl, creds);
            xmtr = (TupleTransmitter)transmitters.get(key);
            if (null == xmtr) {
                // The transmitter stays cached until abortAllConnections. A connector that fails
                // to build leaves nothing in the map.
                xmtr = new TupleTransmitter(
                    URLConnector.newConnectorForSending(windowOrStreamUrl, creds));

                transmitters.put(key, xmtr);
            }
        }
        return xmtr;
    }


    /**
     * Sanity check on a destination
     * @param destinationUrl The URL specifying a window or stream
     * @return The URL that was passed in
     */
    private static String checkDestination(String destinationUrl) {
        // This is the only null check on the Map-only XML path, which has no check of its own.
        if (null == destinationUrl)
            throw new IllegalArgumentException("Destination not specified");
        return destinationUrl;
    }


    /**
     * Get a TupleTransmitterXml for the specified destination
     * 
     */
    private static TupleTransmitterXml getXmlTransmitter(String windowOrStreamUrl, Credentials creds) {
        windowOrStreamUrl = checkDestination(windowOrStreamUrl);

        TupleTransmitterXml xmtr;

        synchronized (xmlTransmitters) {
            final DestKey key = new DestKey(windowOrStreamUrl, creds);
            xmtr = (TupleTransmitterXml)xmlTransmitters.get(key);
            if (null == xmtr) {
                xmtr = new TupleTransmitterXml(
                    URLConnector.newConnectorForSendingXML(windowOrStreamUrl, creds));
                
                xmlTransmitters.put(key, xmtr);
            }
        }

        return xmtr;
    }


    /**
     * Map for saving TupleTransmitter objects
     */
    private static final Map transmitters = new HashMap();


    /**
     * Map for saving TupleTransmitterXml objects
     */
    private static final Map xmlTransmitters = new HashMap();


    /**
     * Map for saving TupleDescriptor objects
     */
    private static final Map tds = new HashMap();

    


    /**
     * Same as {@link SendTool#sendRow(Credentials, String, Message)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStreamUrl, Message msg) {
        // A new Credentials is built on every call. Whether these calls share one cached
        // transmitter depends on Credentials.equals and hashCode.
        sendRow(new Credentials("", ""), windowOrStreamUrl, msg);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, Message)},
     * but with empty credentials.
     */
    public static void sendRow(URL windowOrStream, Message msg) {
        sendRow(new Credentials("", ""), windowOrStream, msg);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, String, TupleDescriptor, Map, Date)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStreamUrl, TupleDescriptor td, Map row, Date ts) {
        sendRow(new Credentials("", ""), windowOrStreamUrl, td, row, ts);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, TupleDescriptor, Map, Date)},
     * but with empty credentials.
     */
    public static void sendRow(URL windowOrStream, TupleDescriptor td, Map row, Date ts) {
        sendRow(new Credentials("", ""), windowOrStream, td, row, ts);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, TupleDescriptor, Map)},
     * but with empty credentials.
     */
    public static void sendRow(URL windowOrStream, TupleDescriptor td, Map row) {
        sendRow(new Credentials("", ""), windowOrStream, td, row);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, String, TupleDescriptor, Map)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStreamUrl, TupleDescriptor td, Map row) {
        sendRow(new Credentials("", ""), windowOrStreamUrl, td, row);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, String, String, Map, Date)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStreamUrl, String tdFilename, Map row, Date ts) {
        sendRow(new Credentials("", ""), windowOrStreamUrl, tdFilename, row, ts);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, String, Map)},
     * but with empty credentials.
     */
    public static void sendRow(URL windowOrStream, String fn, Map row) {
        sendRow(new Credentials("", ""), windowOrStream, fn, row);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, String, String, Map)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStreamUrl, String fn, Map row) {
        sendRow(new Credentials("", ""), windowOrStreamUrl, fn, row);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, String, Map, Date)},
     * but with empty credentials.
     */
    public static void sendRow(URL windowOrStream, String fn, Map row, Date ts) {
        sendRow(new Credentials("", ""), windowOrStream, fn, row, ts);
    }



    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, Map)},
     * but with empty credentials.
     */
    public static void sendRow(URL dest, Map row) {
        sendRow(new Credentials("", ""), dest, row);
    }


    /**
     * Same as {@link SendTool#sendRow(Credentials, URL, Map, Date)},
     * but with empty credentials.
     */
    public static void sendRow(URL dest, Map row, Date dt) {
        sendRow(new Credentials("", ""), dest, row, dt);
    }


    /**
     * Same as {@link SendTool#sendRow(Credentials, String, Map)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStream, Map row) {
        sendRow(new Credentials("", ""), windowOrStream, row);
    }
    


    /**
     * Same as {@link SendTool#sendRow(Credentials, String, Map, Date)},
     * but with empty credentials.
     */
    public static void sendRow(String windowOrStream, Map row, Date dt) {
        sendRow(new Credentials("", ""), windowOrStream, row, dt);
    }


}
