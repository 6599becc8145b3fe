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

/**
 * Frames messages for connection version 21. Each frame starts with a 2-byte length that counts
 * itself, then an opcode byte. The version and protocol type fields are rewritten during the
 * handshake.
 */
final class Ripc12Protocol implements Protocol
{
    ProtocolManager _protocolManager;

    /**
     * Start at the defaults. decodeConnectReq can only lower them, and decodeConnectReply
     * overwrites them with the peer's values.
     */
    int             _majorVersion             = RfaConstants.DEFAULT_MAJOR_VERSION;
    int             _minorVersion             = RfaConstants.DEFAULT_MINOR_VERSION;

    /**
     * Set from each connect request; validProtocolType() accepts only 0.
     */
    byte            _protocolType             = 0;

    public Ripc12Protocol(ProtocolManager protocolManager)
    {
        _protocolManager = protocolManager;
    }

    public int ipcAckSize()
    {
        // The byte count encodeConnectAck writes, length field included.
        return 19;
    }

    public byte connectionVersion()
    {
        // decodeConnectReq rejects any other request version, and encodeConnectReq writes the same
        // 21.
        return RipcConstants.CONN_VERSION_12; // 0x15
    }

    public byte protocolType()
    {
        return _protocolType;
    }

    public boolean validProtocolType()
    {
        return (_protocolType == 0);
    }

    public int maxPingInterval()
    {
        // 85 * 3 = 255, the largest interval whose tripled value fits in the one ping byte of the
        // connect messages.
        return 85;
    }

    public int minPingInterval()
    {
        return 0;
    }

    /**
     * These match the lengths encodeFragIpcHeader adds: 9 with the total length and 5 without.
     */
    public int fragHeaderSize(boolean total_msg_len)
    {
        // with total message length : fragment id only
        return total_msg_len ? 9 : 5;
    }

    public int headerSize()
    {
        // A 2-byte length plus the opcode; an opflag byte, when present, makes it 4.
        return 3;
    }

    public int magicSize()
    {
        return 0; // not needed 
    }

