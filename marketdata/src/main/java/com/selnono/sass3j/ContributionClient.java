package com.selnono.sass3j;

/**
 * Receives the responses and failures of contributions.
 */
public interface ContributionClient {

	public void processContributionResponse(int state, byte[] msg, Object clientData);

	public void processContributionFailure(String error, Object clientData);
}
