/*
 * Round-trips RIPC 1.3 (connection version 22) handshake and fragment messages. Each test encodes
 * with a Ripc13Protocol into a ByteBuffer and compares the bytes against an array built by hand.
 * It then decodes those same bytes and checks the decoded fields. The create*ExpectedData helpers
 * lay out the expected byte image, and the verifyEncoded* helpers flip the writer, compare, and
 * return the actual bytes that feed the decode step. The local host name and address are looked up
 * lazily and cached in static fields, so the expected connect request and the decoded one are
 * checked against the same strings.
 */
package com.selnono.rfa.internal.rssl.ipc;

import com.selnono.io.DataBufferReader;
import com.selnono.io.DataBufferWriter;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.ConnectReplyData;
import com.selnono.ipc.ConnectReqData;
import com.selnono.ipc.Header;
import com.selnono.ipc.Protocol;
import com.selnono.ipc.TransportException;
import com.selnono.rfa.internal.common.RfaConstants;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit test to test the RIPC 1.3 RSSL encoding/decoding.
 *
 */
@SuppressWarnings("resource")
public class Ripc13ProtocolTest {

/**
 * Cap applied by the expected-data builders: a component version longer than 254 characters
 * contributes only its first 254 characters, and its length bytes use 254.
 */
static final int      MAX_COMPONENT_VERSION_LENGTH = 254;

/**
 * Cached by ip(): null means not yet looked up, and an empty string means the lookup failed; the
 * empty value is non-null, so a failed lookup is not retried.
 */
static String         _ip = null;
/**
 * Cached by machineName() under the same null-or-empty rules as _ip.
 */
static String         _machineName = null;

public Ripc13ProtocolTest()
{

}

@Test
public void rollBackToRipc12Test()
{
	// Walks the manager's protocol chain from its first entry, recording whether version 13 was
	// handed out before version 12 was reached.
	RipcProtocolManager ripcProtocolManager = new RipcProtocolManager();
	Protocol protocol = null;
	boolean	foundRipc13 = false;
	
	// walk down the protocol list until RIPC 12 (connection version 21) is reached
	while (protocol == null || protocol.connectionVersion() != RipcConstants.CONN_VERSION_12)
	{
		// On the first pass protocol is still null, so this asks the manager for the start of the
		// chain rather than for a successor.
		protocol = ripcProtocolManager.nextProtocol(protocol);
		if ((protocol.connectionVersion() == RipcConstants.CONN_VERSION_13))
		{
			foundRipc13 = true;
		}
	}
	
	// The loop can only exit on version 12, so this holds whenever the test ends normally; the
	// second assert carries the real check.
	Assert.assertEquals(RipcConstants.CONN_VERSION_12, protocol.connectionVersion());
	Assert.assertEquals("Expected RIPC 13 before rolling back to RIPC 12.", true, foundRipc13);
	
}

@Test
public void encodeDecodeConnectReqWithoutComponentVersionTest()
{
	// An empty string makes the expected builder emit a componentVersion size of 1 and an inner
	// length of 0, and the decoded value must also equal the empty string.
	String componentVersion = "";
	int compressionType = 0;
	int pingTime = 30;
	
	// 1024 bytes is ample room for a connect request, whose size depends on the host name and
	// address lengths.
	ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	DataWriter writer = new DataBufferWriter(true);
	((DataBufferWriter)writer).setData(byteBuffer);
	
	Protocol protocol = new Ripc13Protocol(new RipcProtocolManager());
	// RIPC 1.3 is connection version 22.
	Assert.assertEquals(22, protocol.connectionVersion());
	
	try
	{
		// A failed encode is reported through assertTrue(false) with the exception text, so the
		// test fails rather than erroring.
		protocol.encodeConnectReq(writer, compressionType, pingTime);
	}
	catch (IOException e)
	{
		Assert.assertTrue("protocol.encodeConnectReq() failed, reason=" + e, false);
	}
	// The bytes returned after comparison are wrapped, so the decoder reads exactly what the
	// encoder produced.
	ByteBuffer actualBuffer = ByteBuffer.wrap(this.verifyEncodedConnectReq(writer, 22, compressionType, pingTime, componentVersion));

	DataReader reader = new DataBufferReader(true);
	ConnectReqData connectReqData = new ConnectReqData();
	try
	{
		reader.setData(actualBuffer);
		protocol.decodeConnectReq(reader, connectReqData);
	}
	catch (OutOfBoundsException | TransportException e)
	{
		Assert.assertTrue("protocol.decodeConnectReq() failed, reason=" + e, false);
	}
	
	// Expects version() 8 alongside connection version 22 for this protocol.
	this.verifyDecodedConnectReq(protocol, connectReqData, 8, 22, compressionType, pingTime, componentVersion);
}

@Test
public void encodeDecodeConnectReqWithComponentVersionTest()
{
	String componentVersion = "myComponentVersion 2.1.0";
	int compressionType = 0;
	int pingTime = 30;
	
	ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	DataWriter writer = new DataBufferWriter(true);
	((DataBufferWriter)writer).setData(byteBuffer);
	
	Protocol protocol = new Ripc13Protocol(new RipcProtocolManager());
	Assert.assertEquals(22, protocol.connectionVersion());
	// Set before encoding, so the request carries this string; its 24 characters make the expected
	// message 26 bytes longer than with no component version.
	protocol.clientComponentVersion(componentVersion);
	
	try
	{
		protocol.encodeConnectReq(writer, compressionType, pingTime);
	}
	catch (IOException e)
	{
		Assert.assertTrue("protocol.encodeConnectReq() failed, reason=" + e, false);
	}
	ByteBuffer actualBuffer = ByteBuffer.wrap(this.verifyEncodedConnectReq(writer, 22, compressionType, pingTime, componentVersion));

	DataReader reader = new DataBufferReader(true);
	ConnectReqData connectReqData = new ConnectReqData();
	try
	{
		reader.setData(actualBuffer);
		protocol.decodeConnectReq(reader, connectReqData);
	}
	catch (OutOfBoundsException | TransportException e)
	{
		Assert.assertTrue("protocol.decodeConnectReq() failed, reason=" + e, false);
	}
	
	this.verifyDecodedConnectReq(protocol, connectReqData, 8, 22, compressionType, pingTime, componentVersion);
}

@Test
public void encodeDecodeConnectAckWithoutComponentVersionTest()
{
	String componentVersion = "";
	// 6144 is written big-endian as 0x18 0x00 in the expected acknowledgement.
	int maxUserMsgSize = 6144;
	int compressionType = 1;
	int ipcCode = 6;
	int pingTime = 30;
	
	ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	DataWriter writer = new DataBufferWriter(true);
	((DataBufferWriter)writer).setData(byteBuffer);
	
	Protocol protocol = new Ripc13Protocol(new RipcProtocolManager());
	Assert.assertEquals(22, protocol.connectionVersion());
	
	try
	{
		// ipcCode 6 has to match the constant 6 that createConnectAckExpectedData writes in the
		// serverToClient byte.
		protocol.encodeConnectAck(writer, compressionType, ipcCode, pingTime, maxUserMsgSize);
	}
	catch (IOException e)
	{
		Assert.assertTrue("protocol.encodeConnectReq() failed, reason=" + e, false);
	}
	// The 8 is the ipcVersion expected both in the sequence-number field and in the decoded reply.
	ByteBuffer actualBuffer = ByteBuffer.wrap(this.verifyEncodedConnectAck(writer, 8, maxUserMsgSize, compressionType, pingTime, componentVersion));

	DataReader reader = new DataBufferReader(true);
	ConnectReplyData connectAckData = new ConnectReplyData();
	Header header = new Header();
	try
	{
		reader.setData(actualBuffer);
		// readMsgSize fills header from the message prefix and must return 0 here;
		// decodeConnectReply then relies on that header.
		Assert.assertEquals(0, protocol.readMsgSize(reader, header));
		protocol.decodeConnectReply(reader, header, connectAckData);
	}
	catch (OutOfBoundsException | TransportException e)
	{
		Assert.assertTrue("protocol.decodeConnectReq() failed, reason=" + e, false);
	}
	
	this.verifyDecodedConnectAck(protocol, connectAckData, 8, maxUserMsgSize, compressionType, pingTime, componentVersion);
}

@Test
public void encodeDecodeConnectAckWithComponentVersionTest()
{
	String componentVersion = "another Component Version 6.0.1";
	int maxUserMsgSize = 6144;
	int compressionType = 1;
	int ipcCode = 6;
	int pingTime = 30;
	
	ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	DataWriter writer = new DataBufferWriter(true);
	((DataBufferWriter)writer).setData(byteBuffer);
	
	Protocol protocol = new Ripc13Protocol(new RipcProtocolManager());
	Assert.assertEquals(22, protocol.connectionVersion());
	// A component version set on the protocol also appears in the encoded acknowledgement and
	// comes back as receivedComponentVersion.
	protocol.clientComponentVersion(componentVersion);
	
	try
	{
		protocol.encodeConnectAck(writer, compressionType, ipcCode, pingTime, maxUserMsgSize);
	}
	catch (IOException e)
	{
		Assert.assertTrue("protocol.encodeConnectReq() failed, reason=" + e, false);
	}
	
	// With this 31-character string the expected acknowledgement is 21 + 31 = 52 bytes, so its
	// size prefix is 0x00 0x34.
	ByteBuffer actualBuffer = ByteBuffer.wrap(this.verifyEncodedConnectAck(writer, 8, maxUserMsgSize, compressionType, pingTime, componentVersion));

	DataReader reader = new DataBufferReader(true);
	ConnectReplyData connectAckData = new ConnectReplyData();
	Header header = new Header();
	try
	{
		reader.setData(actualBuffer);
		Assert.assertEquals(0, protocol.readMsgSize(reader, header));
		protocol.decodeConnectReply(reader, header, connectAckData);
	}
	catch (OutOfBoundsException | TransportException e)
	{
		Assert.assertTrue("protocol.decodeConnectReq() failed, reason=" + e, false);
	}
	
	this.verifyDecodedConnectAck(protocol, connectAckData, 8, maxUserMsgSize, compressionType, pingTime, componentVersion);
}

/**
 * Each payload length fills the 6144-byte limit exactly: 6134 + 10-byte extended header and 6138 +
 * 6-byte standard header; ids 1 and 65535 cover both ends of the two-byte fragment id.
 */
@Test
public void encodeDecodeFragmentTest()
{
	// extended fragment header
 	encodeDecodeFragment(true, 1, 6134);
 	encodeDecodeFragment(true, 65535, 6134);
 	
 	// Verify backwards compatibility 
 	encodeDecodeFragment(false, 1, 6138);
 	encodeDecodeFragment(false, 65535, 6138);
}

/**
 * Encodes one fragment header plus payload, checks the bytes, then decodes the header and payload
 * and checks them again.
 */
public void encodeDecodeFragment(boolean useExtendedHeader, int fragmentedId, int userMsgLength)
{
	RipcProtocolManager ripcProtocolManager = new RipcProtocolManager();
	Protocol protocol = new Ripc13Protocol(ripcProtocolManager);
	Assert.assertEquals(22, protocol.connectionVersion());

	// determine the fragment header length since it is RIPC version specific.
	int fragHeaderLen = protocol.fragHeaderSize(useExtendedHeader);
	// The buffer below is allocated at exactly this size, so an encoder that writes even one extra
	// byte overruns it.
	int totalMsgSize = userMsgLength + fragHeaderLen;
	
	// verify that the test case constraints are correct.
	Assert.assertTrue(String.format("userMsgLength(%d) + fragHeaderLen(%d) must be less than or equal to 6144.", userMsgLength, fragHeaderLen),  totalMsgSize <= 6144);
	
	// create the payload
	byte[] payload = new byte[userMsgLength];
	// Fills the payload with 1, 2, ..., 255, 0, 1, ... so shifted or dropped bytes show up; for
	// example payload[254] is 255 and payload[255] is 0.
	int b = 0x1;
	for (int i = 0; i < userMsgLength; i++)
	{
		payload[i] = (byte)b;
		b++;
		if (b > 255)
			b = 0;
	}

	// encode the fragment header
	ByteBuffer byteBuffer = ByteBuffer.allocate(totalMsgSize);
	DataWriter writer = new DataBufferWriter(true);
	((DataBufferWriter)writer).setData(byteBuffer);

	try
	{
		// The extended form passes the full message length as the last argument, while the
		// standard form passes 0 and yields the 6-byte header with opflags 4.
		if (useExtendedHeader)
		{
			// encode using extended header
			protocol.encodeFragIpcHeader(writer, userMsgLength, false, fragmentedId, userMsgLength);
		}
		else
		{
			// encode using standard header (i.e. emulate 1.2.x)
			protocol.encodeFragIpcHeader(writer, userMsgLength, false, fragmentedId, 0);
		}
	}
	catch (IOException e)
	{
		Assert.assertTrue("protocol.encodeFragIpcHeader failed, error=" + e.toString(), false);
	}
	
	// write the payload to the data buffer
	writer.write(payload);

	// verify the encoded message
	ByteBuffer actualBuffer = ByteBuffer.wrap(this.verifyEncodedFragMsg(writer, useExtendedHeader, payload.length, fragmentedId, payload, 0, payload.length));
	
	// decode the message header
	DataReader reader = new DataBufferReader(true);
	// readMsgSize must return 0 first; decodeDataHeader then completes the header and leaves the
	// reader at the start of the payload.
	Header header = new Header();
	try
	{
		reader.setData(actualBuffer);
		Assert.assertEquals(0, protocol.readMsgSize(reader, header));
		protocol.decodeDataHeader(reader, header);
	}
	catch (OutOfBoundsException e)
	{
		Assert.assertTrue("protocol.decodeConnectReq() failed, reason=" + e, false);
	}
	
	// verify the decoded header and payload.
	verifyDecodedFragmentedMessage(reader, header, useExtendedHeader, payload.length, fragmentedId, payload, 0, payload.length);
}

////////////////////////////////////////////////////////////////////
//
//  Helper methods - anything after this point is a helper method
//                   that is used by the unit tests.
//
////////////////////////////////////////////////////////////////////
static String ip()
{
    // The lookup runs at most once per test run; later calls return the cached value even if it is
    // empty.
    if (_ip == null)
    {
        try
        {
	    _ip = java.net.InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            _ip = "";
        }
    }
    return _ip;
}

static String machineName()
{
    // Same lazy caching as ip(), using the host name instead of the address.
    if (_machineName == null)
    {
        try
        {
	    _machineName = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            _machineName = "";
        }
    }
    return _machineName;
}

/**
 * Copies strLen characters, keeping only the low 8 bits of each, and returns the next free index
 * so calls can be chained; strLen lets callers write a truncated prefix.
 */
int appendString(String str, byte[] outData, int strLen, int outDataPos)
{
	for(int i = 0; i < strLen; i++)
	{
		outData[outDataPos++] = (byte)str.charAt(i);
	}
	
	return outDataPos;
}

int writeUShort15rb(byte[] outData, short outDataPos, int value)
{
	if (value < 128)
	{
		outData[outDataPos++] = (byte)value;
	}
	else
	{
		outData[outDataPos++] = (byte)((value >> 8) & 0xff);
		outData[outDataPos++] = (byte)(value & 0xff);
	}
	
	return outDataPos;
}

/**
 * Checks the decoded header against the layout that createFragMsgExpectedData builds, then reads
 * the payload and compares it byte for byte.
 */
void verifyDecodedFragmentedMessage(DataReader reader, Header header, boolean useExtendedHeader, int totalMsgSize, 
		int fragmentedId, byte[] payload, int offset, int length)
{
	Assert.assertEquals(fragmentedId, header.getFragmentedId());
	
	// Extended: 10-byte header, opflags 8 and a total length field; for 6134 payload bytes msgSize
	// is 6144.
	if (useExtendedHeader)
	{
		Assert.assertEquals(10, header.getHeaderSize());
		Assert.assertEquals(10+length, header.getMsgSize());
		Assert.assertEquals(8, header.getOpflags());
		Assert.assertEquals(totalMsgSize, header.getTotalMsgLen());
	}
	else
	{
		// Standard: 6-byte header and opflags 4, with no total length, so totalMsgSize goes
		// unchecked on this branch.
		Assert.assertEquals(6, header.getHeaderSize());
		Assert.assertEquals(6+length, header.getMsgSize());
		Assert.assertEquals(4, header.getOpflags());
	}
	

	Assert.assertEquals(length, header.getDataSize());
	Assert.assertEquals(false, header.isCompressed());
	Assert.assertEquals(false, header.isPacked());
	Assert.assertEquals(true, header.isFragmented());
	Assert.assertEquals(3, header.getOpcode());
	
	// The reader must sit just past the header so that readFully below takes payload bytes only.
	Assert.assertEquals(header.getStart() + header.getHeaderSize(), reader.position());
	
	byte[] data = new byte[header.getDataSize()];
	try
	{
		reader.readFully(data, header.getDataSize());
	}
	catch (OutOfBoundsException e)
	{
		Assert.assertTrue("reader.readFully failed, error=" + e.toString(), false);
	}
	
	compareByteArrays(payload, data);
}

/**
 * Besides the fields carried in the acknowledgement, also checks the protocol's own type 0 and
 * default RWF major and minor versions.
 */
void verifyDecodedConnectAck(Protocol protocol, ConnectReplyData connectReplyData, int ipcVersion, int maxUserMsgSize,  int compressionType, int pingTime, String componentVersion)
{
	Assert.assertNotNull(connectReplyData);
	Assert.assertEquals(compressionType, connectReplyData.compressionType());
	Assert.assertEquals(pingTime, connectReplyData.pingInterval());
	Assert.assertEquals(true, connectReplyData.receivePings());
	Assert.assertEquals(componentVersion, connectReplyData.receivedComponentVersion());
	
	Assert.assertEquals(ipcVersion, connectReplyData.ipcVersion());
	Assert.assertEquals(maxUserMsgSize, connectReplyData.maxUserMsgSize());

	/* RSSL specific fields */
	Assert.assertEquals(0, protocol.protocolType());
	Assert.assertEquals(RfaConstants.DEFAULT_MAJOR_VERSION, protocol.getRwfMajorVersion());
	Assert.assertEquals(RfaConstants.DEFAULT_MINOR_VERSION, protocol.getRwfMinorVersion());
}

/**
 * flip() ends writing and exposes what was written to getBytes(); the returned array is the one
 * the test then decodes.
 */
byte[] verifyEncodedConnectAck(DataWriter actualWriter, int ipcVersion, int maxUserMsgSize, int compressionType, int pingTime, String componentVersion)
{
	byte []expectedData = createConnectAckExpectedData(ipcVersion, maxUserMsgSize, compressionType, pingTime, componentVersion);
	
	actualWriter.flip();
	byte[] actualData = actualWriter.getBytes();
	
	compareByteArrays(expectedData, actualData);
	
	return actualData;
}

/**
 * Builds the expected acknowledgement: a 21-byte fixed part followed by the component version
 * text.
 */
byte[] createConnectAckExpectedData(int ipcVersion, int maxUserMsgSize, int compressionType, int pingTime, String componentVersion)
{
	
	int componentVersionLen = 0;
	if (componentVersion != null)
	{
		componentVersionLen = componentVersion.length();
		if (componentVersionLen > MAX_COMPONENT_VERSION_LENGTH)
			componentVersionLen = MAX_COMPONENT_VERSION_LENGTH;
	}
	
	// The fixed 21 bytes are size 2, type 1, flags 1, two reserved 2, ipcVersion 4, maxUserMsgSize
	// 2, ping multiplier and ping 2, RWF versions 2, compression 2, ipc code 1 and two
	// component-version length bytes.
	int connectAckLen = 21 + componentVersionLen;

	byte[] expectedData = new byte[connectAckLen];
	int i = 0;
	
	/*
	struct {
	    ripcMsgSize msgSize;
	    ripcMsgType type;
	    ripcMsgFlags flags;
	    ripcMsgSendTime sendtime;
	    ripcMsgContents contents;
	} ripcMsg;
	*/
	
	/* ripcMsgSize */
	expectedData[i++] = (byte)((connectAckLen >> 8) & 0xff);
	expectedData[i++] = (byte)(connectAckLen & 0xff);
	
	expectedData[i++] = 1; // enum (ripcMsgType)
	expectedData[i++] = 1; // enum (ripcFlagsType)
	expectedData[i++] = 10; // reserved100; // byte
	expectedData[i++] = 0; // reserved011; // byte

	/* ripcSequenceNumber of 20 bits */
	expectedData[i++] = (byte)((ipcVersion >> 24) & 0xff); // reserved020; // ushort20rb
	expectedData[i++] = (byte)((ipcVersion >> 16) & 0xff); // reserved020; // ushort20rb
	expectedData[i++] = (byte)((ipcVersion >> 8) & 0xff); // reserved020; // ushort20rb
	expectedData[i++] = (byte)(ipcVersion & 0xff); // reserved020; // ushort20rb

	/* Start of ripcConnectMsgReply */	
	/* sending ripcProtocol maxMsgSize */
	expectedData[i++] = (byte)(maxUserMsgSize >> 8); // maxUserDataSize>>8 // short
	expectedData[i++] = (byte)(maxUserMsgSize & 0xff); // maxUserDataSize & 0xff// short
	
	expectedData[i++] = 3; // ping multiplier
	// The byte cast keeps only the low 8 bits of 3 * pingTime; with pingTime 30 it is 90.
	expectedData[i++] = (byte)(3*pingTime); // 3 * connection timeout value // short ??
	
	expectedData[i++] = RfaConstants.DEFAULT_MAJOR_VERSION; //  RWFVersion Major
	expectedData[i++] = RfaConstants.DEFAULT_MINOR_VERSION; // RWFVersion Minor
	
	/* constant */
	expectedData[i++] =  (byte)(compressionType >> 8); // short
	expectedData[i++] = (byte)(compressionType & 0xff); // short

	/* constant */
	expectedData[i++] =  (byte)6; // netOrdUShort8 serverToClient - byte
	
	// The component version carries an outer size of length + 1 followed by an inner length byte,
	// so an empty string encodes as 0x01 0x00 with no text.
	expectedData[i++] = (byte)(componentVersionLen+1); // internalVarData componentVersion size
	expectedData[i++] =  (byte)componentVersionLen; // varData5rb componentVersion
	if (componentVersionLen > 0)
		i = appendString(componentVersion, expectedData, componentVersionLen, i);

	return expectedData;
}

/**
 * The expected host name and address come from the same cached lookups that
 * createConnectReqExpectedData used, so both sides agree even if a lookup failed.
 */
void verifyDecodedConnectReq(Protocol protocol, ConnectReqData connectReqData, int version, int connectionVersion,  int compressionType, int pingTime, String componentVersion)
{
	Assert.assertNotNull(connectReqData);
	Assert.assertEquals(compressionType, connectReqData.compressionType);
	Assert.assertEquals(machineName(), connectReqData.hostname);
	Assert.assertEquals(ip(), connectReqData.address);
	Assert.assertEquals(pingTime, connectReqData.pingInterval);
	Assert.assertEquals(componentVersion, connectReqData._receivedComponentVersion);  

	Assert.assertEquals(version, protocol.version());
	Assert.assertEquals(connectionVersion, protocol.connectionVersion());
	
	/* RSSL specific fields */
	Assert.assertEquals(0, protocol.protocolType());
	Assert.assertEquals(RfaConstants.DEFAULT_MAJOR_VERSION, protocol.getRwfMajorVersion());
	Assert.assertEquals(RfaConstants.DEFAULT_MINOR_VERSION, protocol.getRwfMinorVersion());
}

byte[] verifyEncodedConnectReq(DataWriter actualWriter, int connectionVersion, int compressionType, int pingTime, String componentVersion)
{
	byte []expectedData = createConnectReqExpectedData(connectionVersion, compressionType, pingTime, componentVersion);
	
	actualWriter.flip();
	byte[] actualData = actualWriter.getBytes();

	compareByteArrays(expectedData, actualData);
	return actualData;
}

/**
 * Builds the expected connect request; its length depends on the local address and host name, each
 * written with a one-byte length prefix.
 */
byte[] createConnectReqExpectedData(int connectionVersion, int compressionType, int pingTime, String componentVersion)
{
	String ip = ip();
	String machineName = machineName();
	
	/*
	struct {
	    ripcMsgSize  msgSize;
	    ripcMsgType  msgType;
	} ripcMsgHeader;

	struct {
	    ripcsSequenceNumber version;
	    ripcConnectCompOpt componentOption;    
	    char compressionType;                   [optional]
	    char pingMultiplier;     
	    ushort maxUserMsgSize;                   [optional]
	    ripcRWFVersion rwfVersion;               [optional]
	    ripcsHostName userName;              
	    ripcsHostName connectuserName;       
	    ripcsInternalVarData componentVersion;   [optional]
	} ripcConnectReq;


	typedef struct {
		ripcMsgHeader hdr;
		ripcVersionInfo version;
		ripcConnectReq	request;
	} ripcConnectMsg;	
	*/
	 
	
	int connectHdrLen = 15;
	// The 15 fixed bytes are size 2, type 1, version 4, reserved 1, request length 1, compression
	// flag 1, ping 1, reserved 2 and RWF versions 2; a nonzero compression adds one type byte.
	if (compressionType != 0)
		connectHdrLen++;
	
	// length of the request without the component version
	int ripcConnectReqLen = connectHdrLen + 1 + ip.length() + 1 + machineName.length();
	

	int componentVersionLen = 0;
	if (componentVersion != null)
	{
		componentVersionLen = componentVersion.length();
		if (componentVersionLen > MAX_COMPONENT_VERSION_LENGTH)
			componentVersionLen = MAX_COMPONENT_VERSION_LENGTH;
	}
	
	// Adds the two component-version length bytes and the text; continuing the example with the
	// 24-character version gives 29 + 2 + 24 = 55.
	int totalLen = ripcConnectReqLen + 2 + componentVersionLen;

	byte[] expectedData = new byte[totalLen];
	int i = 0;
	
	/* ripcMsgSize */
	expectedData[i++] = (byte)((totalLen >> 8) & 0xff);
	expectedData[i++] = (byte)(totalLen & 0xff);
	
	// Type 0 marks a connect request; the acknowledgement uses type 1.
	expectedData[i++] = 0; // enum (ripcMsgType)

	/* ripcSequenceNumber of 20 bits */
	expectedData[i++] = (byte)((connectionVersion >> 24) & 0xff); // reserved020; // ushort20rb
	expectedData[i++] = (byte)((connectionVersion >> 16) & 0xff); // reserved020; // ushort20rb
	expectedData[i++] = (byte)((connectionVersion >> 8) & 0xff); // reserved020; // ushort20rb
	expectedData[i++] = (byte)(connectionVersion & 0xff); // reserved020; // ushort20rb
	
	expectedData[i++] = 0; // reserved011; // byte
	// Holds the request length without the component version; the cast keeps only the low 8 bits.
	expectedData[i++] = (byte)ripcConnectReqLen; 

	/* ripcView compressionType; bithex3 */
	if (compressionType == 0)
	{
		// With no compression a single 0 byte is written; otherwise a 1 flag is followed by the
		// type byte, which is why connectHdrLen grew by one.
		expectedData[i++] = 0; /* no compression */
	}
	else
	{
		expectedData[i++] = 1; /*compression specified*/
		expectedData[i++] = (byte)compressionType;
	}

	/* constant */
	expectedData[i++] =  (byte)(3*pingTime); // netOrdUShort8 ping - byte
	
	expectedData[i++] = 0;  // reserved040; // bithex4
	expectedData[i++] = 0;  // reserved040; // bithex4

	expectedData[i++] = RfaConstants.DEFAULT_MAJOR_VERSION; // RWFVersion Major
	expectedData[i++] = RfaConstants.DEFAULT_MINOR_VERSION; // RWFVersion Minor
	
	// The host name precedes the address here; the length sum above does not depend on their
	// order.
	expectedData[i++] = (byte)machineName.length();
	i = appendString(machineName, expectedData, machineName.length(), i);
	
	expectedData[i++] = (byte)ip.length();
	i = appendString(ip, expectedData, ip.length(), i);
	
	// Same two-level length encoding as in the acknowledgement.
	expectedData[i++] = (byte)(componentVersionLen+1); // internalVarData componentVersion size
	expectedData[i++] =  (byte)componentVersionLen; // varData5rb componentVersion
	if (componentVersionLen > 0)
		i = appendString(componentVersion, expectedData, componentVersionLen, i);

	return expectedData;
}

/**
 * Lengths are compared first, so the loop never indexes past the actual array; each pair is
 * printed before its assert, so the log shows every byte up to the first mismatch.
 */
void compareByteArrays(byte[] expectedData, byte[] actualData)
{
	Assert.assertEquals("expected length must match actual length", expectedData.length, actualData.length);
	for(int i = 0; i < expectedData.length; i++)
	{
		System.out.println(String.format("idx=%d expected=0x%02X actual=0x%02X", i, expectedData[i], actualData[i]));
		Assert.assertEquals(expectedData[i], actualData[i]);
	}
}

void printExpectedVsActual(byte[] expectedData, byte[] actualData)
{
	System.out.println("expected.len=" + expectedData.length + " actual.len=" + actualData.length);
	for(int i = 0; i < expectedData.length; i++)
	{
		System.out.println(String.format("idx=%d expected=0x%02X actual=0x%02X", i, expectedData[i], actualData[i]));
	}
}

/**
 * flip() ends writing and getBytes() returns the encoded frame; the bytes returned after
 * comparison feed the decode step.
 */
byte[] verifyEncodedFragMsg(DataWriter writer, boolean useExtendedHeader, int totalMsgSize, 
		int fragmentedId, byte[] payload, int offset, int length)
{
	byte[] expectedData = createFragMsgExpectedData(useExtendedHeader, totalMsgSize, fragmentedId, payload, offset, length);

	writer.flip();
	byte[] actualData = writer.getBytes();

	compareByteArrays(expectedData, actualData);
	
	return actualData;
}

/**
 * Builds the expected fragment: 6 header bytes, or 10 with the extended total length, followed by
 * length payload bytes taken from offset.
 */
byte[] createFragMsgExpectedData(boolean useExtendedHeader, int totalMsgSize, int fragmentedId, byte[] payload,  int offset, int length)
{
	/*
	typedef struct
	{
		ripcMsgSize	 	msgSize;
		ripcMsgType		type:8; 
		ripcMsgOpCode	opCode:8;
		ripcMsgFlags	flags:8; 
		ripcMsgOpFlags	opFlags:8;
		ripcMsgLenFrag	totalMsgLen;	// optional
		ripcMsgSeqNum	fragId;		// required
	} ripcMsgFragmentHeader;
	typedef struct
	{
		ripcMsgSize	 msgSize;
		ripcMsgType		type:8; 
		ripcMsgOpCode	opCode:8; 	// type == MESSAGE
		ripcMsgFlags	flags:8; 
		ripcMsgOpFlags	opFlags:8;
		ripcMsgSeqNum	streamId;	// optional
		ripcMsgSeqNum	seqNum;	// optional
		ripcMsgSeqNum	fragId;	// optional
	} ripcMsgHeader;
	 */
	
	int fragmentHeaderSize = 6;
	// The 4 extra bytes hold the total message length.
	if (useExtendedHeader)
		fragmentHeaderSize += 4;
	// With offset 0 this is payload plus header, for example 6134 + 10 = 6144, which encodes as
	// 0x18 0x00.
	int msgSize = length - offset + fragmentHeaderSize;
	int i = 0;
		
	byte[] expectedData = new byte[msgSize];
	
	expectedData[i++] = (byte)((msgSize >> 8) & 0xff); // msgSize >> 8
	expectedData[i++] = (byte)(msgSize & 0xff); // msgSize & 0xff

	// The byte written here is checked as the decoded opcode 3.
	expectedData[i++] = 3; // ripcMsgType
	
	if (useExtendedHeader)
	{
		expectedData[i++] = 8; // ripcMsgExtendedHeaderFlag
	}
	else
	{
		expectedData[i++] = 4; // ripcMsgFragmentedFlag
	}
		
	if (useExtendedHeader)
	{
		// Total length in four big-endian bytes; 6134 becomes 0x00 0x00 0x17 0xF6.
		expectedData[i++] = (byte)((totalMsgSize >> 24) & 0xff); // msgSize >> 24
		expectedData[i++] = (byte)((totalMsgSize >> 16) & 0xff); // msgSize >> 16
		expectedData[i++] = (byte)((totalMsgSize >> 8) & 0xff); // msgSize >> 8
		expectedData[i++] = (byte)(totalMsgSize & 0xff); // msgSize & 0xff
	}
	
	// The fragment id takes two big-endian bytes, so 65535 becomes 0xFF 0xFF.
	expectedData[i++] = (byte)((fragmentedId >> 8) & 0xff); 
	expectedData[i++] = (byte)(fragmentedId & 0xff); 
	
	// Copies length payload bytes starting at offset directly after the header.
	System.arraycopy(payload, offset, expectedData, i, length);

	return expectedData;
}
	
}
