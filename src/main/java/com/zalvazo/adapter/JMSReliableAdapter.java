package com.zalvazo.adapter;

import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.util.LoggerKeeper;
import com.zalvazo.util.StderrLogger;

import java.net.URL;

/**
 * This adapter uses the JMS Toolbox to send or receive messages from/to a JMS queue.
 */
public class JMSReliableAdapter extends Thread 
{
	/**
	 * All settings are static, so they are shared by every instance, and processCommandLine writes
	 * class-wide state.
	 */
	private static String kind = null;
	private static String streamURI = null;
	private static String queueName = null;
	private static String factoryName = null;
	private static URL resolvedUrl = null;
	private static String myURI = null;
	/**
	 * Default rate of 1E07 messages per second, given to the input side only; the output side
	 * receives a fixed false in that position.
	 */
	private static float rate = 1E07F;
	/**
	 * A batch size of 500 is the default for both directions.
	 */
	private static int batchSize = 500;
	private static String javaNamingFactoryInitial = null;
	private static String username = "";
	private static String password = "";
	
	private static final String InOrOutArg = "--kind=";
	private static final String QueueArg = "--queue=";
	private static final String FactoryArg = "--factory=";
	private static final String StreamURIArg = "--streamURI=";
	private static final String AdapterURIArg = "--adapterURI=";
	private static final String RateArg = "--rate=";
	private static final String DebugArg = "--debug=";
	private static final String DebugVerboseArg = "--debugVerbose=";
	private static final String BatchSizeArg = "--batchSize=";
	private static final String javaNamingFactoryInitialArg = "--javaNamingFactoryInitial=";
	private static final String UsernameArg = "--username=";
    private static final String PasswordArg = "--password=";

	
	private static boolean debug = false;
	private static boolean debugVerbose = false;

	/**
	 * Runs the input or output adapter; all Throwables except ThreadDeath are caught and logged.
	 */
	public static void main(String[] args)
	{
		// Initialize the logger before anything else runs.
		StderrLogger sel =  new StderrLogger();
		LoggerKeeper.setLogger(sel);
		
		JMSReliableAdapter adapter = new JMSReliableAdapter();
		
		if (!adapter.processCommandLine(args))
		{
			// could not process the command line arguments, bail out
			printUsage();
			return;						
		}
		
		try 
		{			
			// Always null here, so the configuration gets no tuple descriptor from this class.
			TupleDescriptor tupleDesc = null;			

			// kind is non-null at this point because processCommandLine already rejected anything
			// other than input or output, ignoring case.
			if (kind.equalsIgnoreCase("input")) {			
                String myName = "JMSINPUT";
			    JMSReliableAdapterConfiguration config = new JMSReliableAdapterConfiguration ("Input", streamURI, tupleDesc, queueName, 
			                                                            factoryName, myName, debug, debugVerbose, javaNamingFactoryInitial,
			                                                            username, password);
			    JMSReliableInputAdapterCommon adapterInCommon = new JMSReliableInputAdapterCommon (config, myURI, resolvedUrl, rate, batchSize);
			    adapterInCommon.run();
			}
			else {
				// Kind = output
				String myName = "JMSOUTPUT";
                JMSReliableAdapterConfiguration config = new JMSReliableAdapterConfiguration ("Output", streamURI, tupleDesc, queueName, factoryName, myName, debug, debugVerbose, javaNamingFactoryInitial, username, password);
                // Both branches run the adapter on the main thread and return only when that run
                // ends.
                JMSReliableOutputAdapterCommon adapterOutCommon = new JMSReliableOutputAdapterCommon (config, myURI, resolvedUrl, false, batchSize);
                adapterOutCommon.run();
			}			
		} 
		catch (ThreadDeath tdh)
		{
			// ThreadDeath is rethrown so that a thread being stopped still terminates, instead of
			// being logged by the Throwable handler below.
			throw tdh;			
		}
		catch(Exception e) 
		{
			// The messages say "Input" even when the output adapter is running.
			if (debug) System.out.println("JMS Reliable Input got Exception executing adapter: " + e);			
			// The logger installed at the start of main is what makes this call valid; it must
			// stay the first step.
			LoggerKeeper.getLogger().log("Exception executing adapter: " + e,e);	
		} 
		catch(Throwable t)
		{
			if (debug) System.out.println("JMS Reliable Input got Throwable executing adapter: " + t);			
			LoggerKeeper.getLogger().log("Exception executing adapter: " + t,t);	
		} 
		finally
		{
			if (debug) System.out.println("JMS Reliable Input Leaving adapter ");			
		} 
		
		System.out.println("Adapter exiting.");
	}

