/*
 * Template for field values: the public methods handle the null case themselves and pass non-null
 * values to the protected CB hooks each subclass supplies. A null value has length 0, writes
 * nothing, converts to null for JDBC and JMS, prints as NULL, and equals only another null value.
 * The flag is set by the constructor, by setNull, or by a subclass through setNull(boolean).
 */
package com.zalvazo.tuple.impl;

import com.zalvazo.tuple.TupleFieldValue;

import java.io.DataOutput;
import java.io.IOException;

abstract class TupleFieldValueBase
  implements TupleFieldValue {
  public Object clone()
      throws CloneNotSupportedException {
    // super.clone already copies the flag; subclasses with array state copy it themselves, as the
    // blob class does.
    TupleFieldValueBase ret = (TupleFieldValueBase) super.clone();
    ret.m_isNull = m_isNull;
    return ret;
  }
  /**
   * Turns the checked clone failure into an unchecked IllegalStateException.
   */
  public TupleFieldValue makeACopy() {
    try {
      return (TupleFieldValue) clone();
    } catch (CloneNotSupportedException e) {
      throw new java.lang.IllegalStateException("Could not clone an object");
    }
  }
  protected abstract void outputCB(DataOutput out)
      throws IOException;
  public int getLengthInBytes() {
    if (isNull()) {
      return 0;
    }
    return getLengthInBytesCB();
  }
  public void output(DataOutput out)
      throws IOException {
    if (isNull()) {
      return;
    }
    outputCB(out);
  }
  public Object toJDBCObject() {
    if (isNull()) {
      return null;
    }
    return toJDBCObjectCB();
  }
  public Object toJMSObject() {
    if (isNull()) {
      return null;
    }
    return toJMSObjectCB();
  }
  abstract protected Object toJDBCObjectCB();
  abstract protected Object toJMSObjectCB();
  abstract protected int getLengthInBytesCB();
  public boolean isNull() {
    return m_isNull;
  }
  /**
   * Public callers can only set the null flag; clearing it goes through the protected overload,
   * which subclasses call after storing a value.
   */
  public void setNull() {
    m_isNull = true;
  }
  protected void setNull(boolean n) {
    m_isNull = n;
  }
  TupleFieldValueBase(boolean isNull) {
    this.m_isNull = isNull;
  }
  /**
   * Subclass getters call this so that reading a null value fails with IllegalStateException.
   */
  protected void checkThatValueIsNotNull() {
    if (isNull()) {
      throw new IllegalStateException("attempt to access a NULL value");
    }
  }
  public boolean equals(Object rhs) {
    if (this == rhs) {
      return true;
    } else if (rhs == null) {
      return false;
    } else if (!(rhs instanceof TupleFieldValueBase)) {
      return false;
    }
    TupleFieldValueBase b = (TupleFieldValueBase) rhs;
    if (isNull() && b.isNull()) {
      return true;
    }
    // If exactly one side is null they are unequal; if both are non-null, equalsCB decides and may
    // still reject a different subclass.
    if (isNull() || b.isNull()) {
      return false;
    }
    // All is well: compare the value
    return equalsCB(b);
  }
  protected abstract boolean equalsCB(TupleFieldValueBase b);
  /**
   * Non-null values add 1 to hashCodeCB. For a blob holding {1}, Arrays.hashCode gives 31*1+1 =
   * 32, so the result is 33. Null values add 0.
   */
  public int hashCode() {
    return (isNull() ? 0 : 1) + hashCodeCB();
  }
  protected abstract int hashCodeCB();
  public String toString() {
    if (isNull()) {
      return "NULL";
    } else {
      return toStringCB();
    }
  }
  protected abstract String toStringCB();
  private boolean m_isNull = false;
}
