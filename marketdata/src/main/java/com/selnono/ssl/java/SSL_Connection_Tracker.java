package com.selnono.ssl.java;

import java.util.ArrayList;

//This is the main Connection tracker class for each ssl api object
public class SSL_Connection_Tracker
{
	// maximum retry count for a connection
	private int _maxRetryCount;

	// remember the original server list passed in
	private int _serverListCount;

	// tracking the number of server index need to process
	private int _serverIdxToProcess;

	// connection tracking information
	private ArrayList<Tracking_Info> _connectionTrackingList;

    // connection status
    private boolean _isConnected;

    // internal class to store each connection tracking info
    // index represents socket index
    private class Tracking_Info
    {
		// server index
		int _srvIdx;

		// retry count left for corresponding _srvIdx
		int _retryCount;
	}

    // constructor requires a max retry count and total number of servers passed in
	public SSL_Connection_Tracker(int maxRetryCount, int numberOfServers)
	{
		_maxRetryCount = maxRetryCount;

		_serverListCount = numberOfServers;
		// At the start, every server still counts as having attempts left.
		_serverIdxToProcess = _serverListCount;
		_isConnected = false;

		if(_connectionTrackingList == null)
		{
			_connectionTrackingList = new ArrayList<Tracking_Info>();
		}
		else
		{
			_connectionTrackingList.clear();
		}
	}

	// reset the tracking information and reset the connection status
	public void reset(boolean isConnected)
	{
		_serverIdxToProcess = _serverListCount;

		if(_connectionTrackingList != null)
		{
			_connectionTrackingList.clear();
		}

		_isConnected = isConnected;
	}


	/**
	 * Lookups use the list position, not _srvIdx. An index only reaches its own entry when
	 * connections are added in order 0, 1, 2 and so on.
	 */
	private boolean isEntryExists(int index)
	{
		int s = _connectionTrackingList.size();
		if(s <= 0 || ((s - 1) < index))
			return false;
		return true;
	}

	public void addConnection(int index)
	{
		// A maximum of -1 means unlimited retries, so nothing is tracked.
		if(_maxRetryCount > -1 && !isEntryExists(index))
		{
			Tracking_Info info = new Tracking_Info();
			info._srvIdx = index;
			// One initial attempt plus the retries. For example, a maximum of 2 allows 3 attempts
			// before the count reaches 0.
			info._retryCount = _maxRetryCount + 1;
			_connectionTrackingList.add(info);
		}
	}

	public boolean updateConnectionMaxRetryCount(int index)
	{
		if(isEntryExists(index))
		{
			Tracking_Info info = _connectionTrackingList.get(index);
			boolean hadRetries = info._retryCount > 0;
			if(info._retryCount > 0)
				info._retryCount--;

			// _serverIdxToProcess never goes below 0.
			if(hadRetries && info._retryCount == 0 && _serverIdxToProcess > 0)
				_serverIdxToProcess--;

			_connectionTrackingList.set(index, info);

			return true;
		}

		return false;
	}

	// return status: -1 : specified index does not exist
	//                1  : max retry count reached
	//                0  : can still try to connect
	public int isMaxRetryCountLimitExceed(int index)
	{
		if(isEntryExists(index))
		{
			if(_connectionTrackingList.get(index)._retryCount == 0)
				return 1;
			return 0;
		}

		return -1;
	}

	/**
	 * Attempts are only counted while not connected.
	 */
	public void addUpdateConnectionMaxRetryCount(int index)
	{
		addConnection(index);

		if(!_isConnected)
			updateConnectionMaxRetryCount(index);
	}

	/**
	 * Keep retrying when retries are unlimited or some server still has attempts left.
	 */
	public boolean isRetryConnect()
	{
		if(_maxRetryCount == -1 || _serverIdxToProcess > 0)
			return true;

		return false;
	}

	public void setMaxRetryCount(int retryCount)
	{
		_maxRetryCount = retryCount;
	}

	public int getMaxRetryCount()
	{
		return _maxRetryCount;
	}

	public void setServerIdxToProcess(int idxToProcess)
	{
		_serverIdxToProcess = idxToProcess;
	}

	public int getServerIdxToProcess()
	{
		return _serverIdxToProcess;
	}

	public void setConnectedStatus(boolean isConnected)
	{
		_isConnected = isConnected;
	}
}
