/*
 * Holds the settings of a reliable JMS adapter: the queue and connection-factory names,
 * credentials, the stream URI and tuple descriptor, and the rate, batch size and debug flags.
 * Values come from the wide constructor or from a later call to fromMap on a parameter map.
 * fromMap fills only the queue, naming factory, connection factory, rate, batch size and debug
 * flag. getServerURL turns streamURI into an HTTP URL with the stored username and password, and
 * the log methods pass text to the shared logger from LoggerKeeper.
 */
package com.zalvazo.adapter;

import com.zalvazo.client.Client;
import com.zalvazo.toolbox.Credentials;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.util.IOConstants;
import com.zalvazo.util.LoggerKeeper;

import java.net.URL;
import java.util.Map;

public class JMSReliableAdapterConfiguration implements IOConstants
{
    public static final long MINSENDTIME = 50;
    public static final long MINRECEIVETIME = 40;
    public static final long FILEWRITEINTERVAL = 500;
    public static final long MAXREADSIZE = 250;
    public String topic; // name of the topic
    public String queue; // name of the queue
    public String connectionFactory; // name of the connectionFactory
    public String initialNamingFactory = null; // this is an optional parameter
    public String inOrOut = "";
    public String username = "";
    public String password = "";
    public String streamURI = null;
    public TupleDescriptor tupleDesc = null;
    public String myName = null;
    /**
     * Default rate, kept when fromMap gets no Rate entry or one that Float.valueOf rejects.
     */
    public float rate = 10000000;
    /**
     * Default batch size, kept when the BatchSize entry is absent, blank or not an integer.
     */
    public int batchSize = 500;
    
    /**
     * Keys looked up in the map given to fromMap.
     */
    final static String Topic = "Topic";
    final static String Queue = "Queue";
    final static String InitialNamingFactory = "InitialNamingFactory";
    final static String ConnectionFactory = "ConnectionFactory";
    final static String RateParam = "Rate";
    final static String BatchParam = "BatchSize";
    final static String DebugParam = "Debug";
    
    /**
     * Turned on by the wide constructor or by a Debug entry of "true" in fromMap; when set,
     * getServerURL prints the URI it resolves.
     */
    private boolean debug = false;
    private boolean debugVerbose = false;
    
    public JMSReliableAdapterConfiguration()
    {
        super();
    }
    
    public JMSReliableAdapterConfiguration( String inOrOut, String myName)
    {
    		this.inOrOut = inOrOut;
    	    this.tupleDesc = getStreamTD();
    	    this.myName = myName;
    }
    
    /**
     * Sets every field except topic, rate and batchSize, which keep their initial values.
     */
    public JMSReliableAdapterConfiguration( String inOrOut, String streamURI, TupleDescriptor tupleDesc,
    									String queue, String connectionFactory, String myName,
    									boolean debug, boolean debugVerbose,
    									String initialNamingFactory, String username, String password )
    {
    		this.inOrOut = inOrOut;
    		this.streamURI = streamURI;
    		this.tupleDesc = tupleDesc;
    		this.queue = queue;
    		this.connectionFactory = connectionFactory;
    		this.initialNamingFactory = initialNamingFactory;
    		this.myName = myName;
    		this.debug = debug;
    		this.debugVerbose = debugVerbose;
    		this.username = username;
    		this.password = password;
    }
    
    public void log(String logText)
    {
    		LoggerKeeper.getLogger().log(logText);
    }
    
    public void log(String logText, Throwable t)
    {
    		// The throwable's toString is appended to the message, and the throwable itself is
    		// also passed as the second argument.
    		LoggerKeeper.getLogger().log(logText + " with error " + t, t);
    }
    
    public URL getServerURL() throws Exception
    {
    	if(debug) System.out.println("JMS Reliable " + inOrOut + " resolving " + streamURI);
    
    	// Credentials come from username and password, which start as empty strings; any failure
    	// from resolveToHttp reaches the caller.
    	URL u = Client.resolveToHttp(new Credentials(username, password), streamURI);
    	return u;
    }
    
    public TupleDescriptor getStreamTD()
    {
    	return tupleDesc;
    }
    
    public String getMyName()
    {
    	return myName;
    }
    
    public boolean getDebug()
    {
    	return debug;
    }
    
    public boolean getDebugVerbose()
    {
    	return debugVerbose;
    }
    
    public float getRate()
    {
    	return rate;
    }
    
    /**
     * Required keys throw IllegalArgumentException when missing, while optional keys replace a
     * field only when present and usable. Every value is cast to String, so a non-String entry
     * fails with ClassCastException.
     */
    public void fromMap(Map m)
    {
    	// queue is assigned before the null check, so a map without a Queue entry leaves the field
    	// null when the exception is thrown.
    	queue = (String)m.get(Queue);
		if( queue == null )
			throw new IllegalArgumentException( "No queue specified" );
		
		final String s = (String)m.get(InitialNamingFactory);
		
		// An absent InitialNamingFactory keeps the earlier value, which is null unless the
		// constructor set it.
		if( s != null )
			initialNamingFactory = s;
		
		connectionFactory = (String)m.get(ConnectionFactory);
		if( connectionFactory == null )
			throw new IllegalArgumentException( "No connection factory specified" );
		String rateS = (String)m.get(RateParam);
		if( rateS != null && rateS.trim().length() > 0 )
			{
				try
				{
					// Float.valueOf ignores surrounding blanks, so " 500 " becomes 500.0. A bad
					// value only prints a warning, and rate keeps its previous value.
					rate = Float.valueOf(rateS);
					System.out.println("JMS Reliable " + inOrOut + " rate is " + rate);
				}
				catch(NumberFormatException nfe)
				{
					System.out.println("JMS Reliable " + inOrOut + " warning rate is invalid; rate is " + rateS);
				}
				
				
			}
		
		String debugS = (String)m.get(DebugParam);
		// Only "true", in any letter case, turns debug on; any other value leaves it as it was
		// rather than turning it off.
		if (debugS != null && debugS.equalsIgnoreCase("true"))
		{
			debug = true;
		}
    
		String batchS = (String)m.get(BatchParam);
		if( batchS != null && batchS.trim().length() > 0 )
			{
				try
				{
					// Integer.valueOf does not trim, so a padded value such as " 500" lands in the
					// catch and batchSize stays unchanged.
					batchSize = Integer.valueOf(batchS);
					System.out.println("JMS Reliable " + inOrOut + " batch size is " + batchS);
				}
				catch(NumberFormatException nfe)
				{
					System.out.println("JMS Reliable " + inOrOut + " warning batch size is invalid; batch size is " + batchS);
				}
				
				
			}
    }

}
