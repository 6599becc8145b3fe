/*
 * Holds the public state of one transport connection and routes each operation to a matching
 * native method, nearly always passing this channel as the first argument. The constructor opens a
 * SocketChannel as soon as the object is made. Results come back as int codes, as returned
 * buffers, or through caller-supplied output objects such as RsslError, RsslReadReturnValue,
 * RsslBytesWritten and the read and write argument objects, so callers allocate those before each
 * call. Only read and readEx catch exceptions; the other wrappers let anything the native call
 * throws reach the caller.
 */
package com.dortevan.rssl.transport;

import java.nio.channels.SocketChannel;

public class RsslChannel
{
    /** Channel to use/access the socket. */
    public SocketChannel scktChannel;
    
    /** Reference to the old connection (used during initialize) */
    public SocketChannel oldScktChannel;
    
    /** Channel state. (RsslChannelState) */
    public int state;

    /** Client/server handshaking socket types. (RsslConnectionTypes) */
    public int connectionType;
    
    /** The IP of the client who just connected to the server. */
    public String clientIP;
    
    /** The hostname of the client who just connected to the server. */
    public String clientHostname;
    
    /** The ping timeout. */
    public int pingTimeout;
    
    /** major version */
    public int majorVersion;
    
    /** minor version */
    public int minorVersion;

    /** protocol type */
    public int protocolType;
    
    /** Place to store user info with the Channel */
    public Object userSpecObject;
    
    /**
     * Each new channel opens an unconnected SocketChannel; if opening throws, the message is
     * printed and scktChannel stays null rather than the constructor failing.
     */
    public RsslChannel()
    {
        try {
            scktChannel = SocketChannel.open();
        }
        catch (Exception e) {
            System.out.println("scktChannel.open() Exception: " + e.getMessage());
        }
    }
    
    /**
     * channelInfo is an output object handed to the native call together with error; the int
     * status comes straight from the native side.
     */
    public int getInfo(RsslChannelInfo channelInfo, RsslError error)
    {
        return rsslGetChannelInfo(this,channelInfo, error);
    }
    
    native int rsslGetChannelInfo(RsslChannel channel, RsslChannelInfo channelInfo, RsslError error);
    
    /**
     * code is expected to be one of the RsslIoctlCodes values, and value is passed as a plain
     * Object, so the type it must have depends on the code.
     */
    public int ioctl(int code, Object value, RsslError error)
    {
        return rsslIoctl(this,code, value, error);
    }
    
    native int rsslIoctl(RsslChannel channel, int code, Object value, RsslError error);
    
    public int bufferUsage(RsslError error)
    {
        return rsslBufferUsage(this,error);
    }
    
    native int rsslBufferUsage(RsslChannel channel, RsslError error);
    
    public int reconnectClient(RsslError error)
    {
        return rsslReconnectClient(this,error);
    }
    
    native int rsslReconnectClient(RsslChannel channel, RsslError error);
    
    /**
     * inProg is an output object whose flags and old and new socket channels are described by
     * RsslInProgInfo and RsslInProgFlags.CHNL_CHANGE, letting a caller learn that the socket
     * changed during initialization.
     */
    public int init(RsslInProgInfo inProg, RsslError error)
    {
        return rsslInitChannel(this,inProg,error);
    }
    
    native int rsslInitChannel(RsslChannel channel, RsslInProgInfo inProg, RsslError error);
    
    public int close(RsslError error)
    {
        return rsslCloseChannel(this,error);
    }
    
    native int rsslCloseChannel(RsslChannel channel, RsslError error);
    
    /**
     * Turns any exception from the native read into a FAILURE result: readRet and error.errorId
     * become RsslTransportReturnCodes.FAILURE, error.channel becomes this channel, and the method
     * returns null.
     */
    public RsslBuffer read(RsslReadReturnValue bytesReadRet, RsslError error)
    {
    	// Starts as null so that the catch path returns no buffer.
    	RsslBuffer status = null;
    	
    	try {	    
    		status = rsslRead(this, bytesReadRet, error);
    	} catch (Exception e) { 
    		bytesReadRet.readRet = RsslTransportReturnCodes.FAILURE;
            error.channel = this;
            error.errorId = RsslTransportReturnCodes.FAILURE;
            error.text = "rsslRead() exception: " + e.getLocalizedMessage();
    	}
    	 
        return status;
    }
    
    native RsslBuffer rsslRead(RsslChannel channel, RsslReadReturnValue bytesReadRet, RsslError error);
    
