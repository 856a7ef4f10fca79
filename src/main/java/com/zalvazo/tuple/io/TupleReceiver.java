package com.zalvazo.tuple.io;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.descriptor.TupleDescriptorIO;
import com.zalvazo.tuple.impl.MessageFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * This class receives tuples over a connector. If the connector stream dies,
 * it tries again.
 *
 * The magic number system ensures synchronization even if there is a social
 * behavior mismatch as to how the client/transmiter is supposed to act.
 *
 * Every call to receive() declares that:
 *
 * + The previous message was accepted
 * + A new message neeeds to be synchronized with.
 *
 * To this end, receive() invokes getInputStream() as necessary:
 *
 * + If the previous message was accepted:
 *      + DONT if last message had errors
 *      + DO it if the last message read well.
 *
 * + If the next message cant be read:
 *      + DONT if last message read well.
 *      + DO it if last message had errors
 *
 *
 * </pre>
 */
public class TupleReceiver
{
  /**
   * Maximum message size that the subscription can accept. A -1 value
   * means don't worry about the message size (accept any message size).
   */
  public static final long maxMessageSizeToAccept
    = Long.getLong ("c8.maxMessageSizeToAccept", 1024 * 1024);

  private Connector connector;

  public Message receive()
        throws IOException
  {
    boolean ok = false;
    DataInput di = null;

    try
    {
      if (is == null)
      {
        // Disconnects first so a stream left corrupt by an earlier error is dropped before a new
        // one opens.
        connector.disconnect(); // make sure we are disconnected, lest
        // we are handling the case of corruption.
        connector.connect();
        is = connector.getInputStream();
        // A new connection sends its own descriptor, so the one read earlier is forgotten.
        td = null;
      }
      di = new DataInputStream (is);
      int magicStart = di.readInt();
      int length = di.readInt();
      
      // The length counts the two magic ints and itself; -1 or 0 in maxMessageSizeToAccept
      // switches the limit off.
      if (maxMessageSizeToAccept > 0 && length > maxMessageSizeToAccept)
        throw (new IOException ("Invalid length given or message too long"));
      
      // A length of 20 leaves 8 payload bytes; 12 or less gives a null payload.
      length -= 12; // magicStart + magicEnd + length
      byte[] ary = null;

      if (length > 0)
      {
        ary = new byte[length];
        di.readFully(ary);
      }

      int magicEnd = di.readInt();

      if (magicEnd != magicStart)
      {
        throw new IOException("Invalid message received: magic numbers don't match");
      }

      Message ret = null;

      // A descriptor message is accepted only once per connection, and must match the descriptor
      // given at construction when one was given.
      if (magicStart == TupleDescriptor.MAGIC_NUMBER)
      {
        if (td != null)
        {
          throw new IOException("Protocol error: gratuitous tuple descriptor encountered");
        }

        td = TupleDescriptorIO.readFromStream(new ByteArrayInputStream(ary), false);

        if (refTd != null)
        {
          if (refTd.equals(td))
          {
            // succesfully read in tuple descriptor
          }
          else
          {
            // bad tuple descriptor
            throw new IOException("Expected and actual tuple descriptors don't match");
          }
        }

        ok = true;
        // A descriptor is not a result; receive recurses to read the data message that follows.
        return receive();
      }

      ret = MessageFactory.make(td, magicStart, ary);
      ok = true;
      return ret;
    }
    finally
    {
      // Any failure drops the stream, so the next call reconnects rather than reading from the
      // middle of a broken message.
      if (!ok)
      {
        is = null;
      }
    }
  }

  private InputStream is = null;
  private TupleDescriptor td = null, refTd = null;

  public TupleReceiver(
    Connector connector,
    TupleDescriptor td)
  {
    this.connector = connector;
    this.refTd = td;
    this.td = td;
  }
}
