/*
 * Callback interface through which a ServiceTable reports its connection going up or down,
 * informational text, and the raw source table with a status.
 */
package com.selnono.sass3j;

/**
 * Receives the connection events of a ServiceTable.
 */
public interface ConnectionClient {

	public void processConnectionUp(ServiceTable serviceTable, String text);

	public void processConnectionDown(ServiceTable serviceTable, String text);

	public void processConnectionInfo(ServiceTable serviceTable, String text);

	public void processSourceTable(ServiceTable serviceTable, int status, byte[] table);
}
