/*
 * Base for messages whose only payload is the timestamp. toStream writes a 20-byte frame of magic,
 * length, microsecond timestamp and magic again; fromArray reads back only the 8-byte middle that
 * MessageFactory.make passes in. Subclasses supply the magic and getXmlTagName, which names the
 * element in both XML forms.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.io.TupleOutputContext;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SimplyTransportableMessage extends TimestampedMessage {
  public SimplyTransportableMessage(Timestamp ts) {
    super(ts);
  }

  public void toStream(TupleOutputContext ctx)
      throws java.io.IOException {
    DataOutput out = new DataOutputStream(ctx.getOs()); 
    out.writeInt(getMagic());
    // 4 magic + 4 length + 8 timestamp + 4 magic = 20, the same value getSize reports.
    out.writeInt(20);
    out.writeLong(getTimestamp().toMicroSeconds());
    out.writeInt(getMagic());
  }

  public int getSize() {
    return 20;
  }

  public void fromArray(byte[] ary)
      throws IOException {
    // The body holds only the timestamp, so any length other than 8 means a bad frame.
    if (ary.length != 8) {
      throw new IOException("Illegal message length");
    }
    DataInput di = new DataInputStream(new ByteArrayInputStream(ary));
    long ts = di.readLong();
    setTimestamp(Timestamp.newInstanceFromMicroSeconds(ts));
  }

  /**
   * Builds the element as text with the namespace declared inline and the timestamp as a decimal
   * microsecond attribute.
   */
  public String toXML() {
    StringBuffer buf = new StringBuffer();
    buf.append("<");
    buf.append(getXmlTagName());
    buf.append(" xmlns=\"");
    buf.append(CPXNS);
    buf.append("\" ");
    buf.append(TIMESTAMPATTRNAME);
    buf.append("=\"");
    buf.append(Long.toString(getTimestamp().toMicroSeconds()));
    buf.append("\"/>");
    return buf.toString();
  }
  public Element toXMLElement(Document doc) {
    Element ret = doc.createElementNS(CPXNS, getXmlTagName());
    ret.setAttribute(TIMESTAMPATTRNAME, Long.toString(getTimestamp().toMicroSeconds()));
    return ret;
  }

  public boolean isCompatibleWithBinaryFormat() {
    return true;
  }

  protected abstract String getXmlTagName();
}
