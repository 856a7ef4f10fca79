package com.zalvazo.tuple.io;

import com.zalvazo.toolbox.Credentials;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.stream.Publisher;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * This is an internal class.  Don't use it.
 *
 * It is is the implementation class for creation of a publisher that 
 * supports all of tuple serialization and XML Message serialization.
 *
 * </pre>
 */
public class PublisherImpl
      implements Publisher
{

  private TupleTransmitter xmtr = null; // this one does IO
  private TupleTransmitterXml xmtrXml = null; // this one, only with Messages
  private boolean xmlFormat;
  private boolean aborted = false;

  /**
   * Reused for each single send so sendMessage avoids allocating a list; the monitor keeps two
   * threads from sharing it.
   */
  private ArrayList oneSlotList = new ArrayList (1);
  private int maxReconnectCount = 0;
  private int maxQueueSize = 0;
  private Credentials credentials = 
        new Credentials ("", "");

  /**
   * Gets whether access is allowed.
   *
   * @return True if the access is denied false otherwise.  
   */
  public synchronized boolean getAccessDenied ()
  {
    // Exactly one of the two transmitters is set by the constructor, and disconnect clears both,
    // so after disconnect this reports false.
    if (xmlFormat)
      return xmtrXml != null && xmtrXml.getAccessDenied ();
    else
      return xmtr != null && xmtr.getAccessDenied ();
  }
  
  /**
   * Creates a publisher sending either XML or binary messages to the given url.
   */
  public PublisherImpl(
    URL url, 
    Credentials creds, 
    boolean xml)
  {
    xmlFormat = xml;
    if (xmlFormat)
    {
      xmtrXml = new TupleTransmitterXml 
            (URLConnector.newConnectorForSendingXML (url, creds));
    }
    else
    {
      xmtr = new TupleTransmitter (
       URLConnector.newConnectorForSending (url, creds));
    }
    // A null creds leaves the default empty-name credentials in place.
    if (creds != null)
      this.credentials = creds;
  }

  /**
   * Disconnects the inner drivers, aborting any transmission.
   */
  public synchronized void disconnect()
  {
    // Set before the transmitters are released so later sends return early instead of reaching a
    // null transmitter.
    aborted = true;
    if (xmtr != null)
    {
      xmtr.abort ();
      xmtr = null;
    }
    if (xmtrXml != null)
    {
      xmtrXml.abort ();
      xmtrXml = null;
    }
  }

  public synchronized void sendMessage(
    Message msg)
        throws MaxQueueSizeExceededException,
               MaxReconnectCountExceededException
  {
    if (aborted)
    {
      // publisher was disconnected; messages are silently dropped
      return;
    }
    
    oneSlotList.clear ();
    oneSlotList.add (msg);
    this.sendMessages (oneSlotList);
  }

  public synchronized void sendMessages(
    List msgs)
        throws MaxReconnectCountExceededException,
               MaxQueueSizeExceededException
  {
    if (aborted)
    {
      // publisher was disconnected; messages are silently dropped
      return;
    }
      
    try
    {
      Iterator ii = msgs.iterator ();
      while (ii.hasNext ())
      {
        Message msg = (Message)ii.next ();
        // In binary mode the whole list is checked first, so one XML-only message rejects the
        // batch before any of it is sent.
        if (xmlFormat == false && msg.isCompatibleWithBinaryFormat () == false)
        {
          throw (new IllegalArgumentException ("Given message may only be serialized with XML"));
        }
        else
        {
          try
          {
            // In binary mode this loop only validates; the list is passed whole to sendTuples
            // after it.
            if (xmtr != null) // binary messages are sent all at once with xmtr below
                  continue;
            // In XML mode messages go out one at a time; an IOException on one stops the batch
            // and reaches the caller as a failure to connect.
            if (xmtrXml != null)
               xmtrXml.sendMessage (msg);
          
          }
          catch (java.io.IOException e)
          {
            throw new MaxReconnectCountExceededException (e);
          }
        }
      }
      
      if (xmtr != null && (! msgs.isEmpty ()))
      {
        xmtr.sendTuples (msgs);
      }
      
    }
    catch (MaxReconnectCountExceededException e)
    {
      // The original exception is replaced, so its cause and message are lost; after a reconnect
      // limit is passed the publisher is not usable.
      throw (new MaxReconnectCountExceededException 
        ("Could not connect to destination: publisher " +
         "aborted. Please create another publisher in order to continue."));
    }
    catch (MaxQueueSizeExceededException e)
    {
      // Unlike the reconnect case, the publisher stays usable and the caller may retry.
      throw (new MaxQueueSizeExceededException 
        ("Maximum queue size exceeded; network may be " +
         "down or the publishing rate is too high. Please, retry " +
         "your method call later."));
    }
  }

  public synchronized void flush() 
    throws IOException
  {
    // Only the binary transmitter is flushed; in XML mode this does nothing.
    if (xmtr != null)
      xmtr.flush ();
  }

  public synchronized int getNumberOfMessagesInQueue()
  {
    if (xmtr != null)
      return xmtr.getNumberOfPendingMessages();
    if (xmtrXml != null)
      return xmtrXml.getNumberOfPendingMessages ();
    return 0;
  }

  public synchronized int getMaxReconnectCount()
  {
    return maxReconnectCount;
  }

  public synchronized void setMaxReconnectCount(
    int sz)
  {
    // The value is stored even when no transmitter exists, so the getter still reports it after
    // disconnect.
    maxReconnectCount = sz;
    if (xmtr != null)
      xmtr.setMaxReconnectCount(sz);
    else
    if (xmtrXml != null)
      xmtrXml.setMaxReconnectCount (sz);
  }

  public synchronized int getMaxQueueSize()
  {
    return maxQueueSize;
  }

  public synchronized void setMaxQueueSize(
    int sz)
  {
    maxQueueSize = sz;
    if (xmtr != null)
      xmtr.setMaxQueueSize(sz);
    else
    if (xmtrXml != null)
      xmtrXml.setMaxQueueSize (sz);
  }
}
