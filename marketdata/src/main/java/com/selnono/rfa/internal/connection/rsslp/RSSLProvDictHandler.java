/*
 * Tracks the dictionary download requests a provider client forwards, keeping each one under the
 * stream id it was sent on, and guards them with timers that close any request whose final
 * response does not arrive in time. processDictOpenReqMsg registers a request and, when the client
 * is in state 3, sends it and starts its timer. processDictionaryResponse passes each part on and
 * retires the entry at the final part, while processDictCloseReqMsg and timerDispatch retire
 * entries early. Two maps share the entries, and deactivateTimer keeps _timerMap in step by
 * removing a timer whenever it is stopped.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMDictWatchlistEntry;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The RSSLProvDictHandler manages all the Dictionary RWF Directory request from
 * RSSL Provider Client.
 */
public class RSSLProvDictHandler implements TimerClient
{   
	private RSSLProvClient _provClient;

	/**
	 * Holds every open dictionary request. Entries leave on a final response, a close, a timeout
	 * or a logout.
	 */
	private HashMap<Integer, OMMDictWatchlistEntry> _streamIdDictEntryMap;

	// maps timer to corresponding dictionary entry
	private HashMap<TimerCmd, OMMDictWatchlistEntry> _timerMap;

	/**
	 * Constructor
	 * @param provClient - The RSSLProvClient associated with  dictionary handler.
	 */
	public RSSLProvDictHandler(RSSLProvClient provClient)
	{
	    _provClient = provClient;
	
	    _streamIdDictEntryMap = new HashMap<Integer, OMMDictWatchlistEntry>();
	
	    _timerMap = new HashMap<TimerCmd, OMMDictWatchlistEntry>();
	}
	
	public void cleanup()
    {
		_streamIdDictEntryMap.clear();
		_timerMap.clear();
    }
	
	/**
	 * Entries are matched by the handle of their original request. A close goes downstream only
	 * for state 3, so an entry that was never sent is simply dropped.
	 */
	public void processDictCloseReqMsg(RequestMessage reqMsg)
	{
		SubCloseReqMsg closeMsg = (SubCloseReqMsg)reqMsg;
		
		OMMDictWatchlistEntry dictEntry;
		Map.Entry pairs;
		for (Iterator it = _streamIdDictEntryMap.entrySet().iterator(); it.hasNext(); )
		{
			pairs = (Map.Entry) it.next();
			dictEntry = (OMMDictWatchlistEntry)pairs.getValue();
			
			if ((dictEntry != null) && (dictEntry.getRequestMsg().getHandle() == closeMsg.getHandle()))
			{
				// request state 3: request sent, timer running
				if (dictEntry.getRequestState() == 3)
				{
					deactivateTimer(dictEntry);
					_provClient.sendOMMMsg(dictEntry.getRequestMsg(), ((Integer)pairs.getKey()).intValue(), true);
				}
				
				// The map is changed directly rather than through the iterator, so the break that
				// follows is required; another it.next() would throw
				// ConcurrentModificationException.
				_streamIdDictEntryMap.remove(pairs.getKey());
				dictEntry = null;
				break; // only remove one dict watchilst msg
			}
		}
	}
	
