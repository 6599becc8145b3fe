package com.selnono.sass3j;

/**
 * Receives the responses and failures of an item subscription.
 */
public interface SubscriptionClient {

	public void processItemSubscriptionResponse(Object handle, int msgType, int reasonCode, String responseName,
			String subject, String reasonText, byte[] msgBuf, byte[] domainBuf, Object userData);

	public void processItemSubscriptionFailure(String error, Object userData);
}
