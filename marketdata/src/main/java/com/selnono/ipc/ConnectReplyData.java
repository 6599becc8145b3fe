package com.selnono.ipc;

/**
 * What a client decodes from the server's connect reply: accepted with its settings, or rejected
 * with a reason.
 */
public class ConnectReplyData
{
	boolean _rejected = false;
	String _rejectedString;
	int _ipcVersion;
	int _maxUserMsgSize;
	int _compressionType;
	int _pingInterval;
	/**
	 * Pings are expected unless the reply's ping flags turn them off.
	 */
	boolean _receivePings = true;
	String _receivedComponentVersion;

	public boolean rejected()
	{
		return _rejected;
	}

	public void rejected(boolean rejected)
	{
		_rejected = rejected;
	}

	/**
	 * Marks the reply as rejected; the reason may be null.
	 */
	public void setRejected(String reason)
	{
		_rejected = true;
		_rejectedString = reason;
	}

	public String rejectedString()
	{
		return _rejectedString;
	}

	public int ipcVersion()
	{
		return _ipcVersion;
	}

	public void ipcVersion(int ipcVersion)
	{
		_ipcVersion = ipcVersion;
	}

	public int maxUserMsgSize()
	{
		return _maxUserMsgSize;
	}

	public void maxUserMsgSize(int maxUserMsgSize)
	{
		_maxUserMsgSize = maxUserMsgSize;
	}

	public int compressionType()
	{
		return _compressionType;
	}

	public void compressionType(int compressionType)
	{
		_compressionType = compressionType;
	}

	public int pingInterval()
	{
		return _pingInterval;
	}

	public void pingInterval(int pingInterval)
	{
		_pingInterval = pingInterval;
	}

	public boolean receivePings()
	{
		return _receivePings;
	}

	public void receivePings(boolean receivePings)
	{
		_receivePings = receivePings;
	}

	public String receivedComponentVersion()
	{
		return _receivedComponentVersion;
	}

	public void receivedComponentVersion(String componentVersion)
	{
		_receivedComponentVersion = componentVersion;
	}
}
