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
 * SIPC 4.5.1 framing: a 4-byte length that counts itself, an 8-byte header with a 16-bit opcode
 * and signature, and two magic bytes. No compression or fragmentation.
 */
final class Sipc451Protocol implements Protocol
{

	/**
	 * Reason code that decodeConnectReply maps to "Too Many Clients"; any other reject reason
	 * becomes "Unknown reason".
	 */
	static final short  CS_E_TOO_MNY_CLI                = 17; //Too many clients connected
	/**
	 * Width of the length prefix; readMsgSize needs this many bytes before it can read a length.
	 */
	static final int    MsgLenSize                      = 4;

    public Sipc451Protocol() {}


    public int fragHeaderSize(boolean compressed)
    {
    	return SipcConstants.IPC_451_HEADER_SIZE;
    }

    public int headerSize()
    {
    	return SipcConstants.IPC_451_HEADER_SIZE;
    }

	/**
	 * Two magic bytes are used by this protocol version.
	 * @see com.selnono.ipc.Protocol#magicSize()
	 */
	public int magicSize()
	{
		return 2;
	}

	/**
	 * Maximum ping interval for this protocol version.
	 * @see com.selnono.ipc.Protocol#maxPingInterval()
	 */
	public int maxPingInterval()
	{
		return 255;
	}

	/**
	 * Minimum ping interval for this protocol version.
	 * @see com.selnono.ipc.Protocol#minPingInterval()
	 */
	public int minPingInterval()
	{
		return 3;
	}

	/**
   * @see com.selnono.ipc.Protocol#connectionVersion()
   */
  public byte connectionVersion()
  {
    return (byte)SipcConstants.CONNECTION_VERSION_451;
  }

	public byte protocolType()
	{
		return 0;
	}

	/**
	 * @see com.selnono.ipc.Protocol#validProtocolType()
	 */
	public boolean validProtocolType()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.selnono.ipc.Protocol#version()
	 */
	public byte version()
	{
		return SipcConstants.SIPC_VERSION_45X;
	} // version

	/**
	 * @see com.selnono.ipc.Protocol#ipcAckSize()
	 */
	public int ipcAckSize()
	{
		return SipcConstants.IPC_451_CONN_SIZE;
	}

	/**
 * This function writes the connection accept messsage to the client (On serverside)
 * <pre>
 * 32 bits for message size
 * 16 bits message type
 * 16 bits reason code (0)
 * 16 bits ping timeout
 * 16 bits maximum user message size
 * </pre>
	 * @see com.selnono.ipc.Protocol#encodeConnectAck(com.selnono.io.DataWriter, int, int, int, int)
	 */
	public void encodeConnectAck(DataWriter out, int compressionType, int channelIndex, int cipherKey, int maxUserMsgSize) throws IOException
	{
		// This is an Ack so write our capabilty.
		out.writeInt(SipcConstants.IPC_451_CONN_SIZE);
		// The ack totals 4+2+2+2+2 = 12 bytes, which is why the length field is IPC_451_CONN_SIZE;
		// adding a field means changing that constant too.
		out.writeShort(SipcConstants.IPC_CONACK);
		out.writeShort(0); //No reason code
		// Matches minPingInterval().
		out.writeShort(3); //IPCs ping timout interval
		// The field is only 16 bits wide.
		out.writeShort(maxUserMsgSize);
	}


	/**
	 * @see com.selnono.ipc.Protocol#encodeIpcHeader(com.selnono.io.DataWriter, int, boolean)
	 */
	public void encodeIpcHeader(DataWriter out, int dataLen, boolean compress) throws IOException
	{
		// Write the length of the message (four bytes).
		out.writeInt(dataLen + SipcConstants.IPC_451_HEADER_SIZE + 2);

		// Write data message type
		out.writeShort(SipcConstants.IPC_DATA);

		// sign not required
		out.writeShort(0);
	}

	/**
	 * The fragment index and total size are not sent; every fragment gets a plain data header.
	 */
	public void encodeFragIpcHeader(DataWriter out, int dataLen, boolean compress, int fragIndex, int totMsgSize) throws IOException {
	    encodeIpcHeader(out,dataLen,compress);
	}


  /**
   * Not required for this version.
   */
  public void encodeIpcHeaderHTTP(DataWriter out, int dataLen, boolean compress)
    throws IOException
  {
  }



	/**
	 * Writes the two magic bytes.
	 * @see com.selnono.ipc.Protocol#encodeIpcMagic(com.selnono.io.DataWriter)
	 */
	public void encodeIpcMagic(DataWriter out) throws IOException
	{
		// Order matters: 3 then 5. magicSize() must stay equal to the number of bytes written
		// here.
		out.writeByte(3);
		out.writeByte(5);
	}

	/**
	 * Not needed by this protocol version.
	 * @see com.selnono.ipc.Protocol#encodeConnectNak(com.selnono.io.DataWriter, java.lang.String)
	 */
	public void encodeConnectNak(DataWriter out, String reason) throws IOException
	{
	}

