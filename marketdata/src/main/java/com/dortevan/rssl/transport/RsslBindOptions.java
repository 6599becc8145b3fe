package com.dortevan.rssl.transport;

/**
 * Bind Options used to setup and bind a channel for accepting client connections.
 * 
 */
public class RsslBindOptions {

	/** The server portno. */
	public String serviceName;

	/** The Bound Interface */
	public String interfaceName;

	/**
	 * compressionType starts at 0, the same value as RsslCompTypes.NONE.
	 */
	public int compressionType = 0;
	public int compressionLevel;
	/**
	 * Booleans without an initializer start false; only the two ping flags below default to true,
	 * so pings run both ways unless turned off.
	 */
	public boolean forceCompression;
	public boolean serverBlocking;
	public boolean channelsBlocking;
	public boolean tcp_nodelay;
	public boolean serverToClientPings = true;
	public boolean clientToServerPings = true;
	/** Client/server handshaking socket types. */
	public int connectionType = RsslConnectionTypes.SOCKET; /* Default SOCKET */

	/** The ping timeout. */
	public int pingTimeout = 60;
	/** The min ping timeout. */
	public int minPingTimeout = 20;
	/** The max fragment size. */
	public int maxFragmentSize = 6144;
	/** The max output buffers. */
	public int maxOutputBuffers = 5;
	/**
	 * guaranteedOutputBuffers shares the default of 5 with maxOutputBuffers and numInputBuffers.
	 */
	public int guaranteedOutputBuffers = 5;
	/** The num input buffers. */
	public int numInputBuffers = 5;
	/**
	 * Fields from here without an initializer start at 0, false or null until set.
	 */
	public int sharedPoolSize; 
	public boolean sharedPoolLock;
	public int  majorVersion;
	public int  minorVersion;
	public int protocolType;
    /** User object specified with the bind */
	public Object userSpecObject;
	
    /**
     *
     * @see java.lang.Object#toString()
     */
	public String toString()
    {
        // Multi-line dump of the fields, one tab-indented "name: value" line each.
        return "" + "RsslBindOptions" + "\n" +
        	   "\tserviceName: " + serviceName + "\n" +
        	   "\tinterfaceName: " + interfaceName + "\n" +
        	   "\tcompressionType: " + compressionType + "\n" +
        	   "\tcompressionLevel: " + compressionLevel + "\n" +
        	   "\tforceCompression: " + forceCompression + "\n" +
        	   "\tserverBlocking: " + serverBlocking + "\n" +
        	   "\tchannelsBlocking: " + channelsBlocking + "\n" +
        	   "\ttcp_nodelay: " + tcp_nodelay + "\n" +
        	   "\tserverToClientPings: " + serverToClientPings + "\n" +
        	   "\tclientToServerPings: " + clientToServerPings + "\n" +
        	   "\tconnectionType: " + connectionType + "\n" +
        	   "\tpingTimeout: " + pingTimeout + "\n" +
        	   "\tminPingTimeout: " + minPingTimeout + "\n" +
        	   "\tmaxFragmentSize: " + maxFragmentSize + "\n" +
        	   "\tmaxOutputBuffers: " + maxOutputBuffers + "\n" +
        	   "\tguaranteedOutputBuffers: " + guaranteedOutputBuffers + "\n" +
        	   "\tnumInputBuffers: " + numInputBuffers + "\n" +
        	   "\tsharedPoolSize: " + sharedPoolSize + "\n" +
        	   "\tsharedPoolLock: " + sharedPoolLock + "\n" +
        	   "\tmajorVersion: " + majorVersion + "\n" +
        	   "\tminorVersion: " + minorVersion + "\n" +
        	   "\tprotocolType: " + protocolType + "\n" +
        	   "\tuserSpecObject: " + userSpecObject;
    }
}
