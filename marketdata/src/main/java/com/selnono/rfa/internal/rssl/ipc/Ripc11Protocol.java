/*
 * Encodes and decodes the handshake messages and data-frame headers of a wire protocol whose
 * connection version is 11, behind the Protocol interface. Inbound frames go through readMsgSize
 * (or readMsgSizeHTTP) first, which fills a Header with size, opcode and optional flags and leaves
 * the reader just past them. decodeDataHeader or a connect-reply decoder then continues from that
 * position. The major and minor version fields are shared state: the connect-request decoder can
 * lower them, the connect-reply decoders overwrite them, and the connect encoders write whatever
 * they currently hold.
 */
package com.selnono.rfa.internal.rssl.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.ipc.ConnectReplyData;
import com.selnono.ipc.ConnectReqData;
import com.selnono.ipc.Header;
import com.selnono.ipc.Protocol;
import com.selnono.ipc.ProtocolManager;
import com.selnono.ipc.TransportException;
import com.selnono.ipc.TransportMessageKey;
import com.selnono.rfa.internal.common.RfaConstants;

import java.net.InetAddress;

/**
 * Holds only the version pair and the manager as per-instance state, so the values
 * getRwfMajorVersion and getRwfMinorVersion report depend on which handshake decoder ran last on
 * this instance.
 */
final class Ripc11Protocol implements Protocol
{
    /**
     * Start at the library defaults; decodeConnectReq only ever lowers them, while
     * decodeConnectReply and decodeConnectReplyHTTP replace them with the peer's bytes.
     */
    int _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    int _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    /**
     * Nothing in this class assigns it after construction, so it stays 0 and validProtocolType
     * returns true.
     */
    byte _protocolType = 0;
    /**
     * Used here only to turn an unsupported connection version into readable text for the
     * exception in decodeConnectReq.
     */
    ProtocolManager _protocolManager;

    public Ripc11Protocol(ProtocolManager protMgr)
    {
        _protocolManager = protMgr;
    }

    public byte version()
    {
        return 6;
    }

    public byte connectionVersion()
    {
        return RipcConstants.CONN_VERSION_11;
    }

    public int ipcAckSize()
    {
        return 19;
    }

    /**
     * Two length bytes plus one opcode byte; readMsgSize starts its header size from the same 3.
     */
    public int headerSize()
    {
        return 3;
    }

    public int magicSize()
    {
        return 0;
    }

    public int maxNumberOfConcurrentFragmentedBuffers()
    {
        return 256;
    }

    public byte protocolType()
    {
        return _protocolType;
    }

    public boolean validProtocolType()
    {
        return _protocolType == 0 ? true : false;
    }

    public boolean supportsClientToServerCompression()
    {
        return true;
    }

    public int minPingInterval() 
    { 
        return 0; 
    }

    public int maxPingInterval() 
    { 
        // encodeConnectReq stores pingInterval * 3 in a single byte, and 85 * 3 = 255 is the
        // largest value that fits.
        return 85; 
    }

    public String encryptBuffer(int inputIndex, byte[] in, byte[] out)
    {
        return null;
    }

    public int calculateEncryptedSize(byte[] in)
    {
        return 0;
    }

    public String clientComponentVersion()
    {
        return null;
    }

    public void clientComponentVersion(String aVersion) {}

    public boolean iskeyExchangeSupported() { return false; }

    public void encodeClientKey(DataWriter dWtr) {}

    public int decodeClientKey(DataReader dRdr) throws TransportException
    {
        return 0;
    }

    /**
     * Matches encodeFragIpcHeader: a first fragment has length 2 + flags 1 + opflags 1 + total 4 +
     * id 1 = 9 bytes, and a later fragment has 2 + 1 + 1 + 1 = 5.
     */
    public int fragHeaderSize(boolean flags)
    {
        if (flags == true)
            return 9;
        else
            return 5;
    }

