/*
 * Takes each request a consumer session queues for OMM items and dispatches it by message type
 * from processRequestMessage. The requests cover login, interest-spec registration, single and
 * batch subscription, reissue, close, and generic and post submission. Open items live in
 * _watchlist, keyed by handle. Register paths add entries and close paths remove them, while
 * services and connections are reached through the user context's connection handler and its
 * service handler. Symbol-list payloads are split into batch requests of at most 2500 names, and
 * each batch request then becomes one watchlist entry per item name. Submit and post failures go
 * back to clients through _pubSuccessFailHandler, and _pool supplies the messages and encoders
 * these paths build.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.SubHandleImpl;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.session.EventSourceHandler;
import com.selnono.rfa.internal.session.PubESHWaiter;
import com.selnono.rfa.internal.session.PubESHWaiterClient;
import com.selnono.rfa.internal.session.PubSuccessFailHandler;
import com.selnono.rfa.internal.session.PubSuccessFailProcessor;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.ServiceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcGroup;
import com.selnono.rfa.internal.session.WatchlistEntry;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMBatchSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemGenericSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPostSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMLoginClientEventSourceHandler;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubOptimizedPauseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.internal.session.omm.OMMUserESHContext;
import com.selnono.rfa.internal.session.omm.PostServiceInfoCache;
import com.selnono.rfa.internal.session.omm.PrimeItemCache;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.util.SinglePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OMMConsumerEventSourceHandler extends EventSourceHandler implements OMMLoginClientEventSourceHandler,
		PubSuccessFailProcessor, PubESHWaiterClient
{
	/**
	 * Maps each open request handle to its watchlist entry. A batch request stores its own batch
	 * handle here and also one stream handle per item name, so closes and reissues by item handle
	 * find the item entries. getHandles exposes the live key set and getHandleCount adds the map
	 * size to the base count.
	 */
	protected Map<HandleInt, WatchlistEntry>	_watchlist;
	/**
	 * Owns login processing, login state and the connection handler; the connection handler may be
	 * absent until createConnectionHandler is called, which the connection-stats interest path
	 * does on demand.
	 */
	protected OMMUserESHContext	_userContext;
	/**
	 * Created per handler in the constructor and set to null by destroy, so getPool returns null
	 * once the handler is destroyed.
	 */
	protected OMMPool			_pool;
	protected PubESHWaiter		_waiter;
	/**
	 * Receives post-error interest registrations and delivers every submit and post error this
	 * class reports to clients.
	 */
	protected PubSuccessFailHandler _pubSuccessFailHandler;
    /**
     * Created at most once by initializePostingSupport, which checks this field for null before
     * building it.
     */
    SinglePool _rfaSessionPostSubmitMsgPool;
    /**
     * Holds the text of the last post error. processPostSubmitMsg clears it on entry and sets it
     * before each notification, and sendErrorMsg with a PubRequestMessage reports whatever value
     * it holds at that moment.
     */
    String _errorText  = null;

	/**
	 * Builds the watchlist, a named pool, posting support, the user context, the success/fail
	 * handler and a waiter, in that order. initializePostingSupport must run after the pool exists
	 * because it casts _pool to create bundled messages.
	 */
	public OMMConsumerEventSourceHandler(String name, SessionImpl sessionImpl, OMMConsumerImpl parent,
			boolean wantCompletionEvents)
	{
		super(name, sessionImpl, parent, wantCompletionEvents);
		// Initial capacity comes from the session so large watchlists do not rehash repeatedly
		// while items are added.
		_watchlist = new HashMap<HandleInt, WatchlistEntry>(sessionImpl.getInitialWatchlistSize());

		// create a pool for this consumer
		_pool = OMMPool.create();
        ((RwfPool)_pool).setName("OMMComnsumerEventSourcHandler");
		initializePostingSupport();

		// The user context is given this handler, so its login and connection work can call back
		// into this class.
		_userContext = new OMMUserESHContext(this, 16384);
		_pubSuccessFailHandler = new PubSuccessFailHandler(this); 
		// The success/fail handler carries the same name as this event source handler.
		_pubSuccessFailHandler.setName(name);

		// The waiter runs on the session's main loop under the session component name, with this
		// handler as its client.
		_waiter = new PubESHWaiter(_sessionImpl.getMainloop(), _sessionImpl.getComponentName(), this);

	}

	/**
	 * Destroys the user context first, then the pool if still present, and clears the field so a
	 * second destroy skips the pool before the base class runs.
	 */
	public void destroy() {
		_userContext.destroy();
		if (_pool != null)
			_pool.destroy();
		_pool = null;
		super.destroy();
	}

	/**
	 * Same teardown as destroy(), with the wait flag passed through only to the base class.
	 */
	public void destroy(boolean wait) {
		_userContext.destroy();
		if (_pool != null)
			_pool.destroy();
		_pool = null;
		super.destroy(wait);
	}

	/**
	 * Process an RFA request message. The request is either sent to the
	 * corresponding connection or to a service handler.
	 * 
	 * @param reqMsg
	 *            Request message to process.
	 */
	public void processRequestMessage(RequestMessage reqMsg)
	{
		// Check for message tracing.
		if (_sessionImpl.getTraceItemMessages())
			Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, reqMsg
					.toString());
		
		// Each case casts the request to the type that its message type guarantees, then hands it
		// to one handler method. Unknown types fall to the default branch, which only logs.
		switch (reqMsg.getMessageType())
		{
			case Message.SUB_CLOSE_ALL_REQ_MSG:
				// Passing true makes the close-all also go out to every connection through the
				// user context.
				processSubCloseAllReqMsg((SubCloseAllReqMsg) reqMsg, true);
				break;

			case Message.SUB_CLOSE_REQ_MSG:
				processSubCloseReqMsg((SubCloseReqMsg) reqMsg);
				break;

			case Message.INTEREST_SPEC_OPEN_REQ_MSG:
				// The interest spec type picks the target: type 124 registers a post-error client,
				// 129 an OMM connection interest and 131 a connection-stats client. Any other type
				// is ignored here.
				int iSpecType = (((InterestSpecOpenReqMsg)reqMsg).getHandle().getInterestSpec().getInterestSpecType());
				if ( iSpecType == 124){
					_pubSuccessFailHandler.addPubErrorInterestClient((InterestSpecOpenReqMsg)reqMsg);
				}
				else if (iSpecType  == 129) {
					processOMMInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)reqMsg);
				}
				else if ( iSpecType  == 131)
				{
					// The connection handler is created on demand, so a stats client can register
					// even when no connection handler exists yet.
					if (_userContext.getConnectionHandler() == null)
					{
						_userContext.createConnectionHandler();
					}
					_userContext.getConnectionHandler().addOMMConnectionStatsInterestClient ((InterestSpecOpenReqMsg)reqMsg );
				}
				break;

			case Message.INTEREST_SPEC_CLOSE_REQ_MSG:
				// Close handles the same three interest spec types as open, dispatching to the
				// matching removal.
				HandleInt handle = ((InterestSpecCloseReqMsg) reqMsg).getHandle();
				iSpecType = handle.getInterestSpec().getInterestSpecType();
				if (iSpecType == 124){
					_pubSuccessFailHandler.removePubErrorClient(handle);
				}
				else if (iSpecType == 129){
					processOMMConnectionInterestSpecCloseReqMsg(handle);
				}
				else if ( iSpecType  == 131)
				{
					// Relies on the connection handler created when the matching stats interest
					// was opened.
					_userContext.getConnectionHandler().dropOMMConnectionStatsInterestClient(handle);
				}
				// The handle is marked inactive after every interest close, including types
				// matched by none of the branches above.
				handle.setInactive(true);
				break;

			case Message.SHUTDOWN_REQ_MSG:
				// The finally block sends the shutdown response even when destroy throws, so the
				// session always gets its reply.
				try
				{
					destroy();
				}
				finally
				{
					_sessionImpl.sendShutdownRespMsg((ShutdownReqMsg) reqMsg);
				}
				break;

			case Message.OMM_LOGIN_REGISTER_REQ_MSG:
				// Login registration is told whether the session has failover configured.
				_userContext.getLoginMsgProcessor().processLoginReqMsg((OMMSubReqMsg)reqMsg, _sessionImpl.hasFailover());
				break;

			case Message.OMM_LOGIN_REISSUE_REQ_MSG:
				_userContext.getLoginMsgProcessor().processLoginReissueMsg((OMMSubReqMsg)reqMsg);
				break;
				
			case Message.OMM_BATCH_SUB_REGISTER_REQ_MSG: 
				// Batch register, reissue, close and close-all each have a dedicated path that
				// expands or groups the batch's items.
				processBatchSubReqMsg ((OMMBatchSubReqMsg)reqMsg);
				break;
				
			case Message.OMM_BATCH_SUB_REISSUE_REQ_MSG: 
				processBatchSubReissueMsg ((OMMBatchSubReqMsg)reqMsg);
				break;
				
			case Message.OMM_BATCH_SUB_CLOSE_REQ_MSG: 
				processBatchSubCloseReqMsg ((OMMBatchSubCloseReqMsg)reqMsg);
				break;
				
			case Message.OMM_BATCH_SUB_CLOSE_ALL_REQ_MSG: 
				processBatchSubCloseAllReqMsg ((OMMBatchSubCloseAllReqMsg)reqMsg);
				break;

			// Single-item register creates and opens one watchlist entry, except directory
			// requests, which go to the service handler.
			case Message.OMM_SUB_REGISTER_REQ_MSG:
				processSubRegisterReqMsg((OMMSubReqMsg) reqMsg);
				break;

			case Message.OMM_ITEM_GENERIC_SUBMIT_MSG:
				processGenericSubmitMsg((OMMItemGenericSubmitMsg) reqMsg);
				break;

			case Message.OMM_ITEM_POST_SUBMIT_MSG:
				processPostSubmitMsg((OMMItemPostSubmitMsg) reqMsg);
				break;

			case Message.OMM_DIRECTORY_STREAM_GENERIC_MSG:
				// Directory-stream generic messages share the generic submit message type but are
				// routed to every service watchlist entry instead of an item entry.
				processSourceMirroringMsg((OMMItemGenericSubmitMsg) reqMsg);
				break;

			case Message.OMM_SUB_REISSUE_REQ_MSG:
				processSubReissueReqMsg((OMMSubReqMsg) reqMsg);
				break;

			default:
				// Unknown request types are logged with their enum name and otherwise dropped.
				Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, EnumToString
						.toString(reqMsg));
				break;
		}
	}

	/**
	 * Builds a market-price REQUEST carrying the symbol list's service name, whose payload is an
	 * element list with one ":ItemList" entry holding an array of the given names. Returns null
	 * when neither of the two low bits of the symbol list entry's data-stream request flags is
	 * set, and openSymListDataStreams then stops sending batches.
	 */
	OMMItemIntSpec createBatchRequestOMMMsg (List<String> nameList, RouteableWatchlistEntry wlEntry) {
		
    	OMMMsg itemListMsg = _pool.acquireMsg();
    	// Bit value 2 is tested before bit value 1, so when both are set the 9728 indication flags
    	// are used.
    	if ((((OMMConsSLWatchlistEntry)wlEntry).getSymListDataStreamReqFlags() & 2) != 0)
    	{
    		itemListMsg.setIndicationFlags(9728);
    	}
    	else if ((((OMMConsSLWatchlistEntry)wlEntry).getSymListDataStreamReqFlags() & 1) != 0)
    	{
    		itemListMsg.setIndicationFlags(9216);
    	}
    	else
    		return null;

		itemListMsg.setMsgType(OMMMsg.MsgType.REQUEST);
		itemListMsg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);

		// Only the service name is set; the item names travel in the payload, not in the attrib
		// info name.
		itemListMsg.setAttribInfo(((OMMSubReqMsg)wlEntry.getRequestMsg()).getServiceName(), null, (short) 1);

    	
    	OMMEncoder encoder = _pool.acquireEncoder();
    	
    	
    	//estimated the batch item request msg length
    	int batctListLen = 0;
    	String name;
    	Iterator iter = nameList.iterator();
    	while (iter.hasNext())
    	{
    	  name = (String) iter.next();
    	  batctListLen += (name.length()+1);
    	}
    	
    	int msgLength = 200+ batctListLen;
    	if (msgLength > 64000)
    		msgLength = 64000;
    	
    	// The encoder is sized with the estimate computed above.
    	encoder.initialize((short) 270, msgLength);
    	
    	encoder.encodeMsgInit(itemListMsg, (short) 128, 
    			(short) 133);
    	
    	encoder.encodeElementListInit(
    			8, (short)0, (short)0);
    	encoder.encodeElementEntryInit(
    			":ItemList", (short) 15);
    	
    	// The array is opened with the same string type that each entry is encoded with below.
    	encoder.encodeArrayInit((short) 17, 0);
    	iter = nameList.iterator();
    	while (iter.hasNext())
    	{
    	  name = (String) iter.next();
    	  encoder.encodeArrayEntryInit();
    	  encoder.encodeString(name, (short) 17);
    	}
    	
		// The two completions close the array and then the element list, innermost first,
		// mirroring the Init calls above.
		encoder.encodeAggregateComplete();  // complete encode array
		encoder.encodeAggregateComplete(); // complete encode element list

		   			
		// The encoded message is wrapped in a fresh interest spec so it can be set on the batch
		// handle.
		OMMMsg itemMsg = (OMMMsg)encoder.getEncodedObject();
		
		OMMItemIntSpec ompIntSpec = new OMMItemIntSpec();
		ompIntSpec.setMsg(itemMsg);

		return ompIntSpec;

	}

	/**
	 * Creates a batch handle for the symbol list entry and sends a batch
	 * request for the given item names.
	 * 
	 * @param nameList
	 *            List of item names
	 * @param wlEntry
	 *            Symbol list watchlist entry the items come from
	 * @param ommItemIntSpecArg
	 *            Interest spec holding the encoded batch request
	 */
	private void sendBatchRequestOMMMsg(List<String> nameList, 
			RouteableWatchlistEntry wlEntry, OMMItemIntSpec ommItemIntSpecArg )
	{
		// Frame 0 of the symbol list request's call stack supplies the response queue, client and
		// closure, so batch events reach the same client as the symbol list.
		CallStack.StackFrame frame = wlEntry.getRequestMsg().callStack()._stack.get(0);

        // The batch handle records the symbol list entry, which processBatchSubReqMsg later reads
        // to open the items as unsolicited.
        OMMSubHandleImpl handle = new OMMBatchSubHandleImpl((short) 6);
		handle.setEventSource(_eventSource);
		handle.setWantsCompletionEvents(this.wantsCompletionEvents());
		handle.setEventQueueInt(frame.getResponseQueue());
		handle.setClient(frame.getClient());
		handle.setClosure(frame.getClosure());
		
    	
    	handle.setInterestSpec(ommItemIntSpecArg);
    	((OMMBatchSubHandleImpl)handle).setSymbolListWatchEntry (wlEntry);
	    

		OMMBatchSubReqMsg req = new OMMBatchSubReqMsg(Message.OMM_BATCH_SUB_REGISTER_REQ_MSG,
						handle, (OMMMsgInt)ommItemIntSpecArg.getMsg(), _pool);
		// The name list may be a subList view of the cached list, so that list must not be
		// structurally changed while the request still refers to it.
		req.setItemNameList(nameList);

		// 0x2000 is ORed onto the batch request here, and processBatchSubReqMsg masks it back off
		// before building per-item requests.
		req.setIndicationFlags(req.getIndicationFlags() | 0x2000);
		// The request carries the register message type that processRequestMessage routes to
		// processBatchSubReqMsg.
		req.send(getRequestQueue(), frame._queue, frame.getClient(), frame.getClosure());
	}

    /**
     * Refreshes the symbol list's cached names from the event and sends them as batch requests of
     * 2500 names each. For example, 6100 names give totalRequests 2 and remainRequests 1100, so
     * the batches cover indexes 0 to 2500, 2500 to 5000 and 5000 to 6100. Exactly 5000 names give
     * two full batches and no remainder.
     */
    public void openSymListDataStreams(ItemEventMsg msg, RouteableWatchlistEntry symListwatchEntry)
    {
       
       OMMMsg itemListMsg = ((OMMItemEventMsg)msg).getMsg();
       List<String>  nameList = ((OMMConsSLWatchlistEntry) symListwatchEntry).updateCachedNameList(itemListMsg);
       // A null or empty name list sends nothing.
       if (nameList == null  || nameList.size() == 0)
             return;

       int reqListSize = nameList.size();
       
       int batchSize = 2500;
       
       int totalRequests = reqListSize / batchSize;
       int remainRequests = reqListSize % batchSize;
       
       List<String> subList = null; 
       OMMItemIntSpec ommItemIntSpec = null;
       if  (totalRequests > 0) {
             for (int i = 0; i < totalRequests;  i++) {
                 subList = nameList.subList(i*batchSize, (i+1)*batchSize);
                 
                	 ommItemIntSpec = createBatchRequestOMMMsg(subList, symListwatchEntry);
                 // A null spec stops all remaining batches, not just this one, since every batch
                 // reads the same flags.
                 if (ommItemIntSpec == null)
                	 return;
                 
            	 sendBatchRequestOMMMsg(subList, symListwatchEntry, ommItemIntSpec);
       		}
          }

      if  (remainRequests > 0) {   
    	  // With no full batch, for example 1100 names, the whole list goes out as a single
    	  // request.
    	  if (totalRequests >0)
              subList = nameList.subList(totalRequests*batchSize, (totalRequests*batchSize)+remainRequests);
          else
         	 subList = nameList;
         
         ommItemIntSpec = createBatchRequestOMMMsg(subList, symListwatchEntry);
         if (ommItemIntSpec == null)
        	 return;
            sendBatchRequestOMMMsg(subList, symListwatchEntry, ommItemIntSpec);
         }
     
    }
    
    /**
     * For model types other than 4, 5 and 1, a batch request is expanded into one single-item
     * request, stream handle and watchlist entry per name. Open messages are then collected into
     * prime item caches. The batch entry is opened only when at least one item produced an open
     * message; otherwise it is removed and its handle deactivated. Requests of those three model
     * types are ignored.
     */
    private void processBatchSubReqMsg(OMMBatchSubReqMsg batchReqMsg)
    {
          // if closed, just return w/o doing anything else
          if (!batchReqMsg.getHandle().isActive())
             return;

          short msgModelType = 0;
          HandleInt batchRequestHandle = null;
          batchReqMsg.setParentESH(this);
          
          batchRequestHandle = batchReqMsg.getHandle();
          msgModelType = batchReqMsg.getMsgModelType();
          if (msgModelType != 4 && msgModelType != 5 && msgModelType != 1)
          {
             List<String> nameList = batchReqMsg.getItemNameList();
              
             // An empty name list returns before any watchlist entry is made, so nothing needs
             // undoing.
             if (nameList == null  || nameList.isEmpty())
                   return;
              
              // create a watchlist entry for the batch request
	         OMMConsWatchlistEntry watchEntry = (OMMConsWatchlistEntry)serviceHandler().createWatchlistEntry(batchReqMsg, this);
	         // The batch entry is stored under the batch handle first, so the failure path at the
	         // end can remove it by that handle.
	         _watchlist.put(batchRequestHandle, watchEntry);
              
             LinkedList<PrimeItemCache> primeItemCacheList = new LinkedList<PrimeItemCache>();
              
             OMMMsg ommMsg = ((OMMItemIntSpec)  batchRequestHandle.getInterestSpec()).getMsg();
             
             // A batch message without attrib info borrows the one on its interest spec message.
             if (batchReqMsg.getAttribInfo() == null) {
            	 batchReqMsg.setAttribInfo(ommMsg.getAttribInfo());
             }

             //if batchReqMsg  name type is not UserName, make sure to set it. 
             // or else primeItemCache cannot be created
             if (batchReqMsg.getAttribInfo().getNameType() != 1)
            	 batchReqMsg.setAttribInfo((short)1);
             
             // One re-encoder is shared by every item in the loop; its pool is set before each
             // use.
             OMMMsgReEncoder  reEncoder = new OMMMsgReEncoder();
             
             // clear the 0x2000 indication set on the batch request
             int ommIndFlags = (batchReqMsg.getIndicationFlags()) & ~0x2000;
             
             // The 0x100 bit in the cleaned flags makes every item entry created below start
             // paused.
             boolean pausedAllWrap = ((ommIndFlags & 0x100) != 0); 
             
             // A non-null symbol list entry here means the batch came from openSymListDataStreams,
             // and items are then opened as unsolicited.
             RouteableWatchlistEntry requestedSymListEntry = (RouteableWatchlistEntry)((OMMBatchSubHandleImpl)batchRequestHandle).getSymbolListWatchEntry ();

               Iterator<String> iter = nameList.iterator();
               String iteratorName;
     	       while (iter.hasNext())
     	       {
     	         iteratorName =  iter.next();
                // create ommbatchsubreqmsg from support class 
                OMMSubReqMsg  batchSubToSingleReq = batchReqMsg.createPrimeReqMsg();
                // Each item request gets the batch flags with 0x2000 removed.
                batchSubToSingleReq.setIndicationFlags(ommIndFlags);

                // set the service name
                batchSubToSingleReq.setServiceName(batchReqMsg.getServiceName());
                 
                 // set the item name on attribinfo
                OMMAttribInfo   attribInfoCopy =  _pool.acquireCopy(batchReqMsg.getAttribInfo(), false);
                
                // The copied attrib info takes this loop's item name before being set on the
                // per-item request.
                attribInfoCopy.setName(iteratorName);
                
              	// set the attribinfo on the request msg
              	batchSubToSingleReq.setAttribInfo(attribInfoCopy);
              	
                 OMMMsg  streamRequestMsg =   ((OMMItemIntSpec)  batchRequestHandle.getInterestSpec()).getMsg();

              
                 reEncoder.setPool(_pool);
                
                 OMMEncoder encoder = _pool.acquireEncoder ();
                 // Re-encodes the batch's interest spec message with this item's name, the cleaned
                 // flags and the per-item request data, giving each stream its own request
                 // message.
                 OMMMsg newStreamMsg = reEncoder.reEncodeMsgWithNewItemNameAndIndication (
    									streamRequestMsg,
    									streamRequestMsg.getEncodedLength(),   	            					
    									streamRequestMsg.getMajorVersion(),
    									streamRequestMsg.getMinorVersion(), encoder, iteratorName, 0, ommIndFlags,
    									batchSubToSingleReq.getData() );


             HandleInt   origSubHandle = batchRequestHandle;
 
              OMMItemIntSpec newIntSpec = new OMMItemIntSpec();
              newIntSpec.setMsg(newStreamMsg);
          
             //create the new handle with reset InterestSpec
             OMMSubHandleImpl streamHandle = new OMMSubHandleImpl(msgModelType);
             streamHandle.setEventSource(batchReqMsg.getEventSource());
             streamHandle.setWantsCompletionEvents(origSubHandle.wantsCompletionEvent());
             streamHandle.setEventQueueInt((EventQueueInt) batchReqMsg.getHandle().getEventQueue());
             streamHandle.setClient(origSubHandle.getClient());
             streamHandle.setClosure(origSubHandle.getClosure());
             streamHandle.setInterestSpec(newIntSpec);
             
             // The 0x80 bit in the cleaned flags marks each item stream as private.
             if ((ommIndFlags & 0x80) != 0)
                 streamHandle.setAsPrivateStream(); 	
             
             
             // activate the new stream handle
             streamHandle.active();

               batchSubToSingleReq.setHandle(streamHandle);									
              // Clearing and then copying the batch call stack from frame 0 gives each item
              // request the same response route as the batch.
              batchSubToSingleReq.getCallStack().clear();
              batchSubToSingleReq.copyCallStack(batchReqMsg.callStack(), 0);
                
              // create a watchlist entry for this item  
              OpenReqMsg openReqMsg = null;
              RouteableWatchlistEntry entry = (OMMConsWatchlistEntry)serviceHandler()
                .createWatchlistEntry(batchSubToSingleReq, this);
                
              ((OMMConsWatchlistEntry)entry).setStatusNeedKey(true);
                // See if we need to set this new item stream off as pausedAll stream
                if (pausedAllWrap)
                	entry.setPaused();

                // record the watchlist entry on the request message
                batchSubToSingleReq.setSessionWLEntry(entry);
              
              // Item entries are keyed by their own stream handles, not by the batch handle.
              _watchlist.put((HandleInt)streamHandle, entry);

                if (requestedSymListEntry != null)
                	openReqMsg = entry.setUnsolicitedOpen();
                else
                	openReqMsg = entry.setOpen();
                // Only entries whose open returned a message are added to the prime cache list.
                if (openReqMsg != null)
                  primeItemCacheList.add(new PrimeItemCache(iteratorName, (OMMSubReqMsg)openReqMsg ));
                // The encoder acquired for this item is released at the end of each iteration.
                _pool.releaseEncoder(encoder);
            }
              
            if (!primeItemCacheList.isEmpty())
	        { 	
	               // The collected item caches travel on the batch message before the batch entry
	               // is opened.
	               batchReqMsg.setItemCacheList(primeItemCacheList);
	                
	               // set the service name
	                if (requestedSymListEntry != null) {
	                	// The service name is replaced with the symbol list's active service name
	                	// only when that service exists and is up.
	                	if (requestedSymListEntry._activeService != null && requestedSymListEntry._activeService.isServiceUp()) {
	                        batchReqMsg.setServiceName(requestedSymListEntry._activeService.getServiceName());
	                	}
	                }
	                
	          // open the batch watchlist entry
	          watchEntry.open();
	        }
            else
            {
               // no item stream was opened; remove the batch entry from the watchlist
               _watchlist.remove(watchEntry.getHandle());
               // No item produced an open message, so the batch entry is removed from both the map
               // and the watchlist and its handle is deactivated.
               watchEntry.removeFromWatchlist();
               watchEntry.getHandle().setInactive(true);
            }
         }
    }
    
	/**
	 * Reissues the items of a batch request and sends them as sub-batch
	 * requests, grouped by service group, connection and service name.
	 * 
	 * @param batchReqMsg
	 *            Batch Request message object we're processing
	 */
	private void processBatchSubReissueMsg(OMMBatchSubReqMsg batchReqMsg)
	{
		// An already closed batch handle makes the reissue a no-op.
		if (!batchReqMsg.getHandle().isActive())
			return;

		ServiceHandler serviceHandler = serviceHandler();
		// for model type 4, delegate to the ServiceHandler, don't process
		// here
		if (batchReqMsg.getMsgModelType() == RDMMsgTypes.DIRECTORY)
		{
			// Directory batch reissues register the handle as a service interest client and create
			// no watchlist entry.
			serviceHandler.addSvcInterestClient(batchReqMsg.getHandle(), batchReqMsg);
			return;
		}
		
       // create a watchlist entry for the batch request
        OMMConsWatchlistEntry watchEntry = (OMMConsWatchlistEntry)serviceHandler().createWatchlistEntry(batchReqMsg, this);
        // A new batch entry is stored under the batch handle and is kept only if at least one
        // sub-batch is sent below.
        _watchlist.put(batchReqMsg.getHandle(), watchEntry);
		
		// Handles are grouped by service group, then by active connection, then by service name,
		// and each leaf list becomes one sub-batch request. For example, two items on connection A
		// for service X and one on connection B for X produce two sub-batches.
		Map<SvcGroup, Map<ConnectionImpl, Map<String, List<Handle>>>> subBatchGrouping = new HashMap <SvcGroup, Map<ConnectionImpl, Map<String, List<Handle>>>> () ;
		Map<ConnectionImpl, Map<String, List<Handle>>> connectionBatchGrouping;
		Map<String, List<Handle>> serviceBatchGrouping;
		OMMBatchSubReqMsg  om;
        boolean subBatchRequestBeingSent = false;
      
    	
		// group the reissued item handles by service group, connection and
		// service name
		List<Handle> handleList = batchReqMsg.getHandleList();
		Iterator<Handle> iter = handleList.iterator();
		OpenReqMsg itemRequestMsg;
		SvcGroup group;
		ConnectionImpl connection;
		String svcName;
        Handle streamHandle;
        
		while (iter.hasNext())
		{
			streamHandle = iter.next();

			// Handles with no watchlist entry are skipped.
			WatchlistEntry wlEntry = _watchlist.get(streamHandle);

			// try to get the open stream entry for this msg in watchlist
			if (wlEntry == null)
				continue;

			// Entries whose reissue returns null are skipped; false is passed as the second
			// reissue argument, where single-item reissue passes true.
			if ((itemRequestMsg = ((RouteableWatchlistEntry) wlEntry).reissue(
					batchReqMsg, false)) == null)
				continue;

			group = ((RouteableWatchlistEntry) wlEntry).getSvcGroup();
			connection = ((RouteableWatchlistEntry) wlEntry).getActiveConnection();
			// The grouping uses the service name of the reissue message, which may differ from the
			// name in the batch request.
			svcName = itemRequestMsg.getServiceName();
			if (subBatchGrouping.containsKey(group))
				connectionBatchGrouping = subBatchGrouping.get(group);
			else
			{
				connectionBatchGrouping = new HashMap<ConnectionImpl, Map<String, List<Handle>>>();
				subBatchGrouping.put(group, connectionBatchGrouping);
			}
			if (connectionBatchGrouping.containsKey(connection))
				serviceBatchGrouping = connectionBatchGrouping
						.get(connection);
			else
			{
				serviceBatchGrouping = new HashMap<String, List<Handle>>();
				connectionBatchGrouping.put(connection, serviceBatchGrouping);
			}
			List<Handle> itemRequestList;
			if (serviceBatchGrouping.containsKey(svcName))
				itemRequestList = serviceBatchGrouping.get(svcName);
			else
			{
				itemRequestList = new ArrayList<Handle>();
				serviceBatchGrouping.put(svcName, itemRequestList);
			}
			// The stored handle is the one on the returned reissue message.
			itemRequestList.add(itemRequestMsg.getHandle());
	
		}

		// now iterate through the session batch grouping, send out session
		// batch msg
		 Iterator<SvcGroup> iterA = subBatchGrouping.keySet()
	                .iterator();
		 Iterator<ConnectionImpl> iterB;
		 ConnectionImpl conn;
		 Iterator<String> iterC;
		 List<Handle> batchReqList;
		
         while (iterA.hasNext())
	    {
	        group = iterA.next();
	        connectionBatchGrouping = subBatchGrouping
	                .get(group);
	        iterB = connectionBatchGrouping.keySet().iterator();
	        while (iterB.hasNext())
	        {
	            conn = iterB.next();
	            // need to go through another Map Level based on service name
	            serviceBatchGrouping = connectionBatchGrouping
	                    .get(conn);
	            iterC = serviceBatchGrouping.keySet()
		                    .iterator();
		           
		        while (iterC.hasNext())
	            {
	            	svcName = iterC.next();
	                batchReqList = serviceBatchGrouping
	                        .get(svcName);
	                
	                // Each clone carries one service name and its handle list, and goes to that
	                // connection's request queue with its response queue, the group and the batch
	                // entry.
	                om = batchReqMsg.cloneForSubBatchRequest(true);
	                 om.setServiceName(svcName);
	                om.setHandleList(batchReqList);
	                
	                // send out to the connection's request queue
	                om.send(conn.requestQueue(), group.
	                		_sessionImpl.responseQueueForConnection(conn), group, watchEntry );
	                subBatchRequestBeingSent = true;
	            }
	
	        }
	    }
         
        // When every handle was skipped, the batch entry is removed and its handle deactivated, as
        // in processBatchSubReqMsg.
        if (!subBatchRequestBeingSent ) {
        	_watchlist.remove(watchEntry.getHandle());
        	watchEntry.removeFromWatchlist();
        	watchEntry.getHandle().setInactive(true);
        }

	}

    /**
     * Sends a generic message on the active stream of the item.
     * 
     * @param submitMsg Generic submit message we're processing
     */
	protected void processGenericSubmitMsg(OMMItemGenericSubmitMsg submitMsg) {
		// Each failed check reports an error text to clients and returns: missing entry, item
		// state other than 2, missing connection, then a final message.
		try {
			HandleInt handle = submitMsg.getStreamHandle();
			WatchlistEntry entry = _watchlist.get(handle);
			 
			ConnectionImpl conn;


			if (entry == null) {
				_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Item does not exist.");
				return;
			}
			
			// Item state 2 is the only state in which a generic message may be sent on the stream.
			if ( ((OMMConsWatchlistEntry)entry)._itemState != 2 ) {
				_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Item Stream has not been established.");
				return;
			}
			
             // The connection is checked before the message's final flag; both failures report the
             // same text.
             conn = entry.getActiveConnection();
             if (conn == null)
            {
            	_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Connection does not exist.");
            }
            else if (submitMsg.getMsg().isFinal())
            {
            	_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Connection does not exist.");
            }
            else
            {
            	// Check if we are posting real message to active stream. If not, we need
            	// to set the posting message to real active stream handle
            	if (entry.getActiveHandle() != handle)
            	{
            		// The submit is retargeted to the entry's active handle when the caller's
            		// handle is not the one on the wire.
            		submitMsg.setStreamHandle(entry.getActiveHandle());
            	}
    			if(_sessionImpl.getTraceItemMessages())
    				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, submitMsg);
                             
    			// Sent with the connection's request queue and its response queue, with this
    			// handler as the client.
    			submitMsg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);    			
            }
            
		} catch (Exception ex) {
			// Any exception along the way is reported to clients as a send failure, not rethrown.
			_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Message could not be sent to connection.");
		} 
	}
	
	/**
	 * Sends a directory-stream generic message on the first connection listed for the service
	 * watchlist entry of its handle. Final messages are rejected before the lookup; a missing
	 * entry or an empty connection list is reported to clients.
	 */
	protected void processSourceMirroringMsg(OMMItemGenericSubmitMsg submitMsg) {
		
		if (submitMsg.getMsg().isFinal())
		{
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Connection does not exist.");
    		return;
		}
		HandleInt streamHandle = submitMsg.getStreamHandle();
		OMMDirWatchlistEntry svcEntry = serviceHandler()
				.getWatchlistEntry(streamHandle);
		if (svcEntry == null)
		{
			_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Item does not exist.");
			return;
		}
		
		// The loop breaks after the first send, so sentCount ends as 0 or 1.
		int sentCount = 0;
		for (ConnectionImpl connImpl : svcEntry._connections)
		{
			if(_sessionImpl.getTraceItemMessages())
				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, submitMsg);
            submitMsg.send(connImpl.requestQueue(), _sessionImpl.responseQueueForConnection(connImpl),this,null);
            sentCount++;
            // send only to the first connection
            if (sentCount == 1)
            	break;
		}
		if (sentCount == 0)
        {
			_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(submitMsg, "Connection does not exist.");
        }
	}

	/**
	 * Synchronized lookup of the route for a concrete service name, passing 16384L as the second
	 * argument.
	 */
	protected synchronized ConnectionImpl getConnection(String svcName)
	{
		return  serviceHandler().getRouteForConcreteService(svcName, 16384L);
	}
	
	
	/**
	 * Notifies clients with the current _errorText, the text processPostSubmitMsg last set.
	 */
	public void  sendErrorMsg(PubRequestMessage reqMsg, Status.StatusCode statusCode, String text) {
			_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(reqMsg, _errorText);	
	}

	public void sendErrorMsg(OMMCmdErrorPubEventMsg errorMsg)
	{
			// Command-error events are passed straight to the success/fail handler's response
			// sender.
			_pubSuccessFailHandler.sendPubRespMsgs(errorMsg);
	}

	/**
	 * Publish responses are not delivered from this consumer handler.
	 */
	public void sendPubRespMsg(PubRequestMessage reqMsg, Status.StatusCode statusCode, String errText, InterestSpecOpenReqMsg pubErrReqMsg, boolean done) {
		//do nothing here
	}
	public void sendPubRespMsg(ResponseMessage respMsg, InterestSpecOpenReqMsg pubErrReqMsg) {
		//do nothing here
		
	}
	/**
	 * Every connection handle is reported as wanting publish responses.
	 */
	public boolean wantsPubRespMsgs(HandleInt connectionHandle)
	{
		return true;
	}

	/**
	 * The switch has only a default branch, so every event ends in a RuntimeException that names
	 * its type. The event is cast to ResponseMessage first and traced when item tracing is on.
	 */
	public void processEvent(Event event)
	{
		ResponseMessage response = (ResponseMessage)event;
		if(_sessionImpl.getTraceItemMessages())
			Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, response
					.toString());  
		switch(event.getType())
		{
			default:
				String eventName = EnumToString.toString(event);
				String errMsg = SessionKeys.INVALID_EVENT_TYPE.format(eventName, event.getType());
				throw new RuntimeException(errMsg);
		}
	}

	/**
	 * Registers interest for an item by creating and opening a watchlist
	 * entry for it.
	 * 
	 * @param reqMsg
	 *            Request message object we're processing.
	 */
	private void processSubRegisterReqMsg(OMMSubReqMsg reqMsg)
	{
		// if closed, just return w/o doing anything else
		if (!reqMsg.getHandle().isActive())
			return;

		// Directory requests become service interest clients; every other model gets a watchlist
		// entry that is stored under the request handle and then opened.
		ServiceHandler serviceHandler = serviceHandler();

		// for model type 4, delegate to the ServiceHandler, don't process
		// here
		if (reqMsg.getMsgModelType() == RDMMsgTypes.DIRECTORY)
		{
			serviceHandler.addSvcInterestClient(reqMsg.getHandle(), reqMsg);
			return;
		}

		// create a watchlist entry for this item
		WatchlistEntry watchEntry = serviceHandler.createWatchlistEntry(reqMsg, this);
		_watchlist.put(reqMsg.getHandle(), watchEntry);
		watchEntry.open();
	}

	/**
	 * Reissue a new or modify the existing paramaeter of a request.
	 * 
	 * @param reqMsg
	 *            Request message object we're processing.
	 */
	private void processSubReissueReqMsg(OMMSubReqMsg reqMsg)
	{
		// if closed, just return w/o doing anything else
		if (!reqMsg.getHandle().isActive())
			return;

		// Directory reissues go to the service handler; other models reissue their existing entry.
		ServiceHandler serviceHandler = serviceHandler();

		// for model type 4, delegate to the ServiceHandler, don't process
		// here
		if (reqMsg.getMsgModelType() == RDMMsgTypes.DIRECTORY)
		{
			serviceHandler.addSvcInterestClient(reqMsg.getHandle(), reqMsg);
			return;
		}

		// A reissue for a handle with no watchlist entry is silently dropped.
		WatchlistEntry watchEntry = _watchlist.get(reqMsg
				.getHandle());

		// we should have a watchlist entry, return if we do not
		if (watchEntry == null)
			return;

		((RouteableWatchlistEntry)watchEntry).reissue(reqMsg, true);
	}

	/**
	 * Close all active watchlist entries
	 */
   public void processSubCloseAllReqMsg(SubCloseAllReqMsg reqMsg, boolean needSent2Conn)
   {
      WatchlistEntry watchEntry;
      
      // Only entries whose handle is still active are closed; inactive ones are simply dropped by
      // the clear at the end.
      Iterator<HandleInt> iter = _watchlist.keySet().iterator();
      while(iter.hasNext())
      {
          watchEntry = _watchlist.get(iter.next());
              if (((SubHandleImpl) watchEntry.getHandle()).active())
              {
                  watchEntry.close();
              }
      }
      // After the entries are closed, the unsubscribe-all hook runs and then the connection-stats
      // clients are dropped; the drop needs a connection handler to exist.
      processUnsubscribeAllHandled();

      // tell connection handler to drop the OMMConnectionStatsCleints
      _userContext.getConnectionHandler().dropAllOMMConnectionStatsInterestClient();
      
      // close session entries
      if(needSent2Conn == true){
    	  // needSent2Conn false closes everything locally without telling the connections.
    	  _userContext.sendToAllConnections(reqMsg);
      }
      
    	// clear OMM login status before we clear the watchlist
      _userContext.connectionLoginStateClear(); 
      // remove all references from the Watchlist
      _watchlist.clear();
   }
   
   
   /**
	 * reissue every active watchlist entry
	 * 
	 */
	public void processReissueAllReqMsg(int nLoginReissueFlags)
	{
		// Each active entry is reissued with a clone of its own request that carries the login
		// reissue flags; inactive entries are left alone.
		RouteableWatchlistEntry watchEntry;
		OMMSubReqMsg reissueMsg;
		for (Iterator<WatchlistEntry> iter = _watchlist.values()
				.iterator(); iter.hasNext();)
		{
			watchEntry = (RouteableWatchlistEntry) iter.next();
			if (((SubHandleImpl) ((WatchlistEntry) watchEntry).getHandle()).active())
			{
				reissueMsg = ((OMMSubReqMsg) (watchEntry.getRequestMsg())).createReissueClone(nLoginReissueFlags);
				watchEntry.reissue(reissueMsg, true);
			}
		}
	}

	/**
	 * Reissues active items according to what their connection supports. Connections with neither
	 * pause kind are skipped, connections with plain but no optimized pause are reissued normally,
	 * and all others, including entries with no connection, use optimized reissue. Each RSSL
	 * connection then gets either an optimized pause-all or resume-all message, or, with only
	 * plain support, a login-paused flag update and an optional credentials update.
	 */
	public void processOptimizedReissueAllReqMsg(OMMSubReqMsg oRequestMsg, int nLoginReissueFlags,  Iterator<ConnectionImpl> iter, boolean sub)
	{
		RouteableWatchlistEntry watchEntry = null;
		Iterator<WatchlistEntry> itemIter = _watchlist.values().iterator();

		OMMSubReqMsg reissueMsg;
		
		while (itemIter.hasNext())
		{
			watchEntry = (RouteableWatchlistEntry) itemIter.next();

			// The reissue clone is built before the support checks, even for entries that end up
			// skipped.
			if (((SubHandleImpl) ((WatchlistEntry) watchEntry).getHandle()).active())
			{
				reissueMsg = ((OMMSubReqMsg) (watchEntry.getRequestMsg())).createReissueClone(nLoginReissueFlags);
				if (watchEntry.getActiveConnection() != null && watchEntry.getActiveConnection().getSupportOptimizedPauseResume() == 0 && 
		    			watchEntry.getActiveConnection().getSupportPauseResume() == 0)
		    		continue;

				else if (watchEntry.getActiveConnection() != null && watchEntry.getActiveConnection().getSupportOptimizedPauseResume() == 0)
					watchEntry.reissue(reissueMsg, true);
				else
					watchEntry.reissueOptimizedPAR(reissueMsg);
				
			}
		}
    	
		// One pause-all handle with model type 1 and the request's interest spec is shared by
		// every message sent below.
		OMMSubHandleImpl  pauseAllHandle = new OMMSubHandleImpl((short) 1);
		pauseAllHandle.setInterestSpec(oRequestMsg.getHandle().getInterestSpec());
		
		int nMsgTypeInt;		
    	// Only flags exactly equal to 256 choose pause-all. For example, 257 carries extra bits
    	// and therefore selects resume-all.
    	if (oRequestMsg.getIndicationFlags() == 256)
    	{
    		nMsgTypeInt = Message.OMM_OPTIMIZED_PAUSEALL_REQ_MSG;
    	}
    	else
    	{
    		nMsgTypeInt = Message.OMM_OPTIMIZED_RESUMEALL_REQ_MSG;
    	}
    	
		while (iter.hasNext())
		{
			ConnectionImpl c = iter.next();
			// Connections that are not RSSL connections receive nothing.
			if (!(c instanceof RSSLConnection))
				continue;
			
			if (((RSSLConnection)c).getSupportOptimizedPauseResume() == 0)
			{
				// connection supports only plain pause/resume
				if (((RSSLConnection)c).getSupportPauseResume() != 0)
		    	{
					// On a connection with only plain pause/resume support, 6207 sets the
					// login-all-paused flag and 6208 clears it.
					if (nMsgTypeInt == Message.OMM_OPTIMIZED_PAUSEALL_REQ_MSG)
						((RSSLConnection)c).setLoginAllPaused(true);
					else
						((RSSLConnection)c).setLoginAllPaused(false);
		    	}
				
				// The credentials update goes only when sub is true and the connection is
				// connected; the connection is skipped either way after this block.
				if (sub && c.isConnected())
				{
					OMMSubReqMsg subMsg;
					subMsg = (OMMSubReqMsg) oRequestMsg.clone();
					subMsg.overrideMessageType(Message.OMM_UPDATE_LOGIN_CREDENTIALS);
				    // watchEntry here is the last entry visited above, or null when the watchlist
				    // is empty.
				    subMsg.send(c.requestQueue(), (EventQueueImpl) pauseAllHandle.getEventQueue(), this, watchEntry);
				}
				continue;
			}

			// Connections with optimized support get a login-model message built from the
			// request's flags, attrib info, priority and service name.
			OMMSubOptimizedPauseAllReqMsg pa = new OMMSubOptimizedPauseAllReqMsg(nMsgTypeInt, pauseAllHandle, _pool);
			pa.setHandle(pauseAllHandle);
			pa.setMsgModelType(RDMMsgTypes.LOGIN);		
			pa.setIndicationFlags(oRequestMsg.getIndicationFlags());
			pa.setAttribInfo(oRequestMsg.getAttribInfo());
			pa.setPriority(oRequestMsg.getPriority());
			pa.setServiceName(oRequestMsg.getServiceName());
			pa.send(c.requestQueue(), (EventQueueImpl) pauseAllHandle.getEventQueue(), this, watchEntry);                                                      
		}
	}

	/**
	 * Scans every watchlist entry, whatever its connection, and returns on the first paused one;
	 * an empty watchlist gives false.
	 */
	public boolean isAnyItemPaused(Iterator<ConnectionImpl> iter)
	{	
		RouteableWatchlistEntry watchEntry = null;
		Iterator<WatchlistEntry> itemIter = _watchlist.values().iterator(); 
		
		while(itemIter.hasNext())
		{ 
			watchEntry = (RouteableWatchlistEntry)itemIter.next();
			if (watchEntry.isPaused())
			{	
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false on the first unpaused entry; an empty watchlist gives true.
	 */
	public boolean areAllItemsPaused(Iterator<ConnectionImpl> iter)
	{	
		RouteableWatchlistEntry watchEntry = null;
		Iterator<WatchlistEntry> itemIter = _watchlist.values().iterator(); 
		
		while (itemIter.hasNext())
		{ 
			watchEntry = (RouteableWatchlistEntry)itemIter.next();
			if (!watchEntry.isPaused())
			{	
				return false;
			}
		}
		return true;
	}
	
	/**
	 * close the provided handle if found in the watchlist. Otherwise, ignore
	 * request.
	 * 
	 * @param closeHandleMsg
	 *            Request message object we're processing.
	 */
	public void processSubCloseReqMsg(SubCloseReqMsg closeHandleMsg)
	{
		// Three cases: a login handle logs out, a service interest handle is dropped from the
		// service handler, and any other handle closes its watchlist entry.
		HandleInt handle = (HandleInt) closeHandleMsg.getHandle();
		WatchlistEntry watchEntry;
		ServiceHandler serviceHandler = serviceHandler();
		
		// login handle: log out
		if (_userContext.isLoginHandle(handle))
		{
			// Logging out leaves the watchlist untouched; only the handle is marked inactive.
			_userContext.logout();

			// mark the handle as inactive
			handle.setInactive(true);
		}
		// if there is any session svcinfo handle for this handle, dispose of
		// this
		else if (((OMMServiceHandler) serviceHandler).hasSvcInterestClient(handle))
		{
			serviceHandler.dropSvcInterestClient(handle, closeHandleMsg);
			// mark the handle as inactive
			handle.setInactive(true);
		}
		else
		{
			watchEntry = _watchlist.get(handle);

			if (watchEntry == null)
			{
				// do not bother to do anything. Presuming user is closing a
				// handle they've already closed
				return;
			}

			// The entry is closed locally before anything is sent, and is removed from the map
			// whether or not a connection exists.
			watchEntry.close();
			if (watchEntry.getActiveConnection() != null)
			{
				// The close message is retargeted to the entry's active handle before it is sent
				// on that connection.
				if (watchEntry.getActiveHandle() != null)
					closeHandleMsg.setHandle(watchEntry.getActiveHandle());

				
				// No response queue, client or closure is passed, so no reply is routed back for
				// the close.
				closeHandleMsg.send(watchEntry.getActiveConnection().requestQueue(), null, null, null);
			}
			
			// remove from watchlist...
			_watchlist.remove(handle);
		}
	}
	
	/**
	 * Closes each handle like processSubCloseReqMsg but groups the wire closes by connection. For
	 * example, three handles on connection A and one on connection B yield two cloned close
	 * messages. Service interest handles are dropped one by one with a new SubCloseReqMsg.
	 */
	public void processBatchSubCloseReqMsg(OMMBatchSubCloseReqMsg closeHandleMsg)
	{
		List <Handle> closeHandleList = closeHandleMsg.getHandleList();
		
		
		WatchlistEntry watchEntry;
		Map<ConnectionImpl, List<Handle>> subCloseGrouping = new HashMap <ConnectionImpl, List<Handle>> ();
		List<Handle> subCloseList;
		ConnectionImpl conn;
		Iterator <Handle> iter = closeHandleList.iterator();
		
		HandleInt handle;
		
		while (iter.hasNext()){
			handle = (HandleInt) iter.next();
			// if there is any session svcinfo handle for this handle, dispose of this
			if (((OMMServiceHandler)serviceHandler()).hasSvcInterestClient(handle)) {
				ServiceHandler serviceHandler = serviceHandler(); 
				
				serviceHandler.dropSvcInterestClient(handle, new SubCloseReqMsg (handle));
				// mark the handle as inactive
				handle.setInactive(true);
			}
			else {
				watchEntry = _watchlist.get(handle);
				
				// Handles that are already gone from the watchlist are skipped.
				if (watchEntry == null) {
					// do not bother to do anything.  Presuming user is closing a handle they've already closed  
					continue;
				}
				
				watchEntry.close();
				if ((conn = watchEntry.getActiveConnection()) != null) {
					 
					// The active handle, when present, is the one sent to the connection, as in
					// the single close.
					HandleInt sendHandle = handle;
		            if (watchEntry.getActiveHandle() != null)
		            	sendHandle = watchEntry.getActiveHandle();

		            if (!subCloseGrouping.containsKey(conn))
		            	{
		            		subCloseList = new ArrayList<Handle>();
		            		subCloseGrouping.put(conn, subCloseList);
		            	}
		            	else
		            	{
		            		subCloseList = subCloseGrouping.get(conn);
		            	}
	                subCloseList.add(sendHandle);
				
				}
				// remove from watchlist...
				_watchlist.remove(handle);
			}
		}
		Iterator <ConnectionImpl> iter1 = subCloseGrouping.keySet().iterator();
		while (iter1.hasNext()) {
			conn = iter1.next();

			// Each connection receives one clone listing only its own handles.
			closeHandleMsg.cloneForSubBatchRequest(subCloseGrouping.get(conn)).send(conn.requestQueue(), null, null, null);
		}
		
	}
	
	
	 /*
	     * Close all batch items except the login handle.
	     * 
	     * @param reqMsg Request message object we're processing.
	     */
	public void processBatchSubCloseAllReqMsg(OMMBatchSubCloseAllReqMsg reqMsg)
	{
		WatchlistEntry watchEntry;
		HandleInt handle;
		// Active non-login entries are closed; login handles are skipped by the close loop but
		// still leave the map when it is cleared below.
		Iterator<HandleInt> iter = _watchlist.keySet().iterator();
		while(iter.hasNext())
		{
			handle = iter.next();
			if (_userContext.isLoginHandle(handle))
				continue;

			watchEntry = _watchlist.get(handle);
				if (((SubHandleImpl) handle).active())
				{
					watchEntry.close();
				}
		}
		// Unlike processSubCloseAllReqMsg, the close is always sent to every connection and login
		// state is not cleared.
		processUnsubscribeAllHandled();
      
		// tell connection handler to drop the OMMConnectionStatsCleints
		_userContext.getConnectionHandler().dropAllOMMConnectionStatsInterestClient();

		// close session entries
		_userContext.sendToAllConnections(reqMsg);
		// remove all references from the Watchlist
		_watchlist.clear();
	}

	public int  getHandleCount() 
	{
	// Watchlist entries are added to the base class's handle count.
	return super.getHandleCount() + _watchlist.size(); 
	}
	
	/**
	 * Gets and returns a set of all handles currently in the watchlist.
	 * 
	 * @return set of handles
	 */
	public Set<HandleInt> getHandles()
	{
		// This is the live key set of the watchlist, so later changes show through and removing a
		// key removes its entry.
		return _watchlist.keySet();
	}

	public String getPrincipalString()
	{
		// The principal string is the user context's string form.
		return _userContext.toString();
	}

	/**
	 * @see com.selnono.rfa.internal.session.omm.OMMLoginClientEventSourceHandler#IsLoginCredentialsUpdated()
	 */
	public boolean IsLoginCredentialsUpdated()
	{
		return _userContext.IsLoginCredentialsUpdated();
	}

	/**
	 * @see com.selnono.rfa.internal.session.omm.OMMLoginClientEventSourceHandler#IsMainLoginCredentialsValid()
	 */
	public boolean IsMainLoginCredentialsValid()
	{
		return _userContext.IsMainLoginCredentialsValid();
	}

	/**
	 * @see com.selnono.rfa.internal.session.omm.OMMLoginClientEventSourceHandler#getUpdatedUserName()
	 */
	public String getUpdatedUserName()
	{
		return _userContext.getUpdatedUserName();
	}


	public OMMUserConnectionHandler connectionHandler()
	{
		return _userContext.getConnectionHandler();
	}

	public ServiceHandler serviceHandler()
	{
		// The cast holds for handlers made by createConnectionHandler, which builds an
		// OMMUserSvcConnectionHandler.
		return ((OMMUserSvcConnectionHandler) connectionHandler()).getServiceHandler();
	}
	
	public synchronized  String [] getConnections(){
		// With no connection handler the result is an empty array.
		if (connectionHandler() == null){
			return new String[0];
		}
		else{
			int i = 0;
			  
			// The array is sized from the connection list and filled with MBean object names from
			// the connection iterator list.
			String [] conn = new String[connectionHandler().getConnectionList().size()];

			for (Iterator iter = connectionHandler().getConnectionIterList();iter.hasNext();){
				ConnectionImpl  cImpl = (ConnectionImpl)iter.next();
		        conn[i++] = cImpl.getMBeanObjectName();
			}
			return conn;
		}
	}
	
	public String [] getOMMServices(){
		// Service names and service infos both come from the service handler.
		return serviceHandler().getServices();
	}
	public String [] getOMMServiceInfos(){
		return serviceHandler().getServiceInfos();
	}
	public String getUserName(){
		return this._userContext.getUserName();
	}
	public String getAppId(){
		return this._userContext.getAppId();
	}
	public String getPosition(){
		return this._userContext.getPosition();
	}
	public String getNameType(){
		return this._userContext.getNameType();
	}

	public OMMPool getPool() {
		return _pool;
	}

	public OMMUserConnectionHandler createConnectionHandler() {
		// Builds the handler type that serviceHandler's cast expects, bound to this session.
		return  new OMMUserSvcConnectionHandler(_sessionImpl);	
	}
	
	/**
	 * Publish messages are not sent from this consumer handler.
	 */
	public void send(PubRequestMessage message) {
	}
	
    /*
     * Posting support
     */
   public void initializePostingSupport()
   {
   	// The null check keeps repeated calls from recreating the bundled messages or the pool of 10.
   	if (_rfaSessionPostSubmitMsgPool == null)
   	{
   		((OMMPoolInt)_pool).createBundledMessages();
   		_rfaSessionPostSubmitMsgPool = new SinglePool(10, "OMMCons-rfaPostSubmitMsgPool");
   	}
   }

    /**
     * Validates a post in two modes: an item-stream post needs an established watchlist entry, and
     * a login-stream post takes its service from the message attrib info. Both then reject service
     * groups, unknown or down services, and services with no posting list. Finally it picks a
     * posting service and sends on its connection. Each error path notifies clients with
     * _errorText and releases the message.
     */
    public void processPostSubmitMsg(OMMItemPostSubmitMsg postSubmitMsg_)
    {
    	HandleInt streamHandle = postSubmitMsg_.getStreamHandle();
    	RouteableWatchlistEntry streamEntry = null;
    	String fullSvcName = null;
    	// A post without _bUseLoginStream is a stream post and must match an item in the
    	// watchlist.
    	boolean streamPostingNotAvailable = !postSubmitMsg_._bUseLoginStream;
    	
    	// Cleared so text from an earlier post cannot leak into this one.
    	_errorText = null;
    	
        // Check for stream attributes
        if (!streamHandle.isActive())
        {
            // An inactive stream handle is rejected before either mode is checked.
            _errorText = SessionKeys.POST_HAS_INACTIVE_HANDLE.format(); 
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
    		postSubmitMsg_.release();
	        return;
        }
        
    	if ( streamPostingNotAvailable )
    	{
  
    		streamEntry = (RouteableWatchlistEntry) _watchlist.get(postSubmitMsg_.getStreamHandle());
    		if( streamEntry == null )
    		{
    			// The item name from the post message is used only in the item-not-found error
    			// text.
    			String itemName = h_getItemName(postSubmitMsg_);
    			if( itemName == null )
    			{
    				_errorText = SessionKeys.EMPTY_ITEM_DOES_NOT_EXIST.format(); 
    			}
    			else
    			{
    				_errorText = SessionKeys.ITEM_DOES_NOT_EXIST.format(itemName); 
    			}
    		}
    		else if( streamEntry._itemState != 2 )
    		{
    		 // Item state 2 is required; any other state reports the stream as pending, using the
    		 // request's item name.
    		 _errorText = SessionKeys.ITEM_STREAM_PENDING.format(((OMMSubReqMsg)streamEntry.getRequestMsg()).getItemName());         
    		}
    		
    		if (_errorText != null)
    		{
    			_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
    			postSubmitMsg_.release();
    			return;
    		}

    		// Falls back to a lookup by service ID when the request has no service name; with no
    		// name and an ID of 0 or less, the name stays null.
    		fullSvcName = ((OMMSubReqMsg)streamEntry.getRequestMsg()).getServiceName();
    		if( fullSvcName == null )
    		{
    			int serviceId = ((OMMSubReqMsg)streamEntry.getRequestMsg()).getServiceID();
    			if( serviceId > 0 )
    			{
    				fullSvcName = serviceHandler().getServiceName( serviceId);
    			}
    		}
    	}
    	else
    	{
    		// With neither the service-name nor the service-ID flag on the attrib info, the name
    		// stays null.
    		OMMAttribInfoInt attribInfo = (OMMAttribInfoInt) postSubmitMsg_._ommMsg
    				.getAttribInfo();

    		// get Service Name...AttribInfo will have either the service Name or the
    		// service ID
    		// We want to find the service name...
    		if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME)
    				|| attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID))
    		{
    			// If we have a ServiceID, we have to find the
    			// name to correspond with it.
    			int id = attribInfo.getServiceId();
    			// A positive ID must map to a known name; otherwise the post fails here with the
    			// ID in the error text.
    			if (id > 0)
    			{
    				fullSvcName = serviceHandler().getServiceNameFromIDMap(id);
    				if (fullSvcName == null)
    				{
    					_errorText = SessionKeys.SERVICE_NAME_DOES_NOT_EXIST_FOR_SERVICEID
    								.format(id);
    		    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
    		    		postSubmitMsg_.release();
    					return;
    				}
    			} else {
					// An ID of 0 or less falls back to the message's own service name.
					fullSvcName = ((OMMMsgInt) postSubmitMsg_._ommMsg).getServiceName();
				}
    		} 
    			
    	}

    	// Posting needs a concrete service, so a service group name is rejected.
    	if (_sessionImpl.isGroup(fullSvcName))
		{
			_errorText = SessionKeys.CANNOT_POST_TO_SERVICE_GROUP
						.format(fullSvcName);
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
    		postSubmitMsg_.release();
			return;
		}
		
        // get Service 
        OMMSvcInfoAggregate svcInfoAgg = (OMMSvcInfoAggregate)serviceHandler()
                                                                  .getServiceInfoAggregate(fullSvcName);
        
        // report error if no service
        if( null == svcInfoAgg ) // no service name representation in the directory
		{
			_errorText = SessionKeys.NO_CONT_CONNECTION_OR_SERVICE_UNAVAILABLE
						.format(fullSvcName);
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
			postSubmitMsg_.release();
			return;
		}

		// report error if service is not up
		if (!svcInfoAgg.isServiceUp())
		{
			_errorText = SessionKeys.SERVICE_DOWN.format(fullSvcName);
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
			postSubmitMsg_.release();
			return;
		}
		
        // A service that has no posting list is reported like a missing service.
        if( null == svcInfoAgg._postServices )
        {
			_errorText = SessionKeys.NO_CONT_CONNECTION_OR_SERVICE_UNAVAILABLE
						.format(fullSvcName);
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
			postSubmitMsg_.release();
			return;
        }

  		ConnectionImpl postConn = null;
   		PostServiceInfoCache svc4Posting = null;
   		boolean postingAvailable = false;
			
  		
        // scan the posting services for one with posting available; for stream
        // posts, stop at the stream's active connection
	    	 for (int i=0; i< svcInfoAgg._postServices.size(); i++)
	    	 {
	        		 svc4Posting = svcInfoAgg._postServices.get(i); 
	        		 postConn = svc4Posting._connection;

	        		 
	        		 if( svc4Posting.isPostingAvailable() )
	        		 {
	        		 	if (postSubmitMsg_._bUseLoginStream)
	        		 	{
	        		 		postingAvailable = true;
	        		 		break;
	        		 	}
	        		 	else
	        		 	{
	        		 		if (streamEntry.getActiveConnection() == postConn) {
	        		 			postingAvailable = true;
	        		 			break;
	        		 		}
	        		 	}
	        		 }
	    	 }
	    	 
	    	   
        // postingAvailable is set only on a break, so postConn is then the chosen service's
        // connection.
        if( postingAvailable && svc4Posting != null )
        {
            if (postConn == null)
            {
    			_errorText = SessionKeys.CONNECTION_DOWN.format();
    			_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText);
            	postSubmitMsg_.release();
                return;
            }
            else
            {
            	
            	//check the login data state
            	int loginDataState = _userContext.getLoginMsgProcessor()
    					.getOMMLoginStatusProvider().getDataState(null);
    			// A login data state of 2 is reported as a downed connection and the post is not
    			// sent.
    			if( loginDataState == 2 ) 
    			{
    				_errorText = SessionKeys.CONNECTION_DOWN.format();
    				_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText);
                	postSubmitMsg_.release();
                	
                    return;
    			}            		
                // On success the message goes to the connection's request queue and is not
                // released here, unlike on every error path.
                postSubmitMsg_.send2Connection(postConn.requestQueue());
                return;
            }
        }
        else
        {
  			_errorText = SessionKeys.POSTING_NOT_AVAILABLE
						.format(fullSvcName);
    		_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr(postSubmitMsg_, _errorText); 
    		postSubmitMsg_.release();
    		return;
        }


            
    }

	public void handleConnCmdErrorEvent(OMMCmdErrorPubEventMsg omm_)
	{
		// The command error goes to the application with argument 3, and the message is then reset
		// to the top of its stack.
		_pubSuccessFailHandler.sendConnCmdErrorEvent2App(omm_, 3);
		omm_.reset2StackTop();
	}

    /** Get Item Name.
     */
    private String h_getItemName(OMMItemPostSubmitMsg omm_)
    {
    		// Returns the attrib info name only when the message has attrib info that carries a
    		// name, and otherwise falls back to "Not Available".
    		if( omm_._ommMsg.has(OMMMsg.HAS_ATTRIB_INFO))
			{
				OMMAttribInfo ai = omm_._ommMsg.getAttribInfo();
				if( ai != null )
				{
					if( ai.has(OMMAttribInfo.HAS_NAME))
					{
						return ai.getName();
					}
				}
			}
			return "Not Available";
    }

    /*
     * Overwrites the attrib info of a posting message with the item name,
     * service name and service id of the stream's request.
     */
    private void setStreamAttribInfoOnOMMPostMsg(
    		RouteableWatchlistEntry streamEntry, OMMMsg postingMsg_ )
    {
    	// Messages without flag 4 are left unchanged.
    	if( !postingMsg_.has( 4 ))
    	{
    		return;
    	}
    	
    	OMMAttribInfoInt origOmmAttribInfo = (OMMAttribInfoInt)postingMsg_.getAttribInfo();

    	// Only fields already present on the post's attrib info are overwritten from the stream's
    	// request; absent fields are not added.
    	if (origOmmAttribInfo.has(OMMAttribInfo.HAS_NAME))
		{
			// we will always overwrite the item name with the one on the orig subscription stream
            origOmmAttribInfo.overrideName(((OMMSubReqMsg)streamEntry.getRequestMsg()).getItemName());
			
		}
		
		if (origOmmAttribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME) )
		{
            origOmmAttribInfo.overrideServiceName(((OMMSubReqMsg)streamEntry.getRequestMsg()).getServiceName());
		}
		
		if (origOmmAttribInfo.has(OMMAttribInfo.HAS_SERVICE_ID) )
		{
            // The service ID is set through the internal setter, matching the stream request's ID.
            origOmmAttribInfo.internalSetServiceID (((OMMSubReqMsg)streamEntry.getRequestMsg()).getServiceID());
		}
			
    }
    
}
