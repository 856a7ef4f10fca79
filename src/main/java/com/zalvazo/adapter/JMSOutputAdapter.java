package com.zalvazo.adapter;

import com.zalvazo.toolbox.Credentials;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.io.TupleReceiverDriver;
import com.zalvazo.tuple.io.URLConnector;
import com.zalvazo.tuple.stream.BasicConsumer;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.rpc.ServiceException;

/**
 * This adapter receives Tuples from a stream and publishes them as messages on a JMS topic.
 */
public class JMSOutputAdapter extends Thread {

    // The supported Message Types
    private static final int MapMessage  = 0;
    /**
     * These int constants share names with the javax.jms MapMessage and TextMessage types; in
     * field and comparison contexts the names resolve to these ints, while in type declarations
     * they resolve to the JMS interfaces.
     */
    private static final int TextMessage = 1;

    // Private fields
    private TopicConnection     tc         = null;       // topic connection
    /**
     * Holds the unresolved argument; initializeAdapter resolves it again on every retry.
     */
    private String        url        = null;       // SPC engine URL
    private String        topicName  = null;       // name of topic

    // Pointers to JMS resources
    private String        factoryName   = null;    // jndi name of the topic connection factory
    private String        factoryClass  = null;    // jndi context factory name
    /**
     * The session and publisher are shared with the JMSConsumer and are set before the receiver
     * driver that calls it is built.
     */
    private TopicSession         ts         = null;       // topic session 
    private TopicPublisher       tpub       = null;       // topic publisher

    // SPC
    private TupleReceiverDriver rxDriver = null;   // Tuple receiver driver

    private String        hostName      = null;          // hostname of the jndi server
    private String        portNumber          = null;             // port the jndi server listens on

    /**
     * Defaults to MapMessage; an unrecognized --messageType value leaves this default in place
     * without reporting anything.
     */
    private int messageType = MapMessage;

    /**
     * Empty by default and passed to Credentials unchanged when no --username or --password
     * argument is given.
     */
    private String userName = "";
    private String password = "";

    private static final String MapMessageType = "MapMessage";
    private static final String TextMessageType = "TextMessage";

    private static final String TopicArg        = "--topic=";
    private static final String FactoryNameArg  = "--factoryName=";
    private static final String FactoryClassArg = "--factoryClass=";
    private static final String UrlArg          = "--url=";
    private static final String HostArg         = "--host=";
    private static final String PortArg         = "--port=";
    private static final String UsernameArg     = "--username=";
    private static final String PasswordArg     = "--password=";
    private static final String MessageTypeArg     = "--messageType=";

    /**
     * A Consumer that puts Tuples on to Topic
     */
    public class JMSConsumer extends BasicConsumer {
        public void onTuple(Tuple t)
        {   
            // Any other messageType value would drop the tuple silently, but processCommandLine
            // only ever sets the two handled values.
            if (messageType == MapMessage) {
                sendMapMessage(t);
            }
            else if (messageType == TextMessage) {
                sendTextMessage(t);
            }
        }

        /** 
         * Create a MapMessage and sends it on the topic. 
         * @param t -- input Tuple
         */
        private void sendMapMessage(Tuple t) {

            try {
                // create and send a MapMessage
                MapMessage outMessage = ts.createMapMessage();

                // Fields are copied by position using the descriptor's names, so the map keys
                // follow the tuple's field names exactly.
                TupleDescriptor td = t.getTupleDescriptor();

                for (int i = 0; i < td.getFieldCount(); i++) {

                    TupleFieldValue tv = t.getValueAt(i);

                    if (tv == null) {
                        // This IllegalArgumentException is not a JMSException, so it escapes this
                        // method and goes to the caller of onTuple, and no message is sent for the
                        // tuple.
                        throw new IllegalArgumentException("Null tuple field value not supported");
                    }
                    // A duplicate field name would overwrite the earlier entry in the map.
                    outMessage.setObject(td.getField(i).getName(), tv.toJMSObject());
                }

                // A JMSException is only logged, so a failed publish drops that tuple and
                // processing continues with the next one.
                tpub.publish(outMessage);
            }
            catch(JMSException e) {
                System.err.println("JMSException caught while creating MapMessage: " + e);
            }
        } // sendMapMessage()

