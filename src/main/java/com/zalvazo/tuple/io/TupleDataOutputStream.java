/*
 * Wraps a DataOutputStream and swaps the byte order of shorts, chars, ints, longs, floats and
 * doubles when littleEndian is set. Single bytes, byte arrays, and strings written by writeBytes
 * or writeUTF go through unchanged.
 */
package com.zalvazo.tuple.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutput in the tuple byte order: multi-byte values are written little-endian when asked,
 * big-endian otherwise. It writes straight through, with no buffer of its own, because other
 * writers share the same stream.
 */
public class TupleDataOutputStream implements DataOutput
{
  private DataOutputStream out;
  private boolean littleEndian;

  public TupleDataOutputStream(OutputStream os, boolean littleEndian)
  {
    this.out = new DataOutputStream(os);
    this.littleEndian = littleEndian;
  }

  public void write(int b) throws IOException { out.write(b); }

  public void write(byte[] b) throws IOException { out.write(b); }

  public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }

  public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }

  public void writeByte(int v) throws IOException { out.writeByte(v); }

  public void writeShort(int v) throws IOException
  {
    // Swaps the low two bytes before DataOutputStream writes them high byte first, so 0x1234
    // becomes 0x3412 and is written as 34 12.
    if (littleEndian) v = ((v & 0xff) << 8) | ((v >> 8) & 0xff);
    out.writeShort(v);
  }

  public void writeChar(int v) throws IOException { writeShort(v); }

  public void writeInt(int v) throws IOException
  {
    out.writeInt(littleEndian ? ByteOrderUtils.reverseBytes(v) : v);
  }

  public void writeLong(long v) throws IOException
  {
    out.writeLong(littleEndian ? ByteOrderUtils.reverseBytes(v) : v);
  }

  /**
   * Floats and doubles go through their raw bits, so they get the same byte order as ints and
   * longs.
   */
  public void writeFloat(float v) throws IOException { writeInt(Float.floatToIntBits(v)); }

  public void writeDouble(double v) throws IOException { writeLong(Double.doubleToLongBits(v)); }

  public void writeBytes(String s) throws IOException { out.writeBytes(s); }

  public void writeChars(String s) throws IOException
  {
    for (int i = 0; i < s.length(); i++) writeChar(s.charAt(i));
  }

  /**
   * writeUTF keeps its 2-byte length big-endian whatever the order flag, as DataOutputStream
   * defines it.
   */
  public void writeUTF(String s) throws IOException { out.writeUTF(s); }
}
