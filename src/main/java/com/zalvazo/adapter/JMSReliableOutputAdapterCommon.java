/*
 * Polls an HTTP server for numbered messages and forwards the tuples among them to a JMS queue,
 * keeping its place across restarts in a two-line status file. The entry point is run, which
 * reloads the cookie and sequence number from that file unless reset is set, then calls
 * runAdapter. runAdapter opens a transacted JMS session through setupJMS and loops over
 * getMessages, then sendMessages, then advances the position, with an occasional writeStatusFile.
 * getMessages makes up to two doGDGet calls, a status-only call and a fetch; doGDGet reads the
 * reply headers and parses the body with a TupleReceiver fed through StreamConnector. The position
 * fields (sequenceNumber, sequenceNumberReadLast, knownAvailableFromSN, ackSequenceNumber) carry
 * over between calls, and a cookie change from the server clears all of them.
 */
package com.zalvazo.adapter;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.TupleFieldValue;
import com.zalvazo.tuple.io.Connector;
import com.zalvazo.tuple.io.TupleReceiver;
import com.zalvazo.util.IOConstants;
import com.zalvazo.util.Logger;
import com.zalvazo.util.LoggerKeeper;
import com.zalvazo.util.SecuritySettings;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**  
* This class provides the core functionality of a JMS Reliable Output
* adapter.
* @see JMSReliableAdapterConfiguration 
*/
public class JMSReliableOutputAdapterCommon  implements IOConstants {
   /**
    * Created by setupJMS and closed in run's finally block. The next setupJMS call closes them
    * again and ignores any errors from doing so.
    */
   private QueueConnectionFactory	queueConnectionFactory;
   private Queue				queue;
   private QueueConnection			queueConnection ;
   private QueueSession			queueSession ;
   private QueueSender			sender;
   /**
    * Reloaded from conf in run and in setupGD, so a configuration change takes effect on the next
    * restart or after an I/O error.
    */
   private URL serverURL = null;
   private String myURI = null;
   private boolean reset = false;
   /**
    * Upper bound on the count asked for in one fetch. getMessages caps cntToGet to this value.
    */
   private int batchSize = 500;
   /**
    * Sequence number of the next message to fetch, and the value saved in the status file. A value
    * of -1 means no position is known, so the next status call starts from whatever the server
    * reports as first available.
    */
   private long sequenceNumber = -1;
   /**
    * Starting sequence number of the most recent fetch. runAdapter adds the number of messages
    * received to it to get the new sequenceNumber.
    */
   private long sequenceNumberReadLast = -1;
   /**
    * Holds a count, not a sequence number: how many messages the last fetch reply showed as still
    * available from sequenceNumber onward. While it is positive, getMessages skips the status
    * call; -1 forces a status call.
    */
   private long knownAvailableFromSN = -1;
   /**
    * Last sequence number sent and committed, passed to the server as both acknowledgements. A
    * value of -1 means nothing has been acknowledged since the last reset, and then "0" is sent
    * instead.
    */
   private long ackSequenceNumber = -1;

   private JMSReliableAdapterConfiguration conf = new JMSReliableAdapterConfiguration();

   /**
    * Token sent with every request and compared with the one the server returns. It is set to this
    * default whenever the status file can't be read or parsed.
    */
   private String cookie = "42";
   /**
    * Replaced in run by the configured name plus ".status" when a name is set.
    */
   private String statusFileName = "JMSReliableOutputAdapter.status";

   /**
    * volatile so a stopExecution call from another thread is seen by the loops in runAdapter,
    * which check it at the top of each iteration.
    */
   private volatile boolean stopRequested = false;
   /**
    * Records whether the previous doGDGet call started at "0". doGDGet uses it only to keep
    * repeated status polls out of the debug output.
    */
   private boolean lastCallAPing = false;
   /**
    * Cookie and sequence number as last written, so writeStatusFile can skip writes that would not
    * change the file.
    */
   private String lastCookieInFile = "";
   private long lastSNInFile = -1;
   /**
    * Time in milliseconds of the last status file write. It throttles writes to one per
    * FILEWRITEINTERVAL.
    */
   private long lastFileWriteTime = 0;

    /**
    * Constructs a JMSReliableOutputAdapterCommon from the specified connection 
    * parameters.  
    *
    * @param conf the adapter configuration.
    * @param myURI the URI of this adapter.
    * @param serverURL the remote URL for the GD server.
    * @param reset if true, the status file is not read at startup.
    * @param batchSize the maximum number of messages fetched per call 
    *       (ignored unless positive)
    */
   public JMSReliableOutputAdapterCommon(JMSReliableAdapterConfiguration conf, String myURI, URL serverURL, boolean reset, int batchSize) {
      this.reset = reset;
      this.conf = conf;
      this.myURI = myURI;
      this.serverURL = serverURL;
      if (batchSize > 0) {
         this.batchSize = batchSize;
      }
   }

   /**
    * Makes runAdapter return at its next loop check, and run then returns instead of restarting.
    * run clears the flag before each restart attempt, so a stop only takes effect once runAdapter
    * is running.
    */
   public void stopExecution ( ) {
      this.stopRequested = true;
   }

   public void errorDelay ( int msec ) 
   throws InterruptedException {
      // An interrupt during the sleep throws InterruptedException to the caller. runAdapter
      // answers it by setting the thread's interrupt flag again and returning.
      Thread.sleep(msec);
   }

