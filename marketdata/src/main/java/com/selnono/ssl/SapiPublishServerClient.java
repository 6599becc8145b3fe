package com.selnono.ssl;

/**
 * Callbacks of a SapiPublishServer.
 */
public interface SapiPublishServerClient
{
	/**
	 * A sink asks to mount; the client accepts (event 17) or rejects (event 21) it through the
	 * publisher.
	 */
	public void processSessionRequest(SapiPublisher publisher);

	public void processMountFailed(String text);
}
