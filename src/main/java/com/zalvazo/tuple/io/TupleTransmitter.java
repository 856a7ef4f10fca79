/*
 * Queues messages from producer threads and writes them to a Connector's output stream on a
 * dedicated thread that each constructor starts. Producers append to whichever of two lists is
 * current, under lock. run swaps the lists, sends the taken batch one message at a time through
 * sendOneTuple, and calls doFlush when the batch is done. A failed send drops the connection,
 * keeps the message for retry after a growing sleep, and counts consecutive failures so that sends
 * can be refused beyond maxReconnectCount. abort interrupts the thread, which makes one last pass,
 * then flushes and disconnects.
 */
package com.zalvazo.tuple.io;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.stream.MessageConsumer;
import com.zalvazo.util.BooleanParser;
import com.zalvazo.util.LoggerKeeper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transmits tuples to a stream.
 */
public class TupleTransmitter extends Thread implements MessageConsumer {

    /** Connector to use for connections. */
    private Connector connector;

    //store generated tuples and flush regularly
    private ArrayList queue1 = new ArrayList();
    private ArrayList queue2 = new ArrayList();
    /**
     * Producers add only to the list referenced here; run swaps it for the other list under lock,
     * so the batch it iterates is never touched by producers.
     */
    private ArrayList queue = queue1;
    /**
     * Guards the queues, lastFlush, the limits and pendingInInnerLoop, and is the monitor run
     * waits on for new messages or an early flush.
     */
    private final Object lock = new Object();
    private long lastFlush = System.currentTimeMillis();
    private long flushInterval = defaultFlushInterval;
    private boolean flushAfterEachTransmit = defaultFlushAfterEachTransmit;

    //reconnection behavior
    private int maxReconnectCount = 0;
    /**
     * Zero or negative means unbounded; the check happens before adding, so sendTuples can
     * overshoot, e.g. size 9, limit 10, adding 5 gives 14.
     */
    private int maxQueueSize = 0;

    //count consecutive transmit failures
    private int reconnectCounter = 0;
    /**
     * Set by the sending thread and read by producers, which then abort and throw.
     */
    private boolean maxReconnectExceeded = false;

    /**
     * Messages taken from a queue by run but not yet sent successfully, including one held for
     * retry after a failure.
     */
    private int pendingInInnerLoop = 0;
    /** The context to which data is written. */
    private TupleOutputContext context = null;
    private boolean bigEndian = true;
    /**
     * Reset by connect, so each new connection sends a descriptor before its first data.
     */
    private boolean tdSent = false;
    private boolean accessDenied = false;
    private static long defaultFlushInterval = Long.getLong(
            "c8.publisherFlushIntervalMillis", 500).longValue();
    /**
     * Bytes for the BufferedOutputStream in connect; zero or less writes to the raw stream.
     */
    private static int defaultBufferSize = Integer.getInteger(
            "c8.publisherBufferSize", 10 * 1000).intValue();

    static {
        String parseAfterEachSend = System.getProperty("c8.publisherParseAfterEachSend");
        String flushAfterEachSend = System.getProperty("c8.publisherFlushAfterEachSend");
        // The flush-after-each-send property wins, the parse-after-each-send property is the
        // fallback, and "0" is used when neither is set.
        if (parseAfterEachSend != null && flushAfterEachSend == null) {
            flushAfterEachSend = parseAfterEachSend;
        }
        if (flushAfterEachSend == null) {
            flushAfterEachSend = "0";
        }
        defaultFlushAfterEachTransmit = BooleanParser.parse(flushAfterEachSend);
    }

    private static boolean defaultFlushAfterEachTransmit;

    /**
     * Creates a TupleTransmitter.
     *
     * @param connector used to connect to the output
     * @param bigEndian true if big-endian number storage should be used
     */
    public TupleTransmitter(Connector connector, boolean bigEndian) {
        this.connector = connector;
        this.bigEndian = bigEndian;
        // The thread starts here, so fields must be assigned before this call for run to see them.
        start();
    }

    /**
     * Creates a TupleTransmitter. The transmitter handles reconnection 
     * automatically.
     *
     * @param connector used to connect to the output
     */
    public TupleTransmitter(Connector connector) {
        this.connector = connector;
        start();
    }

