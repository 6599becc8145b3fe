/*
 * Plain holder of the settings used to set up a multicast channel. Every field is public and
 * mutable, and there is no constructor, so unset numbers stay 0, unset booleans false and unset
 * strings null. toString only reads the fields and lists them.
 */
package com.dortevan.rssl.transport;

/**
 * Multicast specific options used to setup and connect a multicast channel.
 */
public class RsslMCastOpts
{
	/** Bit 1 turns on the transport hash filter. */
	public int flags;
	public boolean disconnectOnGaps;
	public int packetTTL;
	/**
	 * Kept as text, like hsmPort, while portRoamRange and the other counts are int.
	 */
	public String tcpControlPort;
	public int portRoamRange;

	/** reliable multicast protocol settings */
	public int ndata;
	public int nrreq;
	public int tdata;
	public int trreq;
	public int twait;
	public int tbchold;
	public int tpphold;
	public int userQLimit;
	public int nmissing;
	public int pktPoolLimitHigh;
	public int pktPoolLimitLow;

	/** host statistics message settings */
	public String hsmInterface;
	public String hsmMultAddress;
	public String hsmPort;
	public int hsmInterval;

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// One header line, then one tab-indented "name: value" line per field in declaration
		// order, with no newline after the last; a null string prints as null.
		return "" + "RsslMCastOpts" + "\n" +
			"\tflags: " + flags + "\n" +
			"\tdisconnectOnGaps: " + disconnectOnGaps + "\n" +
			"\tpacketTTL: " + packetTTL + "\n" +
			"\ttcpControlPort: " + tcpControlPort + "\n" +
			"\tportRoamRange: " + portRoamRange + "\n" +
			"\tndata: " + ndata + "\n" +
			"\tnrreq: " + nrreq + "\n" +
			"\ttdata: " + tdata + "\n" +
			"\ttrreq: " + trreq + "\n" +
			"\ttwait: " + twait + "\n" +
			"\ttbchold: " + tbchold + "\n" +
			"\ttpphold: " + tpphold + "\n" +
			"\tuserQLimit: " + userQLimit + "\n" +
			"\tnmissing: " + nmissing + "\n" +
			"\tpktPoolLimitHigh: " + pktPoolLimitHigh + "\n" +
			"\tpktPoolLimitLow: " + pktPoolLimitLow + "\n" +
			"\thsmInterface: " + hsmInterface + "\n" +
			"\thsmMultAddress: " + hsmMultAddress + "\n" +
			"\thsmPort: " + hsmPort + "\n" +
			"\thsmInterval: " + hsmInterval;
	}
}
