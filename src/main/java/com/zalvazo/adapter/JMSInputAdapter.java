package com.zalvazo.adapter;

import com.zalvazo.toolbox.Toolbox;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.rpc.ServiceException;

/**
 * Reads messages from a JMS Server and injects those messages as Rows into CCL. 
 */
public class JMSInputAdapter extends Thread {

    // Private fields
    private Topic         topic      = null;       // instance of JMS topic
    /**
     * Set only by run() once the subscription is open; the interrupt handler in run() closes it,
     * so it must be non-null before the wait loop starts.
     */
    private TopicConnection       tc         = null;       // topic connection
    private String        url        = null;       // URL of CCL engine
    private String        topicName  = null;       // name of topic

    private String        factoryName   = null;    // jndi name of the topic connection factory
    private String        factoryClass  = null;    // jndi context factory name
    private String        hostName      = null;          // hostname of the jndi server
    private String        port          = null;             // port the jndi server listens on

    private static final String TopicArg        = "--topic=";
    private static final String FactoryNameArg  = "--factoryName=";
    private static final String FactoryClassArg = "--factoryClass=";
    private static final String UrlArg          = "--url=";
    private static final String HostArg         = "--host=";
    private static final String PortArg         = "--port=";


    /** Adapter client
     */
    public static void main(String[] args) {
        // main calls run() directly instead of start(), so the adapter runs on the main thread and
        // an interrupt of that thread is what ends it.
        JMSInputAdapter adapter = new JMSInputAdapter();

        // process the command line arguments
        if (!adapter.processCommandLine(args)) {
            // could not process the command line arguments, bail out
            printUsage();
            return;
        }

        // wait for the CCL engine before continuing
        boolean adapterReady = false;
        // Polls every 3 seconds until the CCL URL resolves; only RemoteException is retried, every
        // other failure ends the program.
        while (!adapterReady) {
            try {
                // The resolved value is discarded; this call only proves the engine is reachable
                // before the JMS side is opened.
                Toolbox.resolveStreamUri (adapter.url);
                adapterReady = true;
            }
            catch (java.rmi.RemoteException e) {
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException ex) {
                    // An interrupt while waiting for the engine ends main without starting the
                    // subscription.
                    return;
                }
            }
            catch(ServiceException e) {
                System.err.println("Service exception caught: " + e);
                return;
            }
            catch(MalformedURLException e) {
                System.err.println("MalformedURL exception caught: " + e);
                return;
            }
            catch(Exception e) {
                System.err.println("Exception caught: " + e);
                return;
            }
        } // while (!adapterReady)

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
     * The supported command line arguments for the adapter. 
     */
    public static void printUsage() {
        System.out.println("Usage:") ;
        System.out.println("JMSInputAdapter " +
                "--topic=<topicName> " +
                "--factoryName=<factoryName> " +
                "[--factoryClass=<factoryClass>] "+
                "--url=<CCL_URL> "+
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
        // Arguments are matched by prefix and a repeated one overwrites the earlier value; unknown
        // arguments are ignored without error.
        for(int i = 0; i < args.length; i++)
        {
            // parse and save topic name 
            if (args[i].startsWith(TopicArg)) {
                // An argument given as just "--topic=" yields an empty string, not null, so it
                // passes the required check below.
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
                port = args[i].substring(PortArg.length());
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

        // Optional values get their defaults only after all required ones are present, so a false
        // return leaves these fields null.
        if (factoryClass == null) {
            factoryClass = "fr.dyade.aaa.jndi2.client.NamingContextFactory";
        }

        if (hostName == null) {
            hostName = "localhost";
        }

        if (port == null) {
            port = "16400";
        }

        return true;
    } // processCommandLine(String[])


    /**
     * Subscribes to the topic and waits until interrupted.
     */
    public void run() {
        // create JMS topic subscription

        try {
            // Any runtime exception thrown here is not caught locally and reaches the handler in
            // main.
            System.out.println("Opening a subscription...");
            java.util.Properties properties = new java.util.Properties();

            properties.put(Context.INITIAL_CONTEXT_FACTORY , factoryClass);
            properties.put("java.naming.factory.host", hostName);
            properties.put("java.naming.factory.port", port);

            // The host and port properties are passed as given; whether the context factory reads
            // them depends on that factory class.
            InitialContext ctx = new InitialContext(properties);
            TopicConnectionFactory tcf;
            try {
                topic = (Topic) ctx.lookup(topicName);

                tcf = (TopicConnectionFactory) ctx.lookup(factoryName);
            } finally {
                // The context is closed once both lookups are done, or one fails; the topic and
                // factory objects stay in use after that.
                ctx.close();
            }

            tc = tcf.createTopicConnection();
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

            TopicSubscriber tsub = ts.createSubscriber(topic);
            // The listener is attached before start(), so no message can arrive before there is a
            // handler for it.
            tsub.setMessageListener(new MsgListener(url));

            // Delivery begins only after start(); until then the subscriber receives nothing.
            tc.start();
        } catch(JMSException e) {
            System.out.println("JMSException caught:" + e) ;
            if (tc != null) {
                try {
                    tc.close();
                } catch(JMSException ex) {
                }
            }
            return;
        } catch(NamingException e) {
            System.out.println("Naming exception caught:" + e) ;
            return;
        }

        boolean cancelled = false;
        // Messages are handled on the JMS provider's threads, so this loop only keeps the thread
        // alive and polls for an interrupt every 100 ms.
        while (!cancelled) {
            try {
                Thread.sleep(100);
            }
            catch(InterruptedException e) {
                // We were cancelled.
                try {
                    // Clean up time.
                    tc.close();
                    // Set only after close() succeeds; if close throws, the loop keeps sleeping
                    // and a second interrupt is needed to try again.
                    cancelled = true;
                    System.out.println("User requested cancellation. Exiting.");
                }
                catch(JMSException ex) {
                    System.out.println("JMSException caught when closing connection" + ex);
                }
            }
        } // while (!cancelled)
    } // run()

} // class JMSInputAdapter
