package com.selnono.rfa.internal.connection.rssl;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPostSubmitMsg;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.omm.OMMErrorStatus;
import com.selnono.util.LongHashMap;
import com.selnono.util.SinglePool;
import com.selnono.util.UnsafePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages incoming and outgoing posts for a connection.
 * 
 */
public class RSSLPostingHandler implements TimerClient
{
	/**
	 * The per-message fields further down (_itemName, _postId, _wlEntry and the rest) hold only
	 * the post being handled now. Each call to processPostSubmitMsg overwrites them.
	 */
	RSSLConnection 		_connection;
	RSSLLoginHandler 	_loginHandler;
	
	/** Pools command error events. */
	SinglePool  _rfaConnectionCmdErrorEventPool;

	/** Common reusable attributes for command error events */
	OMMErrorStatus _cmdErrorStatus;
	
	/** the ack tracker */
	LongHashMap _ackTracker = new LongHashMap(100);

	/** pools AckItems */
	UnsafePool  _ackItemPool;

	/** ackList that is used for acks timing out */
	ArrayList<AckItem> _pendingAckTimersList;

	/** timer cmd which checks for timed out acks */
	TimerCmd _ackTimeoutTimer;

	/** interval, in milliseconds, to check for timed out acks */
	int _ackTimerInterval;

	/** common NAck message for sending internally */
	OMMMsg _ommNackMsg;

	/** encoder used to encode a failed post message */
	protected OMMEncoder _ommNackMsgEncoder;
	
	/** pools Item Ack Events */
	SinglePool  _ommAckItemEventMsgPool;

	/** publisher principal ID information */
	PublisherPrincipalIdentity _publisherPI;
	
	/** holds the most recently used part number for a postId */
	HashMap<Long,Integer> _partNumberManager = new HashMap<Long,Integer>();

	private static final int NOT_IN_USE = -1;
	
	
    /**
     * Attribute information cached for performance to avoid accessor processing
     */
	String _itemName = null;

	/** Internal part number assigned to post messages */
	int _partNumber;

	/** postId of message being handled */
	long _postId;
	
	/** sequence number of message being handled */
	long _sequenceNumber;

	/** watchlist entry of subscription posted on */
	RSSLWLEntry _wlEntry = null;	
	
	/** Cached text portion of error text */
	String _errorText = null;
	
	/** Indicates if ack is needed for post message */
	boolean _bNeedAck;

	/** Type of part of message being posted */
	int _partType;

	/**
	 * Constructor.
	 * 
	 * @param connection Parent connection.
	 * @param ackTimerInterval Interval when pending ack timers check if an ack timeout occurred.
	 */
	public RSSLPostingHandler( RSSLConnection connection, int ackTimerInterval )
	{
		_connection = connection;
		// The login handler is read once here, so the connection's _loginHandler must already be
		// set when this handler is constructed.
		_loginHandler = _connection._loginHandler;
		_ackTimerInterval = ackTimerInterval;
	}

	/**
     * Initializes this object.
     */
    public void initialize()
	{
		// Allocate pool for RFA Posts.
		_rfaConnectionCmdErrorEventPool = new SinglePool(10, "RSSLPostingHandler-rfaPostSubmitMsgPool");
	
		//
		// Setup common OMMErrorStatus used for error events.
		//
		_cmdErrorStatus = new OMMErrorStatus( OMMErrorStatus.FAILURE, OMMErrorStatus.NO_RESOURCES, "" );
	
		// Create the pending ACK tracker.
		_ackTracker = new LongHashMap(100);
		// _ackTracker maps a postId to an inner LongHashMap, which maps a sequence number to its
		// AckItem. AckItems are recycled through this pool.
		_ackItemPool = new UnsafePool(10, "RSSLPostingHandler-ackItemPool");
		_pendingAckTimersList = new ArrayList<AckItem>();
		
		//
		// Create ack timeout timer.
		//
		// no need to create if we never intend to use it
		if ( _ackTimerInterval != 0 )
			_ackTimeoutTimer = _connection._transport.getMainLoop().createTimerCmd(this);
	
	    // message and encoder for nacks
	    _ommNackMsg = _connection.getPool().acquireMsg();
		_ommNackMsgEncoder = _connection.getPool().acquireEncoder();
	
	    _ommAckItemEventMsgPool = new SinglePool(10, "RSSLPostingHandler-ackEventMsgPool");
	
	    // initialize part number manager
	    _partNumberManager = new HashMap<Long,Integer>();
	    
	    // The publisher identity is built once and later attached to every post that does not
	    // carry one.
	    setupPublisherInfo();
	}
	
