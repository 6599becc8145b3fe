package com.dortevan.rssl.transport;

/**
 * TCP specific options used to setup and connect a TCP based channel. No caller sets any yet,
 * so the object carries none.
 */
public class RsslTcpOpts
{
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "RsslTcpOpts";
	}
}
