package com.dortevan.rssl.transport;

import java.nio.channels.SocketChannel;

/**
 * The status of the channel file descriptor..
 *
 */
public class RsslInProgInfo {

    /** The Rssl init flags. */
    public int flags;

    /** The old socket channel if the channel changed. */
    public SocketChannel oldScktChannel;

    /** The new socket channel if the channel changed. */
    public SocketChannel newScktChannel;

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        // A socket channel that was never set prints as null.
        return (""  + "RsslInProgInfo" + "\n" + 
        		"\tflags: " + flags+ "\n" +
        		"\toldScktChannel: " + oldScktChannel+ "\n" +
        		"\tnewScktChannel: " + newScktChannel);
    }
}