	public void processDictOpenReqMsg(RequestMessage reqMsg)
	{
		OMMSubReqMsg openMsg = (OMMSubReqMsg)reqMsg;
		
		// A client reporting zero dictionary download support gets an error status, and no entry
		// or stream id is taken.
		if (_provClient.getSupportDictDownload() == 0)
		{
			// Send back Item::Error that it does not support dictionary downloading.
			_provClient.sendOMMStatusRespItemEvent(openMsg, (byte) 4, (byte) 1, 
					(short) 12, ConnectionKeys.NOT_SUPPORT_PROV_DICT_DOWNLOAD.format(_provClient.getClientSessionHandle().toString()), true);
			return;
		}
	
	    OMMDictWatchlistEntry dictEntry = new OMMDictWatchlistEntry(openMsg);
	    
	    int streamId = _provClient.getStreamId();
	    // The entry is stored even when the client is not in state 3 and only a status event goes
	    // back. It then stays in the map until a close or logout removes it, or until a login
	    // sends it if its state is 1.
	    _streamIdDictEntryMap.put(new Integer(streamId), dictEntry);
	
	    RSSLChannelSessionServer cls = _provClient.getChannelSessServer();
	    
	    if (_provClient.getProviderClientState() == 3)
	    {
	    	// setTimer and setReqTimeoutInterval must precede activateTimer, which returns early
	    	// on a null timer and copies the interval into the timer offset. The timer is then
	    	// mapped to the entry so timerDispatch can find it.
	    	dictEntry.setRequestState((short) 3);
	    	dictEntry.setTimeStamp(System.currentTimeMillis());
	    	dictEntry.setTimer(cls.mainLoop().createTimerCmd(this));
	    	dictEntry.setReqTimeoutInterval(cls.getDictionaryRequestTimeout());
	    	activateTimer(dictEntry);
		
	    	_timerMap.put(dictEntry.getTimer(), dictEntry);
		    	
	    	_provClient.sendOMMMsg(openMsg, streamId, false);
	    } else {
	    	_provClient.sendOMMStatusRespItemEvent(openMsg, (byte) 3, (byte) 1, 
	    		(short) 12, ConnectionKeys.DICT_NO_CONNECTION.format(_provClient.getClientSessionHandle().toString()), true);
	    }
	}
	
	/**
	 * On logout every pending request gets a status event and both maps are emptied, with no close
	 * sent. On login, entries in state 1 are sent and timed as in processDictOpenReqMsg, but only
	 * when the client is in state 3 and supports dictionary download.
	 */
	public void processLoginChange(boolean bLogout)
	{    
		if (_streamIdDictEntryMap.size() == 0)
			return;
 
		Map.Entry pairs;
		Set entrySet = _streamIdDictEntryMap.entrySet();
		
	    if (bLogout)  // logout 
	    {
	      	OMMDictWatchlistEntry dictEntry;   
	    	for (Iterator it = entrySet.iterator(); it.hasNext(); )
			{
				pairs = (Map.Entry) it.next();
				dictEntry = (OMMDictWatchlistEntry)pairs.getValue();
	      	
				if (dictEntry.getRequestState() == 3)
					deactivateTimer(dictEntry);
	      	
				_provClient.sendOMMStatusRespItemEvent(dictEntry.getRequestMsg(), (byte) 4, (byte) 1, 
					(short) 12, ConnectionKeys.CONNECTION_LOGOUT_DISCONN.format(), true);
	      	
				dictEntry = null;
			}
			_streamIdDictEntryMap.clear();
			_timerMap.clear();
	    } 
	  	else 
	  	{  // login
	  	if (_provClient.getProviderClientState() == 3 && _provClient.getSupportDictDownload() > 0)
		{
	  		OMMDictWatchlistEntry dictEntry; 
	  		RSSLChannelSessionServer cls = _provClient.getChannelSessServer();
        	for (Iterator it = entrySet.iterator(); it.hasNext(); )
    		{
    			pairs = (Map.Entry) it.next();
    			dictEntry = (OMMDictWatchlistEntry)pairs.getValue();
    			
    			// request state 1: not yet sent
	    		if (dictEntry.getRequestState() == 1)
	    		{			
	    			dictEntry.setRequestState((short) 3);
	    			dictEntry.setTimeStamp(System.currentTimeMillis());
	    			dictEntry.setTimer(cls.mainLoop().createTimerCmd(this));  
	    			dictEntry.setReqTimeoutInterval(cls.getDictionaryRequestTimeout());
	    			activateTimer(dictEntry);			
	    			_timerMap.put(dictEntry.getTimer(), dictEntry);
		       	
	    			_provClient.sendOMMMsg(dictEntry.getRequestMsg(), ((Integer)pairs.getKey()).intValue(), false);
	    		}
    		}
		}
	  	}
	}
	
