/*
 * Tests JMSReliableAdapter and its input and output parts against queues on an embedded ActiveMQ
 * broker named gdtest and a Server whose credentials each test chooses. The input test queues
 * messages while the server refuses the adapter's password, then switches the credentials and
 * expects both messages on the stream in order, with the queue drained. The output tests expect
 * tuples on the output queue in order, a JMSOUTPUT.status file once running, and after a forced
 * stop a restart that resumes from the position in that file. The status file is deleted before
 * and after every test so no earlier run's position is picked up. Adapter threads are kept in
 * adapter so stop can end one a test leaves running.
 */
package com.zalvazo.adapter;

import static org.junit.Assert.*;

import com.zalvazo.toolbox.Credentials;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.stream.Subscription;

import java.io.File;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class JMSReliableAdapterTest {
    BrokerService broker;
    Connection jms;
    Session session;
    Server server;
    Thread adapter;

    @Before
    public void start() throws Exception {
        // Removed before the broker starts so the output side cannot resume from a position left
        // by an earlier run.
        new File("JMSOUTPUT.status").delete();
        broker = new BrokerService();
        broker.setBrokerName("gdtest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // The adapters build their JNDI context from this provider URL; create=false joins the
        // broker started above.
        System.setProperty("java.naming.provider.url", "vm://gdtest?create=false");
        jms = new ActiveMQConnectionFactory("vm://gdtest?create=false").createConnection();
        jms.start();
        session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void stop() throws Exception {
        stopAdapter();
        jms.close();
        broker.stop();
        server.close();
        new File("JMSOUTPUT.status").delete();
    }

    /**
     * The server accepts only the given user and password, which lets a test refuse the adapter
     * until it calls setCredentials.
     */
    void startServer(String user, String password) throws Exception {
        server = new Server(0, user, password, null).start();
        server.startProgram(new File("stubs/programs/example.xml"));
    }

    /**
     * http form of the stream URI that the adapters and publishRow use; publish fetches the
     * descriptor through the ccl form.
     */
    String stream(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/" + name;
    }

    /**
     * The kind also forms the queue name, so kind input reads dynamicQueues/input; the user is
     * always u and only the password varies.
     */
    void startAdapter(final String kind, final String stream, final String password) throws Exception {
        adapter = new Thread() {
            public void run() {
                JMSReliableAdapter.main(new String[] { "--kind=" + kind, "--queue=dynamicQueues/" + kind,
                    "--factory=QueueConnectionFactory", "--streamURI=" + stream, "--username=u", "--password=" + password,
                    "--javaNamingFactoryInitial=org.apache.activemq.jndi.ActiveMQInitialContextFactory" });
            }
        };
        adapter.start();
    }

    @SuppressWarnings("deprecation")
    void stopAdapter() throws Exception {
        // Lets stop call this after a test has already ended the adapter or never started one.
        if (adapter == null) return;
        // JMS receives swallow interrupts, so the adapter thread is stopped; main lets ThreadDeath through, but one
        // landing in ActiveMQ's locking comes out as another error and the adapter retries, so stop until it has ended.
        while (adapter.isAlive()) {
            adapter.stop();
            adapter.join(500);
        }
        // Cleared so a second call returns at once.
        adapter = null;
    }

    /**
     * A new producer per call; each message carries Id and Name "n" followed by the id, e.g. 2
     * gives Name "n2".
     */
    void put(String queue, int id) throws Exception {
        MapMessage m = session.createMapMessage();
        m.setInt("Id", id);
        m.setString("Name", "n" + id);
        session.createProducer(session.createQueue(queue)).send(m);
    }

    @Test
    public void inputMovesQueuedMessagesOntoTheStreamOnceTheServerAccepts() throws Exception {
        // The server wants password other while the adapter is given p, so every connection the
        // adapter makes is refused.
        startServer("u", "other");
        put("input", 1);
        put("input", 2);
        startAdapter("input", stream("Rows"), "p");
        Thread.sleep(3000);
        // After 3 s the program still reports 0 input messages: nothing was taken onto the stream
        // while the adapter was refused.
        assertEquals("0", Toolbox.getApplicationStatus(new Credentials("u", "other"), server.getManagerUrl(), "Default", "Example")
            .getMessage("CclApplicationInfo", 0, "InputMessages").getValue("Value").toString());
        // The subscription uses the server's current credentials, and opens before they change.
        Subscription rows = Toolbox.subscribeToStream(new Credentials("u", "other"), stream("Rows"));
        Thread.sleep(500);
        // From now on the adapter's password p is accepted, and its retries must deliver messages
        // 1 and 2 in queue order.
        server.setCredentials("u", "p");
        for (int i = 1; i <= 2; i++) {
            Tuple t = (Tuple) rows.getNextMessage(20000);
            assertEquals(Integer.valueOf(i), t.getValue("Id").toJMSObject());
        }
        // No third tuple within 2 s, and an empty queue, show each message went to the stream once
        // and left the queue.
        assertNull(rows.getNextMessage(2000));
        assertNull(session.createConsumer(session.createQueue("input")).receive(500));
        rows.disconnect();
    }

    @Test
    public void bothSidesEndWhenStoppedAndAResetOutputKeepsItsNamedStatusFile() throws Exception {
        startServer("u", "p");
        // Builds both sides directly from configurations instead of through main; the input side
        // is ended with stopExecution and the output side with an interrupt.
        final JMSReliableInputAdapterCommon in = new JMSReliableInputAdapterCommon(config("Input", "JMSINPUT"), null, null, 1E07F, 500);
        final JMSReliableOutputAdapterCommon out = new JMSReliableOutputAdapterCommon(config("Output", "JMSOUTPUT"), null, null, true, 500);
        Thread input = new Thread() {
            public void run() {
                in.run();
            }
        };
        adapter = new Thread() {
            public void run() {
                out.run();
            }
        };
        input.start();
        adapter.start();
        publish(1);
        // config lowercases the kind for the queue, so kind Output reads from
        // dynamicQueues/output, the queue consumed here.
        assertEquals(1, ((MapMessage) session.createConsumer(session.createQueue("output")).receive(20000)).getInt("Id"));
        // Leaves time for the status file to be written after the first commit.
        Thread.sleep(1000);
        assertTrue(new File("JMSOUTPUT.status").exists());
        in.stopExecution();
        adapter.interrupt();
        input.join(10000);
        adapter.join(10000);
        assertFalse("stopExecution ends the input side", input.isAlive());
        assertFalse("an interrupt ends the output side", adapter.isAlive());
        // Already ended, so cleared to keep stop from waiting on it.
        adapter = null;
    }

    /**
     * Both sides read or write Rows, use queue dynamicQueues/ plus the lowercased kind, name their
     * status file after name, and log in as u with password p.
     */
    JMSReliableAdapterConfiguration config(String kind, String name) {
        return new JMSReliableAdapterConfiguration(kind, stream("Rows"), null, "dynamicQueues/" + kind.toLowerCase(), "QueueConnectionFactory",
            name, false, false, "org.apache.activemq.jndi.ActiveMQInitialContextFactory", "u", "p");
    }

    void publish(int id) throws Exception {
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(
            new Credentials("u", "p"), "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/Rows");
        java.util.Map row = new java.util.HashMap();
        // Only Id is set; the other fields of Rows are left out of the map.
        row.put("Id", "" + id);
        Toolbox.publishRow(new Credentials("u", "p"), stream("Rows"), (Message) td.makeNewTuple(Timestamp.currentTimestamp(), row));
    }

    @Test
    public void outputMovesTuplesToTheQueueInOrderAndResumesAfterARestart() throws Exception {
        startServer("u", "p");
        publish(1);
        publish(2);
        // 1 and 2 are on the stream before the adapter starts; the adapter must still deliver
        // both.
        Thread.sleep(1000);
        startAdapter("output", stream("Rows"), "p");
        MessageConsumer out = session.createConsumer(session.createQueue("output"));
        assertEquals(1, ((MapMessage) out.receive(20000)).getInt("Id"));
        assertEquals(2, ((MapMessage) out.receive(20000)).getInt("Id"));
        // Lets a status write land after 1 and 2 are committed.
        Thread.sleep(1500);
        // a burst just before the stop: the status file, written at most every 0.5 s, trails the last commit
        for (int i = 3; i <= 6; i++) publish(i);
        for (int i = 3; i <= 6; i++) assertEquals(i, ((MapMessage) out.receive(20000)).getInt("Id"));
        stopAdapter();
        java.io.BufferedReader status = new java.io.BufferedReader(new java.io.FileReader("JMSOUTPUT.status"));
        // The first line is skipped; the second holds the number the restart resumes from.
        status.readLine();
        int from = Integer.parseInt(status.readLine());
        status.close();
        startAdapter("output", stream("Rows"), "p");
        // Everything from that number through 6 is sent again; if the file held 3, Ids 3 to 6
        // arrive a second time.
        for (int i = from; i <= 6; i++) assertEquals(i, ((MapMessage) out.receive(20000)).getInt("Id"));
        publish(9);
        assertEquals(9, ((MapMessage) out.receive(20000)).getInt("Id"));
        // After the replay and the new tuple 9, nothing else is queued.
        assertNull(out.receive(2000));
    }
}