	public static void printUsage() {
		System.out.println("Usage:") ;
		System.out.println("JMSReliableAdapter "
			+ "\n  --kind=<input|output> "
			+ "\n  --queue=<queueName> "
			+ "\n  --factory=<factoryName> "
			+ "\n  --streamURI=<stream_URI> "
			+ "\n  [ --username=<username> ] "
			+ "\n  [ --password=<password> ] "
			+ "\n  [ --adapterURI=<adapter_URI> ]"
			+ "\n  [ --rate=<float_value_msg_per_sec> ]"
			+ "\n  [ --batchSize=<int_value_max_batch_size> ]"
			+ "\n  [ --javaNamingFactoryInitial=<override of java.naming.factory.initial> ]"
			+ "\n  [ --debug=<trueOrFalse> ] "
			+ "\n  [ --debugVerbose=<trueOrFalse> ] "
			+ "\n") ;
		System.out.println() ; 
	}
	
	/** 
	 * Processes the command line arguments for the client. 
	 * @param args -- array of command line arguments
	 * @return true if the arguments were successfully processed; 
	 *          false if any problem was encountered during the processing (missing and/or invalid values)
	 */
	public boolean processCommandLine(String[] args) 
	{
        for(int i = 0; i < args.length; i++)
		{
			// parse and save adapter kind 
			if (args[i].startsWith(InOrOutArg)) 
				kind = args[i].substring(InOrOutArg.length());
			
			// parse and save queue name 
			if (args[i].startsWith(QueueArg)) 
				queueName = args[i].substring(QueueArg.length());
	
			// parse and save factory name 
			if (args[i].startsWith(FactoryArg)) 
				factoryName = args[i].substring(FactoryArg.length());
	
			// parse and save CPX stream URI
			if (args[i].startsWith(StreamURIArg)) 
				streamURI = args[i].substring(StreamURIArg.length());

			// parse and save my URI
			if (args[i].startsWith(AdapterURIArg)) 
				myURI = args[i].substring(AdapterURIArg.length());
			
			// parse and save rate for input adapter
			if (args[i].startsWith(RateArg)) 
			{
				String rateS = args[i].substring(RateArg.length());
				// A non-numeric rate is an invalid value, so main prints the usage.
				try {
					rate = Float.valueOf(rateS).floatValue();
				} catch (NumberFormatException e) {
					return false;
				}
			}
			// parse and save batch size
			if (args[i].startsWith(BatchSizeArg)) 
			{
				String batchSizeS = args[i].substring(BatchSizeArg.length());
				// The same applies to a non-integer batch size; a zero or negative value is not
				// rejected here.
				try {
					batchSize = Integer.valueOf(batchSizeS).intValue();
				} catch (NumberFormatException e) {
					return false;
				}
			}
			// parse and save java name factory initial
			if (args[i].startsWith(javaNamingFactoryInitialArg))
			{
				javaNamingFactoryInitial = args[i].substring(javaNamingFactoryInitialArg.length());
			}

			// parse and save debug
			if (args[i].startsWith(DebugArg)) 
			{
				String debugS = args[i].substring(DebugArg.length());
				// Boolean.valueOf yields true only for "true" in any case; any other text becomes
				// false.
				debug = Boolean.valueOf(debugS).booleanValue();
			}
			// parse and save debug verbose
			if (args[i].startsWith(DebugVerboseArg)) 
			{
				String debugVS = args[i].substring(DebugVerboseArg.length());
				debugVerbose = Boolean.valueOf(debugVS).booleanValue();
			}
			// parse and save username
			if (args[i].startsWith(UsernameArg)) {
				// Username and password are trimmed here, unlike in the other adapters, so
				// surrounding spaces are never sent.
				username = args[i].substring(UsernameArg.length()).trim();
			}
			
			// parse and save password
			if (args[i].startsWith(PasswordArg)) {
				password = args[i].substring(PasswordArg.length()).trim();
			}
		}
		
		// Check all the required arguments
		if (kind == null || (!kind.equalsIgnoreCase("input") && !kind.equalsIgnoreCase("output")))
		{ 
			System.err.println("Adapter kind (input or output) is a required argument; got " + kind); 
			return false;
		}

		if (queueName == null)
		{ 
			System.err.println("Queue name is a required argument"); 
			return false;
		}
		
		if (factoryName == null)
		{
			System.err.println("Factory name is a required argument"); 
			return false;
		}

		if (streamURI == null)
		{
			System.err.println("Stream URI is a required argument"); 
			return false;
		}

		return true;
	} // processCommandLine(String[])

	/**
	 * Does nothing; the adapter is run from main().
	 */
	public void run() {
	}
}