	public void processDictionaryResponse(OMMMsg respMsg)
	{
		RSSLChannelSessionServer cls = _provClient.getChannelSessServer();
	    
	    int streamId = ((OMMMsgInt)respMsg).getStreamId();
	
	    // An unknown stream id, such as one already closed or timed out, is ignored.
	    OMMDictWatchlistEntry dictEntry = _streamIdDictEntryMap.get(streamId);
	    if (dictEntry == null)
	      return;
	    
	    // A part that is not final and lacks either of the two flags is passed on as a non-final
	    // event and keeps its entry and timer. Any other part ends the request.
	    if ((respMsg.isFinal() == false) && 
		    ((respMsg.isSet(512) == false) ||
		     (respMsg.isSet(4) == false)))
	    {
			// dispatch data message
		    cls.dispatch(OMMItemEventMsg.createOMMItemEventMsg(
		    		null,
					dictEntry.getRequestMsg(), false, respMsg, true)); 
			return;
	    }
	
	    // This is a final part of the dictionary response message
	    deactivateTimer(dictEntry);
	
	    _streamIdDictEntryMap.remove(Integer.valueOf(streamId));
	
	    // dispatch final response msg
	    cls.dispatch(OMMItemEventMsg.createOMMItemEventMsg(
	    		null,
	    		dictEntry.getRequestMsg(), true, respMsg, true)); 
	    dictEntry = null;
	}

    /**
     * Listener for timer events used for dictionary request timeouts.
     * @param cmd the TimerCmd related to the timer event.
     */
    @Override
    public void timerDispatch(TimerCmd cmd)
    {
    	// A timer with no entry in _timerMap, for example after cleanup, is cancelled and dropped.
    	OMMDictWatchlistEntry dictEntry = _timerMap.get(cmd);
    	if (dictEntry == null)
    	{
    		cmd.cancel();
    		_timerMap.remove(cmd);
    		return;
    	}
	
    	// For example, with an interval of 45000, a firing 44000 after the timestamp reactivates
    	// the timer, while one at 45000 or later times the request out.
    	long diff = System.currentTimeMillis() - dictEntry.getTimeStamp();
    	if (diff >= dictEntry.getReqTimeoutInterval())
    	{
    		// okay, now timeout
    		Integer dictEntryStreamId = getDictEntryStreamId(dictEntry);
    		// The stream id is looked up before the entry leaves the map, because
    		// getDictEntryStreamId searches that map and would return null afterwards, which would
    		// skip the close and the status event.
    		deactivateTimer(dictEntry);
	    	
    		_streamIdDictEntryMap.remove(dictEntryStreamId);
	
    		if (dictEntryStreamId != null)
    		{
    			_provClient.sendOMMMsg(dictEntry.getRequestMsg(), dictEntryStreamId.intValue(), true); // close
    			_provClient.sendOMMStatusRespItemEvent(dictEntry.getRequestMsg(), (byte) 3, (byte) 1, 
    					(short) 2, ConnectionKeys.DICTIONARY_REQUEST_TIMEOUT.format(), true);
    		}
    	} else
    		cmd.activate(); // re-activate
    }

	/**
	 * Cancels an active timer, removes it from _timerMap and clears it on the entry, so a later
	 * firing of that timer finds no entry and is cancelled.
	 */
	void deactivateTimer(OMMDictWatchlistEntry dictEntry)
	{
		TimerCmd timer = dictEntry.getTimer();
		if (timer == null)
			return;
		
		if (timer.isActive())
			timer.cancel(); // cancel the timer
		
		// remove the timer from map
		_timerMap.remove(timer);
		dictEntry.setTimer(null);
	}
	
	protected void activateTimer(OMMDictWatchlistEntry dictEntry)
	{
		// activate time out interval
		TimerCmd timer = dictEntry.getTimer();
	  	if (timer == null)
	  		return;
	  	
		if (timer.isActive())
			return;
		
		timer.setOffset(dictEntry.getReqTimeoutInterval());
		timer.activate();
	}
	
	/**
	 * Finds the stream id by reference equality over all entries and returns null when the entry
	 * is no longer in the map.
	 */
	private Integer getDictEntryStreamId(OMMDictWatchlistEntry inputDictEntry)
	{
	    OMMDictWatchlistEntry dictEntry;	    
	    Map.Entry pairs;
		for (Iterator it = _streamIdDictEntryMap.entrySet().iterator(); it.hasNext(); )
		{
			pairs = (Map.Entry) it.next();
			dictEntry = (OMMDictWatchlistEntry)pairs.getValue();
			if (dictEntry == inputDictEntry)
			{
				return (Integer)pairs.getKey();
			}
		}

    	return null;
	}
}
