package com.selnono.sass3j.jni;

/**
 * Receives the connection callbacks that the router matches to a connection request.
 */
interface InternalConnectionClient {

	public void processConnectionAck();

	public void processConnectionNak(String text);

	public void processSourceTable(int status, byte[] table);

	public void processConnectionUp(String text);

	public void processConnectionDown(String text);

	public void processConnectionInfo(String text);

	public void processServiceUp(String name);

	public void processServiceDown(String name);
}