    /**
     * Transmit a Tuple.
     *
     * @param tuple to be transmitted
     */
    public synchronized void sendTuple(Message tuple)
            throws MaxQueueSizeExceededException,
            MaxReconnectCountExceededException {
        // Once the sending thread has given up reconnecting, later sends stop it and fail.
        if (maxReconnectExceeded) {
            abort();
            throw new MaxReconnectCountExceededException();
        }

        synchronized (lock) {
            if (maxQueueSize > 0 && queue.size() >= maxQueueSize) {
                throw new MaxQueueSizeExceededException();
            }
            queue.add(tuple);
            lock.notifyAll();
        }
    }

    public synchronized void sendTuples(List msgs)
            throws MaxQueueSizeExceededException,
            MaxReconnectCountExceededException {

        if (maxReconnectExceeded) {
            abort();
            throw new MaxReconnectCountExceededException();
        }

        synchronized (lock) {
            if (maxQueueSize > 0 && queue.size() >= maxQueueSize) {
                throw new MaxQueueSizeExceededException();
            }
            queue.addAll(msgs);
            lock.notifyAll();
        }
    }

    /**
     * Low-level implementation for sending a single tuple.
     *
     * @throws IOException if temporary IO problems
     * @throws MaxReconnectCountExceededException if max number of reconnect 
     *     tries has been exceeded
     */
    private void sendOneTuple(Message msg)
            throws IOException, MaxReconnectCountExceededException {
        boolean ok = false;
        try {
            if (context == null) {
                synchronized (lock) {
                    // Counter exceeds max only after max+1 failures: with max 3, attempts run at
                    // counter 0 to 3, and the fifth attempt is refused at counter 4.
                    if (maxReconnectCount > 0
                            && maxReconnectCount < reconnectCounter) {
                        throw new MaxReconnectCountExceededException();
                    }
                }
                connect();
            }
            try {
                if (connector.getAccessDenied()) {
                    accessDenied = true;
                    throw new IOException("Access Denied");
                }

                // Only a Tuple or a MessageBundle can supply a descriptor; for other messages
                // tdSent stays false and the check repeats on the next send.
                if (!tdSent) {
                    TupleDescriptor td = null;
                    if (msg instanceof Tuple) { //tuple
                        Tuple tpl = (Tuple) msg;
                        td = tpl.getTupleDescriptor();
                        if (td == null) {
                            throw new IllegalArgumentException(
                                    "Row with null descriptor passed");
                        }
                    } else if (msg instanceof MessageBundle) { //bundle
                        MessageBundle bundle = (MessageBundle) msg;
                        td = bundle.getTupleDescriptor();
                    }

                    if (td != null) {
                        td.sendToStream(context.getOs());
                        tdSent = true;
                    }
                }

                msg.toStream(context);
                accessDenied = false;
                ok = true;
            } catch (IOException e) {
                throw e;
            }
        } finally {
            // The inner finally disconnects and clears context even if flushing the broken stream
            // throws, so the next send reconnects.
            if (!ok) { //drop the connection
                try {
                    if (context != null) {
                        context.flush();
                    }
                } finally {
                    connector.disconnect();
                    context = null;
                    reconnectCounter++;
                }
            } else {
                // Any success resets the consecutive failure count.
                reconnectCounter = 0;
            }
        }
    }

    /**
     * Actual process of obtaining an OutputStream from the Connector and 
     * wrapping it into a TupleOutputContext.
     *
     * @throws IOException if output stream cannot be obtained
     */
    private void connect() throws IOException {
        if (context != null) {
            return; //nothing to do
        }
        tdSent = false;
        connector.connect();
        OutputStream os = connector.getOutputStream();
        if (os == null) {
            throw new IOException("Could not connect");
        }
        // bigEndian is passed negated, as the context's constructor expects.
        context = new TupleOutputContext(
                defaultBufferSize > 0
                ? new BufferedOutputStream(os, defaultBufferSize)
                : os, !bigEndian);
    }

    public synchronized void abort() {
        interrupt();
        try {
            // Waits up to five flush intervals, e.g. 500 ms gives 2500 ms, or 5 s when the
            // interval is zero or less.
            if (flushInterval > 0) {
                join(flushInterval * 5);
            } else {
                join(5000);
            }
        } catch (InterruptedException e) {
            // Ignore.
        }
    }

    public void flush() throws IOException {
        synchronized (lock) {
            // Zeroing lastFlush ends run's timed wait at once and makes doFlush's elapsed-time
            // test pass.
            lastFlush = 0;
            lock.notifyAll();
        }
    }

    public boolean getAccessDenied() {
        return accessDenied;
    }

