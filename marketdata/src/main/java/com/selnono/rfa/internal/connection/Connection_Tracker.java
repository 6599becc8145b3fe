/*
 * Tracks a retry budget per server and tells the reconnect logic whether to keep trying. When
 * maxRetryCount is at least 0, addConnection appends one entry per server with a budget of
 * maxRetryCount + 1, and each failed attempt through updateConnectionMaxRetryCount spends one.
 * When an entry first reaches zero, _serverIdxToProcess, which starts at the server count, drops
 * by one. isRetryConnect stays true until that counter hits zero, or always when the maximum is
 * -1.
 */
package com.selnono.rfa.internal.connection;

import java.util.ArrayList;

public class Connection_Tracker {
	private class Tracking_Info {
		int _srvIdx;
		int _retryCount;
	}

	private ArrayList<Tracking_Info> _connectionTrackingList;
	private int _maxRetryCount;
	private int _serverListCount;
	private int _serverIdxToProcess;
	private boolean _isConnected;

	public Connection_Tracker( int maxRetryCount, int serverCount ) {
		_maxRetryCount = maxRetryCount;
		_serverListCount = serverCount;
		_serverIdxToProcess = serverCount;
		_isConnected = false;
		if ( _connectionTrackingList != null )
			_connectionTrackingList.clear();
		else
			_connectionTrackingList = new ArrayList<Tracking_Info>();
	}

	/**
	 * Also marks the tracker connected, so addUpdateConnectionMaxRetryCount then registers servers
	 * without spending any retry.
	 */
	public void reset() {
		_serverIdxToProcess = _serverListCount;
		if ( _connectionTrackingList != null ){
			_connectionTrackingList.clear();
		}
		_isConnected = true;
	}

	/**
	 * Entries are found by list position, not by _srvIdx, so servers must be added in order 0, 1,
	 * 2 for an idx to reach its own entry.
	 */
	private boolean isEntryExists(int idx) {
		int size = _connectionTrackingList.size();
		if ( size > 0 && size-1 >= idx )
			return true;
		return false;
	}

	public void addConnection(int idx){
		if ( _maxRetryCount > -1 ){
			if ( isEntryExists(idx) == false ){
				Tracking_Info info = new Tracking_Info();
				info._srvIdx = idx;
				// With maxRetryCount 2 the budget is 3: three failed updates bring it to 0 and
				// lower _serverIdxToProcess once, and later updates change neither because
				// hadRetries is then false.
				info._retryCount = _maxRetryCount + 1;
				_connectionTrackingList.add(info);
			}
		}
	}

	public boolean updateConnectionMaxRetryCount(int idx){
		if ( isEntryExists(idx) ) {
			Tracking_Info info = _connectionTrackingList.get(idx);
			boolean hadRetries = info._retryCount > 0;
			if ( info._retryCount > 0 )
				info._retryCount--;
			if ( hadRetries && info._retryCount == 0 ){
				if ( _serverIdxToProcess > 0 )
					_serverIdxToProcess--;
			}
			_connectionTrackingList.set(idx, info);
			return true;
		}
		return false;
	}

	public void addUpdateConnectionMaxRetryCount( int idx ) {
		addConnection(idx);
		if (_isConnected == false)
			updateConnectionMaxRetryCount(idx);
	}

	public boolean isRetryConnect() {
		if ( _maxRetryCount == -1 || _serverIdxToProcess > 0 ){
			return true;
		}
		return  false;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		_maxRetryCount = maxRetryCount;
	}

	public int getMaxRetryCount() {
		return _maxRetryCount;
	}

	public void setServerIdxToProcess(int serverIdxToProcess) {
		_serverIdxToProcess = serverIdxToProcess;
	}

	public int getServerIdxToProcess() {
		return _serverIdxToProcess;
	}

	public void setConnectedStatus(boolean isConnected) {
		_isConnected = isConnected;
	}
}
