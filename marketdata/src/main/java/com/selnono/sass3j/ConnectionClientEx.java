package com.selnono.sass3j;

/**
 * A ConnectionClient that is also told when a service goes up or down.
 */
public interface ConnectionClientEx extends ConnectionClient {

	public void processServiceUp(ServiceTable serviceTable, String serviceName);

	public void processServiceDown(ServiceTable serviceTable, String serviceName);
}
