package com.selnono.sass3j;

/**
 * Receives the answer to a dictionary request.
 */
public interface DictionaryClient {

	public void processDictionary(byte[] rawDictionary);

	public void processDictionaryError(String error);
}
