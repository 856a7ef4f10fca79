package com.zalvazo.tuple.io;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.stream.MessageConsumer;
import com.zalvazo.util.Logger;
import com.zalvazo.util.LoggerKeeper;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * This is an internal class, and should not be used.
 *
 * This class runs autonomously receiving incoming tuples off a data input
 * stream.
 *
 * It will sort-of-do the magic numbers to get synchronized if things go wrong.
 *
 * The original stream that contains all of the tuples should be at the
 * beginning (e.g., right after reading the tuple descriptor).
 *
 * Tuples are emitted one at a time.
 * </pre>
 */
public class TupleReceiverDriver
      extends Thread
{
  private Connector connector;

  private MessageConsumer consumer;
  private TupleDescriptor td;

  public void run()
  {
    Logger logger = LoggerKeeper.getLogger();

    TupleReceiver rcvr = new TupleReceiver(connector, td);

    long timeout = 0;
    int retry = 0;

    // Stops when interrupt sets done, or on an interrupted sleep or read.
    while (!done && !isInterrupted())
    {
      try
      {
        if (timeout > 0)
        {
          sleep(timeout);
        }

        Message t = rcvr.receive();

        consumer.consume(t);
        timeout = 0;
        continue;
      }
      catch (InterruptedException ie)
      {
        break;
      }
      catch (InterruptedIOException ie)
      {
        break;
      }
      catch (Throwable t)
      {
        // Only every third EOF or FileNotFound in a row goes unlogged and just counts up; other
        // errors log and reset the count.
        if (retry > 0 && (retry % 3) == 0 && (t instanceof EOFException || t instanceof
          FileNotFoundException))
        {
          retry++;
        }
        else
        {
          retry = 0;

          logger.log("Exception receiving/processing message: " + t, t);
        }

        // try again later, with a growing delay capped at 5 seconds

        if (timeout < 5000)
        {
          // Delay grows by 500 ms per failure up to 5000 ms, and returns to 0 after the next good
          // message.
          timeout += 500;
        }

        continue;
      }
    }
  }

  public TupleReceiverDriver(
    Connector connector,
    MessageConsumer consumer,
    TupleDescriptor td)
  {
    this.connector = connector;
    this.consumer = consumer;
    this.td = td;
  }

  public void interrupt()
  {
    done = true;
    // Disconnecting unblocks a read waiting in receive, which a thread interrupt alone might not.
    connector.disconnect();
    super.interrupt();
  }

  private boolean done = false;
}
