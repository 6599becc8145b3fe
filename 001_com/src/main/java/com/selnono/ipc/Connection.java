package com.selnono.ipc;

import com.selnono.mainloop.MainLoop;

/**
 * A transport connection that a TransportClient is attached to. Implemented by the IPC
 * connections of this package and by the RSSL client connection manager.
 */
public interface Connection
{
	void setClient(TransportClient client);

	void unsetClient();

	void connect();

	void disconnect(String reason);

	boolean isConnected();

	TraceLogger logger();

	MainLoop getMainLoop();
}