   /**
     * A connector so the generic unmarshalling stuff can operate this adapter
     * by providing an input stream
     * <br><b>Import Statement:</b><code><br>
     * &nbsp;&nbsp;com.zalvazo.tuple.io.Connector;<br>  
     * </code>
     */
   class StreamConnector implements Connector
   {
      private InputStream inStream;
   
      private StreamConnector(InputStream inStream)
      {
         this.inStream = inStream;
      }

      /*
       * Connect to the source of the event...  if already connected, then do
       * nothing.    
       *
       * @throws IOException if the input stream for this connection can't be 
       *    acquired
       */
      public void connect() throws IOException
      {
      }
   
      /**
         * Get a the InputStream from the server
         * @return the input stream
         * @throws IOException when some connection problem renders it impossible 
         *    to get the stream
         */
      public InputStream getInputStream() throws IOException
      {
         return inStream;
      }
   
      public OutputStream getOutputStream() throws IOException
      {
         // Asking for an output stream always fails with IllegalStateException; only
         // getInputStream supplies a stream.
         throw new IllegalStateException("This connector is for output only");
      }
      
      /*
       * @return true if access is denied (invalid username or password)
       * @throws IOException
       */
      public boolean getAccessDenied() throws IOException
      {
         // Always reports access as allowed. Rejected credentials show up earlier, in doGDGet, as
         // a non-200 status and an IOException.
         return false;
      }

      /**
       *
       * Is called when either an error occurs or normal processing is over and
       * the connection is no longer needed.
       *
       */
      public void disconnect()
      {
      }

   }

  /** Return object for doing a REST GD get call.
    * <br><b>Import Statement:</b><code><br>
    * &nbsp;&nbsp;com.zalvazo.adapter.JMSReliableOutputAdapterCommon.GDReturn;<br>
    * </code>
    */
   public class GDReturn {
      String firstMessage = null;
      String messageCount = null;
      String firstAvailable = null;
      String availableCount = null;
      String cookieRcvd = null;
      List messages = null;
      List allMessages = null;
      
      GDReturn(String firstMessage, String messageCount, String firstAvailable,
      String availableCount, String cookieRcvd, List messages, List allMessages) {
       this.firstMessage = firstMessage;
       this.messageCount = messageCount;
       this.firstAvailable = firstAvailable;
       this.availableCount = availableCount;
       this.cookieRcvd = cookieRcvd;
       this.messages = messages;
       this.allMessages = allMessages;
      }
      /**
        * 
        * @return first message
        */
      String getFirstMessage() {
         return firstMessage;
      }
      /**
        * 
        * @return message count
        */
      String getMessageCount() {
         return messageCount;
      }
      /**
        * 
        * @return first available
        */
      String getFirstAvailable() {
         return firstAvailable;
      }
      /**
        * 
        * @return available count
        */
      String getAvailableCount() {
         return availableCount;
      }
      /**
        * 
        * @return cookie received
        */
      String getCookieRcvd () {
         return cookieRcvd;
      }
      /**
        * 
        * @return messages
        */
      List getMessages () {
         return messages;
      }
      /**
        * 
        * @return all messages
        */
      List getAllMessages () {
          return allMessages;
       }
   
   }
   
   /**
     * Executes the adapter indefinitely, fetching messages from the GD server
     * and sending them to the JMS queue, restarting it after errors until the
     * thread is interrupted.
     *
     */
   public void run() {
       // Never ends on its own: it returns only on interruption or a stop request, and otherwise
       // retries runAdapter after any exception.
       while (true) {
           try
           {
               // The 3-second pause also spaces out restarts after failures. If runAdapter
               // returned because of an interrupt, the restored interrupt flag makes this sleep
               // throw at once, and run returns.
               Thread.sleep(3000);
               serverURL = conf.getServerURL();
               stopRequested = false;
               String myName = conf.getMyName();
               if ((myName != null) && (myName.length() > 0)) {
                  statusFileName = myName +  ".status";
               }
               // The status file holds the cookie on its first line and the sequence number on its
               // second, in the order writeStatusFile writes them. A missing second line makes
               // parseLong fail with NumberFormatException.
               if (!reset) {
                  try {
                     String lastCookie = null;
                     String lastSN = null;
                     long sn = -1;
                     BufferedReader in = new BufferedReader(new FileReader(statusFileName));
                     lastCookie = in.readLine();
                     lastSN = in.readLine();
                     in.close();
                     sn = Long.parseLong(lastSN);
                     // The cookie and sequence number are assigned only after the number parses,
                     // so a malformed file changes neither of them before the catch clauses set
                     // the default cookie.
                     cookie = lastCookie;
                     sequenceNumber = sn;
                     if (conf.getDebug()) {
                        System.out.println("JMS Reliable Output Using cookie: " + cookie +
                        " and sequence number " + sequenceNumber);
                     }
                  }
                  catch (FileNotFoundException fnfe) {
                     // On any read or parse failure only the cookie is reset; sequenceNumber keeps
                     // whatever value it had, which is -1 on the first pass.
                     cookie = "42";
                  }
                  catch (IOException io) {
                     cookie = "42";
                  }
                  catch (NumberFormatException nfe) {
                     cookie = "42";
                  }
                  catch (Throwable t) {
                     cookie = "42";
                  }
               }
               serverURL = conf.getServerURL();
               if (conf.getDebug()) {
                  System.out.println("JMS Reliable Output Using URL: " + serverURL);
               }
               String protocol = serverURL.getProtocol();
               // Here a non-http protocol only prints a message. doGDGet rejects it with an
               // IOException on every call.
               if (!SecuritySettings.isHttp(protocol)) {
                  System.out.println("not http protocol");
               }
               runAdapter();
               // runAdapter returns normally on a stop, on an interrupt, or after catching
               // InterruptedException. Only the stop flag ends run here; an interrupt ends it
               // through the next sleep.
               if (stopRequested) {
                  return;
               }
           }
           catch (ThreadDeath tdh) {
               // Rethrown so the Throwable clause below doesn't swallow a thread stop.
               throw tdh;
           }
           catch (InterruptedException intExcpt) {
               if (conf.getDebug()) {
                  System.out.println("JMS Reliable Output Got interrupted in run");
               }
               return;
           }
           catch (Exception e) {
               if (conf.getDebug()) {
                  System.out.println("JMS Reliable Output Exception executing adapter: " + e);
               }
               LoggerKeeper.getLogger().log("Exception executing adapter: " + e, e);
           }
           catch (Throwable t) {
               if (conf.getDebug()) {
                  System.out.println("JMS Reliable Output Throwable executing adapter: " + t);
               }
               LoggerKeeper.getLogger().log("Exception executing adapter: " + t, t);
           }
           finally {
               if (conf.getDebug()) {
                  System.out.println("JMS Reliable Output Exiting adapter: ");
               }
            
               // Closes the session and connection after every attempt, whether it ended normally
               // or by exception. The sender is left open for setupJMS to close.
               if(queueSession != null) {
                   try { queueSession.close(); } catch(Throwable t) {}
               }
               if(queueConnection != null) {
                   try { queueConnection.close(); } catch(Throwable t) {}
               }
            }
       }
   }