	/**
	 * Processes posts submitted by application.
	 * - validates post message
	 * - adds part number to message
	 * - adds publisher information if needed
	 * - manages post ID and part number requirements
	 * - manages post ACK tracking 
	 * - sends post message
	 * @param msg application post submit message to be handled
	 */
	public void processPostSubmitMsg(OMMItemPostSubmitMsg msg) {
		
		// initialize processing items of interest
		OMMMsg ommMsg = msg._ommMsg;
		Handle streamHandle = msg._streamHandle;
		// Clear state left over from the previous post so a failed lookup below cannot reuse its
		// watchlist entry.
		_wlEntry = null;
		_errorText = null;
        _bNeedAck = false;		
		
		RSSLLoginHandler loginHandler = _connection._loginHandler;
		
		//
		// For items, wlEntry is needed for handling the aggregation return client handle.
		//
		if (msg._bUseLoginStream) {
		    // post on login stream
            _wlEntry = _loginHandler.getWatchlistEntry((HandleInt)streamHandle);
            _itemName = ommMsg.getAttribInfo().getName();
		} else { 
		    // post on item stream			
            _wlEntry = 
                (RSSLWLEntry)((RSSLWList)((RSSLSubHandler)_connection._subHandler).watchlist())._handleWatchlist.get(streamHandle);
            if (_wlEntry != null) 
                _itemName = _wlEntry._subscription._key.getName();
		}
		
		// We need a valid _wlEntry to be able to return a status 
		// RFA_ReqMsg straight to the client.
		if (_wlEntry == null){
		    // With no watchlist entry there is no request message to address an error event to, so
		    // the post is only logged and released.
		    Logger.log(_connection.loggerInstance(), 
		               ConnectionKeys.ITEM_STREAM_ALREADY_CLOSED, "");
		    msg.release();
		    return;
		}

		// must currently be logged in
		if (_loginHandler.getItemHandleCount() == 0) {
			_errorText = ConnectionKeys.NOT_LOGGED_IN.format();
            loginHandler.sendConsCmdErrEvent2Session(msg, _errorText, _wlEntry.requestMsg());
            msg.release();
            return;
		} 
        
		// must be an active stream
		if (streamHandle.isActive() == false) {
			_errorText = ConnectionKeys.ITEM_INACTIVE.format(_itemName);
            loginHandler.sendConsCmdErrEvent2Session(msg, _errorText, _wlEntry.requestMsg());
            msg.release();
            return;               
		}
		
		// Initialize tracking items
		LongHashMap ackTracked = null;
		AckItem postItem = null; 

		// Check to see if posting info is tracked if post is acknowledged
		_sequenceNumber = 0;
		_postId = -1;
		_bNeedAck = false;
		// A post without a sequence number is tracked under sequence 0. A reply without one is
		// looked up under 0 as well.
		_postId = ommMsg.getId();
		if (ommMsg.has(OMMMsg.HAS_SEQ_NUM))
			_sequenceNumber = ommMsg.getSeqNum();

		// Determine if post message is acknowledged
		if (ommMsg.isSet(OMMMsg.Indication.NEED_ACK)) {
			_bNeedAck = true;
			// The inner map for a postId is created on the first acknowledged post. removeAckItem
			// drops it once it becomes empty.
			ackTracked = (LongHashMap)_ackTracker.get(_postId);
			if (ackTracked == null) {
				ackTracked = new LongHashMap(100);
				_ackTracker.put(_postId, ackTracked);				
			}

			// Check to see is postId is pending and unique
			if ((AckItem)ackTracked.get(_sequenceNumber) != null) {
				if (_sequenceNumber == 0) {
					_errorText = ConnectionKeys.ACK_PENDING_FOR_ID.format(Long.toString(_postId), _itemName);
				} else {
					_errorText = ConnectionKeys.ACK_PENDING_FOR_ID_AND_SEQUENCE.format(Long.toString(_postId),
					                                                                   Long.toString(_sequenceNumber), _itemName);
				}
				loginHandler.sendConsCmdErrEvent2Session( msg, _errorText, _wlEntry.requestMsg() );
			    msg.release();
				return;
			}
		}
		
		//
		// Check for part type requirements and uniqueness.
		//
		_partNumber = NOT_IN_USE;
		// For a complete post (type 1), _partNumber stays NOT_IN_USE (-1), and that value is
		// written into the message.
		_partType = RwfUtil.getPostPartType(ommMsg);
		_errorText = null;

		// part type 1: complete post, 2: first part, 4: last part
		if (_partType != 1) {
	    	
	    	// get last used part number for postId
		    Integer lastPartNumber = _partNumberManager.get(_postId);
		    
		    if (_partType == 2) {
		        if (lastPartNumber != null) {
		    		// first post already in use for postId
		    		_errorText = ConnectionKeys.FIRST_MULTI_PART_POST_DUPLICATE.format(Long.toString(_postId),Long.toString(_sequenceNumber), _itemName);
		        } else {
		           _partNumber = 0;
		        }
		    } else { 
		    	// is a middle or last part
		    	if (lastPartNumber == null) {
		    		// first post has not been sent for postId
		    		_errorText = ConnectionKeys.FIRST_MULTI_PART_POST_REQUIRED.format(Long.toString(_postId),Long.toString(_sequenceNumber), _itemName);
		    	} else {
		    		// The next part number is one more than the last one used for this postId. For
		    		// example, if the last part used 5, this part gets 6.
		    		_partNumber = lastPartNumber.shortValue() + 1;
		    	}	    	
		    }
	    	// The limit is hit when the previous part used 32767, because 32767 + 1 = 32768 is
	    	// rejected.
	    	if (_partNumber == 32768) {
	    		// max part number reached
	    		_errorText = ConnectionKeys.MAX_PART_NUMBER.format(Integer.toString(_partNumber), Long.toString(_postId),Long.toString(_sequenceNumber), _itemName);
	    	}
			// if problem sending off as ICS err event
			if (_errorText != null) {
				loginHandler.sendConsCmdErrEvent2Session( msg, _errorText, _wlEntry.requestMsg() );
				msg.release();
				return;
			}
		}
                
		// Determine service Id:
		// determine if there is a service id that matches our cache.
		// If so, set the id onto the post message.
        int serviceId = _connection.determineServiceIdFromMessage((OMMMsgInt)ommMsg);
        // A service id of 0 means no matching cached service, so the message keeps whatever id it
        // already had.
        if (serviceId != 0)
            ((OMMMsgInt)ommMsg).setServiceId(serviceId);
		
		// Set part number into message
		((OMMMsgInt)ommMsg).setPartNum(_partNumber);					
    	
		// Add publisher information if not present
		if (ommMsg.has(OMMMsg.HAS_PUBLISHER_INFO) == false) {
			((OMMMsgInt)ommMsg).setPrincipalIdentity(_publisherPI);
		}

		// send off post
		int streamId = _wlEntry.getSubscription()._streamId;
		((OMMMsgInt)ommMsg).setStreamId(streamId);

		//
		// Post message to RSSL connection and log result
		//
		if (_connection._transport.sendOMMPostMsg(streamId,ommMsg)) {
			// if acknowledged message, track postId		
			if (_bNeedAck == true) {
				// An AckItem is tracked only after a successful send. Appending in send order
				// keeps _pendingAckTimersList sorted by timestamp, which processAckTimeouts relies
				// on. The timer is started only when the list goes from empty to one item.
				postItem = getAckItemFromPool();
				postItem.set(_postId, _sequenceNumber, ommMsg.getMsgModelType(), _wlEntry, ackTracked);
				postItem.setSendTimeStamp();
				ackTracked.put(_sequenceNumber,postItem);				
				_pendingAckTimersList.add(postItem);
				if (_pendingAckTimersList.size() == 1)
					scheduleTimerTask();
			}
			// update part number for first, middle or unknown part
			if (_partType == 4) {
				// remove part number from being used
				_partNumberManager.remove(_postId); 
			} else if (_partType != 1) {
				// set internal part number for first, middle or unknown part types
				_partNumberManager.put(_postId, _partNumber);
			}
		} else {			
			// format message for log
			String postIdLogStr = "";
			String sequenceNumberLogStr = "";
			if (_postId == -1) {
				postIdLogStr = "\"Not Available\""; 
			} else {
				postIdLogStr = Long.toString(_postId);
			}
			if (_sequenceNumber == -1) {
				sequenceNumberLogStr = "\"Not Available\"";
			} else {
				sequenceNumberLogStr = Long.toString(_sequenceNumber);
			}
			// report error to user
			_errorText = ConnectionKeys.POST_SEND_FAILURE.format(_itemName, postIdLogStr, sequenceNumberLogStr);
			loginHandler.sendConsCmdErrEvent2Session( msg, _errorText, _wlEntry.requestMsg() );
		}				     				
	    
	    // The submit message is released on this path as well as on every early return above.
	    msg.release();
	}
    	
