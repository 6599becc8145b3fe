/*
 * Base for a connection's subscription handlers, holding the watchlist of open items keyed by
 * handle and a throttle queue that paces outgoing requests. An open request becomes a watchlist
 * entry, goes to entitlement first when the connection requires it, and is then enqueued. The
 * count and timer queues are built with this handler as their batch processor, whose
 * processThrottleBatch runs each released task. Close requests remove and close watchlist entries,
 * or cancel the matching action still waiting in the queue. initThrottleQueue must run before
 * requests arrive, because the enqueue and indicateReceived paths use _throttleQueue directly.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.connection.rssl.RSSLServiceInfo;
import com.selnono.rfa.internal.connection.throttle.ThrottleBatchProcessor;
import com.selnono.rfa.internal.connection.throttle.ThrottleCountEventQueue;
import com.selnono.rfa.internal.connection.throttle.ThrottleNullQueue;
import com.selnono.rfa.internal.connection.throttle.ThrottleQueue;
import com.selnono.rfa.internal.connection.throttle.ThrottleTask;
import com.selnono.rfa.internal.connection.throttle.ThrottleTimerEventQueue;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.msg.EntitlementCheckMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.res.ConfigKeys;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.Collection;
import java.util.Iterator;

public abstract class SubHandler implements ThrottleBatchProcessor
{

    protected ComponentName _componentName;
    protected ConnectionImpl _connection;
    /**
     * Also serves as the lock for every multi-step watchlist change in this class.
     */
    protected Watchlist _watchlist;
    /**
     * Null until initThrottleQueue runs; the close paths check for null, the enqueue and receive
     * paths do not.
     */
    protected ThrottleQueue _throttleQueue;
    protected boolean _throttleEnabled;
    protected int _throttleMaxCount;
    /**
     * Stays Integer.MAX_VALUE when throttling is off; otherwise set to the configured batch size.
     */
    protected int _batchCount = Integer.MAX_VALUE;

    public SubHandler(ComponentName componentName, ConnectionImpl connection)
    {
        _componentName = componentName;
          _connection = connection;
        // initWatchlist runs before any subclass constructor body, so an override sees subclass
        // fields still at their defaults.
        initWatchlist();
        
    }

    
	/**
	 * Closes every watchlist entry under the watchlist lock, logging each item when item tracing
	 * is on, then cancels actions still waiting in the throttle queue. When throttling is enabled
	 * the queue is also an EventQueue registered with the connection's group, so it is removed,
	 * deactivated and destroyed.
	 */
	public void cleanup()
	{
        synchronized ( _watchlist )
        {
            for (  Iterator keyIter = _watchlist.keyIterator(); keyIter.hasNext(); )
            {
                HandleInt handleKey = (HandleInt)keyIter.next();
    			WatchlistEntry entry = _watchlist.remove(handleKey);
    			
                if ( _connection.getTraceItemMessages() )
                {
                	 Logger.log(_connection.loggerInstance(), 
                             ConnectionKeys.CLEANUP_CLOSING_ITEM, entry.getItemName());
                }
    			entry.close();
    		}
        }
        if ( _throttleQueue != null ) {
        	_throttleQueue.cancelAllWaitingActions();
        }
        if ( _throttleEnabled ) {
        	EventQueue eq = (EventQueue)_throttleQueue;
        	_connection.getEventQueueGroup().removeEventQueue(eq);
        	eq.deactivate();
            eq.destroy();
        }
    }
    
	/**
	 * Adds items to the queue's count; needs initThrottleQueue to have run.
	 */
	public void incrementThrottleCountEventQueue(int items) {
		_throttleQueue.incrementCount(items);	 
	}
	
    public final ConnectionImpl connection()
    {
        return _connection;
    }

    /**
     * Callers must handle null, which is returned for interest spec type 107; other types get an
     * EntitlementCheckMsg built with false.
     */
    public final ResponseMessage createPermSuccessMessage(OpenReqMsg request)
    {
        EntitlementCheckMsg responseMsg = null;
        InterestSpec interestSpec = request.getHandle().getInterestSpec();
        // type 107 gets no entitlement check response
        if ( interestSpec.getInterestSpecType() != 107) {
        	responseMsg = new EntitlementCheckMsg(request, false);
        }
        return responseMsg;
    }

    /**
     * Hands the outgoing request to the throttle queue.
     * @param watchlistEntry
     */
    public final void throttleEntitledRequest(ThrottleTask watchlistEntry)
    {
    	// The entry is queued as a ThrottleTask; count and timer queues later release it through
    	// processThrottleBatch.
    	_throttleQueue.enqueue(watchlistEntry);
    }

    /**
     * This method will cause the ThrottleQueue to notify the next entry in the queue
     * to be sent out if any.  
     */
    public void indicateReceived()
    {
    	// A pending count of zero is logged as NEG_THROTTLE_COUNT, but the receipt is still
    	// forwarded to the queue.
    	if ( _throttleQueue.getPendingCount() == 0) {
        	Logger.log(_connection._loggerInstance,
                    ConnectionKeys.NEG_THROTTLE_COUNT,
                    Integer.toString(_throttleQueue.getPendingCount())); 
    	}
    	_throttleQueue.indicateReceived();
    }
    /**
     * This method will cause the ThrottleQueue to notify the next entry in the queue
     * to be sent out if any.  
     */
    public void indicateReceived(boolean allowMultipleWakeup)
    {
    	if ( _throttleQueue.getPendingCount() == 0) {
        	Logger.log(_connection._loggerInstance,
                    ConnectionKeys.NEG_THROTTLE_COUNT,
                    Integer.toString(_throttleQueue.getPendingCount())); 
    	}
    	// Same as indicateReceived() except that the wakeup flag is passed on to the queue.
    	_throttleQueue.indicateReceived(allowMultipleWakeup);
    }


    /**
     * A null handle is ignored. An open entry is removed and closed; if none exists the request
     * may still be waiting in the throttle queue, so it is cancelled there. Holding the watchlist
     * lock keeps the lookup and the removal together.
     */
    public void processSubCloseReqMsg(SubCloseReqMsg request)
    {
        Handle handle = request.getHandle();
        if ( handle == null ) return;
        
        synchronized ( _watchlist )
        {
            WatchlistEntry entry = _watchlist.remove(handle);
            if ( entry != null ) {
            	entry.close();
            }
            else if (_throttleQueue != null ) {
            	_throttleQueue.cancelWaitingAction(handle);
            }
        }
    }
    public void processBatchSubCloseReqMsg(OMMBatchSubCloseReqMsg request)
    {
    	for( Handle handle : request.getHandleList()) {
            if ( handle == null ) continue;
            
            // The lock is taken per handle, so other threads may change the watchlist between
            // handles of one batch.
            synchronized ( _watchlist )
            {
                WatchlistEntry entry = _watchlist.remove(handle);
                if ( entry != null ) {
                	entry.close();
                }
                else if (_throttleQueue != null ) {
                	
                	_throttleQueue.cancelWaitingAction(handle);
                }
            }
    	}
    }

    /**
     * processBatchSubCloseAllReqMsg
     * 
     * Closes all requests of the message's event source, both those waiting
     * in the throttle queue and those in the watchlist.
     * 
     */
    public void processBatchSubCloseAllReqMsg(OMMBatchSubCloseAllReqMsg request)
    {
    	EventSourceImpl key = (EventSourceImpl)request.getEventSource();
    	if ( key == null ) return;
         // Actions of this event source still waiting are cancelled before the queue is disabled
         // and the watchlist scanned.
         _throttleQueue.cancelWaitingActions(request.getEventSource());
         try
         {
		 // disable the queue so requests don't get added while
	         // we're deciding what to close
        	 _throttleQueue.disable();
             synchronized ( _watchlist )
             {

            	 Iterator keyIter = _watchlist.keyIterator();
            	 for ( ; keyIter.hasNext(); )
            	 {
            		 HandleInt handleKey = (HandleInt)keyIter.next();
            		 // Event sources are compared by identity, so only handles created by this
            		 // exact source are closed.
            		 if ( handleKey.getEventSource() != key ) continue;
            		 WatchlistEntry entry = _watchlist.remove(handleKey);
                     if ( entry == null ) continue;
            		 entry.close();
                 }
             }

         } finally
         {
             // Runs even if closing an entry throws, so the queue is not left disabled.
             _throttleQueue.enable();
         }
    }
    
    /**
     * Not supported at this level.
     * @param request
     */
    public void processMsg(OMMMsg request)
    {
        throw new UnsupportedOperationException("This meothod should never be called for this class directly");
    }


	public void processOpenReqMsg(OpenReqMsg request)
	{
		WatchlistEntry entry = createWatchlistEntryImpl(request);	 
		
		// Requests go through entitlement when the connection requires subscription entitlement,
		// or when the entry is a headline and isNewsCbeEnabled is true; otherwise they are
		// enqueued directly through makeEntitledRequest.
		if ( _connection.isSubEntitled() ||
				   (entry.isHeadline() && _connection.isNewsCbeEnabled()) )
		{
			entitleRequest(entry);
		}  
		else 
		{
            makeEntitledRequest(entry); 
	    }
	}
    public abstract void fanoutItemClosedRecover(String shutdownReason);
    protected abstract WatchlistEntry createWatchlistEntryImpl(OpenReqMsg request);

    public abstract void entitleRequest(WatchlistEntry entry);
    public abstract ResponseMessage createFailureMessage(String text, OpenReqMsg requestMsg);
    public abstract ResponseMessage createPermFailureMessage(String text, OpenReqMsg requestMsg,boolean closeSession) ;
    public abstract ResponseMessage createPermFailureOpenMessage(String text, OpenReqMsg requestMsg,boolean closeSession) ;
    public abstract void processSubCloseAllReqMsg(SubCloseAllReqMsg request); 
    public abstract void fanoutServiceStatus( RSSLServiceInfo service,  OMMState state) ;
    public abstract void fanoutServiceStatusToPendingAndWaiting( RSSLServiceInfo service,  OMMState state, boolean stream) ;
    public abstract void processOptimizedPauseAllReqMsg( OMMSubReqMsg request) ;
    public abstract void processOptimizedResumeAllReqMsg( OMMSubReqMsg request) ;
    public abstract boolean makeRequest(WatchlistEntry entry);

    public boolean isThrottleEnabled() {
		return _throttleEnabled;
	}


	public final void remove( Handle handle ) {
		_watchlist.remove( handle );
	}

    /**
	 * @return Returns the _throttleQueue.
	 */
	public final ThrottleQueue throttleQueue() {
		return _throttleQueue;
	}

	public final Watchlist watchlist() {
		return _watchlist;
	}
       
	protected void initWatchlist ()
	{
	     // Initial capacity comes from the connection's configured watchlist size.
	     _watchlist    = new HashWatchlist(_connection.getInitialWatchlistSize());
	}

	 protected final void initThrottleQueue(StringConfigKey modeKey, 
										IntegerConfigKey timerIntervalKey,
	                                    IntegerConfigKey timerBatchKey,
	                                    IntegerConfigKey maxCountKey,
	                                    IntegerConfigKey countBatchKey
	                                    )
	 {
		// All settings are read from this component's connections path; when throttling is
		// disabled a ThrottleNullQueue is used and _batchCount keeps its default.
		_throttleEnabled = ContextImpl.configDb().variable(_componentName,
	                ComponentPath.CONNECTIONS,
	                ConnectionConfigKeys.throttleEnabled);

	    String nameBase = _componentName.toString() + " request throttle ";
		if (_throttleEnabled)
		{
			String throttleType = ContextImpl.configDb().variable(_componentName,
	                    ComponentPath.CONNECTIONS, modeKey);
			
	        // Any mode other than count, including an unrecognised one, builds the timer queue.
	        if (throttleType.equals("count"))
	        {

	            String queueName = nameBase + "count";
	            _throttleMaxCount = ContextImpl.configDb().variable(_componentName,
	                    ComponentPath.CONNECTIONS, maxCountKey);
	            // A non-positive max count falls back to the key's default, decoded with
	            // ByteRoutines.toInteger.
	            if ( _throttleMaxCount <= 0 )
	            	_throttleMaxCount = ByteRoutines.toInteger(maxCountKey.defaultValue());
	            int _throttleBatchSize = ContextImpl.configDb().variable(_componentName,
	                    ComponentPath.CONNECTIONS,
	                    countBatchKey);
	            // The batch size must lie in 0 to max - 1: with max count 10 and batch 15 the
	            // values are logged as out of scope and the batch becomes 9.
	            if ( _throttleBatchSize < 0 || _throttleBatchSize >= _throttleMaxCount ) {
	            	String [ ] stringArray = new String[] { _componentName.namespace() + "/" + ComponentPath.CONNECTIONS + "/" 
	            											+ _componentName.instance() + "/" + countBatchKey.varName() 
	            											,Integer.toString(_throttleBatchSize), maxCountKey.varName(),
	            											Integer.toString(_throttleMaxCount),Integer.toString(_throttleMaxCount - 1)};
	            	Logger.log(LoggerInstances.CONFIG,ConfigKeys.VALUE_OUT_OF_SCOPE, stringArray); 
	            	_throttleBatchSize = _throttleMaxCount - 1;
	            }
	            _batchCount = _throttleBatchSize;
	            _throttleQueue = new ThrottleCountEventQueue(queueName,
	            							_throttleMaxCount,
	            							_throttleBatchSize,this,!connection().connectionCapabilities().hasNoExposedThreadsCapability());
	            // Both queue types register at HIGH priority in the connection's event queue
	            // group, which cleanup undoes.
	            _connection._eventQueueGroup.addEventQueue((EventQueue)_throttleQueue, EventQueueGroup.HIGH);
	        } else
	        {
	            String queueName = nameBase + "timer";
	            int throttleInterval = ContextImpl.configDb().variable(_componentName,
	                    ComponentPath.CONNECTIONS, timerIntervalKey);
	            
	            int throttleBatchSize = ContextImpl.configDb().variable(_componentName,
	                    ComponentPath.CONNECTIONS, timerBatchKey);
	            _batchCount = throttleBatchSize;
	            _throttleQueue = new ThrottleTimerEventQueue(queueName,
	            							 throttleInterval,
	            							 throttleBatchSize,this);
                _connection._eventQueueGroup.addEventQueue((EventQueue) _throttleQueue,
                        EventQueueGroup.HIGH);

	        }
		} else
		{
			_throttleQueue = new ThrottleNullQueue();
		} 

	 }

	/**
	 * Hands the entry straight to the throttle queue without entitlement.
	 */
	final void makeEntitledRequest(WatchlistEntry entry) {
		 throttleEntitledRequest(entry);
	  }
    
    	 @Override
    	 public void processThrottleBatch(Collection<ThrottleTask> throttleTasks) {
    		 ThrottleTask task =null;
    		 for ( Iterator<ThrottleTask> taskIterator = throttleTasks.iterator(); taskIterator.hasNext(); ) {

    			task = taskIterator.next();
    	
    			 task.processThrottleTask();
    		 }
    	 }

}
