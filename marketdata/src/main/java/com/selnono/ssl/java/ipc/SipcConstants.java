package com.selnono.ssl.java.ipc;

/**
 * Protocol constants for SIPC.
 */
final class SipcConstants
{


	/*
	 * IPC message types for SIPC (as IPC constants only)
	 */
	static final int     IPC_CONACK    = 2;  /* SIPC connection accept */
	/**
	 * Written as 16-bit opcodes by Sipc451Protocol and as single bytes by Sipc47Protocol.
	 */
	static final int     IPC_CONNAK    = 3;  /* SIPC connection reject */
	static final int     IPC_DATA      = 4;  /* SIPC Data */
	static final int     IPC_COMP_DATA = 5;  /* SIPC compressed Data */

    /**
     * Sent as the first int of a connect request. CONNECTION_VERSION_46 only has a name in
     * protocolString; no Protocol is built for it.
     */
    public static final int CONNECTION_VERSION_451 = 0x10 ;
    public static final int CONNECTION_VERSION_46 = 0x11 ;
    public static final int CONNECTION_VERSION_47 = 0x12 ;
        
	/*
	 * SIPC versions.
	 */
	static final int	SIPC_VERSION_3XX	= 0;				/* SIPC version 3.xx */
	/**
	 * Returned by Protocol.version(); this numbering is separate from the connection versions.
	 */
	static final int	SIPC_VERSION_45X	= 1;				/* SIPC version 4.5x */
	static final int	SIPC_VERSION_46		= 2;				/* SIPC version 4.6 */
	static final int	SIPC_VERSION_461	= 3;				/* SIPC version 4.6.1 */
	static final int	SIPC_VERSION_47		= 4;				/* SIPC version 4.7 */

	/*
	 * SIPC4.X header size constants.
	 */
	static final int	IPC_451_HEADER_SIZE = 8;
	/**
	 * Ack length: 4+2+2+2+2 = 12.
	 */
	static final int	IPC_451_CONN_SIZE 	= 12;

	public static final String sipcVersionString(byte version) {
		switch(version)
		{
		case SIPC_VERSION_3XX:
			return "SIPC_VERSION_3XX";
		case SIPC_VERSION_45X:
			return "SIPC_VERSION_45X";
		case SIPC_VERSION_46:
			return "SIPC_VERSION_46";
		case SIPC_VERSION_461:
			return "SIPC_VERSION_461";
		case SIPC_VERSION_47:
			return "SIPC_VERSION_47";
		default:
			return "UNKNOWN (" + Byte.toString(version) + ")";
		}
	}
}
