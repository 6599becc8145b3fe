package com.dortevan.rssl.transport;

import java.util.ArrayList;

/**
 * Information about a channel.
 *
 */
public class RsslChannelInfo {
	
	/** The Maximum fragment size.*/
	public int maxFragmentSize;

	/** The maximum number of outgoing buffers. */
	public int maxOutputBuffers;
	
	/** The number of buffers that are guaranteed for writing..*/
	public int guaranteedOutputBuffers;
	
	/** The number of input buffers.*/
	public int numInputBuffers;
	
    /** The ping timeout. */
    public int pingTimeout;
    
    /** Client channel pings server (to detect channel failure) with this timeout. */
    public boolean clientToServerPings;
    
    /** Server channel pings Client(to detect channel failure) with this timeout. */
    public boolean serverToClientPings;
    
	/** The system sendbuffer size.*/
	public int sysSendBufSize;
	
	/** The system receivebuffer size.*/
	public int sysRecvBufSize;
	
	/** The tcp sendbuffer size.*/
	public int tcpSendBufSize;
	
	/** The tcp receivebuffer size.*/
	public int tcpRecvBufSize;
	
	/** Currently only "0=None" and "1=Zlib" are supported.*/
	public int compressionType;

	/** The minimum size in bytes that a buffer must be before it is compressed.**/
	public int compressionThreshold;

	/** The priority flush strategy.*/
	public String priorityFlushStrategy;

	/** The multicast stats.*/
	public RsslMCastStats multicastStats;
	
	/** The component info count.*/
	public int componentInfoCount;
	
	/** The Component info.*/
	public ArrayList<String> componentInfo = new ArrayList<String>();
	
    /**
     * Appends without touching componentInfoCount; the list also accepts duplicates and null.
     */
    void addtoComponentInfo(String argv)
    {
    	componentInfo.add(argv);
    }
    
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        // componentInfo prints in ArrayList form, e.g. [a, b]; an unset multicastStats prints as
        // null.
        return "" + "RsslChannelInfo" + "\n" + 
        	"\tmaxFragmentSize: " + maxFragmentSize + "\n" +
        	"\tmaxOutputBuffers: " + maxOutputBuffers + "\n" +
        	"\tguaranteedOutputBuffers: " + guaranteedOutputBuffers + "\n" +
        	"\tnumInputBuffers: " + numInputBuffers + "\n" +
        	"\tpingTimeout: " + pingTimeout + "\n" +
        	"\tclientToServerPings: " + clientToServerPings + "\n" +
        	"\tserverToClientPings: " + serverToClientPings + "\n" +
        	"\tsysSendBufSize: " + sysSendBufSize + "\n" +
        	"\tsysRecvBufSize: " + sysRecvBufSize + "\n" +
        	"\ttcpSendBufSize: " + tcpSendBufSize + "\n" +
        	"\ttcpRecvBufSize: " + tcpRecvBufSize + "\n" +
        	"\tcompressionType: " + compressionType + "\n" +
        	"\tcompressionThreshold: " + compressionThreshold + "\n" +
        	"\tpriorityFlushStrategy: " + priorityFlushStrategy + "\n" +
        	"\tmulticastStats: " + multicastStats + "\n" +
        	"\tcomponentInfoCount: " + componentInfoCount + "\n" +
        	"\tcomponentInfo: " + componentInfo.toString();
    }
}
