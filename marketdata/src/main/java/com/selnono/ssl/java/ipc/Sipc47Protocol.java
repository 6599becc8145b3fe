package com.selnono.ssl.java.ipc;

import com.selnono.common.RwfDataConstants;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.ConnectReplyData;
import com.selnono.ipc.ConnectReqData;
import com.selnono.ipc.Header;
import com.selnono.ipc.Protocol;

import java.io.IOException;

/**
 * Implementation of SIPC Protocol version 4.7.
 */
final class Sipc47Protocol implements Protocol
{

	// Minimum header lengths
	static final int  MIN_ACK_HDR_LEN = 5;
	/**
	 * decodeDataHeader uses MIN_HDR_LEN - 2 = 4 as the header size of compressed data messages.
	 */
	static final int  MIN_HDR_LEN     = 6;
	static final byte DEFAULT_BITMAP  = 0;

	// Defines the offset at which all message values can be obtained
	static final int  OP_OFF     = 2;
	/**
	 * Offsets count from the first byte of the 2-byte length, in the order encodeIpcHeader writes:
	 * opcode, flags, header length, packet index.
	 */
	static final int  BMAP_OFF   = 3;
	static final int  HDR_LEN_OFF= 4;
	static final int  PID_OFF    = 5;

	// Defines the flag byte constants
	static final byte BITM_MORE     = 0x01;
	/**
	 * The only flag bit decodeDataHeader tests, and only for compressed data, to set moreData.
	 */
	static final byte BITM_PARTCOMP = 0x02;

	/**
	 * The length prefix is an unsigned 16-bit count that includes itself, so a whole message is at
	 * most 65535 bytes.
	 */
	static final int    MsgLenSize = 2;

    /**
     * Floor for a decoded header length.
     */
    static final int    IPC_46X_OTHER_HEADER_SIZE      = 5;
    static final int    IPC_461_DATA_HEADER_SIZE      = 6;

    public Sipc47Protocol() {}


    @Override
    public int fragHeaderSize(boolean compressed)
    {
    	return IPC_461_DATA_HEADER_SIZE;
    }

    @Override
    public int headerSize()
    {
    	return IPC_461_DATA_HEADER_SIZE;
    }

	/**
	 * No magic number required for this protocol version.
	 * @see com.selnono.ipc.Protocol#magicSize()
	 */
	@Override
	public int magicSize()
	{
		return 0;
	}

	/**
	 * Maximum ping interval for this protocol version.
	 * @see com.selnono.ipc.Protocol#maxPingInterval()
	 */
	@Override
	public int maxPingInterval()
	{
		return 255;
	}

	/**
	 * Minimum ping interval for this protocol version.
	 * @see com.selnono.ipc.Protocol#minPingInterval()
	 */
	@Override
	public int minPingInterval()
	{
		return 3;
	}

	/**
   * @see com.selnono.ipc.Protocol#connectionVersion()
   */
  @Override
  public byte connectionVersion()
  {
	return (byte)SipcConstants.CONNECTION_VERSION_47;
  }

	@Override
	public byte protocolType()
	{
		return 0;
	}

	@Override
	public boolean validProtocolType()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.selnono.ipc.Protocol#version()
	 */
	@Override
	public byte version()
	{
		return SipcConstants.SIPC_VERSION_47;
	} // version

	/**
	 * @see com.selnono.ipc.Protocol#ipcAckSize()
	 */
	@Override
	public int ipcAckSize()
	{
		// 2+1+1+1+4+2+2 = 13, the layout encodeConnectAck writes and decodeConnectReply reads.
		return 13;
	}

	/**
	 * @see com.selnono.ipc.Protocol#encodeConnectAck(com.selnono.io.DataWriter, int, int, int, int)
	 */
	@Override
	public void encodeConnectAck(DataWriter out, int compressionType, int channelIndex, int cipherKey, int maxUserMsgSize) throws IOException
	{
		// This is an Ack so write our capabilty.
		out.writeShort(13);
		out.writeByte(SipcConstants.IPC_CONACK);
		// Header length, which decodeConnectReply uses as the offset of any reject text; 5 =
		// length(2) + type + offset + reserved.
		out.writeByte(5);
		// decodeConnectReply skips this byte as reserved.
		out.writeByte(0); // No reason for connection nak.
		out.writeInt(4); // IPC version
		out.writeShort(maxUserMsgSize);
		out.writeShort(compressionType);
	}


	/**
	 * @see com.selnono.ipc.Protocol#encodeIpcHeader(com.selnono.io.DataWriter, int, boolean)
	 */
	@Override
	public void encodeIpcHeader(DataWriter out, int dataLen, boolean compress) throws IOException
	{
		// Write the length of the message (two bytes) including the header size.
		out.writeShort(dataLen + IPC_461_DATA_HEADER_SIZE);

		// Write data message type and compressed if needed.
		if (compress) {
			out.writeByte(SipcConstants.IPC_COMP_DATA);
		} else {
			out.writeByte(SipcConstants.IPC_DATA);
		}

		//sign(protocol flag)
		out.writeByte(DEFAULT_BITMAP);

		//header size
		out.writeByte(IPC_461_DATA_HEADER_SIZE);

		// Packet Index
		out.writeByte(0);
	}

