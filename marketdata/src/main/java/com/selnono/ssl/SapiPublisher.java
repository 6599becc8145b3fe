package com.selnono.ssl;

/**
 * Source side of one mounted session: posts images, updates and replies to one sink.
 */
public interface SapiPublisher
{
	/**
	 * Sets the client that receives this session's requests (opens, closes, inserts).
	 */
	public void setClient(SapiClient client);

	public SSLMsg getSSLMsg();

	/**
	 * Sends a message; event 17 accepts the session, 21 rejects it and 19 dismounts it. The
	 * message belongs to the publisher afterwards.
	 */
	public void postMsg(SSLMsg msg) throws SapiException;
}
