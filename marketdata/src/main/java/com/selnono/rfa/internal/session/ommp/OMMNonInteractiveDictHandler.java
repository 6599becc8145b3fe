package com.selnono.rfa.internal.session.ommp;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMDictWatchlistEntry;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.res.SessionKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles Dictionary Requests.
 */
public class OMMNonInteractiveDictHandler implements Client, TimerClient
{
	/**
	 * An entry with a live timer is also in _timerMap under that timer. deactivateTimer clears
	 * both together, so the map never holds a timer for a dropped entry.
	 */
	private OMMNonInteractiveProviderEventSourceHandler _esh;
	
	// available connections for dictionary requests that support dictionary requests for NIP
	// A round robin scheme queries the connections
	private ArrayList<ConnectionImpl> _roundRobinConnList; 
	
	// the dictionary entry list contains the list of dictionary requests received from user 
	private ArrayList<OMMDictWatchlistEntry> _dictEntryList;
	
	// mapping from timers to dictionary entries containing the timer
	private HashMap<TimerCmd, OMMDictWatchlistEntry> _timerMap;

	public OMMNonInteractiveDictHandler(OMMNonInteractiveProviderEventSourceHandler esh)
	{
		_esh = esh;
		_roundRobinConnList = new ArrayList<ConnectionImpl>();
		_dictEntryList = new ArrayList<OMMDictWatchlistEntry>();
		_timerMap = new HashMap<TimerCmd, OMMDictWatchlistEntry>();
	}
	
	/**
	 * Matches the open request by handle identity, and only the first match is closed. If nothing
	 * matches, nothing is sent. The close is forwarded only for state 3. The timer is cancelled
	 * first so a timeout cannot fire for a closed request.
	 */
	public void processDictCloseReqMsg(RequestMessage msg)
	{
		SubCloseReqMsg dictCloseMsg = (SubCloseReqMsg) msg;
		// find the corresponding open request and close it
		for(OMMDictWatchlistEntry entry : _dictEntryList)
		{
			if(entry != null)
			{
				if(entry.getRequestMsg().getHandle() == dictCloseMsg.getHandle())
				{
					// request state 3: request was sent on a connection
					if(entry.getRequestState() == 3)
					{
						deactivateTimer(entry);
						msg.send(entry.getConnection().requestQueue(), _esh.sessionImpl().responseQueueForConnection(entry.getConnection()), this, entry);					
					}
					_dictEntryList.remove(entry);
					// Breaking right after the removal keeps the for-each iterator from advancing
					// over a modified list, which would throw ConcurrentModificationException.
					break;
				}
			}
		}
	}
	
	/**
	 * The connection list is rebuilt only when it is empty, and aStreamDownOrChannelDown can only
	 * become true during that rebuild. A non-empty list is used as it stands.
	 */
	public void processDictOpenReqMsg(RequestMessage msg)
	{
		OMMSubReqMsg dictRequestMsg = (OMMSubReqMsg)msg;
		boolean aStreamDownOrChannelDown = false;
		
		// Update the list of round robin connections when the list is empty.
		if (_roundRobinConnList.size() == 0)
		{
			Iterator<?> itr = _esh.connectionHandler().getConnectionIterList();
	
			while (itr.hasNext() == true)
			{
				ConnectionImpl conn = (ConnectionImpl) itr.next();

				if (conn.isConnected())
				{
					// if the connection is open and it supports provider dictionary download, add it to the list
					if(conn.getSupportProvDownloadDict() > 0)
					{
						_roundRobinConnList.add(conn);
					}
				}
				else
					aStreamDownOrChannelDown = true;
			}
		}
		
		// Every connection seen was connected, yet none supports provider dictionary download. The
		// request is answered with a status and never stored.
		if(aStreamDownOrChannelDown == false && _roundRobinConnList.size() == 0)
		{
			OMMItemEventMsg statusMsg = createItemStatus(dictRequestMsg, (byte) 4, (byte) 1, (short) 12, SessionKeys.NOT_SUPPORT_PROV_DICT_DOWNLOAD.format(), true);
			_esh.dispatch(statusMsg);
			return;
		}
		
		// At least one connection was down and none usable remains. This request is also answered
		// and not stored.
		if(_roundRobinConnList.size() == 0)
		{
			OMMItemEventMsg statusMsg = createItemStatus(dictRequestMsg, (byte) 3, (byte) 1, (short) 12, SessionKeys.DICT_NO_CONNECTION.format(), true);
			_esh.dispatch(statusMsg);
			return;
		}

		OMMDictWatchlistEntry entry = new OMMDictWatchlistEntry(dictRequestMsg);
		_dictEntryList.add(entry);

		// Use the first connection; the list is rotated when a response or a timeout arrives.
		ConnectionImpl conn = _roundRobinConnList.get(0);
		
		// activateTimer reads both the timer and the interval, so both must be set before it is
		// called.
		entry.setRequestState((short) 3);
		entry.setConnection(conn);
		entry.setTimeStamp(System.currentTimeMillis());
		entry.setTimer(conn.mainLoop().createTimerCmd(this));
		entry.setReqTimeoutInterval(conn.getDictionaryRequestTimeout());
		activateTimer(entry);
		
		// Without this mapping, timerDispatch would treat the timer as unknown and cancel it.
		_timerMap.put(entry.getTimer(), entry);
		
		msg.sendClone(conn.requestQueue(), _esh.sessionImpl().responseQueueForConnection(conn), this, entry);
	}
	
