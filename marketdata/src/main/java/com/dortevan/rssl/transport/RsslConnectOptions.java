package com.dortevan.rssl.transport;

/**
 * Rssl Connect Options used to setup and connect a channel.
 */
public class RsslConnectOptions {
	
    /** The IP port number, to connect to. */
    public String objectName;
    
    /**
     * Used to indicate the type of connection to establish (RsslConnectionTypes).
     */
    public int connectionType;
    
    /**
     * Used to indicate the connection info to establish, either a unified
     * or a segmented network.
     */
    public RsslConnectionInfo connectionInfo;
    
    /**
     * Currently only RsslCompTypes.NONE and RsslCompTypes.ZLIB are defined.
     * 
     */
    public int compressionType = RsslCompTypes.NONE;
    
    /**
     * Used to indicate what to set the blocking i/o flag to.
     */
    public boolean blocking;
    
    /**
     * The ping timeout. Default is 60.
     */
    public int pingTimeout;
    
    /**
     * The system sendbuffer size.
     */
    public int sysSendBufSize;
    
    /**
     * The system receivebuffer size.
     */
    public int sysRecvBufSize;
    
    /**
     * The number of guaranteed output buffers. default is  5.
     */
    public int guaranteedOutputBuffers;
    
    /**
     * The number of input buffers. default is 5.
     */
    public int numInputBuffers;
    
    /**
     * majorVersion, minorVersion and protocolType default to 0, userSpecObject to null.
     */
    public int majorVersion;
    
    public int minorVersion;

    public int protocolType;
    
    public Object userSpecObject;
    
    /**
     * TCP specific options used to setup and connect a TCP based channel.
     */
    public RsslTcpOpts tcpOpts;
    
    /**
     * MultiCast specific options used to setup and connect a multicast channel.
     */
    public RsslMCastOpts multicastOpts;
    
    /**
     * Sets the defaults: SOCKET, ping timeout 60, 5 guaranteed output and 5 input buffers, and
     * fresh TCP and multicast option objects. connectionInfo stays null and blocking false until
     * set.
     */
    public RsslConnectOptions()
    {
    	connectionType = RsslConnectionTypes.SOCKET;
        pingTimeout = 60;
        guaranteedOutputBuffers = 5;
        numInputBuffers = 5;
        tcpOpts = new RsslTcpOpts();
        multicastOpts = new RsslMCastOpts();
    }
    
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        // Nested options print through their own toString; an unset connectionInfo prints as null.
        return "" + "RsslConnectOptions" + "\n" + 
        	"\tobjectName: " + objectName + "\n" +
        	"\tconnectionType: " + connectionType + "\n" +
        	"\tconnectionInfo: " + connectionInfo + "\n" +
        	"\tcompressionType: " + compressionType + "\n" +
        	"\tblocking: " + blocking + "\n" +
        	"\tpingTimeout: " + pingTimeout + "\n" +
        	"\tsysSendBufSize: " + sysSendBufSize + "\n" +
        	"\tsysRecvBufSize: " + sysRecvBufSize + "\n" +
        	"\tguaranteedOutputBuffers: " + guaranteedOutputBuffers + "\n" +
        	"\tnumInputBuffers: " + numInputBuffers + "\n" +
        	"\tmajorVersion: " + majorVersion + "\n" +
        	"\tminorVersion: " + minorVersion + "\n" +
        	"\tprotocolType: " + protocolType + "\n" +
        	"\tuserSpecObject: " + userSpecObject + "\n" +
        	"\ttcpOpts: " + tcpOpts + "\n" +
        	"\tmulticastOpts: " + multicastOpts;
    }
}
