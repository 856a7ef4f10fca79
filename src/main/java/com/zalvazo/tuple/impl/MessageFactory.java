/*
 * Builds every concrete message type and decodes binary frames. make picks a blank message by its
 * magic, gives it timestamp zero, and lets that message's fromArray fill it from the frame body.
 * Bundles take the same route and call back into make for each nested frame. The random-tuple
 * helpers share one seeded generator.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MessageFactory {
  public static Tuple makeRandomTuple(TupleDescriptor td, Timestamp ts) {
    Tuple ret = newTuple(td, ts);
    return randomizeTuple(ret);
  }
  private static Tuple randomizeTuple(Tuple t) {
  	TupleDescriptor td = t.getTupleDescriptor();
  	// The generator lock is held for the whole tuple, so one tuple's field values come from a
  	// consecutive run of the generator.
  	synchronized(generator) {
  	  for (int i = 0; i < td.getFieldCount(); ++i) {
  	  	t.setValueAt(i, td.getField(i).makeRandomValue(generator));
  	  }
  	}
  	return t;
  }
  /**
   * ary is the body between a frame's length and its closing magic. Only tuples require td;
   * bundles pass it on to their nested messages. Unknown magics raise IOException.
   */
  public static Message make(TupleDescriptor td, int magic, byte[] ary)
      throws IOException {
    Message ret = null;
    switch (magic) {
      case TracerMessage.MAGIC_NUMBER:
        ret = newTracerMessage(Timestamp.newInstanceFromMicroSeconds(0));
        break;
      case Tuple.MAGIC_NUMBER:
        if (null == td) {
          throw new IOException("Tuple received before a tuple descriptor is known");
        }
        ret = newTuple(td, Timestamp.newInstanceFromMicroSeconds(0));
        break;
      case ResetTuple.MAGIC_NUMBER:
        ret = newResetTuple(Timestamp.newInstanceFromMicroSeconds(0));
        break;
      case MessageBundle.MAGIC_NUMBER:
        ret = newBundle(td, Timestamp.newInstanceFromMicroSeconds(0));
        break;
      default:
        throw new IOException("Unrecognized message type:" + magic);
    }
    // For every type shown except the bundle, fromArray reads the real timestamp from the body. A
    // bundle's zero timestamp is instead replaced by its first message's timestamp.
    ret.fromArray(ary);
    return ret;
  }
  /**
   * Seeded from the wall clock in milliseconds, so runs started at different milliseconds produce
   * different sequences.
   */
  private static Random generator = new Random(System.currentTimeMillis());
  public static Tuple makeRandomTuple(TupleDescriptor td) {
  	return makeRandomTuple(td, Timestamp.currentTimestamp());
  }
  public static ResetTuple newResetTuple(Timestamp ts) {
    return new ResetTupleImpl(ts);
  }
  public static ResetTuple newResetTuple() {
    return new ResetTupleImpl(Timestamp.currentTimestamp());
  }
  public static Tuple newTuple(TupleDescriptor td) {
    return new TupleImpl(td, Timestamp.currentTimestamp());
  }
  public static Tuple newTuple(TupleDescriptor td, Timestamp ts) {
    return new TupleImpl(td, ts);
  }
  public static Tuple newTuple(TupleDescriptor td, Timestamp ts, Map vals) {
    return new TupleImpl(td, vals, ts);
  }
  public static MessageBundle newBundle(TupleDescriptor td, Timestamp ts) {
    return new BundleImpl(td, ts);
  }
  /**
   * setMessages checks the array against ts and td. If ts is zero microseconds it adopts the first
   * message's timestamp, and a mismatch throws IllegalArgumentException.
   */
  public static MessageBundle newBundle(TupleDescriptor td, Timestamp ts, Message[] msgs) {
    MessageBundle ret = new BundleImpl(td, ts);
    ret.setMessages(Arrays.asList(msgs));
    return ret;
  }
  /**
   * This overload and the next two build tuples with no descriptor, keyed by the given map or a
   * new empty one.
   */
  public static Tuple newTuple(Timestamp ts, Map m) {
    return new TupleWithoutDescriptor(m, ts);
  }
  public static Tuple newTuple(Timestamp ts) {
    return new TupleWithoutDescriptor(new HashMap(), ts);
  }
  public static Tuple newTuple() {
    return new TupleWithoutDescriptor(new HashMap(), Timestamp.currentTimestamp());
  }
  public static TracerMessage newTracerMessage(Timestamp ts) {
    return new TracerMessageImpl(ts);
  }
  public static TracerMessage newTracerMessage() {
    return new TracerMessageImpl(Timestamp.currentTimestamp());
  }
}