	@Override
	public void encodeFragIpcHeader(DataWriter out, int dataLen, boolean compress, int fragIndex, int totMsgSize) throws IOException {
	    // Fragment index and total size are dropped; maxNumberOfConcurrentFragmentedBuffers() is 0
	    // to match.
	    encodeIpcHeader(out,dataLen,compress);
	}


  /**
   * Not required for this version.
   */
  @Override
  public void encodeIpcHeaderHTTP(DataWriter out, int dataLen, boolean compress)
    throws IOException
  {
  }



	/**
	 * Not required for this version.
	 * @see com.selnono.ipc.Protocol#encodeIpcMagic(com.selnono.io.DataWriter)
	 */
	@Override
	public void encodeIpcMagic(DataWriter out)
	{
	}

	/**
	 * Not needed by this protocol version.
	 * @see com.selnono.ipc.Protocol#encodeConnectNak(com.selnono.io.DataWriter, java.lang.String)
	 */
	@Override
	public void encodeConnectNak(DataWriter out, String reason) throws IOException
	{
	}

  @Override
  public void encodeConnectReq(DataWriter out, int compressionType, int flags)
    throws IOException
  {

    // Connection version
    out.writeInt(SipcConstants.CONNECTION_VERSION_47);
    out.writeInt(4);
    // The short is the request's total length: 4+4+2+1+1 = 12 bytes, or 13 with the one-byte
    // compression option.
    if ( compressionType == 0 ) {
      // Request without compression options
      out.writeShort(12);
      out.writeByte(0);
      // options length
      out.writeByte(0);
    } else {
      // Request with a single compression option
      out.writeShort(13);
      out.writeByte(0);
      // options length
      out.writeByte(1);
      // compression type
      out.writeByte(compressionType);
    }

  }




	/**
	 * Decodes the server's connection accept or reject.
	 * @see com.selnono.ipc.Protocol#decodeConnectReply(com.selnono.io.DataReader, com.selnono.ipc.Header, com.selnono.ipc.ConnectReplyData)
	 */
	@Override
	public void decodeConnectReply(DataReader in, Header header, ConnectReplyData reply) throws OutOfBoundsException
	{

		byte msgType;
		byte offs;
		int  msgLen = header.getMsgSize();
		int  remaining;

		// The mark sits just past the 2-byte length. Each accepted branch resets to it and skips
		// msgLen-2, so the reader ends at the message end however much was parsed; a 13-byte ack
		// skips 11.
		in.mark();
		msgType = in.readByte();
		offs    = in.readByte();
		// Bytes from the offset to the end of the message, counting from the length field.
		remaining = msgLen - offs;


		// Checked after the two bytes are read; a short reply is rejected with no reason text.
		if (msgLen < MIN_ACK_HDR_LEN)
		{
		  // Too short to be a valid reply.
		  reply.rejected(true);
		  return;
		}

		switch (msgType)
		{
		  case SipcConstants.IPC_CONNAK:
			  // The offset counts from the header start, that is, from the length field.
			  in.position(header.getStart() + offs);
			  if (remaining > 2)
			  {
				  reply.setRejected( in.readString(true) );
			  }
			  in.reset();
			  in.skipBytes(msgLen - MsgLenSize);
			  break;
		  case SipcConstants.IPC_CONACK:
			  // Offset 4, written as 0 by encodeConnectAck.
			  in.skipBytes(1); // Reserved byte
			  reply.ipcVersion(in.readInt());
			  reply.maxUserMsgSize( in.readShort() );
			  reply.compressionType( in.readShort() );
			  in.reset();
			  in.skipBytes(msgLen - MsgLenSize);
			  break;
		  default:
			  // Unknown types are rejected with no reason text.
			  reply.setRejected( null );
		}

	}

  @Override
  public void decodeConnectReplyHTTP(DataReader in, Header header, ConnectReplyData data)
  {
  }

	@Override
	public void decodeConnectReq(DataReader in, ConnectReqData value)  throws OutOfBoundsException
	{
		// Reading starts at the second int of encodeConnectReq's output; the connection version
		// before it is read by determineClientProtocol.
		in.readInt();
		in.readShort();
		in.readByte();
		// Options length; 0 leaves the compression type at 0.
		int ckOptsLen1 = in.readByte();
		byte ckOpts1 = 0;
		if (ckOptsLen1 > 0){
			ckOpts1 = in.readByte();//compression type
		}
		// Options beyond the first are skipped so the reader ends after the request.
		if (ckOptsLen1 > 1) {
			in.skipBytes(ckOptsLen1 - 1);
		}
		value.compressionType = ckOpts1;
	}




