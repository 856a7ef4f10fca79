package com.zalvazo.tuple.io;

import com.zalvazo.toolbox.Credentials;
import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.stream.MessageConsumer;
import com.zalvazo.tuple.stream.MessageProcessor;
import com.zalvazo.tuple.stream.MessageProcessorDispatcher;
import com.zalvazo.tuple.stream.Subscription;

import java.net.URL;
import java.util.LinkedList;
import java.util.Map;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * Implementation of Subscription.  This is an internal class. Don't use it.
 *
 * </pre>
 */
public class SubscriptionImpl
      implements Subscription
{
  private TupleReceiverDriver rxDriver = null;
  private LinkedList q = new LinkedList();
  private URL url;
  private final Object lock = new Object();
  /**
   * A subscription is locked to raw messages or map rows by its first read; accessed records that
   * the choice has been made.
   */
  private boolean rawAccess = false,
        accessed = false,
        ignoreTracerMessages = true;
  /**
   * -1 until the connector reports a response code.
   */
  private volatile int lastResponse = -1;
  private Credentials credentials = null;

  /**
   * Gets whether access is allowed.
   *
   * @return True if the access is denied false otherwise.  
   */
  public boolean getAccessDenied ()
  {
    return (lastResponse == ResponseConsumer.ACCESS_DENIED);
  }
  
  /**
   * Gets the next message from the subscription, blocking until a message is
   * available.
   *
   * @return the next message, or possibly null if no more messages can ever
   * be delivered.
   * @throws InterruptedException if the subscription is ended while blocking,
   * or the underlying thread factory has decided to terminate the thread.
   */
  public Message getNextMessage()
        throws InterruptedException
  {
    return getNextMessage(-1);
  }

  /**
   * Gets the next message from the subscription, blocking until a message is
   * available.
   *
   * @param timeout the number of milliseconds to block. If exhausted, this
   * method returns null. If set to 0, the requirement becomes non-blocking.
   * If set to -1, the method blocks until a message arrives or the subscription is dropped.
   * @throws InterruptedException if the subscription is dropped or the thread is interrupted.
   * @return the next message, or null if no more messages can ever be
   * delivered, or a timeout occurred.
   * @see #getNextMessage()
   */
  public Message getNextMessage(
    long timeout)
        throws InterruptedException
  {
    return getNextMessageInternal(true, timeout);
  }

  /**
   * Processes (e.g.: dispatches) the next incoming message using the given
   * {@link MessageProcessor} object. This method will block until either an
   * incoming message arrives, or subscription is dropped.
   *
   * @param proc The processor that will process the next incoming message
   * @return true if a message was processed (e.g.: there were pending
   * messages).
   * @see #getNextMessage()
   * @throws InterruptedException if subscription is dropped.
   */
  public boolean processNextMessage(
    MessageProcessor proc)
        throws InterruptedException
  {
    return processNextMessage(proc, -1);
  }

  /**
   * Same as {@link #processNextMessage(MessageProcessor)}, but a timeout period
   *  (in ms) must be specified. If timeout expires, then the processor is not invoked.
   *
   * @param proc The processor that will process the next incoming message, if
   * available.
   * @param timeoutMs number of milliseconds to wait for messages.
   * @see #getNextMessage(long)
   * @see #processNextMessage(MessageProcessor)
   * @throws InterruptedException if subscription is dropped.
   * @return true if a message was processed (e.g.: there was a pending or
   * incoming message).
   * @see #processNextMessage(MessageProcessor) 
   */
  public boolean processNextMessage(
    MessageProcessor proc,
    long timeoutMs)
        throws InterruptedException
  {
    Message m = getNextMessage(timeoutMs);

    if (m == null)
    {
      return false;
    }

    MessageProcessorDispatcher.dispatch(m, proc);
    return true;
  }

  /**
   * Queued messages are returned even after disconnect has run, and before the mode check, so a
   * pending message never trips the mixing rule.
   */
  private Message getNextMessageInternal(
    boolean raw,
    long timeout)
        throws InterruptedException
  {
    synchronized (lock)
    {
      if (q.isEmpty() == false)
      {
        return (Message)q.removeFirst();
      }

      // Clears the interrupt flag and turns it into InterruptedException before any wait.
      if (Thread.interrupted())
      {
        throw new InterruptedException();
      }

      if (accessed)
      {
        if (rawAccess != raw)
        {
          throw new IllegalStateException (
            "Subscription must be accessed either by raw messages or " +
            "messages converted to maps. Mixing the two modes is not allowed");
        }
      }
      else
      {
        accessed = true;
        rawAccess = raw;
      }

      // A null driver means disconnect has run; waiting would never end, so this is reported as an
      // interrupt.
      if (rxDriver == null)
      {
        throw new InterruptedException();
      }

      if (q.isEmpty())
      {
        // A timeout of 0 is a poll and never waits.
        if (timeout == 0)
        {
          return null;
        }

        if (timeout < 0)
        {
          // Waits until a message arrives or disconnect clears the driver; a wake with neither,
          // from another reader taking the message or a spurious wakeup, waits again.
          while (q.isEmpty() && rxDriver != null)
          {
            lock.wait();
          }
        }
        else
        {
          lock.wait(timeout);
        }
      }

      // Empty after the wait means a timeout, a disconnect or a spurious wakeup; all return null.
      if (q.isEmpty())
      {
        return null;
      }
      else
      {
        return (Message)q.removeFirst();
      }
    }
  }

  /**
   * Returns true if there are any pending messages to be consumed, and the
   * subscription is not dropped.
   */
  public boolean hasMessagesPending()
  {
    synchronized (lock)
    {
      return rxDriver != null && q.isEmpty() == false;
    }
  }

  /**
   * Returns the next incoming message, blocking until the a message is
   * available (or the subscription is dropped).
   *
   * Messages may be converted to strings using the values
   * contained anywhere within the message.
   *
   * This method provides backward compatibility with XMLTupleSubscriber.
   *
   * @return A Map of key values pairs, each key being the name
   * of the field, the value being the contents of that field.
   * @throws InterruptedException if the subscription is ended while blocking.
   */
  public Map getNextRowAsMap()
        throws InterruptedException
  {
    return getNextRowAsMap(-1);
  }

  /**
   * Same as {@link #getNextRowAsMap()} but with a specific timeout.
   *
   * This method provides backward compatibility with XMLTupleSubscriber.
   *
   * @param timeout the number of milliseconds to block. If exhausted, this
   * method returns null. If set to 0, the requirement becomes non-blocking.
   * If set to -1, the method blocks until a message arrives or the subscription is dropped.
   * @throws InterruptedException if the subscription is dropped or the thread is interrupted.
   * @return A map containing the data drom the next message, or null if
   * timeout was reached, or a <code>Tuple</code> was not read.
   */
  public Map getNextRowAsMap(
    long timeout)
        throws InterruptedException
  {
    // Holds the lock across the loop so the bundle contents pushed back to the front stay ahead of
    // newly arriving messages.
    synchronized (lock)
    {
      for (;;)
      {
        Message m = getNextMessageInternal(false, timeout);

        if (m == null)
        {
          return null;
        }

        if (m instanceof Tuple)
        {
          Tuple t = (Tuple)m;

          // Negative tuples have no row to report and are skipped.
          if (t.isNegative())
          {
            continue;
          }

          return t.getValuesAsStrings();
        }
        else
        if (m instanceof MessageBundle)
        {
          MessageBundle b = (MessageBundle)m;
          // A bundle is flattened in place; the next pass reads its first message. Other message
          // kinds are dropped.
          q.addAll(0, b.getMessages());
        }
      }
    }
  }

  /**
   * Constructor
   *
   * @param includeTracerMessages set to true to ask the server to send a trace of messages, or false otherwise.
   * @param url The url of the server to subscribe to.
   * @param creds The credentials to authenticate as.
   */
  public SubscriptionImpl(
    URL url,
    Credentials creds,
    boolean includeTracerMessages)
  {
    this.url = url;
    ignoreTracerMessages = !includeTracerMessages;
    this.credentials = creds;
    connect();
  }

  private void connect()
  {
    synchronized (lock)
    {
      // connect runs only from the constructor, so the driver is always still null here.
      assert rxDriver == null;
      rxDriver = new TupleReceiverDriver (
        URLConnector.newConnectorForReceiving (
          url,
          credentials, 
          new ResponseConsumer()
          { // response code consumer
            public void consume(
              int response)
            {
              // Written by the receiver thread without the lock; the field is volatile so readers see it.
              lastResponse = response;
            }
          }),
            new MessageConsumer()
            { // message consumer
              public void consume(
                Message t)
                    throws Exception
              {
                acceptMessage(t);
              }
            },
            null);
      // The driver thread is started under the lock, so its first acceptMessage waits until
      // connect returns.
      rxDriver.start();
    }
  }

  /**
   * Disconnects the subscription. Called when the client has received the
   * subscription object, but does not wish to consume anymore messages.
   *
   * This call never fails.
   */
  public void disconnect()
  {
    TupleReceiverDriver drvr = null;
    synchronized (lock)
    {
      // Kept so the join below can run after the lock is released; joining while holding it would
      // block acceptMessage and could stall the thread being joined.
      drvr = rxDriver;

      if (rxDriver != null)
      {
        rxDriver.interrupt();
      }

      // Cleared under the lock so waiting readers woken below see null and throw
      // InterruptedException.
      rxDriver = null;
      q.clear();
      lock.notifyAll(); // wakeup any sleepers, and let them terminate
    }

    if (drvr != null)
    {
      try
      {
        // Waits at most 30 seconds for the receiver thread to finish.
        drvr.join(30000);
      }
      catch (InterruptedException i)
      {
        // interrupted, such is life
      }
    }
  }

  /**
   * Invoked when a message is received
   */
  private void acceptMessage(
    Message t)
        throws Exception
  {
    synchronized (lock)
    {
      // Tracer messages are dropped unless the constructor asked for them.
      if (ignoreTracerMessages && t instanceof TracerMessage)
      {
        return;
      }

      q.add(t);
      lock.notifyAll();
    }
  }
}
