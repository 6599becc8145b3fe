/*
 * Keeps a simple watchlist of item requests, keyed both by caller handle and by stream id, and
 * turns open, reissue, close and close-all requests into messages sent over the connection. An
 * initial request draws a new stream id from the connection and records an entry in both maps. It
 * also starts a request timer and stores that timer in a third map, so the timer can be traced
 * back to its entry. A reissue reuses the entry found by handle, and closing removes the entry
 * from both maps before the close is sent and the entry is closed.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.util.IntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class RSSLSimpleHandler implements RSSLOMMMsgClient, TimerClient
{
    RSSLConnection _connection;
    
    /**
     * Maps stream id to RSSLSimpleWLEntry and is kept in step with _handleMap: an initial open
     * adds to both maps, and a close removes from both.
     */
    IntHashMap _streamIdMap = new IntHashMap();
    HashMap<HandleInt, RSSLSimpleWLEntry> _handleMap = new HashMap<HandleInt, RSSLSimpleWLEntry>();
    
    /**
     * Timer offset used by activateTimer; it is overwritten with the connection's dictionary
     * request timeout on each initial request.
     */
    protected int _requestTimeout;
    /**
     * Lets a fired timer be mapped back to the entry whose request it is timing.
     */
    HashMap<TimerCmd, RSSLSimpleWLEntry> _timerMap = new HashMap<TimerCmd, RSSLSimpleWLEntry>();

    public boolean hasStreamId(int streamId) {
        return _streamIdMap.containsKey(streamId);
    }

    /**
     * An unknown or already closed handle is ignored; otherwise the entry leaves both maps, a
     * close for its stream id and model type is sent, and the entry is closed.
     */
    public void processSubCloseReqMsg(SubCloseReqMsg msg)
    {
        Handle handle = msg.getHandle();
        RSSLSimpleWLEntry wlEntry = _handleMap.remove(handle);
        if( wlEntry != null ) {
            _streamIdMap.remove(wlEntry._streamId);
            sendClose(wlEntry);
            wlEntry.close();
        }
    }
    
    public void processSubCloseAllReqMsg(SubCloseAllReqMsg msg)
    {
        // Closes every entry opened through the message's event source
        EventSourceImpl source = (EventSourceImpl) msg.getEventSource();
        if (source == null) {
            return;
        }
        
        // Lock handle map
        synchronized(_handleMap) {
            RSSLSimpleWLEntry wlEntry;
            HandleInt handle = null;
            // Iterates over a copy of the keys, so removing entries from _handleMap inside the
            // loop cannot disturb the iteration.
            List<HandleInt> list = new ArrayList<HandleInt>(_handleMap.keySet());
            Iterator<HandleInt> iter = list.iterator();
            while (iter.hasNext()) {
                handle = iter.next();
                // Event sources are compared by identity, so only handles opened through this
                // exact source are closed.
                if (handle.getEventSource() != source) {
                    continue;
                }
                
                wlEntry = _handleMap.remove(handle);
                if (wlEntry == null) {
                    continue;
                }
                
                _streamIdMap.remove(wlEntry._streamId);
                
                if (_connection.getTraceItemMessages()) {
                    String traceMsg = RDMMsgTypes.toString(wlEntry._mmt) + "- streamId " + wlEntry._streamId;
                    Logger.log(_connection.loggerInstance(), ConnectionKeys.SUBCLOSEALL_CLOSING_ITEM, traceMsg);
                }
                
                sendClose(wlEntry);
                wlEntry.close();
            }
        }
    }
    
    // Sends appropriate close to given stream id.
    void sendClose(RSSLSimpleWLEntry wlEntry) {
        _connection.sendCloseReqMsg(wlEntry._streamId, wlEntry._mmt);
    }
    
    // Sends an initial or reissue request for the given message.
    public void processOpenReqMsg(RequestMessage msg) {
    
        OMMSubReqMsg rfaOommsg = (OMMSubReqMsg) msg;
        
        // Handle initial and reissue requests separately.
        RSSLSimpleWLEntry wlEntry;
        if( rfaOommsg.getMessageType() == Message.OMM_SUB_REGISTER_REQ_MSG) {
            // Each initial request gets a fresh stream id, and the entry is indexed by handle and
            // by stream id before the open is sent.
            int streamId = _connection.getStreamId();
            wlEntry = new RSSLSimpleWLEntry(rfaOommsg, streamId);
            _handleMap.put(rfaOommsg.getHandle(), wlEntry);
            _streamIdMap.put(streamId, wlEntry);
            
            wlEntry._timestamp = System.currentTimeMillis();
            wlEntry._timer = _connection.mainLoop().createTimerCmd(this);
            _requestTimeout = _connection._dictionaryRequestTimeout;
            activateTimer(wlEntry._timer);
    
            // Map the timer to its entry.
            _timerMap.put(wlEntry._timer, wlEntry);
        } else {
            wlEntry = _handleMap.get(rfaOommsg.getHandle());
            // A reissue for a handle with no entry is only logged; nothing is sent.
            if( wlEntry == null ) {
                Logger.log(_connection.loggerInstance(), ConnectionKeys.SUBSCRIPTION_REISSUE_FAILURE);
                return;
            }
            wlEntry.applyReissueMsg(rfaOommsg);
        }
        
        // Uses the feed name mapped to the service when one exists, otherwise the name the caller
        // gave.
        String serviceName = ServiceInfo.getFeedNameForService(rfaOommsg.getServiceName());
        if( serviceName == null )
            serviceName = rfaOommsg.getServiceName();
        
        // The connection's shared message info is filled field by field and then sent, so every
        // setter must run before sendOpenMsg.
        RSSLMsgInfo msgInfo = _connection.getMsgInfo();
        msgInfo.setStreamId(wlEntry._streamId);
        msgInfo.setMsgType(rfaOommsg.getMsgType());
        msgInfo.setMsgModelType(rfaOommsg.getMsgModelType());
        msgInfo.setServiceName(serviceName);
        msgInfo.setIndicationFlags(rfaOommsg.getIndicationFlags());
        msgInfo.setAttribInfo(rfaOommsg.getAttribInfo());
        msgInfo.setPriority(rfaOommsg.getPriority());
        msgInfo.setPayloadDataType(rfaOommsg.getDataType());
        msgInfo.setPayloadData(rfaOommsg.getData());
        _connection.sendOpenMsg(null);
    }

    /**
     * Arms the timer with the current _requestTimeout offset; a timer that is already active keeps
     * its earlier offset.
     */
    protected void activateTimer(TimerCmd timer) {
        if( timer.isActive() )
            return;
        timer.setOffset(_requestTimeout);
        timer.activate();
    }

    protected String serviceName(OMMSubReqMsg msg) {
        return msg.getAttribInfo().getServiceName();
    }

}
