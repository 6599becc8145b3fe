package com.selnono.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;

/**
 * Describes one IPC wire format: the framing headers, connection handshake messages, key exchange
 * and compression codes for a connection.
 */
public interface Protocol
{
	// These constants describe no compression, use of the ZLIB instance
	// and use of the LZ4 instance respectively.
	public final static int COMP_NONE							= 0;
	/**
	 * The compression codes are single bits: ZLIB is 1 and LZ4 is 2. COMP_ALL_BITS (3) is both
	 * bits together, and COMP_NONE sets neither.
	 */
	public final static int COMP_ZLIB							= 1;
	public final static int COMP_LZ4								= 2;

	// Mask of all supported compression bits.
	public final static int COMP_ALL_BITS						= 3;

	// Protocol version at IPC level
	// return version of the RWF messages that this protocol allows
	byte version();

	// return the version to be sent out as part of the IPC ConnectReply message
	byte connectionVersion();
	
	// return the protocol type to be sent out as part of IPC ConnectReq message
	byte protocolType();
	
	// returns true if the protocol type that is negotiated in IPC Connect handshake is
	// supported by the protocol
	boolean validProtocolType();

	// return the size of the IPC ACK message
	public int ipcAckSize();

	// return the number of bytes that make up the header of a fragmented message depending on
	// whether we expect to receive a total message length field inside the fragmented header.
	int fragHeaderSize(boolean expectTotalMessageLength);

	// return the number of bytes that make up the header of an IPC message
	int headerSize();

	// return the number of bytes in an IPC connection magic key
	int magicSize();

	// return the minimum interval between PINGs
	int minPingInterval();

	// return the maximum interval between PINGs
	int maxPingInterval();

	//  return the use of RWF major version this IPC Connection supports
	int getRwfMajorVersion();

	//  return the use of RWF minor version this IPC Connection supports 
	int getRwfMinorVersion();
	
	//  return whether or not this IPC supports client to server compression
	boolean supportsClientToServerCompression();
	
	//  return the maximum number of simultaneous fragmented buffers we can accept
	int maxNumberOfConcurrentFragmentedBuffers();
	
	//
	// Encode an IPC header at the current position in the writer.
	//
	void encodeIpcHeader(DataWriter writer, int messageLen, boolean compressed) throws java.io.IOException;
	// To support transport of RSSL DataBuffer on http connection
	void encodeIpcHeaderHTTP(DataWriter writer, int messageLen, boolean compressed) throws java.io.IOException;
	
	//
	// Encode an IPC fragmentation header at the current position in the writer.
	//
	void 	encodeFragIpcHeader(DataWriter writer, int bytesLeft, boolean moreData, int fragmentedId, int totalMsgLen) throws java.io.IOException;
	
	// Encode an IPC connection magic key at the current position in the writer.
	void encodeIpcMagic(DataWriter writer) throws java.io.IOException;

	void setCompressed(Header header, boolean moreData);

	// Encode an IPC connection ConnectReq message to the given ByteBuffer at the current position.
	void encodeConnectReq(DataWriter dbuf, int compressionType, int pingInterval) throws java.io.IOException;
	
	// Encode an IPC connection ConnectAck message to the given ByteBuffer at the current position.
	void encodeConnectAck(DataWriter dbuf, int compressionType, int compressionValue, int pingInterval, int maxMsgSize) throws java.io.IOException;

	// Encode an IPC connection ConnectNak message to the given ByteBuffer at the current position.
	void encodeConnectNak(DataWriter dbuf, String reason) throws java.io.IOException;

	/**
	 * Reads from dbuf using state already in hdr. OutOfBoundsException means dbuf holds too few
	 * bytes.
	 */
	boolean hasPackedMessage(DataReader dbuf, Header hdr, int msgSize) throws OutOfBoundsException;

	// Return the remaining length of the message
	int readMsgSize(DataReader dbuf, Header hdr) throws OutOfBoundsException;

	// Decode the properties of a connection request.
	// Parse the connection request into request objects
	// which include the msgKey, flags, and initial message.
	// returns the first message request if there are multiple
	// messages in the same connection request
	void decodeConnectReq(DataReader dbuf, ConnectReqData reqData) throws OutOfBoundsException, TransportException;

	/**
	 * Fills ack from the reply at dbuf. Short input surfaces as OutOfBoundsException, and other
	 * failures surface as TransportException.
	 */
	void decodeConnectReply(DataReader dbuf, Header hdr, ConnectReplyData ack) throws OutOfBoundsException, TransportException;

	/**
	 * Fills hdr from the data header at the reader's position. It must agree byte for byte with
	 * what encodeIpcHeader writes.
	 */
	void decodeDataHeader(DataReader  dbuf, Header hdr) throws OutOfBoundsException;

	// To support transport of RSSL DataBuffer on http connection
	int readMsgSizeHTTP(DataReader dbuf, Header hdr) throws OutOfBoundsException;

	/**
	 * The HTTP variants must stay in step with encodeIpcHeaderHTTP rather than the plain header
	 * format.
	 */
	void decodeConnectReplyHTTP(DataReader dbuf, Header hdr, ConnectReplyData reqData) throws OutOfBoundsException, TransportException;

	/**
	 * Fills hdr from an HTTP-framed data header. Short input throws OutOfBoundsException.
	 */
	void decodeDataHeaderHTTP(DataReader  dbuf, Header hdr) throws OutOfBoundsException;
	
	/**
	 * This method is responsible for:
	 * 1) Generating a client public key
	 * 2) Storing the client public key for decryption later
	 * 3) Writing the public key to the writer 
	 * 
	 * @param writer the writer to write the public key too
	 */
	void encodeClientKey(DataWriter writer);

	/**
	 * This method is responsible for:
	 * 1) Reading an encrypted client key
	 * 2) Storing the client server key for decryption later
	 * 
	 * @param rbuf Reader that contain the key
	 */
	int decodeClientKey(DataReader rbuf) throws TransportException; 

	/**
	 * If the transport protocol supports key exchanging and asymmetric
	 * encryption.
	 * 
	 * @return true if protocol supports key exchanging
	 */
	boolean iskeyExchangeSupported();

	/**
	 * When keyExchanging is supported use this method to calculate the buffer
	 * size to hold the encrypted message. Length calculation must be in
	 * agreement with the {@link #encryptBuffer(int, byte[], byte[])} method.
	 * 
	 * @param inputBuffer inputBuffer to be encrypted.
	 * @return size to create the encryption output buffer
	 */
	int calculateEncryptedSize(final byte[] inputBuffer);
	
	/**
	 * When key exchanging is supported use this method to encrypt a message
	 * using an asymmetric cipher.
	 * 
	 * @param length length of the inputBuffer
	 * @param inputBuffer clear message
	 * @param outputBuffer buffer for the encrypted message
	 * @return the encrypted message
	 */
	String encryptBuffer(int length, final byte[] inputBuffer, byte[] outputBuffer);  

	/**
	 * @return the client component version.
	 */
	String clientComponentVersion();

	/**
	 * Sets the client component version.
	 */    
	void clientComponentVersion(String componentVersion);
}
