/*
 * Callback for sessions accepted by a ServerSession, plus PubConnection lookup, replacement and
 * removal by integer ID.
 */
package com.selnono.mainloop;

import com.selnono.ipc.PubConnection;

public interface AcceptClient {
	void accept (ServerSession serverSession, Session session);
	PubConnection getPubConnection(int sessionID);
	void setNewSession(PubConnection oldConn,PubConnection conn);
	void removePubConnection(int id);
}
