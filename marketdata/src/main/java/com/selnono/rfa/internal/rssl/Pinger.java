package com.selnono.rfa.internal.rssl;

import com.selnono.ipc.TraceLogger;

/**
 * A connection that a PingTimer keeps alive by sending pings.
 */
interface Pinger
{
	void sendPing();

	/**
	 * True when pings are to be traced.
	 */
	boolean tracePing();

	TraceLogger getLogger();

	/**
	 * Ping interval in seconds.
	 */
	int getPingInterval();
}