  public void encodeConnectReq(DataWriter out, int maxSize, int flags)
    throws IOException
  {

    // The request is only the 4-byte connection version; maxSize and flags are not sent.
    // determineClientProtocol reads this int to pick the server-side protocol.
    out.writeInt(SipcConstants.CONNECTION_VERSION_451);
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#supportsClientToServerCompression()
   */
  public boolean supportsClientToServerCompression()
  {
    return false;
  }

	/**
	 * @see com.selnono.ipc.Protocol#decodeConnectReply(com.selnono.io.DataReader, com.selnono.ipc.Header, com.selnono.ipc.ConnectReplyData)
	 */
	public void decodeConnectReply(DataReader in, Header header, ConnectReplyData reply) throws OutOfBoundsException
	{
		// Fields are 16 bits, read in the order encodeConnectAck writes them after the length.
		short msgType = in.readShort();
		switch ( msgType) {
		case SipcConstants.IPC_CONNAK:
			if(in.readShort()==CS_E_TOO_MNY_CLI){
				reply.setRejected("Too Many Clients");
			} else {
				reply.setRejected("Unknown reason");
			}
			break;
		case SipcConstants.IPC_CONACK:
			in.readShort(); // Reason code ignored.

			reply.ipcVersion(SipcConstants.CONNECTION_VERSION_451);
			in.readShort(); // Ping Interval ignored.
			reply.maxUserMsgSize( in.readShort() );
			break;
		// Data and unknown types leave the reply neither accepted nor rejected.
		case SipcConstants.IPC_DATA:
		default:
			break;
		}
	}

  public void decodeConnectReq(DataReader in, ConnectReqData data)
  {
  }

  public void decodeConnectReplyHTTP(DataReader in, Header header, ConnectReplyData data)
  {
  }

	/**
	 * Decodes the data header.
	 * @see com.selnono.ipc.Protocol#decodeDataHeader(com.selnono.io.DataReader, com.selnono.ipc.Header)
	 */
	public void decodeDataHeader(DataReader in, Header header) throws OutOfBoundsException
	{
		short opcode = in.readShort();
		header.setOpcode(opcode);
		in.readShort();  // Signature
		header.setHeaderSize(SipcConstants.IPC_451_HEADER_SIZE);
		// Example: a 100-byte payload is sent with length 100+8+2 = 110; 110-8 = 102 here, then
		// 100 after the data adjustment below. A length below 8 gives 0 rather than a negative
		// size.
		header.setDataSize( Math.max(0, header.getMsgSize() - header.getHeaderSize()) );
		// Data messages carry two extra bytes.
		if (header.getOpcode() == SipcConstants.IPC_DATA) {
			header.setDataSize( Math.max(0, header.getDataSize() - 2) );
		}
		// Messages in this version are never split.
		header.setMoreData(false);
		// Relies on the start position recorded by readMsgSize.
		in.position( header.getStart() + header.getHeaderSize() );
	}


  public void decodeDataHeaderHTTP(DataReader in, Header header)
  {
  }

  public boolean hasPackedMessage(DataReader in, Header header, int length) {
    return false;
  }

	/**
	 * @see com.selnono.ipc.Protocol#setCompressed(com.selnono.ipc.Header, boolean)
	 */
	public void setCompressed(Header header, boolean flag)
	{
	}

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#readMsgSize(com.selnono.io.DataReader, com.selnono.ipc.Header)
   */
  public int readMsgSize(DataReader in, Header header) throws OutOfBoundsException
  {
    // If we do not have enough data to read a length... return
    if( in.available() < MsgLenSize ) {
      return MsgLenSize;
    }

    header.setStart( in.position() );
    // The length counts its own 4 bytes, so only length-4 more are needed; for example 110 needs
    // 106 after the prefix.
    int length = in.readInt();
    header.setMsgSize( length );

    // if the buffer currently does not have all we need... return needed size.
    if( in.available() < length - MsgLenSize) {
    	// reset our message size counter
    	in.position(header.getStart());
    	// Rewind so the next call re-reads the length once more data arrives; the returned total
    	// lets the caller size its buffer. A return of 0 means the whole message is present and
    	// the reader sits just past the length.
    	header.reset();
      return length;
    }

    // nothing more needed.
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#readMsgSizeHTTP(com.selnono.io.DataReader, com.selnono.ipc.Header)
   */
  public int readMsgSizeHTTP(DataReader in, Header header) {
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#maxNumberOfConcurrentFragmentedBuffers()
   */
  public int maxNumberOfConcurrentFragmentedBuffers() {
    // None, since this version does not fragment.
    return 0;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#clientComponentVersion()
   */
  public String clientComponentVersion() {
    // not supported
    return null;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#clientComponentVersion(java.lang.String)
   */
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
   * @see com.selnono.ipc.Protocol#getRwfMajorVersion()
   */
  public int getRwfMajorVersion() {
    return RwfDataConstants.DEFAULT_MAJOR_VERSION;
  }

  /* (non-Javadoc)
   * @see com.selnono.ipc.Protocol#getRwfMinorVersion()
   */
  public int getRwfMinorVersion() {
    return RwfDataConstants.DEFAULT_MINOR_VERSION;
  }

}
