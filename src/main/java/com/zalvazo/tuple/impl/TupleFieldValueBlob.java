/*
 * A field value holding a byte array kept as a private copy: the array-taking constructor,
 * setValue, getValue and clone each copy the bytes, so callers never share the internal array. It
 * converts to and from hex text and writes itself as a 4-byte length followed by the bytes.
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.util.HexString;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class TupleFieldValueBlob
    extends TupleFieldValueBase {
  public Object clone()
      throws CloneNotSupportedException {
    TupleFieldValueBlob ret = (TupleFieldValueBlob) super.clone();
    if (!isNull()) {
      ret.value = new byte[value.length];
      System.arraycopy(value, 0, ret.value, 0, value.length);
    } else {
      ret.value = null;
    }
    return ret;
  }
  /**
   * Compares array contents, not identity.
   */
  protected boolean equalsCB(TupleFieldValueBase o) {
    assert(o != null);
    if (!(o instanceof TupleFieldValueBlob)) {
      return false;
    }
    return Arrays.equals(value, ((TupleFieldValueBlob) o).value);
  }
  /**
   * A blob built with no argument has no array and hashes to 0 here.
   */
  protected int hashCodeCB() {
    if (value == null) {
      return 0;
    }
    return Arrays.hashCode(value);
  }
  /**
   * Starts as a null value with no array.
   */
  public TupleFieldValueBlob() {
    super(true);
  }
  public TupleFieldValueBlob(byte[] value) {
    super(false);
    this.value = new byte[value.length];
    System.arraycopy(value, 0, this.value, 0, value.length);
  }
  public TupleFieldValueBlob(String s) {
    super(false);
    fromString(s);
  }
  /**
   * Any failure while parsing becomes IllegalArgumentException. The null flag is cleared only
   * after parsing succeeds, so a failed call leaves the field as it was.
   */
  public void fromString(String s) {
    try {
      value = HexString.fromHexString(s);
    } catch (Throwable e) {
      throw new java.lang.IllegalArgumentException("Could not convert string to blob");
    }
    setNull(false);
  }
  protected String toStringCB() {
    return HexString.toHexString(value);
  }
  /**
   * The length prefix counts itself: a 3-byte blob writes the int 7 and then 3 bytes, 7 bytes in
   * all, matching outputCB.
   */
  protected int getLengthInBytesCB() {
    return 4 + value.length;
  }
  protected void outputCB(DataOutput out)
      throws IOException {
    out.writeInt(value.length + 4);
    out.write(value);
  }
  /**
   * JDBC and JMS both receive the hex string rather than the raw bytes.
   */
  protected Object toJDBCObjectCB() {
    return toStringCB();
  }
  protected Object toJMSObjectCB() {
    return toStringCB();
  }
  public byte[] getValue() {
    checkThatValueIsNotNull();
    byte[] ret = new byte[value.length];
    System.arraycopy(value, 0, ret, 0, value.length);
    return ret;
  }
  /**
   * Clears the null flag only after copying, so a null argument throws before the flag changes.
   */
  public void setValue(byte[] value) {
    this.value = new byte[value.length];
    System.arraycopy(value, 0, this.value, 0, value.length);
    setNull(false);
  }
  private byte[] value = null;
}
