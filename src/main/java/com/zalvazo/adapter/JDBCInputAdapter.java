/*
 * Polls a database with one SQL query and forwards the result rows to a stream as tuples. main
 * parses the command line into fields, initializeAdapter resolves the stream URL, reads the tuple
 * descriptor, opens the JDBC connection and prepares the query, and run then loops through
 * execute, convert and send. run relies on stmt, td and resolvedUrl set by initializeAdapter, so
 * the calls must come in that order. cleanup closes the shared JDBC objects when initialization
 * fails and when run ends.
 */
package com.zalvazo.adapter;

import com.zalvazo.toolbox.SendTool;
import com.zalvazo.toolbox.Toolbox;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.util.BooleanParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JDBCInputAdapter extends Thread {
	private String queryFile = null;
	private String username = null;
	private String password = null;
	private String dbUrl = null;
	private String streamUrl = null;
	private String driverName = null;
	private String tdFile = null;
	/**
	 * -1 means "not given": processCommandLine rejects a missing poll interval and turns a missing
	 * fetch size into 10, so an explicit -1 counts as absent.
	 */
	private long pollInterval = -1;
	private int fetchSize = -1;
	private boolean useIncrementalUpdates = false;
	
	public static final String QueryFileArg = "--queryFile=";
    public static final String UsernameArg = "--username=";
    public static final String PasswordArg = "--password=";
    public static final String DbUrlArg = "--databaseURL=";
    public static final String DbNicknameArg = "--databaseNickname=";
    public static final String StreamUrlArg = "--streamUrl=";
    public static final String DriverArg = "--driver=";
    public static final String PollIntervalArg = "--pollInterval=";
    public static final String TDFileArg = "--tupleDescriptorFile=";
    public static final String FetchSizeArg = "--fetchSize=";
    public static final String IncUpdatesArg = "--incrementalUpdates=";
    
    private PreparedStatement stmt = null;
	private PreparedStatementExtension extStmt = null;
	private Connection conn = null;
	/**
	 * Milliseconds run sleeps before its first query; stays zero until initializeAdapter sets it
	 * to 3000.
	 */
	private int initialPause = 0;
	private ResultSet rs = null;
	private URL resolvedUrl = null;
	private TupleDescriptor td = null;
	
    
    /**
     * run is called directly, not through start, so polling happens on the calling thread;
     * unchecked exceptions escaping run reach this catch after run's finally has cleaned up.
     */
    public static void main(String[] args){
    	JDBCInputAdapter adapter = new JDBCInputAdapter();
    	if (!adapter.processCommandLine(args)) {
    		printUsage();
    		return;
    	}
    	if (!adapter.initializeAdapter()) return;
    	try {
    		adapter.run();
    	}
    	catch (Exception e) {
    		System.out.println("Exception caught: " + e);
    	}
    	
    	System.out.println();
    	System.out.println("Adapter shut down.");    	    	
    }
    
    public static void printUsage(){
    	System.out.println("Usage:");
        System.out.println("JDBCInputAdapter " + QueryFileArg + "<query_file> " 
        		+ UsernameArg + "<username> " + PasswordArg + "<password> " 
        		+ DbUrlArg + "<db_url> " + StreamUrlArg + "<stream_url> " 
        		+ DriverArg + "<diver_class> " + PollIntervalArg + "<poll_interval> " 
        		+ TDFileArg + "<tdFile> " + "[" + FetchSizeArg + "<fetchSize] " 
        		+ "[" + IncUpdatesArg + "<true|false>]");
        System.out.println();
    }

	/**
	 * Every argument is tested against every prefix, so order does not matter, unknown arguments
	 * are ignored and a repeated option keeps its last value; a non-numeric poll interval or fetch
	 * size throws NumberFormatException out of this method.
	 */
	public boolean processCommandLine(String[] args){
		for (int i=0; i<args.length; i++){
			if (args[i].startsWith(QueryFileArg))
            	queryFile = args[i].substring(QueryFileArg.length());
	        if (args[i].startsWith(UsernameArg))
	            username = args[i].substring(UsernameArg.length());
	        if (args[i].startsWith(PasswordArg))
	            password = args[i].substring(PasswordArg.length());
	        if (args[i].startsWith(DbUrlArg))
	            dbUrl = args[i].substring(DbUrlArg.length());
	        if (args[i].startsWith(StreamUrlArg))
	            streamUrl = args[i].substring(StreamUrlArg.length());
	        if (args[i].startsWith(DriverArg))
	            driverName = args[i].substring(DriverArg.length());
	        if (args[i].startsWith(PollIntervalArg))
	            pollInterval = Long.parseLong(args[i].substring(PollIntervalArg.length()));
	        if (args[i].startsWith(TDFileArg))
	            tdFile = args[i].substring(TDFileArg.length());
	        if (args[i].startsWith(FetchSizeArg))
	            fetchSize = Integer.parseInt(args[i].substring(FetchSizeArg.length()));
	        if (args[i].startsWith(IncUpdatesArg))
	            useIncrementalUpdates = BooleanParser.parse(args[i].substring(IncUpdatesArg.length()));
		}
		// Only the first missing required option is reported; false makes main print the usage
		// text.
		if (queryFile == null) {
	        System.err.println("QueryFile is a required argument");
	        return false;
		}
		if (username == null) {
	        System.err.println("Username is a required argument");
	        return false;
		}
		if (password == null) {
	        System.err.println("Password is a required argument");
	        return false;
		}
		if (dbUrl == null) {
	        System.err.println("Database url is a required argument");
	        return false;
		}
		if (streamUrl == null) {
	        System.err.println("Stream url is a required argument");
	        return false;
		}
		if (driverName == null) {
	        System.err.println("Driver is a required argument");
	        return false;
		}
		if (pollInterval == -1) {
	        System.err.println("Poll interval is a required argument");
	        return false;
		}
		if (tdFile == null) {
	        System.err.println("TupleDescriptorFile is a required argument");
	        return false;
		}
		// Also used as the batch size in run(); zero sends each poll's rows together.
		if (fetchSize == -1) fetchSize = 10;
        
		return true;
	}
	
  	/**
  	 * Returns true only when everything run needs is ready; a caught failure is printed, gives
  	 * false, and the finally block closes any JDBC objects already opened.
  	 */
  	public boolean initializeAdapter() {
		boolean ok = false;
		initialPause = 3000;
		
		try{
			System.out.println("Connecting to CPX server...");
			boolean ready = false;
			// keep retrying until the stream URL can be resolved
            while (!ready) {
	            try {
	                resolvedUrl = Toolbox.resolveStreamUri(streamUrl);
	                ready = true;
	            }
	            catch (Exception e) {
	            	// The interrupt is swallowed, so only a successful resolve ends the retry
	            	// loop, with 3 seconds between attempts.
	            	try {
	            		System.out.println("Exception: Could not resolve url:" + streamUrl);
	            		Thread.sleep(3000);
	            	}
	            	catch (InterruptedException ex){}
	            }
            }
			InputStream td_is = new FileInputStream(tdFile);
			try {
				td = Toolbox.readTupleDescriptor(td_is);
			} finally {
				td_is.close();
			}
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection looks up dbUrl.
			Class.forName(driverName);

			System.out.println("Opening a JDBC connection...");
			conn = DriverManager.getConnection(dbUrl,username,password);
			
			FileInputStream fs = new FileInputStream(queryFile);
			InputStreamReader reader = new InputStreamReader(fs);
			char[] buffer = new char[1000];
			StringBuffer query = new StringBuffer();
			try {
				// Collects the query text in chunks of up to 1000 characters while the reader
				// reports input available; a 2500-character file can arrive as 1000, 1000 and 500.
				while (reader.ready()) {
					int count = reader.read(buffer);
					if (count > 0) query.append(buffer, 0, count);
				}
			} finally {
				reader.close();
				fs.close();
			}
			
			extStmt = new PreparedStatementExtension(query.toString());
			stmt = conn.prepareStatement(extStmt.getQuery());
			stmt.setFetchSize(fetchSize);
			ok = true;
		}
		catch (MalformedURLException e){
			System.out.println("MalformedUrlExcepion caught during initialization:"+e);
		}
		catch (RemoteException e){
			System.out.println("RemoteExcepion caught during initialization:"+e);
		}
		catch (SQLException e){
			System.out.println("SQLExcepion caught during initialization:"+e);
		}
		catch ( ClassNotFoundException e) {
			System.out.println("ClassNotFound exception caught during initialization: "+e);
		}
		catch ( FileNotFoundException e) {
			System.out.println("TupleDescriptor file not found:"+e);
		}
		catch ( IOException e) {
			System.out.println("Exception reading from tuple descriptor file: "+e);
		}
		finally{
			if (!ok) cleanup();
		}
		return ok;		
	}
 	

	
	/**
	 * Each close is attempted on its own and its SQLException ignored, so one failure does not
	 * skip the rest; stmt and conn are nulled so a repeat call skips them.
	 */
	public void cleanup () {
		if( null != stmt ){
			try{
				stmt.close();
			}
			catch( SQLException e){
			}
		}

		if( null != conn ){
			try{
				conn.close();
			}
			catch( SQLException e ){
			}
		}
		if( rs != null){
			try{
				rs.close();
			}
			catch( SQLException e ){
			}
		}
		stmt = null;
		conn = null;
	}

	
   /**
    * Each pass executes the query, stamps all its rows with one timestamp for the poll, sends them
    * and sleeps pollInterval milliseconds. It ends only on a logged SQLException or on an
    * interrupt during a sleep.
    */
   public void run() {
      boolean  firstTime = true;
      List tuples = null;
      List ary = null;
      Tuple curtuple = null;
      try {
      	  // firstTime is a local just set to true, so the initial pause runs once per call.
      	  if (firstTime) {
      	  	firstTime = false;
      	  	Thread.sleep(initialPause);
      	  }
	      while (true) {
	      	    rs = stmt.executeQuery();
                int rsCount = 0;
                Timestamp ts = Timestamp.currentTimestamp();
                tuples = new ArrayList();
                if (useIncrementalUpdates) tuples.add(MessageFactory.newResetTuple(ts));
                while (rs.next()) {
                    rsCount++;
                    ary = new ArrayList();
                    // Columns are read by position, so the select list must follow the
                    // descriptor's field order and supply at least getFieldCount columns.
                    for (int i=0; i<td.getFieldCount();i++){
                    	Object o = rs.getObject(i+1);
                    	ary.add(o);
                    }
                    curtuple = td.makeNewTuple(ts);
                    curtuple.setValues(ary);
                    tuples.add(curtuple);
                    // without incremental updates, rows are sent in batches of fetchSize
                    if (!useIncrementalUpdates && fetchSize > 0 && (rsCount % fetchSize) == 0) {
	                    for (int i=0; i<tuples.size(); i++) {
	                       SendTool.sendRow(resolvedUrl, (Tuple)tuples.get(i));
	                    }
	                    tuples = new ArrayList();
                    }
	            }
                // The reset tuple keeps the list non-empty, so each incremental poll sends one
                // bundle of the reset followed by the rows, even when the query returns none.
                if (useIncrementalUpdates && tuples.size()!=0) {
        	    	MessageBundle bndl = MessageFactory.newBundle(
                    		td, ts);
        	    	bndl.setMessages(tuples);
        	    	tuples.clear();
        	    	tuples.add(bndl);
                }
                for (int i=0; i<tuples.size(); i++) {
                    SendTool.sendRow(resolvedUrl, (Message)tuples.get(i));
                }
                // A poll interval of zero re-runs the query at once without sleeping.
                if (pollInterval == 0)
                   continue;
                Thread.sleep(pollInterval);
	      }
      }
      catch( SQLException e){
    	 logSQLException(e);
      }
      catch( InterruptedException e){
         System.out.println("User requested cancellation. Exiting.");
      }
      finally{
   		 cleanup();
      }
   }
  

  private void logSQLException(SQLException ex) {
    StringBuffer sb = new StringBuffer();
    sb.append("Database driver error: ");
    sb.append("SQLException: ");
    sb.append(ex.getMessage());
    sb.append(" SQLState: ");
    sb.append(ex.getSQLState());
    sb.append(" VendorError: ");
    sb.append(ex.getErrorCode());
    System.err.println(sb.toString());
  }

  
}
