/*
 * Drives SSL dictionary downloads for a connection and guards them with a timeout.
 * createDictionaryWatchEntry keeps the single entry that replies are forwarded to, and that entry
 * calls activateDictTimer after posting its requests. processDataReceived passes each reply on,
 * then cancels the timer on an error reply, when there is no entry, or once both downloaded parts
 * are held. If the timer fires first, timerDispatch reports a timeout failure and clears the
 * entry.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.md.MDDictHandler;
import com.selnono.rfa.internal.connection.md.MDDictionaryWatchEntry;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.ssl.SSLMsg;

/**
 * Handles Market Data Dictionary SSL request messages.
 */
public class SSLDictHandler extends MDDictHandler implements TimerClient
{
	/**
	 * Current dictionary entry; set to null once a timeout has been reported, after which replies
	 * are no longer forwarded.
	 */
	protected SSLDictionaryWatchEntry _entry;
	protected boolean _downloadFullMFDict;
	protected TimerCmd _dictTimeoutTimer;
	protected int _dictTimeout;

	public SSLDictHandler(ComponentName cName, SSLConnection c)
	{
		super(cName, c);
		_dictTimeoutTimer = c.mainLoop().createTimerCmd(this);
	}

	protected MDDictionaryWatchEntry createDictionaryWatchEntry()
	{
		_entry = new SSLDictionaryWatchEntry(this);
		return _entry;
	}

	/**
	 * Processes a MarketData SSL reply
	 */
	public void processDataReceived(SSLMsg sslMsg)
	{
		// An error reply stops the timer; otherwise it runs until both parts of the download are held.
		boolean error = (sslMsg.eventType == 52);
		if (_entry != null)
			_entry.processDataReceived(sslMsg);

		if (_dictTimeoutTimer.isActive() && (error || _entry == null || (_entry._appendix_a != null && _entry._enumtype_def != null)))
			_dictTimeoutTimer.cancel();
	}

	protected void readConfiguration()
	{
		super.readConfiguration();

		_download = ContextImpl.configDb().variable(
				_componentName,
				ComponentPath.CONNECTIONS,
				SSLConnectionConfigKeys.downloadDataDict);
		_downloadFullMFDict = ContextImpl.configDb().variable(
				_componentName,
				ComponentPath.CONNECTIONS,
				SSLConnectionConfigKeys.downloadFullMarketFeedDataDict);
		// Timeout in milliseconds, used both as the timer offset and as the limit for elapsed
		// wall-clock time in timerDispatch.
		_dictTimeout = ContextImpl.configDb().variable(
				_componentName,
				ComponentPath.CONNECTIONS,
				SSLConnectionConfigKeys.marketDataDictSubTimeout);
	}
	
	public boolean downloadFullMFDict()
	{
		return _downloadFullMFDict;
	}
	
	public ComponentName getComponentName()
	{
		return _componentName;
	}
	
	protected void activateDictTimer()
	{
		// Returns early while the timer is running, so a retry request during a download does not
		// restart the countdown.
		if (_dictTimeoutTimer.isActive())
			return;
		_dictTimeoutTimer.setOffset(_dictTimeout);
		_dictTimeoutTimer.activate();
	}

	public void timerDispatch(TimerCmd c)
	{
		// no pending dictionary request, drop out here
		if (_entry == null)
			return;
			
		// Elapsed time is measured from the entry's last posting of requests. For example, with a
		// 5000 ms timeout and 4000 ms elapsed, the timer is re-armed instead of failing.
		long diff = System.currentTimeMillis() - _entry._timestamp;
		if (diff >= _dictTimeout)
		{
			// it has timed out
			sendFailureEventMsg(ConnectionKeys.DICTIONARY_REQUEST_TIMEOUT.format(), _entry.requestMsg());
			_entry = null;
		}
		else
		{
			c.activate();
		}
	}
}
