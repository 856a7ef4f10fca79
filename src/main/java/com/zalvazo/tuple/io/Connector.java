package com.zalvazo.tuple.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 *
 * DESCRIPTION:
 *
 * This interface defines the notion of connectivity to and from somewhere.
 *
 * Connectivity is defined in a similar manner to java.io.
 *
 * </pre>
 */
public interface Connector
{
  /**
   * Initiates the given connector for either sending or receiving. Such
   * connection/disconnection initiation is helpful for determining whether an
   * attempted socket connection that is characterized by an exponentially window
   * can be initiated or not.
   *
   * @throws java.io.IOException Thrown if there is a problem with
   * initiating the connection (such as that exponential window being violated)
   */
  public void connect()
        throws IOException;

  /**
   * Returns the inputstream that can be read from anytime after connect()
   * is invoked.
   *
   * @return The inputstream to read from
   * @throws java.io.IOException Thrown if there is a problem with
   * the underlying stream or connection status.
   */
  public InputStream getInputStream()
        throws IOException;

  /**
   * Returns the outputstream that can be written to anytime after connect()
   * is invoked.
   *
   * @return The outputstream to write to
   * @throws IOException Thrown if there is a problem with
   * the underlying stream or connection status.
   */
  public OutputStream getOutputStream()
        throws IOException;

  /**
   * Returns whether the whole method is denied or not.
   *
   * @return true is access is denied.
   * @throws IOException Thrown if there is a problem with
   * the underlying stream or connection status.
   */
  public boolean getAccessDenied()
        throws IOException;
    
  /**
   * Disconnect from the current connection as previously setup with connect(),
   * releasing system resources (such as sockets/network ports) along the way.
   *
   * Disconnection must not fail if connection does not exist.
   *
   */
  public void disconnect();
}
