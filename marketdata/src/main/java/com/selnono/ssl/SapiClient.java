package com.selnono.ssl;

/**
 * Callbacks of an SSL endpoint: connection state and received messages.
 */
public interface SapiClient
{
	/**
	 * The mount has been accepted.
	 */
	public void processConnected();

	/**
	 * The connection is down or the mount was refused.
	 * @param text the reason
	 */
	public void processDisconnected(String text);

	/**
	 * A message has been received.
	 * @param msg the message, owned by the client from here on
	 */
	public void processDataReceived(SSLMsg msg);

	/**
	 * Supplies the message object the endpoint fills for the next received message.
	 */
	public SSLMsg getSSLMsg();
}