   /**
     * Sets up to talk to JMS.
     * @throws NamingException if the queue or connection factory can't be looked up
     * @throws JMSException if the connection or session can't be created
     */
   public void setupJMS() throws NamingException, JMSException {
      // could have been shutdown, remove old connections
      if(queueConnection != null) {   
         // ThreadDeath is rethrown and every other error is ignored, since these objects may
         // already have been closed by run's finally block.
         try { queueConnection.close(); } catch(ThreadDeath td) {throw td;} catch (Throwable t) { }
      }
      
      if(queueSession != null) {
         // Rollback discards any sends from a batch that failed before its commit, so they are not
         // delivered when the session closes.
         try { queueSession.rollback(); } catch(ThreadDeath td) {throw td;} catch (Throwable t) {}
         try { queueSession.close(); } catch(ThreadDeath td) {throw td;} catch (Throwable t) {}
      }
      if(sender != null) {
         try { sender.close(); } catch(ThreadDeath td) {throw td;} catch (Throwable t) {}
      }
      // OK, let's get the initial naming context
      Context ictx = null;
      // The factory is set only when one is configured; otherwise InitialContext falls back to its
      // standard environment sources.
      Properties properties = new Properties();
      if (conf.initialNamingFactory != null && !conf.initialNamingFactory.equals("")) {
         properties.put("java.naming.factory.initial", conf.initialNamingFactory);
      }
      ictx = new InitialContext(properties);
      if (ictx == null) {
         throw new NamingException( "Initial naming context for JMS is null; suspect configuration error" );
      } 
      // get the queue to talk to
      Object lookupQueue = ictx.lookup(conf.queue);
      if (!(lookupQueue instanceof Queue) || lookupQueue == null)
      {
         throw new NamingException("Lookup in initial naming context for JMS for queue " + 
            conf.queue + " failed; ");
      }
      else { // ok to cast
         queue = (Queue) lookupQueue;           
      } 
      // queue found, now find connection factory.
      Object lookupConnectionFactory = ictx.lookup(conf.connectionFactory);
      if (!(lookupConnectionFactory instanceof QueueConnectionFactory) || lookupConnectionFactory == null) {
         throw new NamingException("Lookup in initial naming context for connection factory " + 
            conf.connectionFactory + " failed; ");
      }
      else {
         queueConnectionFactory = (QueueConnectionFactory) lookupConnectionFactory;             
      }   
      // in case lookup insists on hanging onto connection...
      ictx.close();
      // all looked up, create connection and session
      queueConnection	=queueConnectionFactory.createQueueConnection();
      // A transacted session, so messages sent reach the queue only when sendMessages commits. The
      // acknowledge mode argument is ignored for transacted sessions.
      queueSession	=queueConnection.createQueueSession( true, 0 );
   
      sender = queueSession.createSender( queue );
      // The connection is started only after the sender exists, so the session is ready before
      // sendMessages first runs.
      queueConnection.start();
   }

   /**
     * Prepares for talking to the GD server by taking the server URL from
     * the configuration.
     *
     * @throws IOException if the startup is unsuccessful
     */
   public void setupGD() throws IOException, Exception 
   {
      // Called from runAdapter on its first pass and after every I/O error, so a changed server
      // URL is picked up without rebuilding the JMS connection.
      serverURL = conf.getServerURL();
   }