	/**
	 * @see com.selnono.ipc.Protocol#decodeDataHeader(com.selnono.io.DataReader, com.selnono.ipc.Header)
	 */
	@Override
	public void decodeDataHeader(DataReader in, Header header) throws OutOfBoundsException
	{

		// If we must read the size, read it.
		if( header.getMsgSize() == 0 ) {
			header.setStart( in.position() );
			// Masked so lengths of 32768 and above stay positive.
			header.setMsgSize( in.readShort() & 0xFFFF );
		} else {
			// readMsgSize already consumed the length, so the header starts two bytes back.
			header.setStart( in.position() - MsgLenSize);
		}

		header.setOpcode(in.readByte());

		header.setCompressed( (header.getOpcode() == SipcConstants.IPC_COMP_DATA));
		int flag = in.readByte();
		if (header.getOpcode() == SipcConstants.IPC_COMP_DATA) {
			// Only compressed data can report more data; plain data is always complete.
			header.setMoreData((flag & BITM_PARTCOMP)!=0);
		} else {
			header.setMoreData(false);
		}

		// Process non-compressed headers
		if (!header.isCompressed()) {
			int headerSize = in.readByte();
			// Clamped to [5, message size], and the lower bound wins when the message is shorter
			// than 5. Example: a 100-byte payload sent as length 106 with header byte 6 gives data
			// size 100.
			headerSize = Math.max(IPC_46X_OTHER_HEADER_SIZE, Math.min(headerSize, header.getMsgSize()));
			header.setHeaderSize(headerSize);
			header.setDataSize( Math.max(0, header.getMsgSize() - header.getHeaderSize()) );
			// Skips any remaining header bytes such as the packet index.
			in.position( header.getStart() + header.getHeaderSize() );
		} else {
			// Compressed headers are not length-checked. The reader is left after the flag byte,
			// and the data is everything past the first 4 bytes, so a length of 100 gives 96.
			header.setHeaderSize( -1 ); // invalid
			header.setDataSize( Math.max(0, header.getMsgSize() - (MIN_HDR_LEN - 2)) );
		}

	}

  @Override
  public void decodeDataHeaderHTTP(DataReader in, Header header)
  {
  }

	/**
	 * @see com.selnono.ipc.Protocol#setCompressed(com.selnono.ipc.Header, boolean)
	 */
	@Override
	public void setCompressed(Header header, boolean flag)
	{
		// Compression is carried by the opcode alone; isCompressed(Header) reads it back.
		header.setOpcode(flag ? SipcConstants.IPC_COMP_DATA : SipcConstants.IPC_DATA);
	}

	/**
	 * Determines from the opcode whether the header was compressed or not.
	 */
	public boolean isCompressed(Header header)
	{
		return (header.getOpcode() == SipcConstants.IPC_COMP_DATA);
	}

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#readMsgSize(com.selnono.io.DataReader, com.selnono.ipc.Header)
   */
  @Override
  public int readMsgSize(DataReader in, Header header) throws OutOfBoundsException
  {
    // If we do not have enough data to read a length... return
    if( in.available() < MsgLenSize ) {
      return MsgLenSize;
    }

    header.setStart( in.position() );
    // Unsigned 2-byte length counting itself; for example 106 needs 104 more after the prefix.
    int length = in.readShort() & 0xFFFF;
    header.setMsgSize( length );

    // if the buffer currently does not have all we need... return needed size.
    if( in.available() < length - MsgLenSize) {
    	// reset our message size counter
    	in.position(header.getStart());
    	// Rewind so the next call re-reads the length; the returned total lets the caller size its
    	// buffer, and 0 means the message is complete.
    	header.reset();
      return length;
    }

    // nothing more needed.
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#readMsgSizeHTTP(com.selnono.io.DataReader, com.selnono.ipc.Header)
   */
  @Override
  public int readMsgSizeHTTP(DataReader in, Header header) {
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#maxNumberOfConcurrentFragmentedBuffers()
   */
  @Override
  public int maxNumberOfConcurrentFragmentedBuffers() {
    return 0;
  }

  @Override
  public boolean hasPackedMessage(DataReader in, Header header, int length) {
    return false;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#clientComponentVersion()
   */
  @Override
  public String clientComponentVersion() {
    // not supported
    return null;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#clientComponentVersion(java.lang.String)
   */
  @Override
  public void clientComponentVersion(String ver) {
    // not supported
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#encodeClientKey(com.selnono.io.DataWriter)
   */
  public void encodeClientKey(DataWriter writer) {
    // no key exchange
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#decodeClientKey(com.selnono.io.DataReader)
   */
  public int decodeClientKey(DataReader reader) {
    // no key exchange
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#iskeyExchangeSupported()
   */
  public boolean iskeyExchangeSupported() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#calculateEncryptedSize(byte[])
   */
  public int calculateEncryptedSize(byte[] in) {
    // no encryption
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#encryptBuffer(int, byte[], byte[])
   */
  public String encryptBuffer(int length, byte[] in, byte[] out) {
    // no encryption
    return null;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#supportsClientToServerCompression()
   */
  @Override
  public boolean supportsClientToServerCompression()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#getRwfMajorVersion()
   */
  @Override
  public int getRwfMajorVersion() {
    return RwfDataConstants.DEFAULT_MAJOR_VERSION;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#getRwfMinorVersion()
   */
  @Override
  public int getRwfMinorVersion() {
    return RwfDataConstants.DEFAULT_MINOR_VERSION;
  }

}
