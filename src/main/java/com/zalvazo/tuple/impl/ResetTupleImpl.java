/*
 * A reset message carries only a timestamp: it reports ResetTuple's magic number, names its XML
 * element Reset, and uses the fixed 20-byte frame and XML forms of SimplyTransportableMessage.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.ResetTuple;
import com.zalvazo.tuple.Timestamp;

class ResetTupleImpl extends SimplyTransportableMessage implements ResetTuple {
  ResetTupleImpl(Timestamp ts) {
    super(ts);
  }

  public int getMagic() {
    return MAGIC_NUMBER;
  }

  protected String getXmlTagName() {
    return "Reset";
  }

  public String toString() {
    return "Reset: Timestamp=\"" + Long.toString(getTimestamp().toMicroSeconds()) + "\"";
  }
}
