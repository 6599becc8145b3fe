package com.selnono.ipc;

import com.selnono.mainloop.MainLoop;

/**
 * A transport connection that a TransportClient is attached to. Implemented by the IPC
 * connections of this package and by the RSSL client connection manager.
 */
public interface Connection
{
	/**
	 * Trace flags of this layer, as ConnectionImpl tests them. Connections name them in their
	 * ipcTraceFlagStrings setting as "Connection.NAME".
	 */
	int TRACE_DATA = 64;
	int TRACE_HEX = 128;
	int TRACE_IPC_DATA = 256;
	int TRACE_CONNECT = 512;
	int TRACE_PING = 1024;
	int TRACE_COMPRESSION = 2048;
	int TRACE_PACKING = 4096;
	int TRACE_FRAGMENTATION = 8192;
	int TRACE_HEADER = 16384;
	int TRACE_BUFFER = 32768;
	int TRACE_IN = 65536;
	int TRACE_OUT = 131072;

	void setClient(TransportClient client);

	void unsetClient();

	void connect();

	void disconnect(String reason);

	boolean isConnected();

	TraceLogger logger();

	MainLoop getMainLoop();
}