    public void run() {

        try {
            connect();
        } catch (IOException e) {
            // Not fatal: context stays null and sendOneTuple connects when the first message is
            // sent.
            context = null; //just to be sure...
            //this is OK, this might happen - we'll try again later
        }

        boolean interrupted = false;

        long delay = 0;
        ArrayList toSend = null;
        Iterator toSendIterator = null;
        Message curMessage = null;

        try {
            while (!interrupted) {//until we're interrupted for the last time

                // The flag is not cleared here, so the loop makes one more pass to send what is
                // queued before ending.
                if (Thread.currentThread().isInterrupted()) {
                    interrupted = true;
                }

                if (toSendIterator == null || !toSendIterator.hasNext()) {
                    //do new tuple selection
                    toSend = null;
                    toSendIterator = null;
                    // A message whose send failed stays in curMessage, still pending, and goes
                    // first when the next messages are taken.
                    assert pendingInInnerLoop == (curMessage == null ? 0 : 1);

                    synchronized (lock) {
                        long now = System.currentTimeMillis();
                        long nextFlush = lastFlush + flushInterval;
                        // Waits only when there is nothing to send; e.g. lastFlush 1000, interval
                        // 500, now 1200 waits up to 300 ms. The swap below happens even for an
                        // empty queue.
                        if (queue.isEmpty() && !interrupted //=continue
                                && now < nextFlush) {
                            try {
                                lock.wait(nextFlush - now);
                            } catch (InterruptedException e) {
                                interrupted = true;
                            }
                        }
                        toSend = queue;
                        if (queue == queue1) {
                            queue = queue2;
                        } else {
                            queue = queue1;
                        }
                        assert queue.isEmpty();
                        toSendIterator = toSend.iterator();
                        // Counted under lock so getNumberOfPendingMessages stays correct while the
                        // batch is outside the queues.
                        pendingInInnerLoop += toSend.size();
                    }
                }

                while (toSendIterator.hasNext()) {
                    try {
                        // A message kept from a failed send is retried before the iterator is
                        // advanced.
                        if (curMessage == null) {
                            curMessage = (Message) toSendIterator.next();
                        }
                        sendOneTuple(curMessage);
                        curMessage = null;
                        synchronized (lock) {
                            pendingInInnerLoop--;
                        }
                        delay = 0;
                        continue;
                    } catch (IOException e) {
                        assert context == null;
                        //this is not always an error, we'll try again
                        //if max-attempts limit allows...
                    } catch (MaxReconnectCountExceededException e) {
                        maxReconnectExceeded = true;
                    }
                    // Backoff grows 1, 501, 1001 … up to 5001 ms, then stays there until a success
                    // resets it to 0.
                    if (delay == 0) {
                        delay = 1;
                    } else if (delay <= 5000) {
                        delay += 500;
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                    // If the failed message was the batch's last, the check below discards the
                    // batch and the next pass takes a new one while curMessage still holds the
                    // failed message.
                    break; //go fetch data from the queue again
                }
                // Clearing the finished list is needed because it becomes the producers' queue on
                // the next swap, where the assert above expects it empty.
                if (!toSendIterator.hasNext()) {
                    toSend.clear();
                    toSend = null;
                    toSendIterator = null;
                    doFlush();
                }
            }

        } finally {
            // Zero forces the final doFlush to flush regardless of the interval. This block also
            // runs when an unchecked exception such as the null-descriptor case ends the loop.
            lastFlush = 0;
            doFlush();
            if (toSend != null) {
                toSend.clear();
            }
            if (connector != null) {
                connector.disconnect();
            }
        }
    }

    private void doFlush() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // With flushAfterEachTransmit set, every completed batch is flushed; otherwise only
            // once flushInterval has passed since the last flush.
            if (flushAfterEachTransmit || now - lastFlush >= flushInterval) {
                if (context != null) {
                    try {
                        context.flush();
                        lastFlush = now;
                    } catch (IOException e) {
                        LoggerKeeper.getLogger().
                                log("Error writing to socket. Will retry.", e);
                        connector.disconnect();
                        context = null;
                        // A failed flush drops the connection; the next send reconnects, and
                        // lastFlush 0 makes the next doFlush flush.
                        lastFlush = 0;
                    }
                }
            }
        }
    }

    public void consume(Message msg) throws Exception {
        sendTuple(msg);
    }

    public int getNumberOfPendingMessages() {
        synchronized (lock) {
            // Adds messages still queued to those taken by run but not yet sent.
            return queue.size() + pendingInInnerLoop;
        }
    }

    public void setMaxReconnectCount(int n) {
        synchronized (lock) {
            this.maxReconnectCount = n;
        }
    }

    public void setMaxQueueSize(int n) {
        synchronized (lock) {
            this.maxQueueSize = n;
        }
    }
}
