package com.selnono.sass3j;

/**
 * Receives the failures of publications.
 */
public interface PublicationClient {

	public void processPublicationFailure(String error);
}
