/*
 * Holds the bit values, sizes and version numbers that the RIPC protocol code writes and tests.
 * Opcode bits and flag bits are combined with | and checked as masks within header bytes.
 * Transport versions are sent in connect acks, and connection versions are sent and checked in
 * connect requests.
 */
package com.selnono.rfa.internal.rssl.ipc;


final class RipcConstants {

	
	//	 Opcodes
	static final int HAS_OPTIONAL_FLAGS = 0x01;
	/**
	 * setCompressed swaps this bit with COMP_DATA while keeping the other opcode bits.
	 */
	static final int DATA = 0x02;
	static final int COMP_DATA = 0x04;
	static final int COMP_FRAG = 0x08;
	static final int PACKING = 0x10;

	// opflags
	static final int CLIENT_TO_SERVER_PING = 0x01;
	static final int SERVER_TO_CLIENT_PING = 0x02;

	//	 flags
	static final int CONN_ACK = 0x01;
	static final int CONN_NAK = 0x02;
	/**
	 * The fragment flags share the opflags byte with CONN_ACK and CONN_NAK; which meaning applies
	 * depends on whether the message is data or a connect reply.
	 */
	static final int FRAG = 0x04;
	static final int FRAG_HEADER = 0x08;	


	//	 header sizes
	static final int PACKED_HEADER_SIZE = 2;
	/**
	 * Two length bytes plus the opcode byte.
	 */
	static final int MIN_HDR = 3;
	static final int DEFAULT_MSG_SIZE = 6144;

	// compressed data bitmap size in bytes
	static final int COMP_BITMAP_SIZE =  1;

	//	 header sizes for different transport protocol versions
	static final int MIN_CONN_HDR_11 = 14;
	static final int MIN_CONN_HDR_12 = 15;
	static final int MIN_CONN_HDR_13 = MIN_CONN_HDR_12;
	static final int IPC_100_CONN_ACK = 10;
	static final int MIN_MSG_SIZE = 3;
	static final int IPC_100_OTHER_HEADER_SIZE = 8;

	//	 transport protocol versions
	public static final int RIPC_VERSION_10 = 0x05;
	public static final int RIPC_VERSION_11 = 0x06;
	public static final int RIPC_VERSION_12 = 0x07;
	public static final int RIPC_VERSION_13 = 0x08;
	/**
	 * Ripc14Protocol.version writes this as an int in connect acks.
	 */
	public static final int RIPC_VERSION_14 = 0x09;

	//	 connection versions
	static final int CONN_VERSION_10 = 19;
	static final int CONN_VERSION_11 = 20;
	static final int CONN_VERSION_12 = 21;
	static final int CONN_VERSION_13 = 22;
	/**
	 * Sent as an int in connect requests; decodeConnectReq rejects any other value.
	 */
	static final int CONN_VERSION_14 = 23;
    /**
     * Bit tested in the security-model byte of a connect request.
     */
    static final int KEY_EXCHANGE = 8 ;
    /**
     * The keyed client message: 2 length bytes + 2 flag bytes + an 8-byte key.
     */
    static final int RIPC_PROTOCOL_14_CLIENT_KEY_LENGTH = 12;
    static final int RIPC_RWF_PROTOCOL_TYPE = 0;
    static final int RIPC_TRWF_PROTOCOL_TYPE =1;

	static final int MAX_POOL_BUFS = 0x01;
	static final int GUAR_OUTPUT_BUFS = 0x02;
	static final int NUM_INPUT_BUFS = 0x03;
	static final int HIGH_WATER_MARK = 0x04;
	static final int SYSTEM_READ_BUFFERS = 0x05;
	static final int SYSTEM_WRITE_BUFFERS = 0x06;
	static final int BLOCK = 0x07;
	static final int DBG_FLAGS = 0x08;
    static final int PRIORITY_FLUSH_STRATEGY = 0x09;

	static final int MAX_IOCTL_CODE = 9;

	static final int HTTP_TOTAL_MIN_MSG_SIZE = 5;
	static final int HTTP_PING_TOTAL_MSG_SIZE = 5;
	static final int HTTP_PING_HEADER_SIZE = 3;
	static final int HTTP_PING_MSG_SIZE = 3;
	static final int HTTP_CONNECT_REPLY_HEADER_SIZE = 4;
	/**
	 * Skipped by readMsgSizeHTTP before the RIPC length field.
	 */
	static final int HTTP_DATA_HEADER_SIZE = 6;

    /**
     * Used by decodeClientKey to name the version in handshake error text; unknown values show
     * their number.
     */
    public static final String versionString(byte version) {
		switch(version) {
		case RIPC_VERSION_14:  return "RIPC_VERISON_14";
        case RIPC_VERSION_13:  return "RIPC_VERISON_13";
		case RIPC_VERSION_12:  return "RIPC_VERISON_12";
		case RIPC_VERSION_11:  return "RIPC_VERISON_11";
		case RIPC_VERSION_10:  return "RIPC_VERISON_10";
		default: return "UNKNOWN (" + Byte.toString(version) + ")";
		}
	}
	
}
