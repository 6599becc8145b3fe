/*
 * Frames data messages and runs the connection handshake for one transport protocol version. A
 * data message starts with a two-byte length that counts itself, then an opcode byte. When the
 * opcode has the optional-flags bit, an opflags byte follows, and fragments then carry an optional
 * four-byte total length and a two-byte fragment id. readMsgSize or readMsgSizeHTTP fills a Header
 * first, and decodeDataHeader or decodeConnectReply then continues from the reader position they
 * leave. The handshake is a connect request, then an ack or nak, then a client key message; these
 * set bKeyExchange, the negotiated RWF versions and authKey, whose shared_key encryptBuffer later
 * uses.
 */
package com.selnono.rfa.internal.rssl.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.ConnectReplyData;
import com.selnono.ipc.ConnectReqData;
import com.selnono.ipc.Header;
import com.selnono.ipc.Protocol;
import com.selnono.ipc.ProtocolManager;
import com.selnono.ipc.TransportException;
import com.selnono.ipc.TransportMessageKey;
import com.selnono.rfa.internal.common.RfaConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;

/** The Ripc14 Transport Protocol
 * 
 */
final class Ripc14Protocol implements Protocol {
	
	/**
	 * The manager is used here only to turn an unsupported connection version into text for the
	 * error thrown by decodeConnectReq.
	 */
	public Ripc14Protocol(ProtocolManager ripcProtocolManager){
		_protocolManager = ripcProtocolManager;
		_encDecHelpers =  new EncryptionDecryptionSL164Impl() ;
	}
	
	public int ipcAckSize() { return 19; }
	public byte connectionVersion() { return RipcConstants.CONN_VERSION_14; }
	public byte protocolType() {return _protocolType;}
	public boolean validProtocolType() {
		if(_protocolType !=RipcConstants.RIPC_RWF_PROTOCOL_TYPE)
			return false;
		else
			return true;
	}
	/**
	 * Integer division gives 85, and 85 * 3 = 255 still fits the byte written by encodeConnectReq
	 * and encodeConnectAck.
	 */
	public int maxPingInterval() { return 255 / 3; } // ping interval is sent as a single byte, multiplied by 3
	public int minPingInterval() { return 0; }
	/**
	 * With a total length the header is 3 + 1 opflags + 4 total length + 2 id = 10 bytes; without
	 * it, 3 + 1 + 2 = 6, matching encodeFragIpcHeader.
	 */
	public int fragHeaderSize(boolean hasMsgLength) { return (hasMsgLength ? 10 : 6); }
	public int headerSize() { return RipcConstants.MIN_HDR; }
    /**
     * Zero matches encodeIpcMagic, which writes nothing.
     */
    public int magicSize() { return 0; }

    /** Encode the external representation of the IPC header. */
	public void encodeIpcHeader(DataWriter buf, int msgLen, boolean compressing) throws IOException {
		// The length field counts the 3-byte header itself, so a 100-byte payload is written as
		// 103.
		buf.writeShort(msgLen + RipcConstants.MIN_HDR);
		if(compressing) {
			buf.writeByte(RipcConstants.COMP_DATA);
		} else {
			buf.writeByte(RipcConstants.DATA);
		}
	}
	
	  public void encodeIpcHeaderHTTP(DataWriter buf, int msgLen, boolean compressing) throws IOException {
		  // Unlike encodeIpcHeader, msgLen is written unchanged, without adding MIN_HDR.
		  buf.writeShort(msgLen);
		  if(compressing) {
			  buf.writeByte(RipcConstants.COMP_DATA);
		  } else {
			  buf.writeByte(RipcConstants.DATA);
		  }
	  }	
	
	public void encodeFragIpcHeader(DataWriter buf, int msgLen, boolean compressing, int id, int totalMsgLen) {
		// The optional-flags bit is always set here, so readers of a fragment expect an opflags
		// byte after the opcode.
		int opcode = RipcConstants.DATA | RipcConstants.HAS_OPTIONAL_FLAGS;  
		if (compressing)
			opcode = RipcConstants.COMP_DATA | RipcConstants.HAS_OPTIONAL_FLAGS;
		// A nonzero totalMsgLen selects the FRAG_HEADER form carrying the four-byte total length;
		// zero selects plain FRAG. For a 500-byte chunk the length field is 510 in the first form
		// and 506 in the second.
		if (totalMsgLen != 0) {
			// opflags, total message length and fragment id
			buf.writeShort(msgLen + RipcConstants.MIN_HDR + 7 );
			buf.writeByte(opcode);
			buf.writeByte(RipcConstants.FRAG_HEADER);
			buf.writeInt(totalMsgLen);
		} else {
			// opflags and fragment id
			buf.writeShort(msgLen + RipcConstants.MIN_HDR + 3);
			buf.writeByte(opcode );
			buf.writeByte(RipcConstants.FRAG);
		}
		// Both forms end with the fragment id as an unsigned short, so ids run from 0 to 65535.
		buf.writeUShort(id);
	}
	
