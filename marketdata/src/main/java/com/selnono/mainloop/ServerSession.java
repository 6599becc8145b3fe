package com.selnono.mainloop;

import java.io.IOException;

/**
 * A listening endpoint made by a MainLoop. Each accepted peer is handed to the AcceptClient as a
 * new Session.
 */
public interface ServerSession
{
	/**
	 * Sizes the buffers of the sessions accepted later.
	 */
	void initBuffers(int numInBuf, int inBufSize, int numOutBuf, int outBufSize);

	/**
	 * Starts listening.
	 */
	void connect(AcceptClient acceptClient) throws IOException;

	boolean isConnected();

	/**
	 * Stops listening and releases the endpoint.
	 */
	void cleanup();
}
