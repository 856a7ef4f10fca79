/*
 * Groups messages that share one timestamp and, for tuples, one tuple descriptor, and moves the
 * group between a framed binary form, XML and text. Messages enter through addMessage or
 * setMessages, which both run checkTimestamp and checkTD. setMessages also adopts the first
 * message's timestamp when the bundle's is zero, and it rolls back the timestamp and descriptor if
 * a check fails. toStream writes a header, each message's own frame and a closing magic. fromArray
 * reads the body back, hands each nested frame to MessageFactory.make with this bundle's
 * descriptor, then installs the list through setMessages.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Message;
import com.zalvazo.tuple.MessageBundle;
import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.io.TupleOutputContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class BundleImpl extends TimestampedMessage implements MessageBundle {
  BundleImpl(TupleDescriptor td, Timestamp ts) {
    super(ts);
    this.td = td;
  }

  /**
   * Frame layout: magic, total size from getSize, timestamp in microseconds, message count, each
   * message written by its own toStream to the same context, then the magic again.
   */
  public void toStream(TupleOutputContext ctx)
      throws java.io.IOException {
    DataOutput out = new DataOutputStream(ctx.getOs()); 
    out.writeInt(MAGIC_NUMBER);
    out.writeInt(getSize());
    out.writeLong(getTimestamp().toMicroSeconds());
    out.writeInt(getMessageCount());
    Iterator ii = msgs.iterator();
    while (ii.hasNext()) {
      Message m = (Message) ii.next();
      m.toStream(ctx);
    }
    out.writeInt(MAGIC_NUMBER);
  }

  /**
   * Adds each message's own getSize to the fixed 24 bytes, so a bundle holding two 20-byte reset
   * messages reports 64.
   */
  public int getSize() {
    int length = 24; // MAGIC_SIZE + TIMESTAMP_SIZE + LENGTH_SIZE + NUMBER_OF_MESSAGES_SIZE + MAGIC_SIZE
    Iterator ii = msgs.iterator();
    while (ii.hasNext()) {
      Message m = (Message) ii.next();
      length += m.getSize();
    }
    return length;
  }

  public int getMessageCount() {
    return msgs.size();
  }

  /**
   * Takes only the body, as MessageFactory.make passes it: the caller has already consumed the
   * leading magic and size and stripped the trailing magic, so the body starts at the timestamp.
   * The timestamp read here is discarded. The bundle keeps the one it was built with, and
   * setMessages replaces that with the first message's timestamp when it is zero.
   */
  public void fromArray(byte[] ary)
      throws IOException {
    ByteArrayInputStream is = new ByteArrayInputStream(ary);
    DataInput in = new DataInputStream(is);
    in.readLong(); // skip the bundle timestamp
    int count = in.readInt();
    List lst = new ArrayList();
    assert(td != null);
    // Each nested frame is magic, length, body, magic, where length includes the 12 bytes of those
    // three ints; a 20-byte frame therefore carries an 8-byte body. A length under 12, or a body
    // longer than the bytes left, is rejected before the array is allocated.
    while (is.available() > 0) {
      int startMagic = in.readInt();
      int length = in.readInt();
      if (length < 12 || length - 12 > is.available()) {
        throw new IOException("Illegal message length");
      }
      byte[] b = new byte[length - 12]; 
      in.readFully(b, 0, length - 12);
      int endMagic = in.readInt();
      if (startMagic != endMagic) {
        throw new IOException("Magic numbers don't match");
      }
      // Dispatches on the magic; a nested tuple needs this bundle's descriptor, or make throws
      // IOException.
      Message m = MessageFactory.make(td, startMagic, b);
      lst.add(m);
    }
    // The count is only compared after all bytes are consumed, so extra or missing frames are
    // caught here rather than stopping the loop.
    if (lst.size() != count) {
      throw new IOException("Invalid message count");
    }
    // Runs the timestamp and descriptor checks on the decoded messages; a mismatch surfaces as
    // IllegalArgumentException, not IOException.
    this.setMessages(lst);
  }

  public int getMagic() {
    return MAGIC_NUMBER;
  }

  public Element toXMLElement(Document doc) 
      throws IOException {
    // Child elements come from each message's own toXMLElement, in list order.
    Element root = doc.createElementNS(CPXNS, "CompositeBundle");
    Iterator ii = msgs.iterator();
    while (ii.hasNext()) {
      Element elmnt = ((Message) ii.next()).toXMLElement(doc);
      root.appendChild(elmnt);
    }
    return root;
  }

  public String toXML()
      throws IOException {
    Document doc = new DocumentImpl();
    doc.appendChild(this.toXMLElement(doc));
    OutputFormat format = new OutputFormat(doc);
    StringWriter stringOut = new StringWriter(); 
    XMLSerializer serial = new XMLSerializer(stringOut, format);
    // Output is indented by two spaces with no XML declaration, and the bundle element is the
    // document root.
    format.setIndent(2);
    format.setIndenting(true);
    format.setOmitXMLDeclaration(true);
    serial.setNamespaces(true);
    serial.asDOMSerializer();
    serial.serialize( doc.getDocumentElement() );
    return stringOut.toString();
  }

  /**
   * One line per message between start and end markers; os.toString decodes with the platform
   * default charset.
   */
  public String toString() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(os);
    ps.println("Bundle Start");
    Iterator ii = msgs.iterator();
    while (ii.hasNext()) {
      Message m = (Message) ii.next();
      ps.println(m.toString());
    }
    ps.println("Bundle End");
    return os.toString();
  }

  public Message getMessageAtPosition(int i) {
    return (Message) msgs.get(i);
  }

  /**
   * If either check fails it throws IllegalArgumentException and the message is not added. The
   * first tuple added to a bundle without a descriptor sets the descriptor.
   */
  public void addMessage(Message msg) {
    checkTimestamp(msg.getTimestamp());
    checkTD(msg);
    msgs.add(msg);
  }

  /**
   * Only Tuple instances are checked; any other message passes without a descriptor comparison.
   */
  private void checkTD(Message msg) {
    if (msg instanceof Tuple) {
      Tuple tup = (Tuple) msg;
      TupleDescriptor msgTD = tup.getTupleDescriptor();
      if (this.td == null) {
        this.td = msgTD;
      } else {
        if (!this.td.equals(msgTD)) {
          throw new java.lang.IllegalArgumentException("Tuple with incompatible tuple descriptor passed");
        }
      }
    }
  }

  /**
   * Returns a fresh list, so callers can change it without touching the bundle.
   */
  public List getMessages() {
    List ret = new ArrayList();
    ret.addAll(msgs);
    return ret;
  }

  public void setMessages(List msgs) {
    // An empty list clears the messages but keeps the current timestamp and descriptor.
    if (msgs.isEmpty()) {
      this.msgs = new ArrayList();
      return;
    }
    Timestamp oldTs = getTimestamp();
    TupleDescriptor oldTd = td;
    // A zero timestamp, which is what MessageFactory.make gives a decoded bundle, is replaced by
    // the first message's timestamp, so the checks below compare against it.
    if (getTimestamp().toMicroSeconds() == 0) {
      setTimestamp(((Message) msgs.get(0)).getTimestamp());
    }
    // If any check throws, tsOk stays false, and the finally block restores the old timestamp and
    // descriptor before the exception propagates. The stored list changes only after every check
    // passes.
    boolean tsOk = false;
    try {
      Iterator ii = msgs.iterator();
      while (ii.hasNext()) {
        Message m = (Message) ii.next();
        checkTimestamp(m.getTimestamp());
        checkTD(m);
      }
      tsOk = true;
    } finally {
      if (!tsOk) {
        setTimestamp(oldTs);
        td = oldTd;
      }
    }
    // Copies the entries into the bundle's own list rather than keeping a reference to the
    // caller's list.
    this.msgs.clear();
    this.msgs.addAll(msgs);
  }

  public TupleDescriptor getTupleDescriptor() {
    return td;
  }

  public boolean isCompatibleWithBinaryFormat() {
    return true;
  }

  /**
   * Relies on Timestamp.equals, so every message must match the bundle's timestamp exactly.
   */
  private void checkTimestamp(Timestamp ts) {
    if (! (getTimestamp().equals(ts))) {
      throw new IllegalArgumentException("Messages in a bundle must all have the same timestamps");
    }
  }

  /**
   * td stays null until the constructor receives one or the first tuple checked supplies it.
   */
  List msgs = new ArrayList();
  TupleDescriptor td = null;
}
