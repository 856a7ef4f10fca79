/*
 * A tracer carries a creation URI, creation time and creation frequency besides its timestamp.
 * toStream writes these in one frame whose size getSize derives from the URI's UTF-8 length, and
 * fromArray reads the same fields back from the body MessageFactory.make passes in. The URI must
 * be set before getSize, toStream or either XML method is called, and the creation time before
 * toStream or the XML methods, since they dereference them.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.TracerMessage;
import com.zalvazo.tuple.io.TupleOutputContext;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TracerMessageImpl extends TimestampedMessage implements TracerMessage {
  public TracerMessageImpl(Timestamp ts) {
  	super(ts);
  }
  public void setCreationUri(String uri) {
  	creationUri = uri;
  }
  public String getCreationUri() {
  	return creationUri;
  }
  public void setCreationTime(Timestamp ts) {
  	creationTime = ts;
  }
  public Timestamp getCreationTime() {
  	return creationTime;
  }
  public void setCreationFrequency(long frequency) {
  	creationFrequency = frequency;
  }
  public long getCreationFrequency() {
  	return creationFrequency;
  }
  public int getMagic() {
  	return MAGIC_NUMBER;
  }
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Tracer: Timestamp=");
    buf.append(getTimestamp());
    buf.append(" CreationURI=");
    buf.append(creationUri);
    buf.append(" CreationTime=");
    buf.append(creationTime);
    buf.append(" CreationFrequency=");
    buf.append(creationFrequency);
    return buf.toString();
  }
  /**
   * A URI of abc (three UTF-8 bytes) gives 43.
   */
  public int getSize() {
  	// 4 magic + 4 length + 8 timestamp + 8 creation time + 8 frequency + 4 URI length + 4 magic =
  	// 40, plus the URI's UTF-8 bytes.
  	return 40 + creationUri.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
  }
  public void toStream(TupleOutputContext ctx)
  	  throws java.io.IOException {
  	// The length field is getSize, so it includes both magics, the length itself and the URI
  	// bytes.
  	DataOutput out = ctx.getOutputStreamNetworkByteOrder();
  	out.writeInt(getMagic());
  	out.writeInt(getSize());
  	out.writeLong(getTimestamp().toMicroSeconds());
  	out.writeLong(getCreationTime().toMicroSeconds());
  	out.writeLong(getCreationFrequency());
  	// The URI is written after its byte count, so the reader knows how many bytes to take.
  	byte[] encoded = creationUri.getBytes("UTF8");
  	out.writeInt(encoded.length);
  	out.write(encoded);
  	out.writeInt(getMagic());
  }
  /**
   * The caller has already consumed the magic and length, so the body begins with three 8-byte
   * longs and a 4-byte URI length, followed by the URI bytes.
   */
  public void fromArray(byte[] ary)
  	  throws IOException {
  	ByteArrayInputStream bis = new ByteArrayInputStream(ary);
  	DataInput di = new DataInputStream(bis);
  	long ts = di.readLong();
  	setTimestamp(Timestamp.newInstanceFromMicroSeconds(ts));
  	long create_ts = di.readLong();
  	setCreationTime(Timestamp.newInstanceFromMicroSeconds(create_ts));
  	long create_freq = di.readLong();
  	setCreationFrequency(create_freq);
  	int create_uri_len = di.readInt();
  	// Rejects a negative length, or one past the remaining bytes, before allocating the array.
  	if (create_uri_len < 0 || create_uri_len > bis.available()) {
  	  throw new IOException("Illegal creation URI length");
  	}
  	byte[] create_uri_raw = new byte[create_uri_len];
  	di.readFully(create_uri_raw, 0, create_uri_len);
  	setCreationUri(new String(create_uri_raw, "UTF8"));
  }
  protected String getXmlTagName() {
    return "Tracer";
  }
  /**
   * The URI goes inside an attribute value, so &, <, > and double quotes are replaced; & is
   * replaced first so the entities added afterwards are not escaped again.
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
    buf.append("\" CreationUri=\"");
    buf.append(getCreationUri().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
    buf.append("\" CreationTime=\"");
    buf.append(Long.toString(getCreationTime().toMicroSeconds()));
    buf.append("\" CreationFrequency=\"");
    buf.append(Long.toString(getCreationFrequency()));
    buf.append("\"/>");
    return buf.toString();
  }

  /**
   * The DOM attribute holds the raw URI; escaping happens when the document is serialized.
   */
  public Element toXMLElement(Document doc) {
    Element ret = doc.createElementNS(CPXNS, getXmlTagName());
    ret.setAttribute(TIMESTAMPATTRNAME, Long.toString(getTimestamp().toMicroSeconds()));
    ret.setAttribute("CreationUri", creationUri);
    ret.setAttribute("CreationTime", Long.toString(getCreationTime().toMicroSeconds()));
    ret.setAttribute("CreationFrequency", Long.toString(getCreationFrequency()));
    return ret;
  }

  public boolean isCompatibleWithBinaryFormat() {
    return true;
  }

  /**
   * Null until set; creationFrequency is written and read back unchanged.
   */
  private Timestamp creationTime = null;
  private long creationFrequency = 0;
  private String creationUri = null;
}