	/**
	 * Processes post ACK and NAK messages from connection.
	 * @param ommMsg post ack/nack message received from connection
	 */
	public void processOMMMsgFromConnection( OMMMsg ommMsg )
	{
		// Initialize objects
		LongHashMap ackTracked = null;
		AckItem ackItem = null;

		// Get ID and sequence information from message
		long msgId = ommMsg.getId();
		long sequenceNumber = 0;
		// When the reply has no sequence number, 0 is used, matching the key used for posts sent
		// without one.
		if (ommMsg.has(OMMMsg.HAS_SEQ_NUM))
   			sequenceNumber = ommMsg.getSeqNum();

		// Get ackID hash table for ackId
		ackTracked = (LongHashMap)_ackTracker.get(msgId);
		   // A reply for an unknown postId, for example one already timed out, is logged and
		   // dropped.
		   if (ackTracked == null) {
		       
		       String logStr = "";
		       if(ommMsg.has(OMMMsg.HAS_SEQ_NUM))
		           logStr = String.valueOf(sequenceNumber);
		       else
		           logStr = "-Not Available-";
		       
		       Object[] objs = { msgId,  logStr };
		       Logger.log(_connection.loggerInstance(), ConnectionKeys.ACK_ITEM_MISSING, objs);		    				
		       return;
		   }

		// Get ackItem from hash table.
		ackItem = removeAckItem(ackTracked, msgId, sequenceNumber);

		if (ackItem == null) {
			// Error: ackId is in unrecognized form.
			if (sequenceNumber == 0){
			    Object[] objs = { msgId,  "Not Available" };
                Logger.log(_connection.loggerInstance(), ConnectionKeys.ACK_ITEM_MISSING, objs);
			}else{
                Object[] objs = { msgId,  sequenceNumber };
                Logger.log(_connection.loggerInstance(), ConnectionKeys.ACK_ITEM_MISSING, objs);
			}
			return;
		}

        //Valid AckItem was found

        boolean isStillValid = false;
        int streamId = ((OMMMsgInt)ommMsg).getStreamId();

        // The entry is copied to a local before the AckItem goes back to the pool, because a
        // pooled item can be handed out and overwritten.
        RSSLWLEntry _wlEntry = ackItem.wlentry;
		// The reply reaches the application only if its stream is still on the login handler or in
		// the watchlist. Otherwise it is just logged.
		if( _wlEntry != null )
        {
                // check watch list to see if wlEntry instance is still available
                if ( _loginHandler.isLoginStream(streamId) )
                {
                    if (_loginHandler.isLoggedIn(((HandleInt)_wlEntry.getHandle()).getEventSource()) )
                        isStillValid = true;
                }
                else
                {
                    RSSLSubscription s = ((RSSLWList)((RSSLSubHandler)_connection._subHandler).watchlist()).get(streamId);
                    if (s != null)
                    {
                        if( s.isAvailable( _wlEntry ) )
                            isStillValid = true;
                    }
                }
        }
        // The item must also leave the timeout list; otherwise processAckTimeouts would later send
        // a timeout nack for a post that was already answered.
        _pendingAckTimersList.remove(ackItem);
        returnAckItem2Pool(ackItem);
		
	    //
        // Manage user delivery of the response message.
        //
        if (isStillValid)
        {
            OMMItemEventMsg evt = acquireOMMAckItemEventMsg(_wlEntry.requestMsg(), ommMsg);
            _connection.dispatch(evt);
        }
        else
        {
            String logStr = "";
            // A reply without state is logged in the ack form. One with state is logged in the
            // nack form, with its code and text.
            if(ommMsg.getState() == null){
                if( sequenceNumber == 0 ){
                    logStr = ConnectionKeys.ACK_ITEM_MISSING.format(streamId,msgId,"Not Available");
                }else{
                    logStr = ConnectionKeys.ACK_ITEM_MISSING.format(streamId,msgId,sequenceNumber);    
                }
            }else{
                String text = ommMsg.getState().getText();
                String code = OMMState.NackCode.toString(ommMsg.getState().getCode());
                if( sequenceNumber == 0 ){
                    logStr = ConnectionKeys.NACK_ITEM_MISSING.format(streamId,msgId,"Not Available",code,text);
                }else{
                    logStr = ConnectionKeys.NACK_ITEM_MISSING.format(streamId,msgId,sequenceNumber,code,text);
                }
            }
            Logger.log(_connection.loggerInstance(), ConnectionKeys.INVALID_MESSAGE, logStr );
        }
	}

