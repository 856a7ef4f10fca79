package com.zalvazo.tuple.io;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * Utilities for determining alignment, and moving to an aligned position.
 *
 * </pre>
 */
public class AlignmentUtils
{
  /**
   * Returns <code>true</code> if the given number is aligned in accordance
   * to the given size.
   *
   * @param num A non-negative number
   * @param alignSize A positive number that is a power of 2
   * @return <code>true</code> if the given number is aligned in accordance
   * to the given size.
   */
  public static boolean isAligned(
    int num,
    int alignSize)
  {
    // Clearing the low bits works only because alignSize is a power of 2; for 8 the mask is 7, so
    // 24 & 7 == 0 is aligned and 26 & 7 == 2 is not.
    int alignMask = alignSize - 1;

    return ((num & alignMask) == 0);
  }

  /**
   * Returns the offset for a number to be aligned according to the given size.
   *
   * @param num A non-negative number
   * @param alignSize A power of 2
   * @return the offset for a number to be aligned according to the given size.
   */
  public static int alignOffset(
    int num,
    int alignSize)
  {
    if (isAligned(num, alignSize))
    {
      return 0;
    }
    else
    {
      int alignMask = alignSize - 1;

      // The distance to the next multiple: num 26 with alignSize 8 gives 8 - 2 = 6, reaching 32.
      // An aligned number returns 0 above rather than a full alignSize.
      return alignSize - (num & alignMask);
    }
  }

  /**
   * Increases a number if necessary, according to the size, and return
   * the result, which is guaranteed to be aligned.
   *
   * @param num A non-negative number
   * @param alignSize A power of 2
   * @return A number that is aligned in accordance to the given size.
   */
  public static int makeAligned(
    int num,
    int alignSize)
  {
    // May overflow int when num lies within alignSize of Integer.MAX_VALUE.
    return num + alignOffset(num, alignSize);
  }
}