    /**
     * Handles exceptions exactly as read does, with readOutArgs passed through as an extra output
     * object for the native call.
     */
    public RsslBuffer readEx(RsslReadReturnValue bytesReadRet, RsslReadOutArgs readOutArgs, RsslError error)
    {
    	RsslBuffer status = null;
    	
    	try {	    
    		status = rsslReadEx(this, bytesReadRet, readOutArgs, error);
    	} catch (Exception e) { 
    		bytesReadRet.readRet = RsslTransportReturnCodes.FAILURE;
            error.channel = this;
            error.errorId = RsslTransportReturnCodes.FAILURE;
            error.text = "rsslRead() exception: " + e.getLocalizedMessage();
    	}
    	return status;
    }
    
    native RsslBuffer rsslReadEx(RsslChannel channel, RsslReadReturnValue bytesReadRet, RsslReadOutArgs readOutArgs, RsslError error);
    
    /**
     * The size and packedBuffer arguments are forwarded unchanged, and the returned buffer comes
     * straight from the native call.
     */
    public RsslBuffer getBuffer(int size, boolean packedBuffer, RsslError error)
    {
        return rsslGetBuffer(this, size, packedBuffer, error);
    }
    
    native RsslBuffer rsslGetBuffer(RsslChannel channel, int size, boolean packedBuffer, RsslError error);
    
    /**
     * Unlike the other wrappers, this one gives the native release call only the buffer and error
     * and not this channel, so the buffer itself must identify what is released.
     */
    public int releaseBuffer(RsslBuffer buffer, RsslError error)
    {
        return rsslReleaseBuffer(buffer, error);
    }
    
    public native int rsslReleaseBuffer(RsslBuffer rsslBuffer, RsslError error);
    
    
    public RsslBuffer packBuffer(RsslBuffer buffer, RsslError error)
    {
        return rsslPackBuffer(this, buffer, error);
    }
    
    native RsslBuffer rsslPackBuffer(RsslChannel channel, RsslBuffer buffer, RsslError error);
    
    /**
     * numBytes is an RsslBytesWritten output object with fields for the bytes written and the
     * uncompressed bytes written; writeFlags and priority are forwarded unchanged.
     */
    public int write(RsslBuffer buffer, int writeFlags, int priority, RsslBytesWritten numBytes, RsslError error)
    {
        return rsslWrite(this, buffer, writeFlags, priority, numBytes, error);
    }
    
    native int rsslWrite(RsslChannel channel, RsslBuffer buffer, int writeFlags, int priority, RsslBytesWritten numBytes, RsslError error);
    
    /**
     * Same as write, except that flags, priority and byte counts travel in the RsslWriteInArgs and
     * RsslWriteOutArgs objects instead of separate parameters.
     */
    public int writeEx(RsslBuffer buffer, RsslWriteInArgs rsslWriteInArgs, RsslWriteOutArgs rsslWriteOutArgs, RsslError error)
    {
        return rsslWriteEx(this, buffer, rsslWriteInArgs, rsslWriteOutArgs, error);
    }
    
    native int rsslWriteEx(RsslChannel channel, RsslBuffer buffer, RsslWriteInArgs rsslWriteInArgs, RsslWriteOutArgs rsslWriteOutArgs, RsslError error);
    
    public int flush(RsslError error)
    {
       return rsslFlush(this,error);
    }
    
    native int rsslFlush(RsslChannel channel, RsslError error);
    
    public int ping(RsslError error)
    {
        return rsslPing(this,error);
    }
    
    native int rsslPing(RsslChannel channel,RsslError error);
    
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        // Prints one field per line with a tab prefix and ends with a newline, so nesting it
        // inside another toString adds a line break.
        return "" + "RsslChannel" + "\n" + 
        	"\tscktChannel: " + scktChannel + "\n" +
        	"\toldScktChannel: " + oldScktChannel + "\n" +
        	"\tstate: " + state + "\n" +
        	"\tconnectionType: " + connectionType + "\n" +
        	"\tclientIP: " + clientIP + "\n" +
        	"\tclientHostname: " + clientHostname + "\n" +
        	"\tpingTimeout: " + pingTimeout + "\n" +
        	"\tmajorVersion: " + majorVersion + "\n" +
        	"\tminorVersion: " + minorVersion + "\n" +
        	"\tprotocolType: " + protocolType + "\n" +
        	"\tuserSpecObject: " + userSpecObject + "\n";
    }    
}
