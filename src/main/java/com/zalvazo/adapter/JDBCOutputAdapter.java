/*
 * Receives tuples from a stream and writes each one to a database by executing a prepared update
 * with the tuple's fields as parameters. main parses options, initializeAdapter opens the
 * connection, prepares the query from the query file and hands connection and statement to a
 * JDBCOutputConsumer that a TupleReceiverDriver feeds, and run starts that receiver and waits for
 * an interrupt. The adapter and its consumer hold the same connection and statement, so the
 * adapter's cleanup, run once the receiver has stopped, closes what the consumer uses.
 */
package com.zalvazo.adapter;

import com.zalvazo.toolbox.Credentials;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.io.TupleReceiverDriver;
import com.zalvazo.tuple.io.URLConnector;
import com.zalvazo.tuple.stream.BasicConsumer;
import com.zalvazo.util.LoggerKeeper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

public class JDBCOutputAdapter extends Thread {
 	private String queryFile = null;
 	private String dbUsername = null;
    private String dbPassword = null;
    /**
     * Stream credentials default to empty strings, so unlike the database options they are
     * optional.
     */
    private String c8Username = "";
    private String c8Password = "";
    private String dbUrl = null;
    private String streamUrl = null;
    private String driverName = null;
    
    
    public static final String QueryFileArg = "--queryFile=";
    public static final String UsernameArg = "--username=";
    public static final String PasswordArg = "--password=";
    public static final String C8UsernameArg = "--coral8-username=";
    public static final String C8PasswordArg = "--coral8-password=";
    public static final String DBUsernameArg = "--db-username=";
    public static final String DBPasswordArg = "--db-password=";
    public static final String DbUrlArg = "--databaseURL=";
    public static final String DbNicknameArg = "--databaseNickname=";
    public static final String StreamUrlArg = "--streamUrl=";
    public static final String DriverArg = "--driver=";
    
    private PreparedStatement stmt = null;
	private PreparedStatementExtension extStmt = null;
	private Connection conn = null;
	private TupleReceiverDriver rxDriver = null;
    
