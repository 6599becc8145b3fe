package com.selnono.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerInfo
{
	String _hostname;
	int _port;

	public ServerInfo(String hostname, int port)
	{
		_hostname = hostname;
		_port = port;
	}

	public String getHostname()
	{
		return _hostname;
	}

	public int getPort()
	{
		return _port;
	}

	/**
	 * This overloads rather than overrides equals(Object), so collections still compare ServerInfo
	 * objects by identity. Both hostnames are resolved on every call, which may block on DNS.
	 */
	public boolean equals(ServerInfo serverInfo)
	{
		try
		{
			InetAddress myAddr = null;

			// use the ip address to check the equality. hostnames may not be the same but both may belong to same host
			// when localhost is supplied use the local hostname
			if (_hostname.equals("localhost"))
			{
				myAddr = InetAddress.getLocalHost();
			}
			else
			{
				try
				{
					myAddr = InetAddress.getByName(_hostname);
				}
				catch (UnknownHostException ue)
				{ 
					System.err.println("Unable to resolve hostname configured in standbylist:" + _hostname);
					// An unresolvable hostname on either side makes the two servers unequal.
					return false;
				}
			}

			InetAddress srvAddr = null;
			

			if (serverInfo._hostname.equals("localhost"))
			{
				srvAddr = InetAddress.getLocalHost();
			}
			else
			{
				try
				{
					srvAddr = InetAddress.getByName(serverInfo._hostname);
				}
				catch (UnknownHostException ue)
				{
					System.err.println("Unable to resolve hostname configured in standbylist:" + serverInfo._hostname);
					return false;
				}
			}

			if (myAddr.equals(srvAddr) && _port == serverInfo._port)
				return true;

			return false;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
