/*
 * Holds the timestamp shared by all message types here; the no-argument constructor stamps the
 * current time. equals compares timestamps only, so two messages of different types or contents
 * compare equal when their timestamps do, unless a subclass overrides it.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.Timestamp;

public abstract class TimestampedMessage implements Message {
  public Timestamp getTimestamp() { return ts; }
  public void setTimestamp(Timestamp ts) {
    this.ts = ts;
  }
  public TimestampedMessage(Timestamp ts) {
    setTimestamp(ts);
  }
  public TimestampedMessage() {
    setTimestamp(Timestamp.currentTimestamp());
  }
  public boolean equals(Object oo) {
    if (oo == null) {
      return false;
    }
    if (oo instanceof TimestampedMessage) {
      TimestampedMessage msg = (TimestampedMessage) oo;
      return ts.equals(msg.getTimestamp());
    } else {
      return false;
    }
  }
  private Timestamp ts = null;
}