	public static void main(String[] args){
    	JDBCOutputAdapter adapter = new JDBCOutputAdapter();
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
    
  	/**
  	 * Loads the driver, connects, prepares the query and builds the receiver without starting it.
  	 * Any exception is printed and gives false, and the finally block closes the statement and
  	 * connection.
  	 */
  	public boolean initializeAdapter() {
		boolean ok = false;
	
		
		try {
			System.out.println("Loading driver...");
			Class.forName(driverName);
			System.out.println("Opening a JDBC connection...");
			conn = DriverManager.getConnection(dbUrl,dbUsername, dbPassword);
			
			FileInputStream fs = new FileInputStream(queryFile);
			InputStreamReader reader = new InputStreamReader(fs);
			char[] buffer = new char[1000];
			StringBuffer query = new StringBuffer();
			while (reader.ready()) {
				int count = reader.read(buffer);
				if (count > 0) query.append(buffer, 0, count);
			}
			reader.close();
			fs.close();
			
			extStmt = new PreparedStatementExtension(query.toString());
			stmt = conn.prepareStatement(extStmt.getQuery());
			
            JDBCOutputConsumer consumer = new JDBCOutputConsumer(conn,extStmt,stmt);
            
            rxDriver = new TupleReceiverDriver(URLConnector.newConnectorForReceiving(streamUrl,new Credentials(c8Username, c8Password),null), consumer, null);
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
		catch( IOException e){
			System.out.println("IOException caught while reading query from file"+e);
		}
		catch( Exception e){
			System.out.println( "Exception was caught: " + e );
		}
		finally{
			if (!ok) cleanup();
		}
		return ok;		
	}
 	

	
  	public void cleanup(){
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
         stmt = null;
         conn = null;
 	}
    
	public static void printUsage(){
    	System.out.println("Usage:");
        System.out.println("JDBCOutputAdapter " + QueryFileArg + "<query_file> " 
        		+ DBUsernameArg + "<dbUsername> " + DBPasswordArg + "<password> " 
        		+ DbUrlArg + "<db_url> " 
        		+ C8UsernameArg + "<Coral8 Username> "
        		+ C8PasswordArg + "<Coral8 Password> "
        		+ StreamUrlArg + "<stream_url> " 
        		+ DriverArg + "<diver_class>");
        System.out.println();
    }

    /**
     * --username= and --db-username= both fill dbUsername, as the two password forms fill
     * dbPassword, so the later argument wins; --username=a --db-username=b leaves b.
     */
    public boolean processCommandLine(String[] args){
		for (int i=0; i<args.length; i++){
			if (args[i].startsWith(QueryFileArg))
            	queryFile = args[i].substring(QueryFileArg.length());
	        if (args[i].startsWith(UsernameArg))
	            dbUsername = args[i].substring(UsernameArg.length());
	        if (args[i].startsWith(PasswordArg))
	            dbPassword = args[i].substring(PasswordArg.length());
	        if (args[i].startsWith(DBUsernameArg))
	            dbUsername = args[i].substring(DBUsernameArg.length());
	        if (args[i].startsWith(DBPasswordArg))
	            dbPassword = args[i].substring(DBPasswordArg.length());
	        if (args[i].startsWith(C8UsernameArg))
	            c8Username = args[i].substring(C8UsernameArg.length());
	        if (args[i].startsWith(C8PasswordArg))
	            c8Password = args[i].substring(C8PasswordArg.length());
	        if (args[i].startsWith(DbUrlArg))
	            dbUrl = args[i].substring(DbUrlArg.length());
	        if (args[i].startsWith(StreamUrlArg))
	            streamUrl = args[i].substring(StreamUrlArg.length());
	        if (args[i].startsWith(DriverArg))
	            driverName = args[i].substring(DriverArg.length());
		}
		// Only the first missing required option is reported.
		if (queryFile == null) {
	        System.err.println("QueryFile is a required argument");
	        return false;
		}
		if (dbUsername == null) {
	        System.err.println("Username is a required argument");
	        return false;
		}
		if (dbPassword == null) {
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
        
		return true;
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
	
    public void run() {
        // rxDriver exists only after a successful initializeAdapter, which main checks before
        // calling run.
        rxDriver.start();
      
        try {
            // Keeps this thread alive while the receiver works; only an interrupt ends it, and
            // that stops the receiver, waits for its update in progress, then closes the statement
            // and connection.
            while (true){
                Thread.sleep(100);
            }
        }
        catch( InterruptedException e){
            rxDriver.interrupt();
            try {
                // An interrupt during the join is ignored and cleanup still runs.
                rxDriver.join();
            }
            catch( InterruptedException ie){
            }
            cleanup();
            System.out.println("User requested cancellation. Exiting.");
        }
    }
    
  
/**
 * Inner class, so SQL errors go through the enclosing adapter's logSQLException; its methods
 * synchronize on the consumer, so its cleanup cannot close the statement during an update.
 */
public class JDBCOutputConsumer extends BasicConsumer {
	private TupleDescriptor td;
	private Connection conn = null;
	private PreparedStatement stmt = null;
	private PreparedStatementExtension extStmt = null;
	// maps each query parameter position to the tuple field index
	private int[] qry2stmt = null;
	
	/**
	 * Only stores the objects; the descriptor and field map are filled in by the first onTuple
	 * call.
	 */
	JDBCOutputConsumer(Connection conn, PreparedStatementExtension extStmt, PreparedStatement stmt) throws SQLException{
		this.conn = conn;
		this.extStmt = extStmt;
		this.stmt = stmt;
	}
	
	/**
	 * Nulls the consumer's own references after closing, after which onTuple rejects every tuple
	 * with IllegalStateException.
	 */
	synchronized void cleanup(){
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
        stmt = null;
        conn = null;
	}
	
	/**
	 * Every Exception is caught and logged, so a failing tuple is dropped and the next one is
	 * still processed.
	 */
	public synchronized void onTuple(Tuple tuple) {
		try{
			if (null == this.stmt || null == this.conn) 
				throw new IllegalStateException("MessageConsumer stopped or uninitialized");
			// The first tuple's descriptor is kept and used for all later tuples.
			if (td == null) td = tuple.getTupleDescriptor();
			// Clearing stops values bound for the previous tuple from carrying over.
			stmt.clearParameters();
			if (extStmt.useExtensions()){
				if (null == qry2stmt){
					// Built in a local and assigned to the field only when complete, so if a name
					// lookup throws, the map stays null and the next tuple rebuilds it.
					int[] qry2stmt = new int[extStmt.getFields().size()];
					int aryNdx = 0;
					for (Iterator ii = extStmt.getFields().iterator(); ii.hasNext();){
						qry2stmt[aryNdx++] = td.getFieldIndex((String)ii.next());
					}
					this.qry2stmt = qry2stmt;
				}
                // If the query names price then sym and the descriptor orders sym before price,
                // the map is [1, 0]: parameter 1 gets field 1 and parameter 2 gets field 0.
                for (int i=0; i< this.qry2stmt.length; i++) {
                	stmt.setObject(i+1, tuple.getValueAt(this.qry2stmt[i]).toJDBCObject());
                }
			}
			else {
                // Tuple field i binds to parameter i+1, so the statement needs one placeholder per
                // descriptor field in order; a null field aborts the tuple before the update.
                for (int i=0; i<td.getFieldCount(); i++) {
                	TupleFieldValue tv = tuple.getValueAt(i);
                	if (null == tv) throw new IllegalArgumentException("Null tuple field value not supported");
                	else stmt.setObject(1+i, tv.toJDBCObject());
                }
			}
            stmt.executeUpdate();
		}
		catch( SQLException e){
			JDBCOutputAdapter.this.logSQLException(e);
		}
	    catch (Exception e){
	    	LoggerKeeper.getLogger().log("Error posting tuple to database: " + e, e);
	    }
	}
}

}
