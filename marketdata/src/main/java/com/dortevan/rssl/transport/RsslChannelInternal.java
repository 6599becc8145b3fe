/*
 * Adds socket id fields and a long handle field to RsslChannel, plus helpers that act on the
 * inherited scktChannel: connect it to a localhost port, write a text message, drain one read, and
 * set the blocking mode.
 */
package com.dortevan.rssl.transport;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class RsslChannelInternal extends RsslChannel
{
    int socketId;
    int oldSocketId;
    long rsslChannelCPtr;
    
    /**
     * Connects in blocking mode and only then switches to non-blocking; if connect throws, the
     * switch is skipped and the error is printed, not rethrown.
     */
    void connectJavaChannel(int port)
    {
			try {
				this.scktChannel.socket().connect(new InetSocketAddress("localhost", port));	
					
				this.scktChannel.configureBlocking(false);
			}
			catch (Exception e) {
				System.out.println("\nconnectJavaChannel Exception: "+e.getMessage());
			}
    }
    
    /**
     * With socketId 7 and str 3 the message sent is the text "7:3", encoded with the platform
     * default charset; write failures are printed and then rethrown as RuntimeException.
     */
    void writeJavaChannel(int socketId, int str)
    {
    	String msg = String.valueOf(socketId) + ":" + String.valueOf(str);
    	
    	ByteBuffer buf = ByteBuffer.wrap(msg.getBytes());
    	
    	try {
    		this.scktChannel.write(buf);
		}
		catch (Exception e) {
			System.out.println("\nwriteJavaChannel Exception: "+e.getMessage());
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Performs one read of at most 64 bytes and discards what was read; exceptions are printed,
     * not rethrown.
     */
    void clearJavaChannel()
    {
    	int bytesRead=0;
    	ByteBuffer buf = ByteBuffer.allocate(64);
    	
    	try {
    		bytesRead = this.scktChannel.read(buf);
    	}
		catch (Exception e) {
			System.out.println("\nclearJavaChannel Exception: "+e.getMessage());
		}
    }
    
    /**
     * Unlike connectJavaChannel, a failure here is rethrown as RuntimeException after printing.
     */
    void configureBlockingMode(boolean blocking)
    {
		try {
			this.scktChannel.configureBlocking(blocking);	
		}
		catch (Exception e) {
			System.out.println("\nconfigureBlockingMode Exception: "+e.getMessage());
			throw new RuntimeException(e);
		}
    }
}