        /** 
         * Create a TextMessage from the first field in the input Tuple and sends it on the topic. 
         * @param t -- input Tuple
         */
        private void sendTextMessage(Tuple t) {

            try {
                // create and send a TextMessage
                TextMessage outMessage = ts.createTextMessage();

                // use first field of the Row as a message body
                TupleFieldValue tv = t.getValueAt(0);

                if (tv == null) {
                    throw new IllegalArgumentException("Null tuple field value not supported");
                }

                // The body is the field's toString() form, not a typed JMS value as in the map
                // path.
                outMessage.setText(tv.toString());

                tpub.publish(outMessage);
            }
            catch(JMSException e) {
                System.err.println("JMSException caught while creating TextMessage:" + e);
            }
        } // sendTextMessage()
    }

    /** Adapter client
     */
    public static void main(String[] args) {
        JMSOutputAdapter adapter = new JMSOutputAdapter();

        // process the command line arguments
        if (!adapter.processCommandLine(args)) {
            // could not process the command line arguments, bail out
            printUsage();
            return;
        }

        // wait for the SPC engine before continuing
        boolean adapterInitialized = false;
        // Only RemoteException is retried, after 3 seconds; initializeAdapter returns false on any
        // other failure, having reported it, and that ends the program.
        while (!adapterInitialized) {
            try {
                // A failed attempt closes the JMS connection it opened.
                adapterInitialized = adapter.initializeAdapter();
                if (!adapterInitialized) {
                    return;
                }
            }
            catch (java.rmi.RemoteException e) {
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException ex) {
                    return;
                }
            }
        } // while (!adapterInitialized)

        // run() is called directly, so the adapter runs on the main thread.
        try {
            // start the actual adapter
            adapter.run();
        } catch(Exception e) {
            System.out.println("Exception caught: " + e) ;
        }