    public void encodeConnectReq(DataWriter dWtr, int compType, int pingInterval) throws java.io.IOException
    {
        // Stays "Unknown" if the first getLocalHost call throws, and both catch blocks then reuse
        // it as the hostname.
        String addr = "Unknown";
        String hostname;

        try
        {
            addr = InetAddress.getLocalHost().getHostAddress();
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (SecurityException e)
        {
            hostname = addr;
        }
        catch (java.net.UnknownHostException e)
        {
            hostname = addr;
        }
            
        // Fixed part plus the two length-prefixed strings
        int size = 14 + 
                   hostname.length() + 1 +
                   addr.length() + 1;

        // Calculate size for client-to-server compression
        if (compType != 0)
            size += 1;

        // Reserves two bytes for the total length, which is back-patched once the variable-length
        // strings are written.
        int startpos = dWtr.position();
        dWtr.skipBytes(2);
        dWtr.writeByte(0);
        dWtr.writeInt(connectionVersion());
        dWtr.writeByte(0);
        dWtr.writeByte(size);

        // Write client-to-server compression
        if (compType != 0)
        {
            // A count of 1 followed by the compression type; decodeConnectReq takes its
            // single-option branch for this layout.
            dWtr.writeByte(1);
            dWtr.writeByte(compType);
        }
        else
        {
            dWtr.writeByte(0);
        }

        // Stored as three times the interval, and decodeConnectReq divides by 3 again, so an
        // interval of 30 travels as 90.
        dWtr.writeByte(pingInterval * 3); // Max of 255
        dWtr.writeByte(0);
        dWtr.writeByte(_majorVersion);
        dWtr.writeByte(_minorVersion);
        // Each string is preceded by a one-byte length; decodeConnectReq reads them back in the
        // same order with readString(false).
        dWtr.writeByte(hostname.length());
        dWtr.writeBytes(hostname);
        dWtr.writeByte(addr.length());
        dWtr.writeBytes(addr);

        // The back-patched length covers everything from startpos, including the two length bytes
        // themselves. The position is then restored so that later writes append after the message.
        int endpos = dWtr.position();
        dWtr.position(startpos);
        dWtr.writeShort(endpos - startpos);
        dWtr.position(endpos);
    }

    public void encodeConnectAck(DataWriter dWtr, int compType, int compLevel, 
        int pingInterval, int maxMsgSize) throws java.io.IOException
    {
        // The ack length is fixed at 19: 2 + 1 + 1 + 1 + 1 + 4 + 2 + 1 + 1 + 1 + 1 + 2 + 1.
        // Writing the level byte in both branches below keeps that count true.
        dWtr.writeShort(ipcAckSize());
        dWtr.writeByte(1);
        dWtr.writeByte(1);
        dWtr.writeByte(10);
        dWtr.writeByte(0);
        dWtr.writeInt(6);
        dWtr.writeUShort(maxMsgSize);
        dWtr.writeByte(3);
        // Follows the ping type byte 3 written just above; connectReplyFlags on the receiving side
        // divides this value by 3 for type 3.
        dWtr.writeUByte(pingInterval * 3);
        dWtr.writeByte(_majorVersion);
        dWtr.writeByte(_minorVersion);
        dWtr.writeUShort(compType);

        // A level is sent only for compression type 1; other types get a 0 byte, so the layout
        // never changes.
        if (compType == 1)
            dWtr.writeByte(compLevel);
        else
            dWtr.writeByte(0);
    }

    public void encodeConnectNak(DataWriter dWtr, String reason) throws java.io.IOException
    {
        // Eight fixed bytes (2 + 1 + 1 + 1 + 1 + 2) plus the reason text, so a reason of "bad"
        // gives 11.
        int msgSize = 8 +
                      reason.length();
    
        dWtr.writeShort(msgSize);
        dWtr.writeByte(1);
        dWtr.writeByte(2);
        dWtr.writeByte(8);
        dWtr.writeByte(0);
        dWtr.writeShort(reason.length());
        dWtr.writeBytes(reason);
    }

    public void encodeIpcHeader(DataWriter dWtr, int msgSize, boolean compressed) throws java.io.IOException
    {
        // The length includes the 3 header bytes, so a 100-byte payload is announced as 103, which
        // readMsgSize later reduces back to a data size of 100.
        dWtr.writeShort(msgSize + 3);

        if (compressed)
            dWtr.writeByte(RipcConstants.COMP_DATA);
        else
            dWtr.writeByte(RipcConstants.DATA);
    }

    public void encodeIpcHeaderHTTP(DataWriter dWtr, int msgSize, boolean compressed) throws java.io.IOException
    {
        // Unlike encodeIpcHeader, writes the payload size without adding the header;
        // readMsgSizeHTTP adds 2 rather than 3 when it computes the data size.
        dWtr.writeShort(msgSize);

        if (compressed)
            dWtr.writeByte(RipcConstants.COMP_DATA);
        else
            dWtr.writeByte(RipcConstants.DATA);
    }

    public void encodeIpcMagic(DataWriter dWtr){}

    public void encodeFragIpcHeader(DataWriter dWtr, int msgSize, boolean compressed, 
        int fragId, int totalMsgSize)
    {
        int headerFlags = 3;

        if (compressed)
            headerFlags = 5;

        // A nonzero total marks the first fragment, which carries the whole message length; later
        // fragments pass 0 and omit it.
        if (totalMsgSize != 0)
        {
            // Header here is 3 + 6 bytes, so a 100-byte fragment is announced as 109; the
            // later-fragment branch uses 3 + 2, giving 105.
            dWtr.writeShort(msgSize + 3 + 6);
            dWtr.writeByte(headerFlags);
            dWtr.writeByte(RipcConstants.FRAG_HEADER);
            dWtr.writeInt(totalMsgSize);
        }
        else 
        {
            dWtr.writeShort(msgSize + 3 + 2);
            dWtr.writeByte(headerFlags);
            dWtr.writeByte(RipcConstants.FRAG);
        }
        
        // Written as an unsigned byte, so ids run 0 to 255, which matches the 256 returned by
        // maxNumberOfConcurrentFragmentedBuffers.
        dWtr.writeUByte(fragId);
    }

    public void decodeDataHeader(DataReader dRdr, Header ipcHeader) 
        throws com.selnono.io.OutOfBoundsException
    {
        // Relies on readMsgSize having set the header size, opcode and opflags, and on the reader
        // sitting just after them, because the optional fields are read from there.
        int headerSize = ipcHeader.getHeaderSize();
        boolean flag;

        if (((ipcHeader.getOpcode() & RipcConstants.HAS_OPTIONAL_FLAGS) != 0) && (ipcHeader.getOpflags() & RipcConstants.FRAG_HEADER) != 0)
        {
            // The four-byte total is present only when the opcode has optional flags and opflags
            // has FRAG_HEADER, in the order encodeFragIpcHeader writes it.
            headerSize += 4;
            ipcHeader.setTotalMsgLen(dRdr.readInt());
        }

        flag = (ipcHeader.getOpflags() & (RipcConstants.FRAG | RipcConstants.FRAG_HEADER)) != 0;
        ipcHeader.setFragmented(flag);

        if (flag)
        {
            headerSize += 1;
            ipcHeader.setFragmentedId((short)dRdr.readUnsignedByte());
        }

        ipcHeader.setMoreData((ipcHeader.getOpcode() & RipcConstants.COMP_FRAG) != 0);
        ipcHeader.setHeaderSize(headerSize);
        // For a first fragment announced as 109: 3 + 1 opflags + 4 total + 1 id gives a header of
        // 9 and a data size of 100.
        ipcHeader.setDataSize(ipcHeader.getMsgSize() - headerSize); 
    }

    public void decodeDataHeaderHTTP(DataReader dRdr, Header ipcHeader) 
            throws com.selnono.io.OutOfBoundsException
    {
        // The HTTP framing differs only before and around the IPC header, so the optional fields
        // decode the same way.
        decodeDataHeader(dRdr, ipcHeader);
    }

    public void decodeConnectReply(DataReader dRdr, Header ipcHeader, 
        ConnectReplyData data) throws com.selnono.io.OutOfBoundsException, 
        com.selnono.ipc.TransportException
    {
        // The reply carries its own header-size byte, which replaces the size readMsgSize
        // computed.
        ipcHeader.setHeaderSize(dRdr.readByte());
        ipcHeader.setDataSize(ipcHeader.getMsgSize() - ipcHeader.getHeaderSize());
        ipcHeader.setMoreData(false);
        ipcHeader.setTotalMsgLen(ipcHeader.getMsgSize());
        dRdr.skipBytes(1);

        // NAK is tested before ACK; a reply with neither flag ends as rejected with a null reason.
        if ((ipcHeader.getOpflags() & RipcConstants.CONN_NAK) != 0)
        {
            data.setRejected(dRdr.readString(true));
            // Jumps to the message end measured from the header start, whatever the reason string
            // consumed.
            dRdr.position(ipcHeader.getStart() + ipcHeader.getMsgSize());
            return;
        }

        if ((ipcHeader.getOpflags() & RipcConstants.CONN_ACK) != 0)
        {
            data.ipcVersion(dRdr.readInt());
            data.maxUserMsgSize(dRdr.readUnsignedShort());
            
            int pingType = dRdr.readUnsignedByte();
            int pingValue = dRdr.readUnsignedByte();

            if (connectReplyFlags(data, pingType, pingValue) == false)
            {
                throw new TransportException(TransportMessageKey.UNSUPPORTED_CONNECT_REPLY_FLAG.format(pingType));
            }

            // The peer's versions are taken as they are, with no comparison to the current values,
            // unlike decodeConnectReq.
            _majorVersion = dRdr.readByte();
            _minorVersion = dRdr.readByte();
            data.rejected(false);
            data.compressionType(dRdr.readUnsignedShort());
        }
        else
            data.setRejected(null);

        // Skips any trailing fields beyond those read above.
        dRdr.position(ipcHeader.getStart() + ipcHeader.getMsgSize());
    }

    public void decodeConnectReplyHTTP(DataReader dRdr, Header ipcHeader, 
            ConnectReplyData data) throws com.selnono.io.OutOfBoundsException, 
            com.selnono.ipc.TransportException
    {
        ipcHeader.setHeaderSize(dRdr.readByte());
        ipcHeader.setDataSize(ipcHeader.getMsgSize() - ipcHeader.getHeaderSize());
        ipcHeader.setMoreData(false);
        ipcHeader.setTotalMsgLen(ipcHeader.getMsgSize());
        dRdr.skipBytes(1);

        if ((ipcHeader.getOpflags() & RipcConstants.CONN_NAK) != 0)
        {
            data.setRejected(dRdr.readString(true));
            dRdr.position(ipcHeader.getStart() + ipcHeader.getMsgSize());
            return;
        }

        if ((ipcHeader.getOpflags() & RipcConstants.CONN_ACK) != 0)
        {
            data.ipcVersion(dRdr.readInt());
            data.maxUserMsgSize(dRdr.readUnsignedShort());
            
            int pingType = dRdr.readUnsignedByte();
            int pingValue = dRdr.readUnsignedByte();

            if (connectReplyFlags(data, pingType, pingValue) == false)
            {
                throw new TransportException(TransportMessageKey.UNSUPPORTED_CONNECT_REPLY_FLAG.format(pingType));
            }

            _majorVersion = dRdr.readByte();
            _minorVersion = dRdr.readByte();
            data.rejected(false);
            data.compressionType(dRdr.readUnsignedShort());
        }
        else
            data.setRejected(null);
        // we need to swallow any extra 0 bytes which are written instead of a length for a zero length message.
        // This is achieved by adding the trailing 2 bytes on the msgsize element
        dRdr.position(ipcHeader.getStart() + ipcHeader.getMsgSize()+2);
    }

    public void decodeConnectReq(DataReader dRdr, ConnectReqData data) throws com.selnono.io.OutOfBoundsException, com.selnono.ipc.TransportException
    {
        // Kept so the reader can jump to startpos + msgSize at the end, past any fields this
        // method does not read.
        int startpos = dRdr.position();
        short msgSize = dRdr.readShort(); 
        dRdr.skipBytes(1); // opcode
    
        int connVersion = dRdr.readInt();
    
        // Any connection version other than 11 is rejected before the rest of the request is read.
        if (connVersion != connectionVersion())
        {
            throw new TransportException(TransportMessageKey.UNSUPPORTED_TRANSPORT_VERSION.format(_protocolManager.protocolString(connVersion)));
        }
    
        dRdr.skipBytes(1);  // protocol type
        dRdr.readByte();  // length

        // Takes the layout encodeConnectReq writes: a count byte followed by that many option
        // bytes.
        byte numOptions = dRdr.readByte();

        // With several options, every option byte is consumed. The field keeps being overwritten
        // until it holds ZLIB or LZ4, after which later options are ignored; for example, options
        // [X, ZLIB, LZ4] end as ZLIB.
        if (numOptions > 1)
        {
            for (int i = 0; i < numOptions; i++)
            {
                byte option = dRdr.readByte();

                // Only accept 1 compression type
                if (data.compressionType != Protocol.COMP_ZLIB &&
                    data.compressionType != Protocol.COMP_LZ4)
                    data.compressionType = option;
            }
        }
        else if (numOptions == 1)
        {
            // The single option is the compression type.
            data.compressionType = dRdr.readByte();
        }

        // ping interval
        data.pingInterval = dRdr.readUnsignedByte() / 3;

        // compression type
        dRdr.skipBytes(1);

        // major version
        byte compMajorVersion = dRdr.readByte();

        // Keeps the lower of the two majors: with a current 5, a peer sending 3 yields 3, while a
        // peer sending 7 leaves 5.
        if (compMajorVersion < _majorVersion)
            _majorVersion = compMajorVersion;

        // minor version
        byte compMinorVersion = dRdr.readByte();

        if (compMinorVersion < _minorVersion)
           _minorVersion = compMinorVersion;

        // Get hostname and IP address
        data.hostname = dRdr.readString(false);
        // Read in the same order encodeConnectReq writes them: hostname first, then address.
        data.address = dRdr.readString(false);
    
        // Set read index to the end of the message, skipping any
        // extended fields.
        dRdr.position(startpos + msgSize);
    }

    public void setCompressed(Header ipcHeader, boolean compressed)
    {
        int opcode = ipcHeader.getOpcode();
        
        // Each branch clears its mask's bits from the current opcode before OR-ing in the new data
        // kind, so other opcode bits carry over.
        if (compressed)
            ipcHeader.setOpcode((opcode & 0x7FFFFFFD) | RipcConstants.COMP_DATA);
        else
            ipcHeader.setOpcode((opcode & 0x7FFFFFFB) | RipcConstants.DATA);
    }

    public boolean hasPackedMessage(DataReader dRdr, Header ipcHeader, int parentMsgSize)
            throws com.selnono.io.OutOfBoundsException
    {
        // Requires both the two-byte length and a position at least two bytes short of
        // parentMsgSize, which is compared as an absolute reader position.
        if (dRdr.available() >= 2 && 
            dRdr.position() < parentMsgSize - 2)
        {
            ipcHeader.setStart(dRdr.position());
            int dataSize = dRdr.readUnsignedShort();

            // Rewinds to the recorded start so that a later call can retry once more bytes arrive.
            if (dRdr.available() < dataSize)
            {
                dRdr.position(ipcHeader.getStart());
                return false; 
            }

            // The packed message would extend past the end of the
            // container message
            if (dRdr.position() + dataSize > parentMsgSize)
                return false;

            ipcHeader.setDataSize(dataSize);
            // A packed message has only its two-byte length as a header, so 40 data bytes give a
            // message size of 42.
            ipcHeader.setMsgSize(dataSize + 2);
            return true;
        }

        return false;
    }

    /**
     * Returns 0 when the whole message is buffered and the reader sits after the header. Otherwise
     * it returns the byte count to wait for (3, 4 or msgSize), with the reader rewound to the
     * message start.
     */
    public int readMsgSize(DataReader dRdr, Header ipcHeader) throws com.selnono.io.OutOfBoundsException
    {
        // Returns before touching the header or the reader position.
        if (dRdr.available() < 3)
            return 3;
                
        ipcHeader.setStart(dRdr.position());
        int msgSize = dRdr.readUnsignedShort();
        ipcHeader.setMsgSize(msgSize);
    
        byte opcode = dRdr.readByte();
        ipcHeader.setOpcode(opcode);
        ipcHeader.setCompressed((opcode & RipcConstants.COMP_DATA) != 0);
        ipcHeader.setPacked((opcode & RipcConstants.PACKING) != 0);
    
        int headerSize = 3;
    
        if ((opcode & RipcConstants.HAS_OPTIONAL_FLAGS) != 0)
        {
            // The opflags byte is still missing, so the header is reset and the 4 bytes of a
            // header that includes opflags are requested.
            if (dRdr.available() < 1)
            {
                dRdr.position(ipcHeader.getStart());
                ipcHeader.reset();
                return 4;
            }

            ipcHeader.setOpflags(dRdr.readByte());
            headerSize += 1;
        }
    
        // For a length of 103: with no opflags the data size is 100; with opflags the header is 4
        // and the data size is 99.
        int dataSize = msgSize - headerSize;
        ipcHeader.setHeaderSize(headerSize);
    
        if (dRdr.available() < dataSize)
        {
            dRdr.position(ipcHeader.getStart());
            ipcHeader.reset();
            return msgSize;
        }

        return 0;
    }

    /**
     * Before decoding the IPC header, consumes the short filler frames and the six-byte prefix
     * that come with the HTTP transport.
     */
    public int readMsgSizeHTTP(DataReader dRdr, Header ipcHeader) throws com.selnono.io.OutOfBoundsException
    {
        // Five bytes are enough to recognise either of the first two filler forms below.
        if (dRdr.available() < 5)
            return 5;
        
        int startpos = dRdr.position();
        byte version = dRdr.readByte();
        // The two bytes after the leading digit are read together as one short and compared with
        // the CRLF pair.
        int msgSize = dRdr.readShort(); 

        // Check for ignore message ('0' followed by CRLF)
        if (version == 48 && msgSize == 3338)
        {
            // skip two bytes inside
            dRdr.skipBytes(2);
            // Three bytes read plus two skipped consume 5 bytes, the count returned; the '1' form
            // below consumes 3 + 3 = 6.
            return 5;
        }
        
        // Check for ignore message ('1' followed by CRLF)
        if (version == 49 && msgSize == 3338)
        {
            // skip three bytes inside
            dRdr.skipBytes(3);
            return 6;
        }
        
        // Rewind buffer
        dRdr.position(startpos);
        
        // Wait until enough data is available for the next check
        if (dRdr.available() < 8)
        {
            return 8;
        }
        
        // Check for ignore message ('3' followed by CRLF)
        version = dRdr.readByte();
        msgSize = dRdr.readShort(); 
        
        if (version == 51 && msgSize == 3338)
        {
            // skip five bytes inside
            dRdr.skipBytes(5);
            // Three bytes read plus five skipped consume 8 bytes.
            return 8;
        }
        
        // Rewind buffer
        dRdr.position(startpos);
        
        // Skip the 6-byte prefix ahead of the IPC header
        int index = dRdr.position() + 6;
        // The start is recorded after the prefix, so that start + msgSize in
        // decodeConnectReplyHTTP addresses the IPC message itself.
        ipcHeader.setStart(index);
        
        dRdr.skipBytes(6);
        
        // Now we have the IPC header
        if (dRdr.available() < 2)
        {
            // Shortfalls rewind to startpos, before the prefix, so a retry re-checks the filler
            // and prefix from the beginning.
            dRdr.position(startpos);
            ipcHeader.reset();
            return 2;
        }
        
        msgSize = dRdr.readUnsignedShort(); 
        ipcHeader.setMsgSize(msgSize);
    
        if (dRdr.available() < 1)
        {
            dRdr.position(startpos);
            ipcHeader.reset();
            return 1;
        }

        byte opcode = dRdr.readByte();
        ipcHeader.setOpcode(opcode);
        ipcHeader.setCompressed((opcode & RipcConstants.COMP_DATA) != 0);
        ipcHeader.setPacked((opcode & RipcConstants.PACKING) != 0);
    
        int headerSize = 3;
    
        if ((opcode & RipcConstants.HAS_OPTIONAL_FLAGS) != 0)
        {
            if (dRdr.available() < 1)
            {
                dRdr.position(startpos);
                ipcHeader.reset();
                return 4;
            }

            ipcHeader.setOpflags(dRdr.readByte());
            headerSize += 1;
        }
    
        // msgSize does not include 2 bytes for next length of zero 
        int dataSize = msgSize + 2 - headerSize;
        // The computed data size includes two trailing bytes, so a length of 103 with a 3-byte
        // header waits for 102 further bytes.
        ipcHeader.setHeaderSize(headerSize);
    
        if (dRdr.available() < dataSize)
        {
            dRdr.position(startpos);
            ipcHeader.reset();
            // Signals more input is needed by returning the announced length, with the reader back
            // at startpos.
            return msgSize;
        }

        return 0;
    }
    
    /**
     * Maps the reply's ping type: 3 sets the interval to value / 3; 2 sets it to 0; 1 disables
     * receiving pings and uses value / 3; 0 disables pings with interval 0. Any other type returns
     * false, which both reply decoders turn into a TransportException. For example, type 3 with
     * value 90 gives 30.
     */
    private boolean connectReplyFlags(ConnectReplyData data, int pingType, int pingValue)
    {
        if (pingType == 3)
        {
            data.pingInterval(pingValue / 3);
        }
        else if (pingType == 2)
        {
            data.pingInterval(0);
        }
        else if (pingType == 1)
        {
            data.receivePings(false);
            data.pingInterval(pingValue / 3);
        }
        else if (pingType == 0)
        {
            data.receivePings(false);
            data.pingInterval(0);
        }
        else
            return false;
        
        return true;
    }
    
    /**
     * Returns the version last set by a handshake decoder, or the default if none has run.
     */
    public int getRwfMajorVersion()
    {
        return _majorVersion;
    }

    public int getRwfMinorVersion()
    {
        return _minorVersion;
    }

}