    /** Fetches a batch of messages from the GD server. 
      *
      * @return the GDReturn object containing the fetched messages
      * @return null if no messages could be fetched
      */
   public GDReturn getMessages() throws IOException {
      // Defaults for a first call: acknowledge "0" and start at "0", meaning no acknowledgement
      // and no known position.
      String ackSN = "0";
      String starting = "0";
      String seqNumToUse = "0";
      long cntToGet = 0;

      // After a committed batch, acknowledge its last number and start just after it. For example,
      // an ackSequenceNumber of 109 gives ackSN "109" and starting "110". Without an ack, a
      // positive sequenceNumber (for example one loaded from the status file) is used as the
      // start.
      if (ackSequenceNumber >= 0) {
         ackSN = Long.toString(ackSequenceNumber);
         starting = Long.toString(ackSequenceNumber + 1);
      }
      else if (sequenceNumber > 0) {
         starting = Long.toString(sequenceNumber);
      }

      // if we know from earlier that some are available, just ask for some
      if (knownAvailableFromSN > 0) {
         seqNumToUse = Long.toString(sequenceNumber);
         cntToGet = knownAvailableFromSN;
         sequenceNumberReadLast = sequenceNumber;
      }
      else {
         // status-only call (no messages) to learn what is available
         GDReturn rStatus = doGDGet(serverURL, starting, "0",  "5133", ackSN, ackSN, false);

         String rtnCookie = rStatus.getCookieRcvd();
         // A different cookie means the server's numbering no longer matches local state, so every
         // position is cleared. The -1 sequenceNumber then makes this same call start from the
         // first available message.
         if (!rtnCookie.equals(cookie)) {
            if (conf.getDebug()) {
               System.out.println("-- JMS Reliable Output cookie changed; old " +
               cookie + " new: " + rtnCookie);
            }
            cookie = rtnCookie;
            sequenceNumber = -1;
            sequenceNumberReadLast = -1;
            knownAvailableFromSN = -1;
            ackSequenceNumber = -1;
         }

         String firstAvailS = rStatus.getFirstAvailable();
         long firstAvail = -1;
         try {
            firstAvail = Long.valueOf(firstAvailS);
         }
         catch (NumberFormatException nfe) {
            logTrouble ("GET returned first available of " + firstAvailS);
            return null;
         }
         // A first-available value of zero or less means nothing is on offer. The null return
         // makes runAdapter pause 35 ms and poll again.
         if (firstAvail <= 0) {
            return null;
         }
         String availCntS = rStatus.getAvailableCount();
         long availCnt = -1;
         try {
            availCnt = Long.valueOf(availCntS);
         }
         catch (NumberFormatException nfe) {
            logTrouble ("GET returned available count of " + availCntS);
            return null;
         }
         if (availCnt < 0) {
            logTrouble ("GET returned negative available count of " + availCntS);
            return null;
         }
         // Last available number: firstAvail 100 with availCnt 50 gives 149. A count of zero
         // leaves lastAvail equal to firstAvail.
         long lastAvail = 0;
         if (availCnt > 0) {
            lastAvail = firstAvail + availCnt - 1;
         }
         else { // zero
            lastAvail = firstAvail;
         }
         sequenceNumberReadLast = -1;
         // With no known position, take everything available from firstAvail. For example,
         // firstAvail 100 and availCnt 50 request 50 messages starting at 100.
         if (sequenceNumber == -1) {
            if (firstAvail <= 0) {
               logTrouble ("First available is not positive " + firstAvail);
               return null;
            }
            sequenceNumberReadLast = firstAvail;
            cntToGet = availCnt;
         }
         else if (sequenceNumber > lastAvail + 1) {
            logTrouble ("Sequence number not in avail range; my SN: " + sequenceNumber +
            " firstAvail: " + firstAvail + " availCnt: " + availCnt + " lastAvail: " + lastAvail);
            return null;
         }
         else {
            // The position lies within range: sequenceNumber 120 with lastAvail 149 asks for (149
            // - 120) + 1 = 30 messages.
            sequenceNumberReadLast = sequenceNumber;
            cntToGet = (lastAvail - sequenceNumber) + 1;
         }
 
         seqNumToUse = Long.toString(sequenceNumberReadLast);
      }

      // For example, 1200 available with the default batchSize of 500 requests 500; the rest are
      // fetched later through the fast path.
      if (cntToGet > batchSize) {
         cntToGet = batchSize;
      }
      String cntToGetS = Long.toString(cntToGet);
   
      // now do the actual get of the things specified
      GDReturn rSend = doGDGet(serverURL, seqNumToUse, cntToGetS,  "500", ackSN, ackSN, true);
      String fCookie = rSend.getCookieRcvd();
      // If the cookie changed between the status call and the fetch, the fetched messages are
      // dropped and all positions are cleared, so the next call starts over from a status call.
      if (!fCookie.equals(cookie)) {
         if (conf.getDebug()) {
            System.out.println("-- JMS Reliable Output cookie changed while fetching; old " +
            cookie + " new: " + fCookie);
         }
         cookie = fCookie;
         sequenceNumber = -1;
         sequenceNumberReadLast = -1;
         knownAvailableFromSN = -1;
         ackSequenceNumber = -1;
         return null;
      }

      // validate the reply.
      String firstMsgS = rSend.getFirstMessage();
      long firstMsg = -1;
      try {
         // Long.valueOf throws NumberFormatException for a missing (null) header as well as a
         // non-numeric one, so both cases return null.
         firstMsg = Long.valueOf(firstMsgS);
      }
      catch (NumberFormatException nfe) {
         logTrouble ("GET returned first available of " + firstMsgS);
         return null;
      }
      if (firstMsg < 0) {
         logTrouble ("GET returned first available negative: " + firstMsg);
         return null;
      }
      String msgCntS = rSend.getMessageCount();
      long msgCnt = -1;
      try {
         // The count is parsed only to reject a missing or non-numeric header; its value isn't
         // otherwise used.
         msgCnt = Long.valueOf(msgCntS);
      }
      catch (NumberFormatException nfe) {
         logTrouble ("GET returned available count of " + msgCntS);
         return null;
      }
   
      return rSend;
   }
    /** 
      * Write out a file containing the current status of this
      * adapter, including the cookie and the current sequence number
      */
   public void writeStatusFile() {
      // Skips the write when neither value has changed since the last successful write.
      if ((cookie.equals(lastCookieInFile)) && (lastSNInFile == sequenceNumber)) {
         return;
      }
      try {
         String fn = statusFileName;
         File outputFile = new File(fn);
         // FileWriter replaces the file's contents. The two lines written match the order in which
         // run reads them back.
         FileWriter out = new FileWriter(outputFile);
         try {
            out.write(cookie);
            out.write("\n");
            out.write(Long.toString(sequenceNumber));
            out.write("\n");
         } finally {
            out.close();
         }
         // The remembered values are updated only after the writer has closed without error, so a
         // failed write is tried again at the next interval. Failures are logged, not thrown.
         lastCookieInFile = cookie;
         lastSNInFile = sequenceNumber;
      }
      catch (IOException ioe) {
         logIOException(ioe);
      }
   }
   /** 
     * Write messages to the JMS queue. 
     * @param tuples the messages to send; only tuples are sent
     */
   public void sendMessages(List tuples) throws IOException, JMSException {
       // An empty or null list returns without a commit.
       if (tuples == null || tuples.size() < 1) {
           return;
       }
       if (conf.getDebug()) {
          System.out.println("-- JMS Reliable Output Sending " +
          tuples.size() + " tuples at " + new Date());
          if (conf.getDebugVerbose()) {
             for (int m = 0; m < tuples.size(); ++m) {
                System.out.println("Tuple " + m + " is:" + tuples.get(m));
             }
          }
       }
       for(int m=0; m < tuples.size(); ++m) {
           Message msg = (Message)tuples.get(m);
           // Non-tuple messages are skipped here, but runAdapter still counts them through
           // allMessages when it advances the sequence number.
           if( msg instanceof Tuple ) {
               Tuple t = (Tuple)msg;
               MapMessage outMessage = queueSession.createMapMessage();
               TupleDescriptor td = t.getTupleDescriptor();
               // Each field becomes one map entry, keyed by the field's name, with the value's JMS
               // form.
               for(int i=0; i < td.getFieldCount(); i++ ) {
                    TupleFieldValue tv = t.getValueAt(i);
                    if (tv == null) {
                       // The exception escapes before the commit. runAdapter's Throwable handler
                       // logs it, waits 2222 ms and calls setupJMS, which rolls back the partial
                       // batch. sequenceNumber has not moved, so the same messages are fetched
                       // again.
                       throw new IllegalArgumentException("Null tuple field value not supported");
                    }
                    else {
                       outMessage.setObject(td.getField(i).getName(), tv.toJMSObject()); 
                    }
              }
              sender.send(outMessage);
          }
      }
      // One commit for the whole batch. runAdapter advances the sequence number only after this
      // call returns.
      queueSession.commit();
   }
     /**
      * Runs the adapter: sets up JMS, then repeatedly fetches messages from
      * the GD server and sends them to the queue, retrying after errors until
      * interrupted or a stop is requested.
      */
   public void runAdapter() 
   {
      try
      {
         // Each pass of this loop rebuilds the JMS objects, so any JMS, naming or other failure is
         // followed by a fresh setupJMS after the delay in its handler.
         while (true) {
            try {
               setupJMS();
               boolean reinit = true;
               knownAvailableFromSN = -1;
               long timeSinceLastWrite = 0;
               while(true)
               {
                  if(Thread.currentThread().isInterrupted())
                  {
                     if (conf.getDebug()) {
                        System.out.println("JMS Reliable Output Got interrupted in runAdapter 1");
                     }
                     return;
                  }
                  if(stopRequested) {
                     if (conf.getDebug()) {
                        System.out.println("JMS Reliable Output Got stopRequested in runAdapter");
                     }
                     return;
                  }
                  try
                  {
                     // After an I/O error, clearing the ack and the known count makes the next
                     // getMessages send a status call with no acknowledgement.
                     if(reinit) {
                        reinit = false;
                        setupGD();
                        ackSequenceNumber = -1;
                        knownAvailableFromSN = -1;
                     }
                     while(true)
                     {
                        if(Thread.currentThread().isInterrupted()) {
                           return;
                        }
                        if(stopRequested) {
                           if (conf.getDebug()) {
                              System.out.println("JMS Reliable Output Got stopRequested in runAdapter");
                           }
                           return;
                        }
                        GDReturn rtn = getMessages ();
                        if (rtn == null) {
                           // A null return covers empty polls, bad headers and cookie resets
                           // alike. The short sleep limits the poll rate.
                           knownAvailableFromSN = -1;
                           Thread.sleep(35);
                        }
                        else {
                           knownAvailableFromSN = -1;
                           List msgs = rtn.getMessages ();
                           List allMsgs = rtn.getAllMessages ();
                           if (msgs != null && msgs.size () > 0) {
                              sendMessages(msgs);
                              // The position advances by every message received, including
                              // negative tuples and non-tuples. For example,
                              // sequenceNumberReadLast 100 with 40 messages gives sequenceNumber
                              // 140 and ackSequenceNumber 139.
                              sequenceNumber = sequenceNumberReadLast + allMsgs.size ();
                              ackSequenceNumber = sequenceNumber - 1;
                              long afterCommit = System.currentTimeMillis();
                              timeSinceLastWrite = afterCommit - lastFileWriteTime;
                              // The status file is written at most once per interval and only
                              // after a commit. After a restart, messages committed since the last
                              // write are requested again from the older number in the file.
                              if (timeSinceLastWrite > JMSReliableAdapterConfiguration.FILEWRITEINTERVAL) {
                                 lastFileWriteTime = afterCommit;
                                 writeStatusFile();
                              }
                              // The fetch reply's available headers feed the fast path, so a
                              // backlog is drained without a status call before each batch.
                              String firstAvailS = rtn.getFirstAvailable();
                              String countAvailS = rtn.getAvailableCount();
                              long firstAvail = -1;
                              long availCnt = -1;
                              try {
                                 firstAvail = Long.valueOf(firstAvailS);
                                 availCnt = Long.valueOf(countAvailS);
                              }
                              catch (NumberFormatException nfe) {
                                 knownAvailableFromSN = -1;
                                 // Unparseable headers leave the count at -1, so the next
                                 // getMessages falls back to a status call.
                                 continue;
                              }
                              long lastAvail = firstAvail + availCnt - 1;
                              if (sequenceNumber <= lastAvail) {
                                 // For example, firstAvail 100 with availCnt 70 gives lastAvail
                                 // 169; with sequenceNumber 140, 30 messages remain and the next
                                 // fetch asks for them directly.
                                 knownAvailableFromSN = (lastAvail - sequenceNumber) + 1;
                              }
                              else {
                                 knownAvailableFromSN = -1;
                              }
                           }
                           else {
                              // Messages were received but none needed sending, such as negative
                              // tuples only. The position still moves past them without a commit.
                              if (allMsgs != null && allMsgs.size () > 0) {
                                 sequenceNumber = sequenceNumberReadLast + allMsgs.size ();
                                 ackSequenceNumber = sequenceNumber - 1;
                              }
                              knownAvailableFromSN = -1;
                              Thread.sleep(35);
                           }
                        }
                     }
                  }
                  catch (IOException ioe) {
                     logIOException(ioe);
                     if (conf.getDebug()) {
                        ioe.printStackTrace();
                     }
                     // An InterruptedException from this delay escapes to the outer handler, which
                     // restores the interrupt flag and returns.
                     errorDelay ( 1135 );
                     // Forces setupGD and a cleared ack/count state on the next pass, while
                     // keeping the JMS session already open.
                     reinit = true;
                  }
               }
            }
            catch (javax.naming.NamingException e)
            {
               if (conf.getDebug()) {
                  e.printStackTrace();
               }
               logNamingException ( e );
               try
               {
                  // The naming failure came from setupJMS, so after this wait the outer loop tries
                  // the lookups again.
                  errorDelay ( 12222 );
               }
               catch (InterruptedException intExcpt)
               {
                  if (conf.getDebug()) {
                     System.out.println("JMS Reliable Output Got interrupted in runAdapter 2");
                  }
                  // The interrupt flag is restored so run's next sleep throws at once and run
                  // ends, instead of restarting the adapter.
                  Thread.currentThread().interrupt();
                  return;
               }
            }
            catch (JMSException e)
            {
               if (conf.getDebug()) {
                  e.printStackTrace();
               }
               logJMSException( e );
               try
               {
                  errorDelay ( 13222 );
               }
               catch (InterruptedException intExcpt)
               {
                  if (conf.getDebug()) {
                     System.out.println("JMS Reliable Output Got interrupted in runAdapter 3");
                  }
                  Thread.currentThread().interrupt();
                  return;
               }
            }
            catch (ThreadDeath td) { throw td; }
            catch (InterruptedException intExcpt) {
               if (conf.getDebug()) {
                  System.out.println("JMS Reliable Output Got interrupted in runAdapter 4");
               }
               Thread.currentThread().interrupt();
               return;
            }
            catch (Throwable t) 
            {
               // Also reached by unchecked exceptions such as the IllegalArgumentException from
               // sendMessages. They are reported through the JMS logger, and the vendor error part
               // is left empty.
               logJMSException( t );
               try
               {
                  errorDelay ( 2222 );
               }
               catch (InterruptedException intExcpt)
               {
                  if (conf.getDebug()) {
                     System.out.println("JMS Reliable Output Got interrupted in runAdapter 5");
                  }
                  Thread.currentThread().interrupt();
                  return;
               }
            }
         }
      }
      catch(Throwable e)
      {
         // Only ThreadDeath or an unchecked exception thrown from a handler gets here. It is
         // rethrown unchanged to run, which logs it or rethrows ThreadDeath.
         throw e;
      }
   }
   
