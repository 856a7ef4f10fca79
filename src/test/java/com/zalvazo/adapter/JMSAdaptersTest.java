/*
 * Runs JMSInputAdapter and JMSOutputAdapter as threads between JMS topics and the streams of the
 * example program loaded into a Server. Each test gets a fresh embedded ActiveMQ broker named
 * jmstest, reached over the in-VM transport, and a JMS session that sends and receives on the
 * test's side. The adapters find the broker through JNDI: the JNDI argument names ActiveMQ's
 * initial context factory and the provider URL comes from a system property that start sets. Tests
 * store the threads they start in adapters so that stop can interrupt them before the connection,
 * broker and server close.
 */
package com.zalvazo.adapter;

import static org.junit.Assert.*;

import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.stream.Subscription;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class JMSAdaptersTest {
    /**
     * Passed to every adapter so its JNDI context is built by ActiveMQ's factory; the factory
     * takes its provider URL from the system property set in start.
     */
    static final String JNDI = "--factoryClass=org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    BrokerService broker;
    Connection jms;
    Session session;
    Server server;
    String streams;
    /**
     * Room for the two adapter threads a test may start; stop skips slots left null.
     */
    Thread[] adapters = new Thread[2];

    @Before
    public void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("jmstest");
        // Messages live in memory only and no JMX beans are registered, and a new broker is built
        // before each test, so every test starts from an empty broker.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // create=false makes the vm URL join the broker already started under the name jmstest
        // rather than create a second embedded one; the adapters' JNDI lookups use the same URL.
        System.setProperty("java.naming.provider.url", "vm://jmstest?create=false");
        jms = new ActiveMQConnectionFactory("vm://jmstest?create=false").createConnection();
        // A JMS connection delivers nothing to consumers until it is started, so the output test's
        // receive calls depend on this.
        jms.start();
        session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
        server = new Server(0, null, null, null).start();
        server.startProgram(new File("stubs/programs/example.xml"));
        // Stream URI prefix; tests append a stream name such as Rows or Text.
        streams = "ccl://127.0.0.1:" + server.getPort() + "/Stream/Default/Example/";
    }

    @After
    public void stop() throws Exception {
        // Adapters are interrupted first so they stop while the broker and server they talk to
        // still exist.
        for (Thread t : adapters) if (t != null) t.interrupt();
        jms.close();
        broker.stop();
        server.close();
    }

    @Test
    public void inputAdapterForwardsMapAndTextMessagesAndSkipsOthers() throws Exception {
        // Subscriptions open before anything is sent, so the tuples the adapters forward are there
        // to be read.
        Subscription rows = Toolbox.subscribeToStream(streams + "Rows");
        Subscription text = Toolbox.subscribeToStream(streams + "Text");
        // With ActiveMQ's JNDI context, a dynamicTopics/ name looks up the topic of that name, so
        // these adapters read topics in and text, which the test then writes to.
        String[][] args = { { "--topic=dynamicTopics/in", "--url=" + streams + "Rows" }, { "--topic=dynamicTopics/text", "--url=" + streams + "Text" } };
        for (int i = 0; i < 2; i++) {
            JMSInputAdapter adapter = new JMSInputAdapter();
            assertTrue(adapter.processCommandLine(new String[] { args[i][0], args[i][1], "--factoryName=ConnectionFactory", JNDI }));
            adapter.start();
            adapters[i] = adapter;
        }
        // Topics hold nothing for consumers that subscribe later, so the pause lets both adapters
        // subscribe before the first send.
        Thread.sleep(1500);
        MessageProducer in = session.createProducer(session.createTopic("in"));
        // The bytes message goes first; the next assertions take the first tuple on Rows as the
        // map message's, so the bytes message must have produced no tuple.
        in.send(session.createBytesMessage());
        MapMessage m = session.createMapMessage();
        m.setInt("Id", 5);
        m.setString("Name", "five");
        in.send(m);
        session.createProducer(session.createTopic("text")).send(session.createTextMessage("hello"));
        Tuple t = (Tuple) rows.getNextMessage(10000);
        // The value stored with setInt comes back from the tuple as an Integer through
        // toJMSObject.
        assertEquals(Integer.valueOf(5), t.getValue("Id").toJMSObject());
        assertEquals("five", t.getValue("Name").toString());
        // The body of a text message lands in the Text stream's StringField.
        assertEquals("hello", ((Tuple) text.getNextMessage(10000)).getValue("StringField").toString());
        rows.disconnect();
        text.disconnect();
    }

    @Test
    public void outputAdapterEndsWhenItsFactoryIsNotFound() throws Exception {
        // main runs on its own thread so the test can wait a bounded time; with NoSuchFactory the
        // lookup fails and main must return rather than block.
        adapters[0] = new Thread() {
            public void run() {
                JMSOutputAdapter.main(new String[] { "--topic=dynamicTopics/out", "--url=" + streams + "Rows", "--factoryName=NoSuchFactory", JNDI });
            }
        };
        // Daemon, so a thread that does hang cannot keep the JVM alive after the test.
        adapters[0].setDaemon(true);
        adapters[0].start();
        adapters[0].join(10000);
        assertFalse(adapters[0].isAlive());
    }

    @Test
    public void outputAdapterPublishesTuplesAsMapOrTextMessages() throws Exception {
        // Consumers exist before the adapters publish; messages sent to a topic before a consumer
        // exists would never reach it.
        MessageConsumer maps = session.createConsumer(session.createTopic("out"));
        MessageConsumer texts = session.createConsumer(session.createTopic("outText"));
        // Only the second adapter names a message type; the first uses the default, which the test
        // expects to produce MapMessages.
        String[][] args = { { "--topic=dynamicTopics/out", "--url=" + streams + "Rows" },
            { "--topic=dynamicTopics/outText", "--url=" + streams + "Text", "--messageType=TextMessage" } };
        for (int i = 0; i < 2; i++) {
            JMSOutputAdapter adapter = new JMSOutputAdapter();
            String[] common = { "--factoryName=ConnectionFactory", JNDI };
            // Joins the adapter's own arguments with the two common ones: 2 + 2 = 4 entries for
            // the first adapter and 3 + 2 = 5 for the second.
            String[] all = new String[args[i].length + 2];
            System.arraycopy(args[i], 0, all, 0, args[i].length);
            System.arraycopy(common, 0, all, args[i].length, 2);
            assertTrue(adapter.processCommandLine(all));
            // Unlike the input test, the output adapters are initialized before being started.
            assertTrue(adapter.initializeAdapter());
            adapter.start();
            adapters[i] = adapter;
        }
        Thread.sleep(1500);
        // The stream's descriptor is fetched so the string values below are turned into fields of
        // the right types.
        TupleDescriptor td = Toolbox.fetchStreamTupleDescriptor(streams + "Rows");
        // Every value is a string; after the tuple is built and sent, the MapMessage holds Id as
        // Integer 7, Price as Double 1.25 and At as Long 2000.
        Map row = new HashMap();
        row.put("Id", "7");
        row.put("Name", "seven");
        row.put("Price", "1.25");
        row.put("Active", "false");
        row.put("At", "2000");
        row.put("Total", "3");
        Toolbox.publishRow(streams + "Rows", (Message) td.makeNewTuple(Timestamp.currentTimestamp(), row));
        // The Text stream takes a plain map of field name to value.
        Toolbox.publishRow(streams + "Text", java.util.Collections.singletonMap("StringField", "words"));
        MapMessage m = (MapMessage) maps.receive(10000);
        assertEquals(Integer.valueOf(7), m.getObject("Id"));
        assertEquals("seven", m.getObject("Name"));
        assertEquals(Double.valueOf(1.25), m.getObject("Price"));
        assertEquals(Long.valueOf(2000), m.getObject("At"));
        assertEquals("words", ((TextMessage) texts.receive(10000)).getText());
    }
}
