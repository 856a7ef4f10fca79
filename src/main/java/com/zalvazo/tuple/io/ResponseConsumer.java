package com.zalvazo.tuple.io;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * Interface to denote consumption of server responses.
 *
 * </pre>
 */
public interface ResponseConsumer
{
  /**
   * Response codes handed to consume, matching the HTTP codes for success and forbidden.
   */
  public static int OK = 200; 
  public static int ACCESS_DENIED = 403;
  
  public void consume (int response);
}