	/** This protocol has no magic bytes. */
	public void encodeIpcMagic(DataWriter buffer) {
	}
	
	/** Decode the internal representation of the IPC header. */
	public void decodeDataHeader(DataReader buf, Header header) throws OutOfBoundsException {
		// Expects readMsgSize to have consumed the length, opcode and opflags and to have set
		// headerSize to 3 or 4, with the reader positioned right after them.
		int hdrSize = header.getHeaderSize();
		
		if ((header.getOpcode() & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) {
			if ((header.getOpflags() & RipcConstants.FRAG_HEADER) != 0) {
				hdrSize += 4;
				header.setTotalMsgLen(buf.readInt());
			}
		}
		
		// The id is read after the total length, in the same order encodeFragIpcHeader writes
		// them, and is present for either fragment flag.
		boolean fragmented = (header.getOpflags() & (RipcConstants.FRAG | RipcConstants.FRAG_HEADER)) != 0;
		header.setFragmented(fragmented);
		if (fragmented) {
			hdrSize += 2;
			header.setFragmentedId(buf.readUnsignedShort());
		}		
		header.setMoreData((header.getOpcode() & RipcConstants.COMP_FRAG) != 0);

		header.setHeaderSize(hdrSize);
		// For example, msgSize 510 with header 4 + 4 + 2 = 10 gives dataSize 500.
		header.setDataSize(header.getMsgSize() - hdrSize);
	}
	
	  /** Decode the data header - called from HTTP RSSL */
	  public void decodeDataHeaderHTTP(DataReader buf, Header header) throws OutOfBoundsException {
		  
		  // Same steps as decodeDataHeader, starting from the header size set by readMsgSizeHTTP.
		  int hdrSize = header.getHeaderSize();
		  
		  if ((header.getOpcode() & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) {
			  if ((header.getOpflags() & RipcConstants.FRAG_HEADER) != 0) {
				  hdrSize += 4;
				  header.setTotalMsgLen(buf.readInt());
			  }
		  }
		  
		  boolean fragmented = (header.getOpflags() & (RipcConstants.FRAG | RipcConstants.FRAG_HEADER)) != 0;
		  header.setFragmented(fragmented);
		  if (fragmented) {
			  hdrSize += 2;
			  header.setFragmentedId(buf.readUnsignedShort());
		  }		
		  header.setMoreData((header.getOpcode() & RipcConstants.COMP_FRAG) != 0);
		  
		  header.setHeaderSize(hdrSize);
		  header.setDataSize(header.getMsgSize() - hdrSize);
	  }	
	  
	/** Set internal representation of the IPC compressed header. */
	public void setCompressed(Header header, boolean comp) {
		// & binds tighter than |, so the mask clears bits before the new data-type bit is ORed in.
		int opcode = header.getOpcode();
		
		// clears the sign bit and the other data type bit
		if (comp)
			header.setOpcode((opcode & 0x7ffffffd | RipcConstants.COMP_DATA));
		else
			header.setOpcode((opcode & 0x7ffffffb | RipcConstants.DATA));
	}

    /**
     * Reads one length-prefixed sub-message of a packed message; end is the absolute position
     * where the enclosing message stops.
     */
    public boolean hasPackedMessage( DataReader buf, Header header, int end) throws OutOfBoundsException {
    	// "pos + 2" - need at least 2 bytes for a packed message 
    	// (message length field at the beginning)  
    	if (buf.available() < 2 || buf.position() >= end-2) { 	// return when insufficient data 
    		return false;
    	}
    	header.setStart(buf.position());
    	int msgLen = buf.readUnsignedShort();
    	// Rewinds to the length field so the same sub-message can be tried again once more bytes
    	// arrive.
    	if (buf.available() < msgLen) {
    		buf.position(header.getStart());
    		return false;
    	}
    	if (buf.position() + msgLen > end) {
    		return false;
    	}
    	
    	header.setDataSize(msgLen);
		// msgSize adds the two length bytes, so a sub-message with length 40 gives dataSize 40 and
		// msgSize 42.
		header.setMsgSize(msgLen + 2);
		return true;
    }

	/** Read the size of the next message when tunnelling over HTTP. */
	public int readMsgSizeHTTP(DataReader buf, Header header) throws OutOfBoundsException {

		// Returns 0 once a full frame is buffered. Nonzero results are size hints, and except in
		// the ping branches the reader and header are restored.
		if (buf.available() < RipcConstants.HTTP_TOTAL_MIN_MSG_SIZE)
			return RipcConstants.HTTP_TOTAL_MIN_MSG_SIZE;

		int pos = buf.position();
		byte httpPingCheckChar1 = buf.readByte();
		short httpPingCheckChars23 = buf.readShort();
		// Consumes 3 bytes read plus 2 skipped, five in all, and returns 5.
		if ((httpPingCheckChar1 == 0x30) && (httpPingCheckChars23 == 0x0d0a)) {
			// "0\r\n" - HTTP ping, just ignore it
			buf.skipBytes(2);
			return  RipcConstants.HTTP_TOTAL_MIN_MSG_SIZE;
		}
		else if ((httpPingCheckChar1 == 0x31) && (httpPingCheckChars23 == 0x0d0a)){
			// "1\r\n"
			buf.skipBytes(3);
			return RipcConstants.HTTP_TOTAL_MIN_MSG_SIZE + 1;			
		} 
		else {
			// Rewinds before testing the 8-byte form, so the bytes already read are examined
			// again.
			buf.position(pos);
			if (buf.available() < 8)
				return 8;
			
			byte httpPingPrefixCheckChar = buf.readByte();
			short httpPingPrefixCheckChars23 = buf.readShort();

			// Consumes 3 read plus 5 skipped, eight bytes in all.
			if (httpPingPrefixCheckChar == 0x33 && httpPingPrefixCheckChars23 == 0x0d0a){ // "3\r\n"
				buf.skipBytes(5);
				return 8;
			}

			// Re-read into buf
			buf.position(pos);

			// Start points past the 6-byte HTTP data header, at the RIPC length field, so later
			// offsets are relative to the RIPC message.
			header.setStart(buf.position() + RipcConstants.HTTP_DATA_HEADER_SIZE);

			buf.skipBytes(RipcConstants.HTTP_DATA_HEADER_SIZE);

			if(buf.available() < 2) {
				buf.position(pos);
				header.reset();
				return 2;   	    	
			}

			// read the RIPC header following the HTTP data header
			int msgSize = buf.readUnsignedShort();
			header.setMsgSize(msgSize);

			if(buf.available() < 1) {
				buf.position(pos);
				header.reset();
				return 1;
			}

			byte opcode = buf.readByte();
			header.setOpcode(opcode);
			header.setCompressed((opcode & RipcConstants.COMP_DATA) != 0);
			header.setPacked((opcode & RipcConstants.PACKING) != 0);
			int hdrSize = RipcConstants.MIN_HDR;
			if ((opcode & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) {
				if(buf.available() < 1) {
					// opflags byte not yet available
					buf.position(pos);
					header.reset();
					// 4 is the 3-byte minimum header plus the opflags byte.
					return 4;  
				} 				
				header.setOpflags(buf.readByte());
				hdrSize++;
			}
			// Requires two bytes beyond the rest of the RIPC message, which readMsgSize does not;
			// for msgSize 103 and header 3 that is 102.
			int bytesNeeded = msgSize-hdrSize+2;


			header.setHeaderSize(hdrSize);
			if(buf.available() < bytesNeeded) {
				buf.position(pos);
				header.reset();
				// Resets everything so the whole frame, HTTP header included, is parsed again on
				// the next call.
				return msgSize;
			}
			// ready to read data
			return 0;

		}
	}

    /** Concurrent fragmented message model currently enabled. */
    public int maxNumberOfConcurrentFragmentedBuffers() { return 256; }
         
    /** True if client->server compression enabled. */
    public boolean supportsClientToServerCompression() { return true; }
     
 
    /**
     * Interprets the ping-direction byte of a connect reply; interval is the wire value, which is
     * divided by 3 as encodeConnectAck multiplied it. For type 3 with interval 90, pingInterval
     * becomes 30. Types 0 and 1 also turn off receivePings. Any value other than 0 to 3 returns
     * false, and decodeConnectReply then throws.
     */
    private boolean connectReplyFlags(ConnectReplyData msg, int type, int interval) {
        if(type == (RipcConstants.CLIENT_TO_SERVER_PING |
            RipcConstants.SERVER_TO_CLIENT_PING))
        {
            msg.pingInterval(interval/3);
        } else
          if(type == RipcConstants.SERVER_TO_CLIENT_PING) {
            msg.pingInterval(0);
        } else
          if(type == 0) {
            msg.receivePings(false);
            msg.pingInterval(0);
        } else
          if(type == RipcConstants.CLIENT_TO_SERVER_PING) {
            msg.receivePings(false);
            msg.pingInterval(interval/3);
        } else {
	        return false;
        }

		return true;
	}
	
	
	/**
	 * This transport version is written as an int in connect acks, while connectionVersion is used
	 * in connect requests.
	 */
	public byte version() {
		return RipcConstants.RIPC_VERSION_14;
	 }
    
	/**
	 * Start at the defaults. decodeConnectReq lowers them to the peer's values when those are
	 * smaller, decodeConnectReply replaces them outright, and both encoders write the current
	 * values.
	 */
	int _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
	int _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
	/**
	 * Keeps the written outer length, clientComponentVersionLength + 1, at no more than 254 so it
	 * fits a byte.
	 */
	static final int MAX_COMPONENT_VERSION_LENGTH = 253;
    /**
     * Overwritten by decodeConnectReq; validProtocolType compares it with the RWF type.
     */
    byte _protocolType = RipcConstants.RIPC_RWF_PROTOCOL_TYPE;
	ProtocolManager _protocolManager;
    /**
     * Holds the key values that the connect ack, connect reply and client key steps read and write
     * in turn.
     */
    AuthenticationKey authKey=new AuthenticationKey();
   
	public int getRwfMajorVersion()
	{
	return _majorVersion;
	}
	
	public int getRwfMinorVersion()
	{
	return _minorVersion;
	}

	/**
     * {@inheritDoc}
     */
    public String clientComponentVersion() {
        return _clientComponentVersion;
    }

    /**
     * {@inheritDoc}
     */
    public void clientComponentVersion(String clientComponentVersion) {
        _clientComponentVersion = clientComponentVersion;
    }
    
    /**
     * Writes one byte per char for the first length chars, so length must not exceed s.length().
     */
    private void writeString( DataWriter buf, String s, int length) 
    {
    	
    	for(int i= 0; i<length;i++)
    	{
    		buf.writeByte(s.charAt(i));
    	}
    	
    }
    
    
    
	/** Encode a connect request */
	public void encodeConnectReq(DataWriter buf, int reconnectAttempt, int pingInterval) throws IOException{
        // "Unknown" is kept when the local host lookup fails before an address is found.
        String hostname = "Unknown";
        String address = "Unknown";
        String naclHostname;
        String naclAddress;
        try {
            address = InetAddress.getLocalHost().getHostAddress();
            hostname = InetAddress.getLocalHost().getHostName();
        } catch(SecurityException e) {
            // On failure the hostname falls back to the address, which is "Unknown" unless the
            // address lookup had already succeeded.
            hostname = address;
        } catch(UnknownHostException e) {
            hostname = address;
        }
        naclHostname = hostname;
        naclAddress = address;
        // For a 4-character hostname and an 8-character address this gives 15 + 4 + 8 + 2 = 29.
        int requestLength = MIN_CONNECT_REQUEST_HEADER + naclHostname.length()
                              + naclAddress.length() + 2;
        
		int clientComponentVersionLength = 0;
        if(_clientComponentVersion != null) {
            clientComponentVersionLength = _clientComponentVersion.length();
            if(clientComponentVersionLength > MAX_COMPONENT_VERSION_LENGTH)
                clientComponentVersionLength = MAX_COMPONENT_VERSION_LENGTH;
        }
        
		int messageStart = buf.position();
        // Reserves the two-byte length field, which is filled in once the message size is known.
        buf.skipBytes(2);
        buf.writeByte(0);
        // decodeConnectReq rejects the request unless this int equals its own connection version.
        buf.writeInt(connectionVersion());
        buf.writeByte(RipcConstants.KEY_EXCHANGE);
        // Setting this makes decodeConnectReply expect the key-exchange fields in the ack.
        bKeyExchange = true;
        // A reconnect adds one byte, the attempt count, so requestLength grows by one.
        if(reconnectAttempt == 0) {
            buf.writeByte(requestLength);
            buf.writeByte(0);
        }
        else {
            requestLength++;
            buf.writeByte(requestLength);
            buf.writeByte(1);
            buf.writeByte(reconnectAttempt);
        }
        // One byte holds pingInterval * 3, so values above maxPingInterval do not fit.
        buf.writeByte(pingInterval * 3);
        buf.writeByte(0);
        // decodeConnectReq skips the first of these zeros and reads the second as the protocol
        // type, where 0 is the RWF type.
        buf.writeByte(0);
        buf.writeByte(_majorVersion);
        buf.writeByte(_minorVersion);
		// Each string is written as a one-byte length followed by its characters, the form
		// decodeConnectReq reads back.
		buf.writeByte(naclHostname.length());	
        buf.writeBytes(naclHostname);
		buf.writeByte(naclAddress.length());	
        buf.writeBytes(naclAddress);
        // The outer length counts the inner length byte too, so an empty version writes 1 and then
        // 0.
        buf.writeByte((byte)(clientComponentVersionLength + 1));
		buf.writeByte((byte)(clientComponentVersionLength));		
        if(clientComponentVersionLength > 0) {   
            writeString( buf, _clientComponentVersion, clientComponentVersionLength);
        	
        }

        // Writes the total size, including the two length bytes, at the start, then returns to the
        // end so later writes append.
        int messageEnd = buf.position();
        int msgLen = messageEnd - messageStart;
        buf.position(messageStart);
        buf.writeShort(msgLen);
        buf.position(messageEnd);
	}


	/** Encode a connect acknowledgement */
	public void encodeConnectAck(DataWriter buf, int flags, int reconnect, int ping, int max) throws IOException{
		int clientComponentVersionLength = 0;
        if(_clientComponentVersion != null) {
        	clientComponentVersionLength = _clientComponentVersion.length();
        	if(clientComponentVersionLength > MAX_COMPONENT_VERSION_LENGTH)
        		clientComponentVersionLength = MAX_COMPONENT_VERSION_LENGTH;
        }
        
        int messageStart = buf.position();
        buf.skipBytes(2);
        // Opcode 1 is the optional-flags bit, so readMsgSize reads the next byte, CONN_ACK, as
        // opflags.
        buf.writeByte(1);			// opcode
        buf.writeByte(1);			// flags: CONN_ACK
        // decodeConnectReply reads this as the header size and takes dataSize as msgSize minus 10.
        buf.writeByte(RipcConstants.IPC_100_CONN_ACK); // header size
        buf.writeByte(0);			// 
        // decodeConnectReply reads this int as the IPC version.
        buf.writeInt(version());
        buf.writeUShort(max);
        buf.writeByte((RipcConstants.CLIENT_TO_SERVER_PING | RipcConstants.SERVER_TO_CLIENT_PING));
        buf.writeUByte(ping * 3);		// PingInterval
        buf.writeByte(_majorVersion);	// update rwf major version
        buf.writeByte(_minorVersion);	// update rwf minor version
    	buf.writeUShort(flags);		// compression type
        // The reconnect byte carries the value only when flags equals CONN_ACK; otherwise a zero
        // keeps the layout the same.
        if(flags == RipcConstants.CONN_ACK){
            buf.writeByte(reconnect);
        }
        else{
        	buf.writeByte(0);
        }
        
        // Generates a random P and private random_key with G = 5, then sends G^random_key mod P.
        // decodeConnectReply reads the three bytes in order and takes the three longs only when
        // the second byte, encryptionType, is 1; 24 is the size of the three 8-byte longs.
        if(bKeyExchange) {
        	authKey.P = _encDecHelpers.randLong();
        	authKey.random_key = _encDecHelpers.randLong();
        	authKey.G = 5l;
        	authKey.server_send_key = _encDecHelpers.fastModPow(authKey.G, authKey.random_key,authKey.P);
        	buf.writeByte(0x08); // size
    		buf.writeByte(authKey.encryptionType);   //	encryptionType
    		buf.writeByte(24); // size
    		buf.writeLong(authKey.P);
    		buf.writeLong(authKey.G);
    		buf.writeLong(authKey.server_send_key);
        }

        // Outer length includes the inner length byte, as in encodeConnectReq.
        buf.writeByte((byte)(1+clientComponentVersionLength));
		buf.writeByte((byte)(clientComponentVersionLength));
        if(clientComponentVersionLength > 0) {
            writeString( buf, _clientComponentVersion, clientComponentVersionLength);
        }


        // Backpatches the total length as in encodeConnectReq.
        int messageEnd = buf.position();
        int msgLen = messageEnd - messageStart;
        buf.position(messageStart);
        buf.writeShort(msgLen);
        buf.position(messageEnd);
	}
	
	/**
     * {@inheritDoc}
     */
	public void encodeConnectNak(DataWriter buf, String reason) throws IOException{
		int messageStart = buf.position();
        buf.skipBytes(2);
        buf.writeByte(1);			// opcode
        buf.writeByte(2);			// flags: CONN_NAK
        buf.writeByte(8);			// header size
        buf.writeByte(0);
        // The length counts the trailing zero byte written after the reason.
        buf.writeShort(reason.length()+1);
        buf.writeBytes(reason);
        buf.writeByte(0);
        

        int messageEnd = buf.position();
        int msgLen = messageEnd - messageStart;
        buf.position(messageStart);
        buf.writeShort(msgLen);
        buf.position(messageEnd);
	}
	
	/** Decode a connect request */
	public void decodeConnectReq(DataReader buf, ConnectReqData opt) throws OutOfBoundsException, TransportException{
		// messageStart plus msgLen is used at the end to land on the next message whatever fields
		// were read.
		int messageStart = buf.position();
        short msgLen = buf.readShort();
        buf.skipBytes(1);
        int version = buf.readInt();
        if(version != connectionVersion()) {
            String reason = TransportMessageKey.UNSUPPORTED_TRANSPORT_VERSION.format(_protocolManager.protocolString(version));
            throw new TransportException(reason);
        }

        int newSecModel = buf.readByte(); 
        // A key-exchange request sets encryptionType to 1, which encodeConnectAck then writes into
        // the ack.
        if((newSecModel & RipcConstants.KEY_EXCHANGE) == RipcConstants.KEY_EXCHANGE ) {
        	bKeyExchange = true;
        	authKey.encryptionType = 1;
        }
        buf.readByte(); // header length
        int numberOfCompressionTypes = buf.readByte();
        
        if(numberOfCompressionTypes > 1) { 
        	for(int i = 0; i < numberOfCompressionTypes; i++) {
        		byte compressionType = buf.readByte();
                if(opt.compressionType != Protocol.COMP_ZLIB && opt.compressionType != Protocol.COMP_LZ4) {
                	opt.compressionType = compressionType;
          		}
        	}
        }
        else if (numberOfCompressionTypes == 1) {
         		// A single compression type is taken as sent.
         		opt.compressionType = buf.readByte(); 
         }	
         
         // The wire value is three times the interval, so 90 becomes 30.
         opt.pingInterval = (buf.readUnsignedByte() / 3);
		 buf.skipBytes(1);
		 _protocolType = buf.readByte();  //Protocol Type
		 
		 // For any other protocol type the method returns without reading versions or names, and
		 // validProtocolType then reports false.
		 if(_protocolType != RipcConstants.RIPC_RWF_PROTOCOL_TYPE)
		 {
		 return;
		 }
				 
	            byte major = buf.readByte();
	            // Keeps the lower of the local and peer versions, so a local minor of 5 and a peer
	            // minor of 3 settle on 3.
	            if(major < _majorVersion) {
	                _majorVersion = major;
	            }
	            byte minor = buf.readByte();
	            if(minor < _minorVersion) {
	                _minorVersion = minor;
	            }
		
		 opt.hostname = buf.readString(false);
		 opt.address = buf.readString(false);
		 // A nonzero outer length byte means an inner length byte and that many characters follow.
		 if((buf.readByte() & 0xff) > 0) {

		     String receivedClientComponentVersion = buf.readString(buf.readByte() & 0xff);
		     opt.receivedComponentVersion(receivedClientComponentVersion);
		 }


		buf.position(messageStart + msgLen);
	}

    /**{@inheritDoc}*/
	public int readMsgSize(DataReader buf, Header header) throws OutOfBoundsException{
        // Fewer than 3 bytes returns 3. Otherwise the length, opcode and, if flagged, opflags are
        // consumed, and 0 is returned only when the rest of the message is buffered.
        if(buf.available() < headerSize()) {
            return headerSize();
        } else {
            header.setStart(buf.position());
            int msgSize = buf.readUnsignedShort();
            header.setMsgSize(msgSize);
            byte opcode = buf.readByte();
            header.setOpcode(opcode);
            header.setCompressed((opcode & RipcConstants.COMP_DATA) != 0);
            header.setPacked((opcode & RipcConstants.PACKING) != 0);
            int hdrSize = RipcConstants.MIN_HDR;
            if ((opcode & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) {
                if(buf.available() < 1) {
                	// opflags byte not yet available
                    buf.position(header.getStart());
                    header.reset();
                    // 4 is the 3-byte minimum header plus the missing opflags byte.
                    return 4;  
                } 				
                header.setOpflags(buf.readByte());
                hdrSize++;
            }
            // For msgSize 103 and a 3-byte header, 100 more bytes must be available.
            int bytesNeeded = msgSize-hdrSize;
            header.setHeaderSize(hdrSize);

            if(buf.available() < bytesNeeded ){
            	buf.position(header.getStart());  // on underflow restore from the beginning of the message
                header.reset();
                return msgSize;
            } else {
                // The reader is left just after the header, where decodeDataHeader or
                // decodeConnectReply continue.
                return 0;
            }
        }
	}

	/** Decode a connect reply */
	public void decodeConnectReply(DataReader buf, Header header, ConnectReplyData opt) 
	throws OutOfBoundsException, TransportException 
	{
        int ipcVersion = 0;
        
		// Header size comes from the reply itself, such as 10 in acks from encodeConnectAck and 8
		// in naks from encodeConnectNak.
		header.setHeaderSize(buf.readByte());
        header.setDataSize(header.getMsgSize() - header.getHeaderSize());
        header.setMoreData(false);
        header.setTotalMsgLen(header.getMsgSize());
        buf.skipBytes(1);
        // A nak records its reason and skips to the end of the message.
        if((header.getOpflags() & RipcConstants.CONN_NAK) != 0) {
            String reason = buf.readString(true);
            opt.setRejected(reason);
            buf.position(header.getStart() + header.getMsgSize());
            return;
        }
        
        // A reply with neither flag is treated as a rejection with no reason.
        if((header.getOpflags() & RipcConstants.CONN_ACK) == 0 ) { // ACK flag is not set 
        	opt.setRejected(null);
        	buf.position(header.getStart() + header.getMsgSize());
        	return;
        }
        else {
        	ipcVersion = buf.readInt();
            opt.ipcVersion(ipcVersion);
        }
        opt.maxUserMsgSize(buf.readUnsignedShort());
		int flag = buf.readUnsignedByte();
		if(!connectReplyFlags(opt, flag, buf.readUnsignedByte())) {
		    String reason = TransportMessageKey.UNSUPPORTED_CONNECT_REPLY_FLAG.format(flag);
		    throw new TransportException(reason);
		}
            int major = buf.readByte(); 
            // Unlike decodeConnectReq, the server's versions replace the local ones outright.
            _majorVersion = major;
            int minor = buf.readByte();
            _minorVersion = minor;
            opt.rejected(false);
            opt.compressionType(buf.readUnsignedShort());
    		buf.skipBytes(1);
    		// Reset so encodeClientKey takes the no-key branch unless the reply carries keys with
    		// keySize 1.
    		authKey.encryptionType = 0;
            if (bKeyExchange) {
                // Reads the three bytes written by encodeConnectAck in their order; P, G and the
                // server's key follow only when the second byte is 1.
                short encType = (short)buf.readByte() ;
                short keySize = (short)buf.readByte();
                short bufSize = (short)buf.readByte();
                if (keySize == 1){
                	authKey.P = buf.readLong();
                	authKey.G = buf.readLong();
                	authKey.send_key = buf.readLong();
                	authKey.encryptionType = 1;

                }
            }
	            if((buf.readByte() & 0xff) > 0) {
	            	String receivedClientComponentVersion = buf.readString(buf.readByte() & 0xff);
	            	opt.receivedComponentVersion(receivedClientComponentVersion);
	            }
	            buf.position(header.getStart() + header.getMsgSize());
    }
	
	/** Decode a connect reply - called from HTTP RSSL*/
	  public void decodeConnectReplyHTTP(DataReader buf, Header header, ConnectReplyData opt) throws OutOfBoundsException, TransportException {
		  
		  //decode the connect reply
		  decodeConnectReply(buf, header, opt);
		  // Skips the two extra bytes that readMsgSizeHTTP requires beyond the RIPC message.
		  buf.position(buf.position() + 2);
	  }  
	  
	/** Encode client key. */
	public void encodeClientKey(DataWriter buf){
		// With keys, the message is 2 + 1 + 1 + 8 = 12 bytes. It computes the client key G^r mod P
		// and the Diffie-Hellman shared key, the server key raised to r mod P.
		if(authKey.encryptionType == 1){
			buf.writeShort(0x000c); // size
			buf.writeByte(0x08); // size
			buf.writeByte(0x08); // keyData
			authKey.random_key = _encDecHelpers.randLong();
			authKey.client_send_key = _encDecHelpers.fastModPow(authKey.G, authKey.random_key,authKey.P);
        	authKey.shared_key = _encDecHelpers.fastModPow(authKey.send_key, authKey.random_key,authKey.P);
			buf.writeLong(authKey.client_send_key);
		}
		else{
			// Without keys the length is 12 - 8 = 4: the length field plus two bytes.
			buf.writeShort(RipcConstants.RIPC_PROTOCOL_14_CLIENT_KEY_LENGTH-8);
			buf.writeByte(0x08); // size
			buf.writeByte(0x00); // keyData
		}
	}
	
	/** Decode client key. */
	public int decodeClientKey(DataReader buf) throws TransportException { 
		
        // Returns the bytes consumed: 4 without a key, or 4 plus the key length, so 12 for an
        // 8-byte key.
        try {
            int initialPosition = buf.position();
            int position = 0;
            buf.readShort(); //length of message
            position = position + 2;
            buf.readByte(); //type specific data fields
            position++;
            byte recvkeyLength = buf.readByte();
            position++;
            if (recvkeyLength > 0) {
            	// The shared key uses the random_key made in encodeConnectAck, so this must run
            	// after the ack was encoded.
            	if(authKey.encryptionType ==1){
            		authKey.send_key = buf.readLong();
            		position = position + recvkeyLength;
            		authKey.shared_key =_encDecHelpers.fastModPow(authKey.send_key,authKey.random_key, authKey.P);
            	}
            	else{
            		authKey.encryptionType = 0;
            	}
            }
            else
                authKey.encryptionType = 0;
            
            
            return position;
        } catch(BufferUnderflowException e) {
            // Underflow is reported as a handshake message shorter than the expected 12 bytes.
            String reason = TransportMessageKey.INSUFFICIENT_LENGTH.format(RipcConstants.RIPC_PROTOCOL_14_CLIENT_KEY_LENGTH, buf.limit());
            throw new TransportException(TransportMessageKey.INVALID_HANDSHAKE_MESSAGE.format(RipcConstants.versionString(version()), reason));
        } catch(Exception e) {
            String reason = e.getMessage();
            if(reason == null)
                reason = "Reason unknown";
            throw new TransportException(TransportMessageKey.INVALID_HANDSHAKE_MESSAGE.format(RipcConstants.versionString(version()), reason));
        }
	}
	
	/** Minimum connect request size. */
	static final int MIN_CONNECT_REQUEST_HEADER = 15;

    /**
     * Supplies the random values, modular exponentiation and buffer encryption used by the
     * handshake and encryptBuffer.
     */
    private final EncryptionDecryptionSL164Impl _encDecHelpers;
    /**
     * Null means no component version is sent; longer values are cut to
     * MAX_COMPONENT_VERSION_LENGTH when written.
     */
    String _clientComponentVersion;
    /**
     * Set by encodeConnectReq on the requesting side and by decodeConnectReq when the peer asks
     * for key exchange.
     */
    boolean bKeyExchange;
    
    /**
     * Check if Key Exchange is supported.
     */
    public boolean iskeyExchangeSupported() {
    	return bKeyExchange;
    }
   /**
    * Uses shared_key, so it depends on encodeClientKey or decodeClientKey having run first.
    */
   public String encryptBuffer(int length , byte[] encBuff, byte[]outBuff){
       return _encDecHelpers.encryptBuffer(authKey.shared_key,length ,encBuff, outBuff);
   }

	public int calculateEncryptedSize(byte[] bufToEncrypt){
		return _encDecHelpers.calculateEncryptedSize(bufToEncrypt);
	}	
	 private int locIdx;
 }