        System.out.println() ; 
        System.out.println("SubscriptionImpl closed.") ;
    } // main(String)

    /** 
     * Prepare the adapter for execution. 
     * @return true if the adapter is ready for execution; 
     *          false if there were problems connecting to the CPX engine or jms server
     */
    public boolean initializeAdapter() throws RemoteException {

        try {
            System.out.println("Connecting to CPX server...");
            // A RemoteException here means the engine is not reachable yet; it is rethrown so that
            // main waits and retries.
            URL resolvedUrl = Toolbox.resolveStreamUri (url);

            System.out.println("Opening a subscription...");
            java.util.Properties properties = new java.util.Properties();

            properties.put(Context.INITIAL_CONTEXT_FACTORY , factoryClass);
            properties.put("java.naming.factory.host", hostName);
            properties.put("java.naming.factory.port", portNumber);

            InitialContext ctx = new InitialContext(properties);
            Topic topic;
            TopicConnectionFactory tcf;
            try {
                // The topic is looked up before the connection is made, so a bad topic name fails
                // before any JMS connection exists.
                topic = (Topic) ctx.lookup(topicName);

                tcf = (TopicConnectionFactory) ctx.lookup(factoryName);
            } finally {
                ctx.close();
            }

            tc = tcf.createTopicConnection();
            ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            tpub = ts.createPublisher(topic);

            // Create the JMSConsumer and TupleReceiverDriver.
            JMSConsumer consumer = new JMSConsumer ();
            // The receiver is only built here; it does not deliver tuples until run() starts it.
            rxDriver = new TupleReceiverDriver (URLConnector.newConnectorForReceiving(resolvedUrl,new Credentials(userName, password), null), consumer, null);

            System.out.println("Listening for messages...");
        } catch(JMSException e) {
            System.out.println("JMSException caught:" + e) ;
            if (tc != null) {
                try {
                    tc.close();
                } catch(JMSException ex) {
                }
                tc = null;
            }
            return false;
        } catch(NamingException e) {
            System.out.println("Naming exception caught:" + e) ;
            return false;
        } catch(ServiceException e) {
            System.out.println("Service exception caught: " + e);
            return false;
        }
        catch(MalformedURLException e) {
            System.out.println("MalformedURL exception caught: " + e);
            return false;
        } catch(RemoteException e) {
            // Rethrown on purpose; otherwise the generic Exception handler below would turn this
            // retryable failure into false.
            throw e;
        } catch(Exception e) {
            System.out.println("Exception exception caught: " + e);
            return false;
        }

        return true;
    } // initializeAdapter()

    /** 
     * The supported command line arguments for the adapter. 
     */
    public static void printUsage() {
        System.out.println("Usage:") ;
        System.out.println("JMSOutputAdapter " +
                "--topic=<topicName> " +
                "--factoryName=<factoryName> " +
                "[--factoryClass=<factoryClass>] "+
                "--url=<CCL_URL> "+
                "[--messageType=<message type>] " +
                "[--host=<hostname>] " +
                "[--port=<port>]"
        ) ;
        System.out.println() ; 
    }

    /** 
     * Processes the command line arguments for the client. 
     * @param args -- array of command line arguments
     * @return true if the arguments were successfully processed; 
     *          false if any problem was encountered during the processing (missing and/or invalid values)
     */
    public boolean processCommandLine(String[] args) {
        // Matching is by prefix and the last value wins; unknown arguments are accepted without
        // complaint.
        for(int i = 0; i < args.length; i++)
        {
            // parse and save topic name 
            if (args[i].startsWith(TopicArg)) {
                topicName = args[i].substring(TopicArg.length());
            }

            // parse and save factory name 
            if (args[i].startsWith(FactoryNameArg)) {
                factoryName = args[i].substring(FactoryNameArg.length());
            }

            // parse and save factory class 
            if (args[i].startsWith(FactoryClassArg)) {
                factoryClass = args[i].substring(FactoryClassArg.length());
            }

            // parse and save CCL URL
            if (args[i].startsWith(UrlArg)) {
                url = args[i].substring(UrlArg.length());
            }

            // parse and save hostname
            if (args[i].startsWith(HostArg)) {
                hostName = args[i].substring(HostArg.length());
            }

            // parse and save port
            if (args[i].startsWith(PortArg)) {
                portNumber = args[i].substring(PortArg.length());
            }

            // parse and save userName
            if (args[i].startsWith(UsernameArg)) {
                userName = args[i].substring(UsernameArg.length());
            }

            // parse and save password
            if (args[i].startsWith(PasswordArg)) {
                password = args[i].substring(PasswordArg.length());
            }

            // parse and save message type
            if (args[i].startsWith(MessageTypeArg)) {
                // The match is case-sensitive: "mapmessage" is not recognized and falls back to
                // the current type.
                String strMessageType = args[i].substring(MessageTypeArg.length());
                if (strMessageType.equals(MapMessageType)) {
                    messageType = MapMessage;
                }
                else if (strMessageType.equals(TextMessageType)) {
                    messageType = TextMessage;
                }
            }
        } // for

        // Check all the required arguments
        if (topicName == null) {
            System.err.println("Topic name is a required argument"); 
            return false;
        }

        if (factoryName == null) {
            System.err.println("Factory name is a required argument"); 
            return false;
        }

        if (url == null) {
            System.err.println("CCL URL is a required argument"); 
            return false;
        }

        // Defaults are filled only after the required arguments pass, so these stay null when
        // false is returned.
        if (factoryClass == null) {
            factoryClass = "fr.dyade.aaa.jndi2.client.NamingContextFactory";
        }

        if (hostName == null) {
            hostName = "localhost";
        }

        if (portNumber == null) {
            portNumber = "16400";
        }

        return true;
    } // processCommandLine(String[])


    /**
     * Starts receiving Tuples and waits until interrupted.
     */
    public void run() {
        // start the TupleReceiverDriver
        rxDriver.start ();

        boolean cancelled = false;
        // Tuples arrive through the receiver driver; this loop only polls for an interrupt every
        // 100 ms.
        while (!cancelled) {
            try {
                Thread.sleep(100);
            }
            catch(InterruptedException e) {
                // We were cancelled.
                try {
                    // Clean up time.
                    tc.close();
                    // Set only after a successful close; if close throws, another interrupt is
                    // needed before the loop ends.
                    cancelled = true;
                    System.out.println("User requested cancellation. Exiting.");
                }
                catch(JMSException ex) {
                    System.out.println("JMSException caught when closing connection" + ex);
                }
            }
        } // while (!cancelled)
    } // run()

} // class JMSOutputAdapter
