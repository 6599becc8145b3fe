package com.dortevan.rssl.transport;

/**
 * Fields of a connection target whose sending and receiving sides have separate addresses. Any
 * field left unset prints as "null" in toString.
 */
public class RsslSegmentedNetwork
{
	public String recvAddress;
	public String recvServiceName;
	public String unicastServiceName;
	public String interfaceName;
	public String sendAddress;
	public String sendServiceName;

	public String toString()
	{
		return (new StringBuilder(255)).append("RsslSegmentedNetwork\n")
		.append("\t\t\t"+"recvAddress: ").append(recvAddress).append("\n")
		.append("\t\t\t"+"recvServiceName: ").append(recvServiceName).append("\n")
		.append("\t\t\t"+"unicastServiceName: ").append(unicastServiceName).append("\n")
		.append("\t\t\t"+"interfaceName: ").append(interfaceName).append("\n")
		.append("\t\t\t"+"sendAddress: ").append(sendAddress).append("\n")
		.append("\t\t\t"+"sendServiceName: ").append(sendServiceName)
		.toString();
	}
}
