/*
 * Runs the toolbox's publish and subscribe paths end to end against a server started in-process on
 * a free loopback port. Before each test, start() brings up a fresh server, starts the program
 * that declares the Default/Example streams, and fetches the Rows descriptor into td. stop()
 * closes whichever server the field holds at that point. Each test subscribes first, then
 * publishes through Toolbox, a Publisher, a TupleTransmitter or SendTool, and reads the messages
 * back with blocking calls, most bounded at 5000 ms. The assertions rely on a subscription seeing
 * messages in the order they were published.
 */
package com.zalvazo.toolbox;

import static org.junit.Assert.*;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.tuple.io.Connector;
import com.zalvazo.tuple.io.TupleTransmitter;
import com.zalvazo.tuple.stream.BasicMessageProcessor;
import com.zalvazo.tuple.stream.Publisher;
import com.zalvazo.tuple.stream.Subscription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class StreamJobsTest {
    /**
     * Not final: the access-denied test replaces it with a server that checks credentials, and
     * stop() then closes that one.
     */
    Server server;
    /**
     * Base URLs of the Example program, ending in a slash so that a stream name can be appended;
     * both forms reach the same streams.
     */
    String ccl, http;
    /**
     * Descriptor of Rows as the server holds it; tests build tuples with it so that their fields
     * match the stream.
     */
    TupleDescriptor td;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getPort(). A null user
        // makes the server accept every request.
        server = new Server(0, null, null, null).start();
        // Must run before the descriptor fetch, because until the program is registered the server
        // has no Rows stream and answers the lookup with an error.
        server.startProgram(new File("stubs/programs/example.xml"));
        ccl = "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/";
        http = "http://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/";
        td = Toolbox.fetchStreamTupleDescriptor(ccl + "Rows");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * The 800 ms pause gives the subscription time to connect and join the stream's subscribers.
     * The server writes each frame only to those subscribed when it is delivered, so a row
     * published earlier would never reach this subscription.
     */
    Subscription subscribe(String stream, boolean tracers) throws Exception {
        Subscription s = Toolbox.subscribeToStream(ccl + stream, tracers);
        Thread.sleep(800);
        return s;
    }

    /**
     * Builds an untyped row: Id as an Integer, Name as given, and Price always the text "2.5",
     * which tests read back only through toString(). Callers may overwrite entries, as the
     * SendTool test does to make a row that does not fit.
     */
    static Map row(int id, String name) {
        Map row = new HashMap();
        row.put("Id", Integer.valueOf(id));
        row.put("Name", name);
        row.put("Price", "2.5");
        return row;
    }

    @Test
    public void rowsFromMapsArriveWithTheirValuesAndTimestamp() throws Exception {
        // Two independent subscriptions each receive every row, so one can read Tuples and the
        // other maps without taking messages from each other.
        Subscription sub = subscribe("Rows", false);
        Subscription maps = subscribe("Rows", false);
        // The Date sets the timestamp to 5000 ms after the epoch, which is checked below. The
        // second row is sent without a timestamp, and its timestamp is not checked.
        Toolbox.publishRow(ccl + "Rows", row(1, "one"), new Date(5000));
        Toolbox.publishRow(ccl + "Rows", row(2, "two"));
        Tuple t = (Tuple) sub.getNextMessage(5000);
        assertEquals("one", t.getValue("Name").toString());
        assertEquals("2.5", t.getValue("Price").toString());
        assertEquals(5000, t.getTimestamp().toMilliSeconds());
        // maps still holds both rows, so its first read gives row 1 and its second gives row 2.
        // The Id is compared as text, leaving its object type open.
        assertEquals("one", maps.getNextRowAsMap(5000).get("Name"));
        assertEquals("2", maps.getNextRowAsMap(5000).get("Id").toString());
        sub.disconnect();
        maps.disconnect();
    }

    /**
     * Two threads block on one subscription, and each published row must go to exactly one of
     * them.
     */
    @Test
    public void twoReadersBlockedOnOneSubscriptionShareItsMessages() throws Exception {
        final Subscription sub = subscribe("Rows", false);
        final Message[] got = new Message[2];
        Thread[] readers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            readers[i] = new Thread() {
                public void run() {
                    try {
                        // Waits with no timeout. An interrupt leaves got[n] null, which the
                        // assertions below then report.
                        got[n] = sub.getNextMessage();
                    } catch (InterruptedException e) {
                    }
                }
            };
            readers[i].start();
        }
        // Lets both readers reach their blocking call before the first row is published.
        Thread.sleep(300);
        Toolbox.publishRow(ccl + "Rows", row(1, "one"));
        Thread.sleep(2000);
        // After 2 s exactly one reader has returned, so the isAlive() values differ. If both were
        // dead, the row went to both; if both were alive, it went to neither.
        assertTrue("one reader took the row, the other still waits", readers[0].isAlive() != readers[1].isAlive());
        // Releases the reader still waiting; the 5 s joins keep a lost row from hanging the test.
        Toolbox.publishRow(ccl + "Rows", row(2, "two"));
        for (Thread r : readers) r.join(5000);
        assertNotNull(got[0]);
        assertNotNull(got[1]);
        sub.disconnect();
    }

    /**
     * After one publishRow with a prebuilt tuple, a native-format publisher on the ccl URL and an
     * XML-format publisher on the http URL each send a tuple, a two-tuple bundle and a reset. The
     * subscription must return them in that order and as those kinds.
     */
    @Test
    public void nativeAndXmlPublishersSendTuplesBundlesAndResets() throws Exception {
        Subscription sub = subscribe("Rows", false);
        Timestamp ts = Timestamp.newInstanceFromMilliSeconds(7000);
        Toolbox.publishRow(ccl + "Rows", (Message) td.makeNewTuple(ts, row(1, "a")));
        assertEquals("a", ((Tuple) sub.getNextMessage(5000)).getValue("Name").toString());
        Publisher[] publishers = { Toolbox.newPublisherNativeFormat(ccl + "Rows"), Toolbox.newPublisherXMLFormat(http + "Rows") };
        for (Publisher p : publishers) {
            p.sendMessage(td.makeNewTuple(ts, row(2, "b")));
            // Position 1 is the bundle's second tuple, hence "d" in the check below.
            p.sendMessage(MessageFactory.newBundle(td, ts, new Message[] { td.makeNewTuple(ts, row(3, "c")), td.makeNewTuple(ts, row(4, "d")) }));
            p.sendMessage(MessageFactory.newResetTuple(ts));
            // Flushed before reading, since each read below waits at most 5 s.
            p.flush();
            assertEquals("b", ((Tuple) sub.getNextMessage(5000)).getValue("Name").toString());
            MessageBundle b = (MessageBundle) sub.getNextMessage(5000);
            assertEquals("d", ((Tuple) b.getMessageAtPosition(1)).getValue("Name").toString());
            assertTrue(sub.getNextMessage(5000) instanceof ResetTuple);
            p.disconnect();
        }
        sub.disconnect();
    }

    /**
     * A scripted Connector makes the first connect fail. The second connect succeeds but reports
     * access denied and gives a stream that fails on every write and flush. From the third connect
     * on, output goes to out. The first row must stay pending through these failures and both rows
     * must go out once a working connection exists.
     */
    @Test
    public void aTransmitterKeepsAFailedRowPendingAndSendsItOnANewConnection() throws Exception {
        final int[] connects = { 0 };
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        TupleTransmitter x = new TupleTransmitter(new Connector() {
            public void connect() throws IOException {
                // Incremented before the comparison, so the first call sees 1 and throws.
                if (++connects[0] == 1) throw new IOException("refused");
            }
            public InputStream getInputStream() {
                return null;
            }
            public OutputStream getOutputStream() {
                // On the second connection connects[0] is 2, which gets the failing stream; on the
                // third and later it is 3 or more, which gets the buffer.
                return connects[0] > 2 ? out : new OutputStream() {
                    public void write(int b) throws IOException {
                        throw new IOException("broken");
                    }
                    public void flush() throws IOException {
                        throw new IOException("broken");
                    }
                };
            }
            public boolean getAccessDenied() {
                // True only while the second connection is current.
                return connects[0] == 2;
            }
            public void disconnect() {
            }
        });
        x.sendTuple(td.makeNewTuple(Timestamp.currentTimestamp(), row(5, "late")));
        Thread.sleep(1500);
        assertEquals(1, x.getNumberOfPendingMessages());
        x.sendTuple(td.makeNewTuple(Timestamp.currentTimestamp(), row(6, "next")));
        // Polls every 100 ms, up to 50 times (5 s), until nothing is pending.
        for (int i = 0; i < 50 && x.getNumberOfPendingMessages() > 0; i++) Thread.sleep(100);
        assertEquals(0, x.getNumberOfPendingMessages());
        x.abort();
        // Exactly three connects: refused, then denied with the broken stream, then the working
        // one.
        assertEquals(3, connects[0]);
        // Only the third connection writes to out, so bytes here mean the rows went out on it.
        assertTrue(out.size() > 0);
    }

    /**
     * One subscription asks for tracers and one does not, and the publisher sends a tracer and
     * then a tuple. The plain subscription must pass over the tracer, so the first message it
     * processes is the tuple, while the tracing subscription sees the tracer first.
     */
    @Test
    public void subscribersProcessMessagesAndSeeTracersOnlyWhenAsked() throws Exception {
        Subscription plain = subscribe("Rows", false);
        Subscription tracing = subscribe("Rows", true);
        TracerMessage tracer = MessageFactory.newTracerMessage();
        // "u" is the value the tracing subscription must read back.
        tracer.setCreationUri("u");
        tracer.setCreationTime(Timestamp.currentTimestamp());
        Publisher p = Toolbox.newPublisherNativeFormat(http + "Rows");
        p.sendMessage(tracer);
        p.sendMessage(td.makeNewTuple(Timestamp.currentTimestamp(), row(9, "nine")));
        p.flush();
        final Tuple[] seen = new Tuple[1];
        // seen stays null if no tuple is processed within 5 s, which makes the next line fail.
        assertTrue(plain.processNextMessage(new BasicMessageProcessor() {
            public void onTuple(Tuple t) {
                seen[0] = t;
            }
        }, 5000));
        assertEquals("nine", seen[0].getValue("Name").toString());
        assertEquals("u", ((TracerMessage) tracing.getNextMessage(5000)).getCreationUri());
        assertTrue(tracing.getNextMessage(5000) instanceof Tuple);
        p.disconnect();
        plain.disconnect();
        tracing.disconnect();
    }

    /**
     * SendTool takes the descriptor as an object or as the path of its XML, so the descriptor is
     * also written to a temporary file.
     */
    @Test
    public void sendToolTypesRowsAndSkipsOnesThatDoNotFit() throws Exception {
        Subscription sub = subscribe("Rows", false);
        File tdFile = File.createTempFile("rows", ".xml");
        tdFile.deleteOnExit();
        java.nio.file.Files.write(tdFile.toPath(), td.toXML().getBytes("UTF-8"));
        Map bad = row(0, "bad");
        // "not a number" cannot fill the Integer Id, so this row must be skipped and the first
        // message read is row 1.
        bad.put("Id", "not a number");
        SendTool.sendRow(ccl + "Rows", td, bad);
        SendTool.sendRow(ccl + "Rows", td, row(1, "good"));
        SendTool.sendRow(ccl + "Rows", tdFile.getPath(), row(2, "from file"));
        Tuple t = (Tuple) sub.getNextMessage(5000);
        // Id comes back as an Integer, so the row's text was typed by the descriptor.
        assertEquals(Integer.valueOf(1), t.getValue("Id").toJMSObject());
        assertEquals("from file", ((Tuple) sub.getNextMessage(5000)).getValue("Name").toString());
        sub.disconnect();
    }

    /**
     * Wrong credentials must show up as access denied on both a subscription and a publisher. An
     * XML publisher aimed at a port with no server must fail its send.
     */
    @Test
    public void refusedPublishersAndSubscriptionsReportAccessDenied() throws Exception {
        // Once this server is closed nothing listens on the old port, which the final send relies
        // on.
        int closed = server.getPort();
        server.close();
        // Requires user u with password p; a stream request carrying other credentials gets 403
        // Forbidden.
        server = new Server(0, "u", "p", null).start();
        server.startProgram(new File("stubs/programs/example.xml"));
        String url = "http://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Rows";
        Subscription sub = Toolbox.subscribeToStream(new Credentials("u", "wrong"), url);
        Publisher p = Toolbox.newPublisherNativeFormat(new Credentials("u", "wrong"), url);
        // Up to 20 rounds of 300 ms (6 s). Each round sends and flushes a row so that the
        // publisher keeps contacting the server, until both sides report the refusal.
        for (int i = 0; i < 20 && !(sub.getAccessDenied() && p.getAccessDenied()); i++) {
            p.sendMessage(td.makeNewTuple(Timestamp.currentTimestamp(), row(i, "x")));
            p.flush();
            Thread.sleep(300);
        }
        assertTrue(sub.getAccessDenied());
        assertTrue(p.getAccessDenied());
        p.disconnect();
        sub.disconnect();
        Publisher xml = Toolbox.newPublisherXMLFormat(url.replace(":" + server.getPort() + "/", ":" + closed + "/"));
        try {
            xml.sendMessage(td.makeNewTuple(Timestamp.currentTimestamp(), row(1, "x")));
            // Reached only if the send returns normally; the expected outcome is
            // MaxReconnectCountExceededException.
            fail("an XML send to a closed port must fail");
        } catch (com.zalvazo.tuple.io.MaxReconnectCountExceededException e) {
        }
        xml.disconnect();
    }
}
