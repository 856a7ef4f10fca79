package com.zalvazo.tuple.io;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * Byte order utilities for Coral8 Tuple IO
 *
 * </pre>
 */
public class ByteOrderUtils
{
  /**
   * Reverses the 4 bytes of the input value
   * @param v the value to reverse
   * @return int converted value.
   */
  public static int reverseBytes(int v)
  {
    // Each byte is masked with 0xff so the sign bits carried in by the arithmetic shift are
    // dropped; 0x11223344 becomes 0x44332211.
    int b0 = (v >> 24) & 0xff;
    int b1 = (v >> 16) & 0xff;
    int b2 = (v >> 8) & 0xff;
    int b3 = (v >> 0) & 0xff;
    v = 0;
    v |= (b3 << 24);
    v |= (b2 << 16);
    v |= (b1 << 8);
    v |= b0;
    return v;
  }

  /**
   * Reverses the 8 bytes of the input value
   * @param v the value to reverse
   * @return long converted value.
   */
  public static long reverseBytes(long v)
  {
    // Same scheme on 64 bits; the bytes are longs, so shifting them by 56 keeps them inside the
    // result.
    long b0 = (v >> 56) & 0xff;
    long b1 = (v >> 48) & 0xff;
    long b2 = (v >> 40) & 0xff;
    long b3 = (v >> 32) & 0xff;
    long b4 = (v >> 24) & 0xff;
    long b5 = (v >> 16) & 0xff;
    long b6 = (v >> 8) & 0xff;
    long b7 = (v >> 0) & 0xff;
    v = 0;
    v |= (b7 << 56);
    v |= (b6 << 48);
    v |= (b5 << 40);
    v |= (b4 << 32);
    v |= (b3 << 24);
    v |= (b2 << 16);
    v |= (b1 << 8);
    v |= b0;
    return v;
  }

}
