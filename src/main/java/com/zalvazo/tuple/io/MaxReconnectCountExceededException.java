package com.zalvazo.tuple.io;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * MaxReconnectCountExceededException is thrown if the <code>maxReconnectCount</code>
 * settings of a publisher was exceeded, or an exponential window was violated.
 *
 * </pre>
 */
public class MaxReconnectCountExceededException
      extends java.lang.Exception
{
  /**
   * Thrown either when the reconnect limit is passed or when the exponential window is violated;
   * both cases share this type.
   */
  public MaxReconnectCountExceededException()
  {
    super();
  }

  public MaxReconnectCountExceededException(
    String string)
  {
    super(string);
  }

  public MaxReconnectCountExceededException(
    Throwable throwable)
  {
    super(throwable);
  }

  public MaxReconnectCountExceededException(
    String string,
    Throwable throwable)
  {
    super(string, throwable);
  }
}
