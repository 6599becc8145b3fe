/*
 * Tracks dictionary requests on an RSSL connection and routes their responses back. Entries live
 * in maps inherited from the base handler, keyed by stream id, by handle and by timer. A response
 * on a known stream stops the entry's timer, becomes an item event built by the connection, and is
 * dispatched. A final response first removes the entry from the stream and handle maps. A response
 * on an unknown stream may instead carry a service's initial dictionary info, from which a major
 * version is read. Expired timers send a status response with the dictionary timeout text.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.Iterator;

public class RSSLDictHandler extends RSSLSimpleHandler 
{
	RSSLDictHandler(RSSLConnection connection)
	{
		_connection = connection;
	}
	
	void cleanup()
	{
		_handleMap.clear();
		_streamIdMap.clear();		
		_timerMap.clear();
	}
	
	public void processMsg(OMMMsg respMsg)
	{
		int streamId = ((OMMMsgInt)respMsg).getStreamId();
		RSSLSimpleWLEntry wlEntry = (RSSLSimpleWLEntry)_streamIdMap.get(streamId);
		// With no entry for the stream, the message is used only for version reading if the
		// connection links the stream to a service's initial info; otherwise it is dropped.
		if (wlEntry == null)
		{
			RSSLServiceInfo si = _connection.getServiceInfoWithInitialInfoMsg(streamId);
			if (si != null)
				processInitialInfoMsg(si, respMsg);
			return;
		}
		
		deactivateTimer(wlEntry);
		
		OMMSubReqMsg requestMsg = wlEntry._requestMsg;
		
		// The stream counts as closed when the message is final, or when flags 512 and 4 are both
		// set.
		boolean isFinal = respMsg.isFinal() || ( respMsg.isSet( 512 ) && respMsg.isSet( 4 ) );
		
		OMMItemEventMsg ommEvent = _connection.acquireOMMItemEventMsg(requestMsg, isFinal, respMsg);

		// Removal happens before dispatch, so counts read during dispatch already exclude this
		// stream.
		if (isFinal)
		{
			_streamIdMap.remove(streamId);
			HandleInt handle = requestMsg.getHandle();
			_handleMap.remove(handle);
		}
		
		_connection.dispatch(ommEvent);		
	}	
	
    /**
     * Returns without change on a status response, on missing attrib info, on a non-series
     * payload, on a series lacking flag 2, or when the summary is not an element list.
     */
    void processInitialInfoMsg(RSSLServiceInfo si, OMMMsg respMsg)
    {
    	if (respMsg.getMsgType() == OMMMsg.MsgType.STATUS_RESP)
    		return;
    	
    	if (respMsg.getAttribInfo() == null)
    		return;
    	
    	if (respMsg.getDataType() != OMMTypes.SERIES)
    		return;

    	OMMSeries respPayload = (OMMSeries)respMsg.getPayload();
    	if (!respPayload.has(2))
    		return;
    	
    	if (respPayload.getSummaryData().getType() != OMMTypes.ELEMENT_LIST)
    		return;
    		
    	OMMElementList summaryData = (OMMElementList) respPayload.getSummaryData();
		byte majorVersion = 0;
    	Iterator iter = summaryData.iterator();
    	while (iter.hasNext())
    	{
    		OMMElementEntry element = (OMMElementEntry) iter.next();
    		if (element.getName().equals("Version"))
    		{
    			// Only the text before the first dot is decoded, so "4.20" yields "4" and a major
    			// version of 4. Integer.decode accepts 0x prefixes and reads a leading 0 as octal.
    			// byteValue keeps the low eight bits, so 300 becomes 44.
    			String[] majorVersions = element.getData().toString().split("\\.");
    			if (majorVersions.length > 0)
    			{
    				try
    				{
    					majorVersion = Integer.decode(majorVersions[0]).byteValue();
    				}
    				catch (NumberFormatException e)
    				{
    					return;
    				}
    			}
    			else
    				return;
    		}
    		else if (element.getName().equals("Type"))
    		{
    			// A Type other than 1 aborts the whole parse, even after a Version has been read,
    			// because the version is stored only after the loop.
    			if ((int)((OMMNumeric)element.getData()).toLong() != 1)
    				return;
    		}
    	}
    	
    	// A missing Version, a value of zero, or a low byte that is negative leaves the stored
    	// version unchanged. For example, 200 becomes -56 and is ignored.
    	if (0 < majorVersion)
    	{
    		si.setDictUsedMajorVersion(majorVersion);
    	}
    }

	/**
	 * With a 45000 ms timeout and an entry stamped at t, a fire at t+30000 re-arms the timer,
	 * while one at t+45000 or later sends the timeout status.
	 */
	public void timerDispatch(TimerCmd cmd)
	{
		RSSLSimpleWLEntry wlEntry = _timerMap.get(cmd);	
		
		if (wlEntry == null)
		{
			cmd.cancel();			
			_timerMap.remove(cmd);
			return;
		}
		
		OMMSubReqMsg requestMsg = wlEntry._requestMsg;
		
		long currTime = System.currentTimeMillis();
		if (currTime - wlEntry._timestamp >= _requestTimeout)
		{
			_connection.sendStatusRespMsg(requestMsg, 
					requestMsg.getAttribInfo(), requestMsg.getMsgModelType(), 
					(byte) 4, (byte) 1, 
					(short) 0, ConnectionKeys.DICTIONARY_REQUEST_TIMEOUT.format());			
			
			// Only the timer mapping is removed here; the entry itself stays in _streamIdMap and
			// _handleMap.
			wlEntry = null;
			
			cmd.cancel();			
			_timerMap.remove(cmd);
		}
		else
		{
			cmd.activate();
		}		
	}
	
	/**
	 * Nulling _timer makes a repeated call a no-op. The map entry is removed even if the timer had
	 * already stopped.
	 */
	void deactivateTimer(RSSLSimpleWLEntry wlEntry)
	{
		if (wlEntry._timer != null)
		{
			if (wlEntry._timer.isActive())
				wlEntry._timer.cancel();				
			_timerMap.remove(wlEntry._timer);
			wlEntry._timer = null;
		}	
	}
	
    public int getItemOpenCount()
    {        
		return _streamIdMap.size();
    }
    
    public int getItemHandleCount()
    {
    	return _handleMap.size();
    }
}
