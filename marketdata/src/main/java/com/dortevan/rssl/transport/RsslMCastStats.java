package com.dortevan.rssl.transport;

/**
 * Multicast statistics of a channel (RsslChannelInfo.multicastStats). No caller reads any yet,
 * so the object carries none.
 */
public class RsslMCastStats
{
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "RsslMCastStats";
	}
}