	/**
	 * Called when connection is down. Cancels the active timer and clears the ack timer list.
	 */
	public void processConnectionDown()
	{
		// Cancel timer
		if (_ackTimeoutTimer != null)
			_ackTimeoutTimer.cancel();

		// Return items to pool
		AckItem ackItem = null;
		// Pending items are dropped from both the tracker and the timeout list without sending any
		// nacks to the application.
		Iterator iter = _pendingAckTimersList.iterator();
		while (iter.hasNext()) {
			ackItem = (AckItem)iter.next();
			iter.remove();
			removeAckItem(ackItem.parent, ackItem.postid, ackItem.sequenceNumber);
			returnAckItem2Pool(ackItem); // clears the ackItem.postid field
		}
	}

	/**
	 * Timer dispatch for checking pending acks.
	 */
	void processAckTimeouts()
	{
		if (_pendingAckTimersList.isEmpty())
			return;

		long currentTime = System.currentTimeMillis();
		AckItem ackItem = null;
		
		Iterator iter = _pendingAckTimersList.iterator();
		while (iter.hasNext()) {
			ackItem = (AckItem)iter.next();
			// check if this message has timed out (using some granularity)
			if (currentTime - ackItem.sendTimeStamp < _ackTimerInterval)
				break;

			// The nack is built before the item is pooled, because pooling resets postid to -1.
			OMMItemEventMsg nackMsg = null;
			// only if post msg created an AckItem then send nak to user
			if (ackItem.postid != -1)
			    nackMsg = createNackMessage(ackItem);

			// remove ackItem from lists
			iter.remove();
			removeAckItem(ackItem.parent, ackItem.postid, ackItem.sequenceNumber);
			returnAckItem2Pool(ackItem); // clears the ackItem.postid field
			// Each nack is dispatched before the next one is built, because all of them share
			// _ommNackMsg.
			if ( nackMsg != null )
			{	_connection.dispatch(nackMsg);
			}
		}
	}
    	
