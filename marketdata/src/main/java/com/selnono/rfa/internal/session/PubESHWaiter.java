/*
 * Holds publisher requests per stream name until their stream can take them, or fails them all
 * when a single timer fires. add appends to the stream's list and starts the timer the first time.
 * processMessages then sends one stream's requests in order through the client. The timer path
 * instead reports every queued request as an error with NO_RESOURCES and empties every stream. The
 * used flag is set by either path, and destroy cancels the timer if it is still active.
 */
package com.selnono.rfa.internal.session;

import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.PubErrorStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class PubESHWaiter
{
    private PubESHWaiterClient        _client;
    private MainLoop                  _mainLoop;
	protected boolean                 _timerUsed;
	private long                      _connTimeout;
	protected TimerCmd                _waitTimerCmd;
	protected HashMap<String, LinkedList<RequestMessage>> _waitQueue  = new HashMap<String, LinkedList<RequestMessage>>();

	public PubESHWaiter(MainLoop ml, ComponentName compName, PubESHWaiterClient client)
    {
	    _client = client;
		_mainLoop = ml;
		// The timer offset is this component's configured session connection timeout.
		_connTimeout = ContextImpl.configDb().variable(compName, ComponentPath.SESSIONS, SessionConfigKeys.connectionTimeout);
	}

	public void destroy()
   	{
   		//cancel any pending timers
   		if (_waitTimerCmd != null) {
   		    if (_waitTimerCmd.isActive()) {
           		_waitTimerCmd.cancel();
        	}
    	}
	}

	/**start the wait timer if it has not been created yet
	 */
	public void scheduleQueueTimer()
	{
		// A timer is created only while the field is null; nothing in this class sets it back to
		// null after it fires or is cancelled.
		if (_waitTimerCmd == null)
	    {
	  		_waitTimerCmd = _mainLoop.createTimerCmd(new WaitTimerTask());
	  		_waitTimerCmd.setOffset(_connTimeout);
	        _waitTimerCmd.activate();
	   }
	}

	public void setUsed() {
	    _timerUsed = true;
	}

	public void add(RequestMessage requestMsg, String streamName)
	{
		 if (_waitQueue.containsKey(streamName))
		    _waitQueue.get(streamName).addLast(requestMsg);
		 else
		 {
			 LinkedList<RequestMessage> eventsQueue = new LinkedList<RequestMessage>();
		     // A new list holds just this request, so adding at the front matches adding at the
		     // end; for example, add(A,"s1") then add(B,"s1") gives [A, B].
		     eventsQueue.addFirst(requestMsg);
		     _waitQueue.put(streamName, eventsQueue);
		 }
		 scheduleQueueTimer();
	}

	public void waitTimerFired()
	{
		Iterator<String> keys = _waitQueue.keySet().iterator();
		while (keys.hasNext())
		{
		    String streamName = keys.next();
		    LinkedList<RequestMessage> waitList = _waitQueue.get(streamName);
		    while (!waitList.isEmpty())
		    {
		        // Queued requests must be PubRequestMessage instances, since both drain loops cast
		        // them.
		        PubRequestMessage msg = (PubRequestMessage)waitList.getFirst();
		        waitList.removeFirst();
		        String errorMsg = SessionKeys.PUB_WAIT_EXPIRED.format();
		        _client.sendErrorMsg(msg, PubErrorStatus.NO_RESOURCES, errorMsg);
		    }
		}
		// now clean up the streams that are no longer needed
		_waitQueue.clear();
	}

	public boolean isUsed() {
	    return _timerUsed;
	}

	public boolean isWaiting(String streamName) {
		LinkedList<RequestMessage> list = _waitQueue.get(streamName);
		// Unknown streams and empty lists both count as not waiting.
		if (list == null) return false;
		return list.size() > 0;
	}

	public void processMessages(String streamName) {

		// Removing the list first means later adds for this stream start a new list, and a second
		// call for the same stream returns at once.
		LinkedList<RequestMessage> list = _waitQueue.remove(streamName);
		if (list == null) return;
	    while (!list.isEmpty())
	    {
	    	PubRequestMessage msg = (PubRequestMessage)list.getFirst();
	        list.removeFirst();
	        _client.send(msg);
	    }
	    setUsed();
 	}

    class WaitTimerTask
        implements TimerClient
    {
        public void timerDispatch(TimerCmd cmd)
        {
            _timerUsed = true;
            waitTimerFired();
        }
    }
}
