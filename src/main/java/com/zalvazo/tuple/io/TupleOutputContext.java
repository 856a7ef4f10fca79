package com.zalvazo.tuple.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pairs one OutputStream with two writers: one in tuple byte order and one in network byte order.
 */
public class TupleOutputContext 
{
  private OutputStream os;
  private boolean littleEndian;
  
  private DataOutput tdos;
  private DataOutput dos;

  public TupleOutputContext(OutputStream os, boolean littleEndian) 
  {
    super();
    this.os = os;
    this.littleEndian = littleEndian;
    // Both writers wrap the stream given here; setOs and setLittleEndian rebuild them.
    this.tdos = new TupleDataOutputStream (this.os, this.littleEndian);
    this.dos = new DataOutputStream (this.os);
  }

  public OutputStream getOs() 
  {
    return os;
  }

  /**
   * If data written is to be read to confirm with network byte order,
   * use this.
   * @return an output writing in network byte order
   */
  public DataOutput getOutputStreamNetworkByteOrder() 
  {
    return dos;
  }
  
  /**
   * If data written is to be read to confirm with tuple byteorder 
   * (e.g C8 platform order), use this.
   * @return an output writing in the tuple byte order
   */
  public DataOutput getOutputStreamC8Endianness ()
  {
    return tdos;
  }

  public void setOs(OutputStream os) 
  {
    this.os = os;
    this.tdos = new TupleDataOutputStream (this.os, this.littleEndian);
    this.dos = new DataOutputStream (this.os);
  }

  public boolean isLittleEndian() 
  {
    return littleEndian;
  }

  public void setLittleEndian(boolean littleEndian) 
  {
    this.littleEndian = littleEndian;
    this.tdos = new TupleDataOutputStream (this.os, this.littleEndian);
  }
  
  public void flush() throws IOException
  {
    // Flushes the underlying stream; the writers are not flushed themselves.
    this.os.flush ();
  }
}