	/**
	 * With no outstanding entries this returns early, so the round-robin list is not updated here.
	 * processDictOpenReqMsg rebuilds it only once it is empty. Entries on other connections are
	 * never touched.
	 */
	public void processLoginChange(ConnectionImpl conn)
	{
		if(_dictEntryList.size() == 0) return;
		
		if(conn.isConnected() == true && conn.getSupportProvDownloadDict() > 0)
		{
			// add it to the round roubin list as a new connection
			if(!_roundRobinConnList.contains(conn))
				_roundRobinConnList.add(conn);

			// make requests for all pending/busy watchlist entries (request state 1)
			for(OMMDictWatchlistEntry entry : _dictEntryList)
			{
				if(entry != null)
				{
					if(entry.getRequestState() == 1)
					{
						entry.setRequestState((short) 3);
						entry.setConnection(conn);
						entry.setTimeStamp(System.currentTimeMillis());
						entry.setTimer(conn.mainLoop().createTimerCmd(this));
						entry.setReqTimeoutInterval(conn.getDictionaryRequestTimeout());
						activateTimer(entry);
						_timerMap.put(entry.getTimer(), entry);
						entry.getRequestMsg().sendClone(conn.requestQueue(), _esh.sessionImpl().responseQueueForConnection(conn), this, entry);
					}
				}
			}
		}
		else
		{
			// cleanup any entries associated with the old connection
			if(_roundRobinConnList.contains(conn))
			{
				_roundRobinConnList.remove(conn);
			
				// An explicit iterator is used so entries can be removed while walking the list.
				Iterator<OMMDictWatchlistEntry> entryItr = _dictEntryList.iterator();
				while(entryItr.hasNext())
				{
					OMMDictWatchlistEntry entry = entryItr.next();
					if(entry != null)
					{
						if(entry.getConnection() == conn)
						{
							// The timer goes before the entry so timerDispatch cannot fire for a
							// dropped request.
							deactivateTimer(entry);
							entryItr.remove();
							// notify the requester that its connection went away
							OMMItemEventMsg statusMsg = createItemStatus(entry.getRequestMsg(), (byte) 3, (byte) 1, (short) 12, SessionKeys.CONNECTION_LOGOUT_DISCONN.format(), true);
							_esh.dispatch(statusMsg);
						}
					}
				}
			}
		}		
	}

	/**
	 * The closure is the entry given at send time. A response with no closure is dropped without
	 * dispatch. Partial responses do not refresh the time stamp, so the whole download must finish
	 * within the timeout interval.
	 */
	public void processDictionaryResponse(ResponseMessage msg)
	{
		OMMDictWatchlistEntry entry = (OMMDictWatchlistEntry)msg.getClosure();

		if(entry == null) return;

		OMMMsg ommMsg = ((OMMItemEventMsg) msg).getMsg();
		
		if(ommMsg != null)
		{
			// final messages, or messages with both flags 512 and 4 set, complete the request
			if(ommMsg.isFinal() || (ommMsg.isSet(512) && ommMsg.isSet(4)))
			{	
				deactivateTimer(entry);
				_dictEntryList.remove(entry);
				_esh.dispatch(msg);
				// Put the connection at the end of the round robin list if there is more than 1 connection.
				if(ommMsg.getMsgType() == OMMMsg.MsgType.STATUS_RESP && _roundRobinConnList.size() > 1)
				{
					if(_roundRobinConnList.contains(entry.getConnection()))
					{
						_roundRobinConnList.remove(entry.getConnection());
						_roundRobinConnList.add(entry.getConnection());
					}
				}
				return;
			}
		}
		// otherwise just pass it on
		_esh.dispatch(msg);
	}
	