   /**
     * Catches a <code>JMSException</code> and  handles it by reporting it.
     *
     * @param t the exception that is to be handled.
   */
   private void logJMSException(Throwable t)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("JMSReliableOutputAdapter error: ");
      sb.append("JMSException: ");
      sb.append(t.getMessage());
      sb.append(" VendorError: ");
      // The vendor error code exists only on JMSException; for other throwables that part of the
      // message is left blank.
      if(t instanceof JMSException) {
         sb.append(((JMSException)t).getErrorCode());
      }
      Throwable inner = t.getCause();
      if(inner != null)
      {
         sb.append(" Cause: ");
         sb.append(inner.getMessage());
         sb.append("  ");
      }
      conf.log(sb.toString(), t);
   }

   
   /**
   * Catches a <code> NamingException</code> and  handles it by reporting it.
   *
   * @param ex the exception that is to be handled.
   */
   private void logNamingException(NamingException ex)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("JMSReliableOutputAdapter error: ");
      sb.append("NamingException: ");
      sb.append(ex.getMessage());
      sb.append(" Resolved name: ");
      // Adds how far the name lookup got, which tells a bad queue name apart from a bad connection
      // factory name.
      sb.append(ex.getResolvedName());
      sb.append(" Remaining name: ");
      sb.append(ex.getRemainingName());
      Throwable inner = ex.getCause();
      if(inner != null)
      {
         sb.append(" Cause: ");
         sb.append(inner.getMessage());
         sb.append("  ");
      }
      conf.log(sb.toString(), ex);
   }
   
   
   /**
   * Catches an <code> IOException</code> and handles it by reporting it.
   *
   * @param ex the exception to be handled.
   */
   private void logIOException( IOException ex )
   {
      StringBuffer sb = new StringBuffer();
      sb.append("JMSReliableOutputAdapter error: ");
      sb.append("I/O Exception: ");
      sb.append(ex.getMessage());
      Throwable inner = ex.getCause();
      if(inner != null)
      {
         sb.append(" Cause: ");
         sb.append(inner.getMessage());
         sb.append("  ");
      }
      conf.log(sb.toString(), ex);
   }

   /**
     * 
     * @param trouble
     * Used to log some sort of trouble
   */
   private void logTrouble(String trouble )
   {
      StringBuffer sb = new StringBuffer();
      sb.append("JMSReliableOutputAdapter trouble: ");
      sb.append(trouble);
      // Logged without a throwable; used for reply headers that failed validation in getMessages.
      conf.log(sb.toString());
  }

    /**  Issue an HTTP get call to the server and return the interesting parts
      *  of the reply: the first message, the message count, first available,
      *  available count, cookie received and, if expected, the messages.
      * @param url 
      * @param startingAt
      * @param atMost 
      * @param timeout
      * @param ackRcvd 
      * @param ackProc
      * @param expectMessages whether to read messages from the reply body
      * @return a GDReturn object containing the desired results. 
      * @throws IOException if the call fails or the status is not 200
    */
   private GDReturn doGDGet(URL url, String startingAt, String atMost,  String timeout,
   String ackRcvd, String ackProc, boolean expectMessages) 
   throws IOException { 
      // onePingOnly is true when this call and the previous one both start at "0". For example,
      // repeated status polls on an idle server print the request only once. It affects only debug
      // output.
      boolean onePingOnly = false;
      long before = System.currentTimeMillis();

      if (startingAt.equals("0")) {
         if (lastCallAPing) {
            onePingOnly = true;
         }
         else {
            lastCallAPing = true;
         }
      }
      else {
         lastCallAPing = false;
      }
      // validate protocol
      String protocol = url.getProtocol();
      // Every request made through this method is refused unless the URL's protocol passes the
      // http check.
      if (!SecuritySettings.isHttp(protocol)) {
         throw new IOException("not http protocol");
      }
      
      HttpURLConnection httpUrlConn = (HttpURLConnection)url.openConnection();
      // Let the run-time system (RTS) manage any input and output streams
      // necessary to connect to this resource
      httpUrlConn.setRequestMethod("GET");
      httpUrlConn.setDoInput(true);
      httpUrlConn.setDoOutput(true);
      httpUrlConn.setUseCaches(false);

      // Credentials are sent as headers only when a username is configured.
      if (conf.username != null && conf.username.length() > 0) {
         httpUrlConn.addRequestProperty(X_C8_USERNAME, conf.username);  
         httpUrlConn.addRequestProperty(X_C8_PASSWORD, conf.password);
      }
      // The request parameters travel as request headers, not in the URL. A null parameter is left
      // out.
      if (startingAt != null) {
         httpUrlConn.setRequestProperty(X_C8_RQ_STARTING_AT, startingAt);
      }
      if (atMost != null) {
         httpUrlConn.setRequestProperty(X_C8_RQ_AT_MOST, atMost);
      }
      if (timeout != null) {
         httpUrlConn.setRequestProperty(X_C8_RQ_TIMEOUT, timeout);
      }
      if (ackRcvd != null) {
         httpUrlConn.setRequestProperty(X_C8_RQ_ACKNOWLEDGE_RECEIVED, ackRcvd);
      }
      if (ackProc != null) {
         httpUrlConn.setRequestProperty(X_C8_RQ_ACKNOWLEDGE_PROCESSED, ackProc);
      }
      if (cookie != null) {
         httpUrlConn.setRequestProperty(X_C8_RQ_COOKIE, cookie);
      }
      if (conf.getDebug() && !onePingOnly) {
         System.out.println("JMS Reliable Output doing GET call with URL: " + url +
         " startingAt: " + startingAt + " atMost: " + atMost +
         " timeout: " + timeout + " ackRcvd: " + ackRcvd +
         " ackProc: " + ackProc);
      }

      // getResponseCode sends the request and blocks until the status line arrives.
      int code = httpUrlConn.getResponseCode();
      long after = System.currentTimeMillis();
      long duration = after - before;

      // Any status other than 200 becomes an IOException. runAdapter answers it with a delay and a
      // reinit.
      if (code != 200) {
         httpUrlConn.disconnect();
         throw new IOException ( "Did not get 200 status on HTTP call, got " +
         code );
      }  

      String firstMessage = null;
      String messageCount = null;
      String firstAvailable = null;
      String availableCount = null;
      String cookieRcvd = null;
      if (conf.getDebug()) {
         System.out.println("JMS Reliable Output Got reply with content length " + httpUrlConn.getContentLength() +
         " duration " + duration + " at " + new Date());
      }
      String headers = "";
      for (int fld = 0 ; ; ++fld) {
         String key = httpUrlConn.getHeaderFieldKey(fld);
         if (key == null) {
            // field 0 is the status line and has no key; a missing key later ends the headers
            if (fld != 0) {
               break;
            }
            else {
               continue;
            }
         }
         String val = httpUrlConn.getHeaderField(fld);
         if (conf.getDebug()) {
            headers =  headers + "(" + key + "= " + val + "), ";
         }
         // Header names are matched exactly, with case-sensitive equals. If a header repeats, its
         // last value wins. A header that is missing leaves its field null.
         if (key.equals(X_C8_RQ_FIRST_MESSAGE)) {
            firstMessage = val;
         }
         else if (key.equals(X_C8_RQ_MESSAGE_COUNT)) {
            messageCount = val;
         }
         else if (key.equals(X_C8_RQ_FIRST_AVAILABLE)) {
            firstAvailable = val;
         }
         else if (key.equals(X_C8_RQ_AVAILABLE_COUNT)) {
            availableCount = val;
         }
         else if (key.equals(X_C8_RQ_COOKIE)) {
            cookieRcvd = val;
         }
      }
      
      if (conf.getDebug() && headers.length() > 2) {
         // Drops the trailing ", " left after the last header entry.
         headers = headers.substring(0, headers.length()-2);
         System.out.println("JMS Reliable Output headers: " + headers);
      }

      List msgs = null;
      List allMsgs = null;

      if (expectMessages ) {
         InputStream inStream = httpUrlConn.getInputStream();
         // The body is parsed against the stream's tuple descriptor from the configuration.
         TupleDescriptor td = conf.getStreamTD();

         StreamConnector connector = new StreamConnector(inStream);
         Logger logger = LoggerKeeper.getLogger();
         TupleReceiver rcvr = new TupleReceiver(connector, td);

         msgs = new ArrayList();
         allMsgs = new ArrayList();

         // got the receiver in place, now read it til all done.
         boolean done = false;
         while (!done) {
            try {
               // let receiver figure out when there's no more to read
               Message t = rcvr.receive();
               allMsgs.add(t);
               if (t instanceof Tuple) {
                  Tuple tup = (Tuple) t;
                  // Negative tuples go only into the full list, so they advance the position but
                  // are never sent to the queue.
                  if (!tup.isNegative()) {
                     msgs.add(t);
                  }
               }
            }
            catch ( EOFException e) { 
               // need this to get out of parsing loop at EOF
               done = true; 
            }
            catch (InterruptedIOException e) { 
               // need this when interrupting the thread
               done = true;
            }
            catch (Throwable e) {
               logger.log("JMS Reliable Output Exception receiving/processing message: " + e,e);
               done = true;
            }
         }
         inStream.close();
      }
      else {
         // For a status-only call the body is closed without being read.
         httpUrlConn.getInputStream().close();
      }

      // Fields whose headers were absent are passed on as null; the message lists are null unless
      // expectMessages was set.
      GDReturn rtn = new GDReturn(firstMessage, messageCount, firstAvailable,
         availableCount, cookieRcvd, msgs, allMsgs);
      return rtn;
   }

   /* Tries one connection to the server and prints the reply.
    */
   public void tryOne() {
      // A one-off diagnostic request with fixed parameters: start "0", at most "1", the default
      // cookie and no credentials. It prints the status, headers and body and changes none of the
      // adapter's state.
      try {
         HttpURLConnection httpUrlConn = (HttpURLConnection)serverURL.openConnection();
         httpUrlConn.setRequestMethod("GET");
         httpUrlConn.setDoInput(true);
         httpUrlConn.setDoOutput(true);
         httpUrlConn.setUseCaches(false);
         httpUrlConn.setRequestProperty(X_C8_RQ_STARTING_AT, "0");
         httpUrlConn.setRequestProperty(X_C8_RQ_AT_MOST, "1");
         httpUrlConn.setRequestProperty(X_C8_RQ_TIMEOUT, "5000");
         httpUrlConn.setRequestProperty(X_C8_RQ_ACKNOWLEDGE_RECEIVED, "0");
         httpUrlConn.setRequestProperty(X_C8_RQ_ACKNOWLEDGE_PROCESSED, "0");
         httpUrlConn.setRequestProperty(X_C8_RQ_COOKIE, "42");
         httpUrlConn.setRequestMethod("GET");

         System.out.println("About to issue HTTP GET ");
         int code = httpUrlConn.getResponseCode();

         System.out.println("got return code of " + code);
         int len = httpUrlConn.getContentLength();
         System.out.println("got length code of " + len);
         for (int fld = 0 ; ; ++fld) {
            String key = httpUrlConn.getHeaderFieldKey(fld);
            if (key == null) {
               // field 0 is the status line and has no key; a missing key later ends the headers
               if (fld != 0) {
                  break;
               }
               else {
                  continue;
               }
            }
            String val = httpUrlConn.getHeaderField(fld);
            System.out.println("header field " + fld + " has key " + key +
            " and value " + val);
         }


         BufferedReader input =
            new BufferedReader
            (new InputStreamReader
            (httpUrlConn.getInputStream()));

         String str;

         // Prints the body line by line until end of stream. Any failure, including a non-200
         // status raised by getInputStream, is printed rather than thrown.
         while (null != ((str = input.readLine())))
         {
            System.out.println(str);
         }

         input.close ();
      }
      catch (Throwable t) {
         t.printStackTrace();
      }
   }

}