    public void encodeConnectReq(DataWriter buffer, int compressionType, int pingInterval) throws IOException
    {
        int clength; // component length
        String ip_address = "Unknown";
        String hostname;

        try
        {
            ip_address = InetAddress.getLocalHost().getHostAddress();
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (SecurityException e)
        {
            // Falls back to the address text, which is still "Unknown" if the first lookup threw.
            hostname = ip_address;
        }
        catch (UnknownHostException e)
        {
            // Same fallback when the local host name cannot be resolved.
            hostname = ip_address;
        }

        clength = 8 + 5 + 2;
        clength += hostname.length();
        clength += ip_address.length();
        clength += 2;

        // The 2-byte length is only known at the end, so its position is saved and back-filled.
        int header_start_saved = buffer.position();
        buffer.skipBytes(2); // placeholder for message length
        buffer.writeByte(0); // opcode
        buffer.writeInt(RipcConstants.CONN_VERSION_12); // connection version
        buffer.writeByte(0); // ignored

        if (compressionType != 0)
            clength++;

        if (compressionType != 0)
        {
            buffer.writeByte(clength);
            buffer.writeByte(1); // Compression flag
            buffer.writeByte(compressionType);
        }
        else
        {
            buffer.writeByte(clength);
            buffer.writeByte(0); // no compression
        }

        // ping interval is sent as three times the requested value
        pingInterval *= 3;

        // The receiver divides by 3 again. maxPingInterval() of 85 keeps 85 * 3 = 255 within one
        // byte.
        buffer.writeByte(pingInterval);

        buffer.writeByte(0); // flags

        buffer.writeByte(0); // Reserved

        buffer.writeByte(_majorVersion); // RIPC Major version
        buffer.writeByte(_minorVersion); // RIPC Minor version

        buffer.writeByte(hostname.length()); // host name string info
        buffer.writeBytes(hostname); // host name string data
        buffer.writeByte(ip_address.length()); // IP address string info
        buffer.writeBytes(ip_address); // IP address string data

        // what is the true length of the message?
        int current_position = buffer.position();
        buffer.position(header_start_saved);

        // The length counts its own 2 bytes, from the saved start to the end of the address
        // string.
        int msgLen = current_position - header_start_saved;
        buffer.writeShort(msgLen);

        // return to end of message added
        buffer.position(current_position);
    }

    public void encodeConnectAck(DataWriter buffer, int compressionType, int compressionValue, int pingInterval, int maxMsgSize) throws IOException
    {
        // ipcAckSize() must equal the bytes written here: 2 + 4 single bytes + 4 + 2 + 4 single
        // bytes + 2 + 1 = 19.
        buffer.writeShort(ipcAckSize());

        // Opcode 1 means an opflag follows, and opflag 1 is what decodeConnectReply treats as an
        // accept. 10 is the header size it reads, covering everything up to and including the int.
        buffer.writeByte(1);
        buffer.writeByte(1);
        buffer.writeByte(10);
        buffer.writeByte(0);

        buffer.writeInt(7);

        buffer.writeUShort(maxMsgSize);
        // decodeConnectReply passes this flag and the next byte to connectReplyFlags. There, 3
        // keeps pings on and uses the next byte divided by 3.
        buffer.writeByte(3);
        buffer.writeUByte(3 * pingInterval);
        buffer.writeByte(_majorVersion);
        buffer.writeByte(_minorVersion);

        buffer.writeUShort(compressionType);
        if (compressionType == Protocol.COMP_ZLIB)
        {
            buffer.writeByte(compressionValue);
        }
        else
        {
            // no other extended information needed
            buffer.writeByte(0);
        }
    }

    public void encodeConnectNak(DataWriter buffer, String error_str) throws IOException
    {
        // Counts every byte written: 8 fixed bytes, the string and its trailing 0. For "bad" that
        // is 8 + 3 + 1 = 12.
        int clength = 8 + error_str.length() + 1;
        buffer.writeShort(clength);
        // Opcode 1 then opflag 2, which decodeConnectReply reads as a reject carrying this string.
        // 8 is the header size.
        buffer.writeByte(1);
        buffer.writeByte(2);
        buffer.writeByte(8);
        buffer.writeByte(0);

        buffer.writeShort(error_str.length() + 1);
        buffer.writeBytes(error_str);
        buffer.writeByte(0);
    }

    public void encodeIpcHeader(DataWriter buffer, int data_len, boolean compress) throws IOException
    {
        // The length also counts this 3-byte header, so 100 data bytes give 103. Opcode 4 marks
        // compressed data and 2 plain data; readMsgSize tests bit 4.
        buffer.writeShort(data_len + 3); // msg length
        if (compress == true)
            buffer.writeByte(RipcConstants.COMP_DATA); // opcode
        else
            buffer.writeByte(RipcConstants.DATA); // opcode
    }

    public void encodeIpcHeaderHTTP(DataWriter buffer, int data_len, boolean compress) throws IOException
    {
        // Unlike encodeIpcHeader, data_len is written as given, without adding the 3 header bytes.
        buffer.writeShort(data_len);
        if (compress == true)
            buffer.writeByte(RipcConstants.COMP_DATA); // opcode
        else
            buffer.writeByte(RipcConstants.DATA); // opcode
    }

    public void encodeFragIpcHeader(DataWriter buffer, final int data_len, final boolean compress, final int fragment_id,
            final int total_msg_len)
    {
        // Opcode bit 1 tells the reader an opflag byte follows. Opflag 8 means a 4-byte total
        // length and a fragment id follow, and 4 means only the id. The sizes match
        // fragHeaderSize(): 3 + 1 + 4 + 1 = 9 and 3 + 1 + 1 = 5.
        int opcode = compress ? 5 : 3;
        if (total_msg_len != 0) // has total message size fragment information
        {
            buffer.writeShort(data_len + 3 + 6); // data length + header + opflag + total message length + fragment id
            buffer.writeByte(opcode); // opcode
            buffer.writeByte(RipcConstants.FRAG_HEADER); // opflag
            buffer.writeInt(total_msg_len); // total_msg_len
            // fragmentation id
            buffer.writeUByte(fragment_id);
        }
        else
        // only fragmentation id
        {
            buffer.writeShort(data_len + 3 + 2); // data length + header + opflag + fragment id
            buffer.writeByte(opcode);
            buffer.writeByte(RipcConstants.FRAG);
            // fragmentation id
            buffer.writeUByte(fragment_id);
        }
    }

    public void encodeIpcMagic(DataWriter buffer)
    {
        // nothing needed
    }

    public void decodeDataHeader(DataReader inputBuffer, Header header) throws OutOfBoundsException
    {
        // Starts after the 3 or 4 bytes readMsgSize already consumed. The total length must be
        // read before the fragment id, the order encodeFragIpcHeader writes them.
        int dataOffset = header.getHeaderSize(); // opcode and buf length are always present
        if (((header.getOpcode() & RipcConstants.HAS_OPTIONAL_FLAGS) != 0)) // 1 : has flag
        {
            if ((header.getOpflags() & RipcConstants.FRAG_HEADER) != 0) // Data/Header has total message length
            {
                dataOffset += 4; // total message length
                header.setTotalMsgLen(inputBuffer.readInt());
            }
        }

        // Either opflag 8 or opflag 4 means a fragment id byte follows.
        boolean isFragMessage = (header.getOpflags() & (RipcConstants.FRAG | RipcConstants.FRAG_HEADER)) != 0; // total message length, fragmentation id
        header.setFragmented(isFragMessage);
        if (isFragMessage)
        {
            dataOffset += 1; // fragmentation info
            header.setFragmentedId((short) inputBuffer.readUnsignedByte());
        }
        // if MORE_DATA flag is set, then this is a packed buffer
        header.setMoreData((header.getOpcode() & RipcConstants.COMP_FRAG) != 0);

        header.setHeaderSize(dataOffset);
        header.setDataSize(header.getMsgSize() - dataOffset);
    }

    public void decodeDataHeaderHTTP(DataReader inputBuffer, Header header) throws OutOfBoundsException
    {		
	    // Same layout as decodeDataHeader; chunk framing is handled in readMsgSizeHTTP.
	    int dataOffset = header.getHeaderSize(); // opcode and buf length are always present
        if (((header.getOpcode() & RipcConstants.HAS_OPTIONAL_FLAGS) != 0)) // 1 : has flag
        {
            if ((header.getOpflags() & RipcConstants.FRAG_HEADER) != 0) // Data/Header has total message length
            {
                dataOffset += 4; // total message length
                header.setTotalMsgLen(inputBuffer.readInt());
            }
        }

        boolean isFragMessage = (header.getOpflags() & (RipcConstants.FRAG | RipcConstants.FRAG_HEADER)) != 0; // total message length, fragmentation id
        header.setFragmented(isFragMessage);
        if (isFragMessage)
        {
            dataOffset += 1; // fragmentation info
            header.setFragmentedId((short) inputBuffer.readUnsignedByte());
        }
        // if MORE_DATA flag is set, then this is a packed buffer
        header.setMoreData((header.getOpcode() & RipcConstants.COMP_FRAG) != 0);

        header.setHeaderSize(dataOffset);
        header.setDataSize(header.getMsgSize() - dataOffset);
    }

    public void decodeConnectReply(DataReader inputBuffer, Header header, ConnectReplyData connectReplyData)
            throws OutOfBoundsException, TransportException
    {
        // This byte is the full header size, used to derive the data size from the frame size.
        header.setHeaderSize(inputBuffer.readByte());
        header.setDataSize(header.getMsgSize() - header.getHeaderSize());
        header.setMoreData(false);
        header.setTotalMsgLen(header.getMsgSize());

        int opflag;
        // Skips the byte that encodeConnectAck and encodeConnectNak write as 0.
        inputBuffer.skipBytes(1);

        // Opflag 2 is a reject with an error string, as encodeConnectNak writes it.
        if ((header.getOpflags() & RipcConstants.CONN_NAK) != 0)
        {
            String rejectedString = inputBuffer.readString(true);
            connectReplyData.setRejected(rejectedString);

            // Skip possible padding
            inputBuffer.position(header.getStart() + header.getMsgSize());
            return;
        }

        if ((header.getOpflags() & RipcConstants.CONN_ACK) != 0)
        {
            int protocolVersion = inputBuffer.readInt();
            connectReplyData.ipcVersion(protocolVersion);
            connectReplyData.maxUserMsgSize(inputBuffer.readUnsignedShort());

            opflag = inputBuffer.readUnsignedByte();
            if (!connectReplyFlags(connectReplyData, opflag, inputBuffer.readUnsignedByte()))
            {
                throw new TransportException(TransportMessageKey.UNSUPPORTED_CONNECT_REPLY_FLAG.format(opflag));
            }

            // The peer's versions replace ours here, whereas decodeConnectReq only lowers them.
            _majorVersion = inputBuffer.readByte();
            _minorVersion = inputBuffer.readByte();
            connectReplyData.rejected(false);
            connectReplyData.compressionType(inputBuffer.readUnsignedShort());
        }
        else
        {
            connectReplyData.setRejected(null);
        }

        // Skip possible padding
        inputBuffer.position(header.getStart() + header.getMsgSize());
    }

    public void decodeConnectReplyHTTP(DataReader inputBuffer, Header header, ConnectReplyData connectReplyData)
		                                                            throws OutOfBoundsException, TransportException
    {
    	   // Same layout as decodeConnectReply, except the final position also steps over the
    	   // 2-byte CRLF that ends the chunk.
    	   header.setHeaderSize(inputBuffer.readByte());
       header.setDataSize(header.getMsgSize() - header.getHeaderSize());
       header.setMoreData(false);
       header.setTotalMsgLen(header.getMsgSize());

       int opflag;
       inputBuffer.skipBytes(1);

       if ((header.getOpflags() & RipcConstants.CONN_NAK) != 0)
       {
           String rejectedString = inputBuffer.readString(true);
           connectReplyData.setRejected(rejectedString);

           // Skip possible padding
           inputBuffer.position(header.getStart() + header.getMsgSize());
           return;
       }

       if ((header.getOpflags() & RipcConstants.CONN_ACK) != 0)
       {
           int protocolVersion = inputBuffer.readInt();
           connectReplyData.ipcVersion(protocolVersion);
           connectReplyData.maxUserMsgSize(inputBuffer.readUnsignedShort());

           opflag = inputBuffer.readUnsignedByte();
           if (!connectReplyFlags(connectReplyData, opflag, inputBuffer.readUnsignedByte()))
           {
               throw new TransportException(TransportMessageKey.UNSUPPORTED_CONNECT_REPLY_FLAG
                       .format(opflag));
           }

           _majorVersion = inputBuffer.readByte();
           _minorVersion = inputBuffer.readByte();
           connectReplyData.rejected(false);
           connectReplyData.compressionType(inputBuffer.readUnsignedShort());
       }
       else
       {
           connectReplyData.setRejected(null);
       }

       // Skip possible padding and the chunk delimiter
       inputBuffer.position(header.getStart() + header.getMsgSize() + 2);
    }
    
    public void decodeConnectReq(DataReader inputBuffer, ConnectReqData connectReqData) throws OutOfBoundsException, TransportException
    {
        int headerStart = inputBuffer.position();
        int msgLength = inputBuffer.readUnsignedShort();
        inputBuffer.skipBytes(1); // opcode

        int connectReqVersion = inputBuffer.readInt();
        // Must match connectionVersion() and the value encodeConnectReq writes.
        if (connectReqVersion != RipcConstants.CONN_VERSION_12)
            throw new TransportException(TransportMessageKey.UNSUPPORTED_TRANSPORT_VERSION
                    .format(_protocolManager.protocolString(connectReqVersion)));

        // Skips the byte that encodeConnectReq writes as ignored. The byte read and dropped next
        // is the position where encodeConnectReq writes the component length.
        inputBuffer.skipBytes(1);

        // ignore ping
        inputBuffer.readByte();

        byte compressionFlags = inputBuffer.readByte();

        byte msgCompressed;
        // A count above 1 is followed by that many type bytes. Each byte overwrites the previous
        // one until a 1 or 2 is stored; after that, the rest are read and dropped. A count of 1
        // carries one type byte, and 0 or a negative count carries none.
        if (compressionFlags > 1)
            for (int i = 0; i < compressionFlags; ++i)
            {
                msgCompressed = inputBuffer.readByte();
                if (connectReqData.compressionType == Protocol.COMP_ZLIB
                        || connectReqData.compressionType == Protocol.COMP_LZ4)
                    continue; // already have a compression type -> ignore
                else
                    connectReqData.compressionType = msgCompressed; // save this value
            }
        else if (compressionFlags == 1)
            connectReqData.compressionType = inputBuffer.readByte();

        // The request carries three times the ping interval, so dividing by 3 restores it: a byte
        // of 90 gives 30.
        connectReqData.pingInterval = inputBuffer.readUnsignedByte() / 3;

        inputBuffer.skipBytes(1); // ignore flags

        // In the layout encodeConnectReq writes, this is the byte labelled Reserved, and that
        // encoder always writes 0 here. Any other value makes validProtocolType() false.
        _protocolType = inputBuffer.readByte(); // protocol type

        // give up if this is a connection not using the default protocol type
        if (_protocolType != 0)
        {
            // Returns before the versions, hostname and address are read.
            return;
        }

        // get major version
        int majorVersion = inputBuffer.readByte();
        // Major and minor are each lowered to the peer's value independently and never raised.
        // Ours 3.2 with peer 3.1 gives 3.1; with peer 2.5 it gives 2.2.
        if (majorVersion < _majorVersion)
            _majorVersion = majorVersion;

        // get minor version
        int minorVersion = inputBuffer.readByte();
        if (minorVersion < _minorVersion)
            _minorVersion = minorVersion;

        connectReqData.hostname = inputBuffer.readString(false); // hostname
        connectReqData.address = inputBuffer.readString(false); // address

        // Jumps to the declared end to skip padding, but never moves back if the strings ran past
        // msgLength.
        inputBuffer.position(Math.max(inputBuffer.position(), headerStart + msgLength));
    }

    public void setCompressed(Header header, boolean value)
    {
        int opcode = header.getOpcode();
        // Swaps bit 2 for bit 4 or back while keeping bit 1. So 2 and 4 map to each other, and the
        // fragment opcodes 3 and 5 do too. The masks also clear the sign bit.
        if (value)
            header.setOpcode((opcode & 0x7FFFFFFD) | RipcConstants.COMP_DATA);
        else
            header.setOpcode((opcode & 0x7FFFFFFB) | RipcConstants.DATA);
    }

    // returns true if there is a message ready
    public boolean hasPackedMessage(DataReader inputBuffer, Header header, int message_end) throws OutOfBoundsException
    {
        // The 2-byte size must be readable and must start before message_end - 2.
        if ((inputBuffer.available() < 2) || (inputBuffer.position() >= (message_end - 2)))
            return false;

        header.setStart(inputBuffer.position());
        int packedMsgSize = inputBuffer.readUnsignedShort();

        /* packing is complete when:
         *   - we don't have enough data for the packed message size member
         *   - there isn't enough data in the input buffer
         *   - the packed message size won't fit in the middle of the buffer */
        if (inputBuffer.available() < packedMsgSize)
        {
            // Rewinds so the size is read again once more data arrives.
            inputBuffer.position(header.getStart());
            return false;
        }

        if (inputBuffer.position() + packedMsgSize > message_end)
            return false;

        header.setDataSize(packedMsgSize);
        // The message size counts the 2-byte prefix and the data size does not: a prefix of 40
        // gives 40 and 42.
        header.setMsgSize(packedMsgSize + 2);
        return true;

    }

    // returns 0 - valid, non zero is the required size required
    public int readMsgSize(DataReader inputBuffer, Header header) throws OutOfBoundsException
    {
        // Returns the byte count needed. On every later short read, the reader is rewound to the
        // frame start and the header reset, so the caller can retry after more bytes arrive.
        if (inputBuffer.available() < 3) // minimum of msg size and opcode
            return 3;

        header.setStart(inputBuffer.position());
        int msg_size = inputBuffer.readUnsignedShort();
        header.setMsgSize(msg_size);

        byte opcode;
        opcode = inputBuffer.readByte();
        header.setOpcode(opcode);
        // Opcode bits: 1 means an opflag follows, 4 means compressed, 0x10 means packed.
        boolean isCompressedMsg = ((opcode & RipcConstants.COMP_DATA) == RipcConstants.COMP_DATA); // is data compressed?
        header.setCompressed(isCompressedMsg);
        boolean isPackedMsg = ((opcode & RipcConstants.PACKING) == RipcConstants.PACKING); // is data packed?
        header.setPacked(isPackedMsg);
        int header_size = 3; // msg length is always contained
        if ((opcode & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) // 1 : has flag
        {
            if (inputBuffer.available() < 1) // flag
            {
                inputBuffer.position(header.getStart());
                header.reset();
                return 4;
            }
            header.setOpflags(inputBuffer.readByte());
            header_size += 1; // 1 for opflag
        }

        if (msg_size < header_size) // message size cannot be smaller than its header
        {
            inputBuffer.position(header.getStart());
            header.reset();
            return header_size;
        }

        int data_size = msg_size - header_size;
        header.setHeaderSize(header_size);
        if (inputBuffer.available() < data_size) // packed buffer restarts at 0 length
        {
            inputBuffer.position(header.getStart());
            header.reset();
            // Asks for the whole frame size, for example 103 for a 100-byte payload.
            return msg_size;
        }

        return 0;
    }

    // returns 0 - valid, non zero is the required size required
    public int readMsgSizeHTTP(DataReader inputBuffer, Header header) throws OutOfBoundsException
	{
    	int init_position;
        int header_size;
        
        // Input is HTTP chunked, with a chunk-size line before each frame and a CRLF after it.
        if (inputBuffer.available() < 5)
            return 5;
        init_position = inputBuffer.position();
        byte chunkByte = inputBuffer.readByte();
        short chunkDelimiter = inputBuffer.readShort();
        // check for "0\r\n"
        if ((chunkByte == '0') &&
            (chunkDelimiter == 0x0D0A)) // "\r\n"
        {
            // A "0\r\n" chunk is consumed together with the 2 bytes after it, 5 in all. These
            // early returns report bytes consumed.
            inputBuffer.skipBytes(2);
            return 5;
        }

        // check for "1\r\n"
        if ((chunkByte == '1') &&
            (chunkDelimiter == 0x0D0A)) // "\r\n"
        {
            // A "1\r\n" chunk is consumed as 6 bytes.
            inputBuffer.skipBytes(3);
            return 6;
        }

        inputBuffer.position(init_position);

        if (inputBuffer.available() < 8)
            return 8;

        chunkByte = inputBuffer.readByte();
        chunkDelimiter = inputBuffer.readShort();
        // check for "3\r\n"
        if ((chunkByte == '3') &&
            (chunkDelimiter == 0x0D0A)) // "\r\n"
        {
            // A "3\r\n" chunk is consumed as 8 bytes.
            inputBuffer.skipBytes(5);
            return 8;
        }

        // the message starts after the chunk prefix
        inputBuffer.position(init_position);
        // Any other chunk is taken to have a 6-byte size line, and the frame starts after it.
        header.setStart(inputBuffer.position() + 6);
        inputBuffer.skipBytes(6);

        if (inputBuffer.available() < 2) // msg size
        {
            inputBuffer.position(init_position);
            header.reset();
            return 2;
        }

        int pos = inputBuffer.readUnsignedShort();
        header.setMsgSize(pos);

        if (inputBuffer.available() < 1) // opcode
        {
            inputBuffer.position(init_position);
            header.reset();
            return 1;
        }

        byte opcode = inputBuffer.readByte();
        header.setOpcode(opcode);
        boolean isCompressedMsg = (opcode & RipcConstants.COMP_DATA) == RipcConstants.COMP_DATA; // is data compressed?
        header.setCompressed(isCompressedMsg);
        boolean isPackedMsg = (opcode & RipcConstants.PACKING) == RipcConstants.PACKING; // is data packed?
        header.setPacked(isPackedMsg);

        header_size = 3; // msg length is always contained
        if ((opcode & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) // 1 : has flag
        {
            if (inputBuffer.available() < 1) // flag
            {
                inputBuffer.position(init_position);
                header.reset();
                return 4;
            }
            header.setOpflags(inputBuffer.readByte());
            header_size += 1; // 1 for opflag
        }

        if (pos < header_size) // message size cannot be smaller than its header
        {
            inputBuffer.position(init_position);
            header.reset();
            return header_size;
        }

        // The frame is followed by the chunk's CRLF, so 2 more bytes must be available.
        int data_size = pos - header_size + 2; // + 2 for the \r\n chunk delimiter
        header.setHeaderSize(header_size);
        if (inputBuffer.available() < data_size) // packed buffer restarts at 0 length
        {
            inputBuffer.position(init_position);
            header.reset();
            return pos;
        }

        return 0;
    }

    public int maxNumberOfConcurrentFragmentedBuffers()
    {
        // Fragment ids go on the wire as one unsigned byte, so ids 0 to 255 give 256.
        return 256;
    }

    public boolean supportsClientToServerCompression()
    {
        return true;
    }

    public byte version()
    {
        return 7;
    }

    public void encodeClientKey(DataWriter buffer)
    {
        // dummy method, No operation for RIPC 1.2.
        return;
    }

    public int decodeClientKey(DataReader buf) throws TransportException
    {
        // dummy method return for RIPC 1.2.
        return 0;
    }

    public boolean iskeyExchangeSupported()
    {
        // returns false as RIPC 1.2 does not support key exchange. 
        return false;
    }
 
    public String encryptBuffer(int protocolConnType, byte[] input_str, byte[] key)
    {
        // return null value as RIPC 1.2 does not do encryption of the ComponentVersion 
        return null;
    }

    public int calculateEncryptedSize(byte[] data)
    {
        // returns 0 as RIPC 1.2 does not do encryption of the ComponentVersion 
        int count = 0;
        return count;
    }

    public String clientComponentVersion()
    {
        // dummy method return for RIPC 1.2.
        return null;
    }

    public void clientComponentVersion(String clientComponentVersion)
    {
        // dummy method, No operation for RIPC 1.2.
        return;
    }

    public int getRwfMajorVersion()
    {
        return this._majorVersion;
    }

    public int getRwfMinorVersion()
    {
        return this._minorVersion;
    }

    /**
     * The ping byte carries three times the interval, so 90 means 30. Flags 2 and 3 leave
     * receivePings as it is, flags 0 and 1 turn it off, and flags 0 and 2 force the interval to 0.
     * Any other flag returns false, and the caller throws.
     */
    private boolean connectReplyFlags(ConnectReplyData connectReplyData, int flag, int ping)
    {
        if (flag == 3)
        {
            connectReplyData.pingInterval(ping / 3);
        }
        else
            if (flag == 2)
            {
                connectReplyData.pingInterval(0);
            }
            else
                if (flag == 0)
                {
                    connectReplyData.receivePings(false);
                    connectReplyData.pingInterval(0);
                }
                else
                    if (flag == 1)
                    {
                        connectReplyData.receivePings(false);
                        connectReplyData.pingInterval(ping / 3);
                    }
                    else
                    {
                        return false;
                    }
        return true;
    }
}