    /**
     * Setup the publisher block of information.
     */
    void setupPublisherInfo()
    {
    	_publisherPI = new PublisherPrincipalIdentity();
		_publisherPI.setPublisherAddress(RwfUtil.getIPAddressAsLong());
		_publisherPI.setPublisherId(RwfUtil.getProcessID());
    }

    //
	// ------------------------------------------------------------------------
	// -----------------------  AckItem - methods  ----------------------------
	// ------------------------------------------------------------------------
    //
	
    //
    // Gets a AckItem from the free pool or creates a new one.
    //
    AckItem getAckItemFromPool()
	{
		AckItem item = (AckItem) _ackItemPool.get();
		if (item == null) 
			return new AckItem();
		return item;
	}
    
    //
    // Return a AckItem to the free pool.
    //
    void returnAckItem2Pool(AckItem item)
	{
		// A postid of -1 marks the item as pooled and no longer tracked.
		item.postid = -1;
		_ackItemPool.put(item);
	}

    //
    // Remove an AckItem from the LongHashMap for the associated id.
    //
	AckItem removeAckItem(LongHashMap map, long postId, long sequenceNumber)
	{
		// The postId passed in must be the one the map is stored under in _ackTracker, or the
		// empty inner map is left behind.
		AckItem ackItem = (AckItem)map.remove(sequenceNumber);
		// if no more ackItems associated with this postId, remove from main hashtable
		if ( map.size() == 0) {
			_ackTracker.remove(postId);
		}
		return ackItem;
	}

