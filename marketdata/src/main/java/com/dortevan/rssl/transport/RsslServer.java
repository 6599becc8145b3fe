package com.dortevan.rssl.transport;

import java.nio.channels.ServerSocketChannel;

/**
 * Java face of a server returned by RsslTransport.bind; each operation forwards this server to a
 * matching native method.
 */
public class RsslServer
{
    /** Channel the application selects on (OP_ACCEPT) to learn that a client is waiting. */
    public ServerSocketChannel srvrScktChannel;

    /** Server state. (RsslChannelState) */
    public int state;

    /** The port the server is bound to. */
    public int portNumber;

    /** User object specified with the bind */
    public Object userSpecObject;

    /**
     * A ServerSocketChannel is opened on construction. As in RsslChannel, a failure is only
     * printed and srvrScktChannel stays null.
     */
    public RsslServer()
    {
        try {
            srvrScktChannel = ServerSocketChannel.open();
        }
        catch (Exception e) {
            System.out.println("srvrScktChannel.open() Exception: " + e.getMessage());
        }
    }

    /**
     * Returns the new channel, or null on failure with error filled in.
     */
    public RsslChannel accept(RsslAcceptOptions acceptOpts, RsslError error)
    {
        return rsslAccept(this, acceptOpts, error);
    }

    native RsslChannel rsslAccept(RsslServer server, RsslAcceptOptions acceptOpts, RsslError error);

    public int ioctl(int code, Object value, RsslError error)
    {
        return rsslServerIoctl(this, code, value, error);
    }

    native int rsslServerIoctl(RsslServer server, int code, Object value, RsslError error);

    public int bufferUsage(RsslError error)
    {
        return rsslServerBufferUsage(this, error);
    }

    native int rsslServerBufferUsage(RsslServer server, RsslError error);

    public int getInfo(RsslServerInfo serverInfo, RsslError error)
    {
        return rsslGetServerInfo(this, serverInfo, error);
    }

    native int rsslGetServerInfo(RsslServer server, RsslServerInfo serverInfo, RsslError error);

    public int close(RsslError error)
    {
        return rsslCloseServer(this, error);
    }

    native int rsslCloseServer(RsslServer server, RsslError error);

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        return "" + "RsslServer" + "\n" +
        	"\tsrvrScktChannel: " + srvrScktChannel + "\n" +
        	"\tstate: " + state + "\n" +
        	"\tportNumber: " + portNumber + "\n" +
        	"\tuserSpecObject: " + userSpecObject;
    }
}
