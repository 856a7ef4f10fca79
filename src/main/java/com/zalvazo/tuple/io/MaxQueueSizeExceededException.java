package com.zalvazo.tuple.io;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * MaxQueueSizeExceededException is thrown if the MaxQueueSize property of
 * a publisher has been exceeded.
 *
 * </pre>
 */
public class MaxQueueSizeExceededException
      extends java.lang.Exception
{
  /**
   * Carries no state of its own; only the message and cause set through these constructors reach
   * the caller.
   */
  public MaxQueueSizeExceededException()
  {
    super();
  }

  public MaxQueueSizeExceededException(
    String string)
  {
    super(string);
  }

  public MaxQueueSizeExceededException(
    Throwable throwable)
  {
    super(throwable);
  }

  public MaxQueueSizeExceededException(
    String string,
    Throwable throwable)
  {
    super(string, throwable);
  }
}
