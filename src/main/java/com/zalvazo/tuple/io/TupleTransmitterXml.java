package com.zalvazo.tuple.io;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.impl.TupleWithoutDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Transmits XML representation of tuples to a stream.
 */
public class TupleTransmitterXml {
    private Connector connector;

    //reconnection behavior
    private int maxReconnectCount = 0;

    //count consecutive transmit failures
    private int reconnectCounter = 0;
    private OutputStream os;

    private boolean accessDenied = false;

    /**
     * Creates a TupleTransmitterXml.
     *
     * @param connector used to connect to the output
     */
    public TupleTransmitterXml(Connector connector) {
        this.connector = connector;
    }

    public boolean getAccessDenied() {
        return accessDenied;
    }

    /** Transmit a tuple composed of a Map of data and a Timestamp. */
    public synchronized void sendTuple(Map data, Timestamp ts)
            throws IOException, MaxReconnectCountExceededException {
        Message msg = new TupleWithoutDescriptor(data, ts);
        sendMessage(msg);
    }

    /** Transmit a tuple composed of a Map of data. 
     * Timestamp of #currentTimestamp is used. */
    public void sendTuple(Map data)
            throws IOException, MaxReconnectCountExceededException {
        sendTuple(data, Timestamp.currentTimestamp());
    }

    public synchronized void abort() {
        if (connector != null) {
            connector.disconnect();
        }
    }

    /** Transmit a <code>Message</code>. */
    public synchronized void sendMessage(Message msg)
            throws IOException, MaxReconnectCountExceededException {
        // The limit is checked before any attempt. The counter grows only while maxReconnectCount
        // is positive.
        if (maxReconnectCount > 0 && reconnectCounter > maxReconnectCount) {
            abort();
            throw new MaxReconnectCountExceededException();
        }

        boolean ok = false;

        // Each message gets two attempts. The finally block runs on each one, so a failed first
        // attempt disconnects, counts a failure and reconnects. An exception from connect() itself
        // is not retried.
        for (int i = 0; i < 2; ++i) {
            try {

                if (os == null) {
                    connector.connect();
                    os = connector.getOutputStream();
                }

                try {
                    if (connector.getAccessDenied()) {
                        accessDenied = true;
                        throw new IOException("Access Denied");
                    }

                    accessDenied = false;
                    // Each message is encoded as UTF-8 and flushed at once, with nothing buffered
                    // or queued.
                    os.write(msg.toXML().getBytes("UTF8"));
                    os.flush();
                    ok = true;

                    break;
                } catch (IOException e) {
                    if (i == 0) {
                        continue; //retry once
                    }
                    throw e; //provide details otherwise...
                }

            } finally {
                if (!ok) { //drop the connection
                    connector.disconnect();
                    os = null;
                    if (maxReconnectCount > 0) {
                        reconnectCounter++;
                    }
                } else {
                    reconnectCounter = 0;
                }
            }
        }

    }

    public int getNumberOfPendingMessages() {
        // Sending is synchronous, so nothing is ever pending.
        return 0;
    }

    public void setMaxReconnectCount(int n) {
        maxReconnectCount = n;
    }

    /**
     * Accepted only so callers can configure it like TupleTransmitter.
     */
    public void setMaxQueueSize(int n) {
        //nop
    }
}
