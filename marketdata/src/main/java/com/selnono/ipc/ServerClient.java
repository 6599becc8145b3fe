/*
 * Receives each PubConnection from Server after its connect request is read, by plain or HTTP
 * path.
 */
package com.selnono.ipc;

public interface ServerClient
{
	public void processNewSession (PubConnection pubConn)
		throws TransportException;

	public void processNewSessionHTTP (PubConnection pubConn)
		throws TransportException;
	
	public void setNewSession(PubConnection oldConn, PubConnection newConn);
}