	//
	// Client interface
	//

	public void processEvent(Event event)
	{
		ResponseMessage msg = (ResponseMessage)event;

		// Only message type 6103 is accepted; any other type throws.
		switch(msg.getMessageType())
		{
			case Message.OMM_SUB_RESP_MSG:
			{
				processDictionaryResponse(msg);
				break;
			}
			default:
			{
				String eventTypeString = EnumToString.toString(event);
				String errorMsg = SessionKeys.INVALID_EVENT_TYPE.format(eventTypeString, event.getType());
				throw new RuntimeException(errorMsg);				
			}
		}		
	}

	// Implement TimerClient
	
	public void timerDispatch(TimerCmd timerCmd)
	{
		OMMDictWatchlistEntry entry = _timerMap.get(timerCmd);

		if(entry == null)
		{
			//something is wrong with our timers
			timerCmd.cancel();
			_timerMap.remove(timerCmd);
			return;
		}
		// The timer can fire before the deadline, so elapsed time is checked against the entry's
		// time stamp. Example: interval 5000, sent at 1000; a dispatch at 5999 re-arms, one at
		// 6000 times out.
		if(System.currentTimeMillis() - entry.getTimeStamp() >= entry.getReqTimeoutInterval())
		{
			deactivateTimer(entry);
			// remove returns false when the entry was already closed or completed. In that case no
			// close or status is sent.
			if(_dictEntryList.remove(entry))
			{
				ConnectionImpl conn = entry.getConnection();
				// Send close_request to connection and clean up the entry since we've got no response from provider
				SubCloseReqMsg subClose = new SubCloseReqMsg(entry.getRequestMsg().getHandle());
				subClose.send(conn.requestQueue(), _esh.sessionImpl().responseQueueForConnection(conn), this, entry);
				OMMItemEventMsg msg = createItemStatus(entry.getRequestMsg(), (byte) 3, (byte) 1, (short) 2, SessionKeys.DICT_REQUEST_TIMEOUT.format(), true);
				_esh.dispatch(msg);
				// Move the connection that did not respond to the end of the line in round robin
				if(_roundRobinConnList.size() > 1)
				{
					if(_roundRobinConnList.contains(conn))
					{
						_roundRobinConnList.remove(conn);
						_roundRobinConnList.add(conn);
					}
				}
			}
		}
		else
		{
			// Re-arms the same timer. The time stamp is unchanged, so the deadline stays fixed.
			timerCmd.activate();
		}
	}
	
	/**
	 * Clearing the entry's timer makes a second call on the same entry do nothing.
	 */
	void deactivateTimer(OMMDictWatchlistEntry entry)
	{
		TimerCmd cmd = entry.getTimer();
		if(cmd != null)
		{
			// Cancel the timer and drop it from the timer map
			if (cmd.isActive())
				cmd.cancel();
			_timerMap.remove(cmd);
			entry.setTimer(null);
		}
	}

	/**
	 * Requires a non-null timer. A timer that is already active keeps its original offset.
	 */
	protected void activateTimer(OMMDictWatchlistEntry entry)
	{
		TimerCmd cmd = entry.getTimer();
		if(!cmd.isActive())
		{
			cmd.setOffset(entry.getReqTimeoutInterval());
			cmd.activate();
		}
	}
	
	/**
	 * Copies the model type and attributes from the request so the status can be tied to it. The
	 * message comes from the handler's pool.
	 */
	private OMMItemEventMsg createItemStatus(OMMSubReqMsg msg, byte streamState, byte dataState, short statusCode, String statusText, boolean sendIt)
	{
		OMMMsg ommMsg = _esh.getPool().acquireMsg();
		ommMsg.setMsgModelType(msg.getMsgModelType());
		ommMsg.setMsgType(OMMMsg.MsgType.STATUS_RESP);
		ommMsg.setState(streamState, dataState, statusCode, statusText);
		ommMsg.setAttribInfo(msg.getAttribInfo());	
		// 0x80 and 128 are the same bit; only this one indication flag is carried over.
		if ((msg.getIndicationFlags() & 0x80) != 0)
			ommMsg.setIndicationFlags(OMMMsg.Indication.PRIVATE_STREAM);
	
		return OMMItemEventMsg.createOMMItemEventMsg(null, msg, sendIt, ommMsg, true);
	}
	
}