	//
	// Starts the timer for tracking timed out acknowledges.
	//
	void scheduleTimerTask()
	{
		// no timer being used
		if ( _ackTimeoutTimer == null )
			return;

		// timer already is active
		if ( _ackTimeoutTimer.isActive() )
			return;

		// no ack timeout interval
		if ( _ackTimerInterval == 0 )
			return;

		// Schedule timer
		_ackTimeoutTimer.setOffset(_ackTimerInterval);
		_ackTimeoutTimer.activate();
	}

	/**
	 * Implementation of the timerDispatch() method
	 */
	public void timerDispatch(TimerCmd cmd)
	{
		// The timer is re-armed only while acks are still pending. scheduleTimerTask starts it
		// again when the next tracked post arrives.
		processAckTimeouts();
		// Reschedule timer
		if (_pendingAckTimersList.size() > 0)
			cmd.activate();
	}

    //
    // Creates an ack timeout nack message for an outgoing post.
    //
	OMMItemEventMsg createNackMessage(AckItem ackItem)
	{
		// The same _ommNackMsg is reused for every timeout nack, so it is cleared first. A
		// sequence number of 0 is not set, so the nack matches a post that had none.
		_ommNackMsg.clear();
		_ommNackMsg.setMsgType((byte) 9);
		_ommNackMsg.setMsgModelType(ackItem.msgModelType);
		_ommNackMsg.setId(ackItem.postid);
		if (ackItem.sequenceNumber != 0)
  			_ommNackMsg.setSeqNum(ackItem.sequenceNumber);
		_ommNackMsg.setState((byte) 0, (byte) 0,
                             (short) 6, ConnectionKeys.ACK_TIMEOUT.format() );	
		return acquireOMMAckItemEventMsg(ackItem.wlentry.requestMsg(), _ommNackMsg);
	}
	
	/**
	 * Creates the ack event to be dispatched to the application.
	 */
	public OMMItemEventMsg acquireOMMAckItemEventMsg(OpenReqMsg requestMsg, OMMMsg ommMsg)
	{
		OMMMsg msg = null;
        OMMItemEventMsg event;
		// Without direct dispatch, the event is built on a copy taken from the connection pool, so
		// the caller's message, including the shared nack message, can be reused. With direct
		// dispatch, the original message is changed in place and passed on.
		if (! requestMsg.getCallStack().isDirectDispatch()) {
			msg = _connection.getPool().acquireMsg();
			OMMMsgInt msgInt = (OMMMsgInt)msg;
			msgInt.initFrom(ommMsg);
			msgInt.setNackCodeForOMMAckMsg();
			event = OMMItemEventMsg.createOMMItemEventMsg(_ommAckItemEventMsgPool, requestMsg, false, msg, true);
		}else{
			((OMMMsgInt)ommMsg).setNackCodeForOMMAckMsg();
			event = OMMItemEventMsg.createOMMItemEventMsg(_ommAckItemEventMsgPool, requestMsg, false, ommMsg, false);
		}
		event.overrideMessageType(6404);
		return event;
	}	
	
	/**
	 * Internal class that tracks an OMM post acknowledge.
	 */
	class AckItem
	{
		/**
		 * postid is -1 while the item sits in the pool.
		 */
		long postid;
		long sequenceNumber;
		short msgModelType;
		/** Watchlist entry of the stream the post was sent on. */
		RSSLWLEntry wlentry; 		
		/** Parent hash table of AckItem. */
		LongHashMap parent;
		/** Timestamp indicating when AckItem was tracking started for message. */
		long sendTimeStamp;

        //
        // Does nothing
        //
		public AckItem() {}

        //
        // Initializes the object.
        //
        void set(long postid, long sequenceNumber, short msgModelType, RSSLWLEntry wlentry, LongHashMap parent)
        {
        	this.postid = postid;
        	this.sequenceNumber = sequenceNumber;
        	this.msgModelType = msgModelType;
        	this.wlentry = wlentry;
        	this.parent = parent;
        }

		//
		// Sets the timestamp as time when post was sent to Transport.
		//
		void setSendTimeStamp() { 
			sendTimeStamp = System.currentTimeMillis();
		}
	}

}
