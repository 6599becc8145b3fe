/*
 * Holds a network endpoint's address, service name, interface name and unicast service name as
 * public strings; toString prints each on its own tab-indented line, with null fields shown as
 * null.
 */
package com.dortevan.rssl.transport;

public class RsslUnifiedNetwork
{
	public String address;
	public String serviceName;
	public String interfaceName;
	public String unicastServiceName;
	
	public String toString()
	{
		return (new StringBuilder(255)).append("RsslUnifiedNetwork\n")
		.append("\t\t\t"+"address: ").append(address).append("\n")
		.append("\t\t\t"+"serviceName: ").append(serviceName).append("\n")
		.append("\t\t\t"+"interfaceName: ").append(interfaceName).append("\n")
		.append("\t\t\t"+"unicastServiceName: ").append(unicastServiceName)
		.toString();
	}
}
