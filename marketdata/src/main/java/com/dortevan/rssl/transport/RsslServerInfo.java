package com.dortevan.rssl.transport;

/**
 * Information about a server, filled in by RsslServer.getInfo.
 *
 */
public class RsslServerInfo {

	/** The number of shared pool buffers the server's channels are using now. */
	public int currentBufferUsage;

	/** The most shared pool buffers in use at once (reset by ioctl SERVER_PEAK_BUF_RESET). */
	public int peakBufferUsage;

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        return "" + "RsslServerInfo" + "\n" +
        	"\tcurrentBufferUsage: " + currentBufferUsage + "\n" +
        	"\tpeakBufferUsage: " + peakBufferUsage;
    }
}
