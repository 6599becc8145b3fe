/*
 * Turns a consumer's register, reissue, unregister and submit calls into request messages, which
 * are placed on the request queue of the consumer handler installed by the constructor.
 * registerClient routes on the interest spec type code. Item specs are checked and become a login,
 * single-item or batch-item subscription request, other accepted codes go to the base event
 * source, and timer specs go to the session. The _loginHandle field is shared by every method: a
 * login must be registered before any non-login item registration, reissue or batch close, and
 * only one login may exist at a time. submit sends generic or post messages on an active handle
 * and returns the low 32 bits of a generated id, or 0 when it sends nothing.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.PubIdGenerator;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMBatchSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemGenericSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPostSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.TimerIntSpec;
import com.selnono.rfa.session.omm.OMMCmd;
import com.selnono.rfa.session.omm.OMMConnectionStatsIntSpec;
import com.selnono.rfa.session.omm.OMMConsumer;
import com.selnono.rfa.session.omm.OMMHandleItemCmd;
import com.selnono.rfa.session.omm.OMMItemIntSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
	Consumer event source. It registers item, admin and timer interest,
	reissues and closes item subscriptions (singly or as a batch) and
	submits generic and post messages.
*/
public class OMMConsumerImpl extends EventSourceImpl implements OMMConsumer, OMMConsumerImplMBean
{
    /**
     * Handle of the current login stream, or null when no login is registered. It is set when a
     * login request is registered and cleared when that handle is unregistered or clearLoginHandle
     * runs. Most item operations throw IllegalStateException while it is null, and a second login
     * registration throws while it is set.
     */
    private Handle _loginHandle;
    
    /**
     * Every other method casts _eventSourceHandler to OMMConsumerEventSourceHandler, so this
     * replacement must run in the constructor before any of them is called, or those casts would
     * fail.
     */
    public OMMConsumerImpl(String name, boolean isolatedConnection, StandardPrincipalIdentity principal, SessionImpl sessionImpl){
        super(name, principal, sessionImpl);
        
        //subclass the event source handler here.
        _eventSourceHandler = new OMMConsumerEventSourceHandler(name, sessionImpl, this, isolatedConnection);
    }
    
    /******************************************************************************************
     * JMX Interface Methods.
     ******************************************************************************************/
    @Override
    public String[] getConnections() {
        // Like the getters below it, forwards to the consumer handler installed by the constructor
        // and depends on the same cast.
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getConnections();
    }
    
    @Override
    public String[] getOMMServices() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getOMMServices();
    }
    
    @Override
    public String[] getOMMServiceInfos() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getOMMServiceInfos();
    }
    
    @Override
    public String getUserName() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getUserName();
    }
    
    @Override
    public String getAppId() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getAppId(); 
    }
    
    @Override
    public String getPosition() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getPosition();
    }
    
    @Override
    public String getNameType() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getNameType();
    }
    
    /******************************************************************************************
     * RFA Internal Methods.
     ******************************************************************************************/
    @Override
    public int getEventSourceType() {
        // Returns a fixed event source type code and reads no state.
        return 108;
    }
    
    /** 
		Returns a String dump of the OMMConsumer's principal identity data.
	*/
    @Override
    public String getPrincipalIdentity() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getPrincipalString();
    }
    
    @Override
    public boolean getIsMainLoginCredentialsValid() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).IsMainLoginCredentialsValid();
    }
    
    @Override
    public boolean getIsLoginCredentialsUpdated() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).IsLoginCredentialsUpdated();
    }
    
    @Override
    public String getUpdatedUserName() {
        return ((OMMConsumerEventSourceHandler)_eventSourceHandler).getUpdatedUserName();
    }
    
    /** 
		Registers an interest to receive events for the given interest spec.
		Item interest is sent as a login, single item or batch item request;
		admin, connection stats and transport interest is handed to the base
		event source, and timer interest to the session.
		<p> 
		@param eventQueue The EventQueue on which events should be delivered.
		@param interestSpec The InterestSpec that contains specifics about this subscription.
		@param client The client which will receive the event callbacks on the EventQueue.
		@param closure A reference to an object that will be returned with each event.
		@return Handle An object which can be used to augment, cancel or deactivate the subscription.
		@exception java.lang.IllegalArgumentException
		@exception java.lang.IllegalStateException
	*/
    @Override
    public Handle registerClient( EventQueue         eventQueue,
            InterestSpec       interestSpec,
            Client             client,
            Object             closure
            )
    {
        // The switch below calls getInterestSpecType, so a null spec is rejected here with the
        // interest-spec-not-set error rather than a NullPointerException.
        if (interestSpec == null){
            throw new IllegalArgumentException(SessionKeys.INTEREST_SPEC_NOT_SET.format());
        }
        
        // Routing by type code: 125 is cast to OMMItemIntSpec and handled here, 124, 131 and 129
        // go unchanged to the base class, and 150 is cast to TimerIntSpec for the session. Any
        // other code throws, with the spec's string form and the code in the message.
        switch (interestSpec.getInterestSpecType())
        {
        case 125:
            return registerOMMItemIntSpec(eventQueue, (OMMItemIntSpec)interestSpec, client, closure);
            
        case 124:
            return super.registerClientForInterestSpec(eventQueue, interestSpec, client, closure); 
            
        case 131:
            return super.registerClientForInterestSpec(eventQueue, interestSpec, client, closure);
            
        case 129:
            return super.registerClientForInterestSpec(eventQueue, interestSpec, client, closure);
            
        case 150:
        	// Timers are registered with the session under this event source, which is how
        	// unregisterClient(null) later removes all of them through unregisterTimers(this).
        	return _session.registerTimer(this, eventQueue, (TimerIntSpec)interestSpec, client, closure);
            
        default:
            // The message carries both the spec's text form and its numeric type code, so an
            // unsupported code can be seen in the error.
            String specString = EnumToString.toString(interestSpec);
            String msg = SessionKeys.INVALID_INTEREST_SPEC.format(specString, interestSpec.getInterestSpecType());
            throw new IllegalArgumentException(msg);
        }
    }
    
    private Handle registerOMMItemIntSpec( EventQueue         eventQueue,
                                           OMMItemIntSpec     interestSpec,
                                           Client             client,
                                           Object             closure ){
        // Passing a null item list means only the BATCH_REQ indication on the message can turn
        // this into a batch request.
        return registerOMMItemIntSpec(null, eventQueue, interestSpec, client, closure);
    }
    
    /** 
		Sends a login, single item or batch item request for the given item interest.
		A non-null initialItemList, or the batch indication, makes it a batch request.
	*/
    private Handle registerOMMItemIntSpec(List<String> initialItemList,
                                          EventQueue eventQueue,
                                          OMMItemIntSpec interestSpec,
                                          Client client,
                                          Object closure) {
        
        // The checks run in a fixed order: message type, then indication flags, then payload
        // rules, then the login branch, and only then the login-required and item-identity checks.
        // Because of this order, a login request is accepted before any login exists.
        OMMMsg ommmsg = interestSpec.getMsg();
        if (ommmsg.getMsgType() != OMMMsg.MsgType.STREAMING_REQ &&
            ommmsg.getMsgType() != OMMMsg.MsgType.NONSTREAMING_REQ &&
            ommmsg.getMsgType() != OMMMsg.MsgType.REQUEST) {
            String errMessage = SessionKeys.INVALID_REGISTER_MSGTYPE.format(OMMMsg.MsgType.toString(ommmsg.getMsgType()));
            throw new IllegalArgumentException(errMessage);
        }

        // Message types other than REQUEST may not carry indication mask 1536; the error text
        // names both the type and its indications.
        if (ommmsg.getMsgType() != OMMMsg.MsgType.REQUEST && ommmsg.isSet(1536)) {
            String errMessage = SessionKeys.INVALID_REGISTER_MSGTYPE.format(OMMMsg.MsgType.toString(ommmsg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(ommmsg));
            throw new IllegalArgumentException(errMessage);
        }

        // a request carrying payload must have a payload feature
        if(ommmsg.getDataType() != OMMTypes.NO_DATA)
        {
        	// A payload is accepted only with the VIEW or BATCH_REQ indication or the symbol list
        	// model. For example, a non-symbol-list request that carries an element list without
        	// either indication throws here, and the error names its message type and data type.
        	if (!this.hasPayloadFeature(ommmsg))
        	{
	        	Object[] args = new Object[] 
	        	                           {RwfUtil.convertNumericMember2Str(OMMMsg.MsgType.class, ommmsg.getMsgType()),
	        			RwfUtil.convertNumericMember2Str(OMMTypes.class, ommmsg.getDataType())};

	            String errMessage = SessionKeys.CONS_REQ_WITH_PAYLOAD.format(args);
	            throw new IllegalArgumentException(errMessage);
        	}
        	// Symbol list payloads get one more check, on the :DataStreams value inside
        	// :SymbolListBehaviors.
        	if(ommmsg.getMsgModelType() == RDMMsgTypes.SYMBOL_LIST)
        	{
        		validateSymListReqFlags(ommmsg);
        	}
        }
        // This branch must come before the login-required check below; otherwise the first login
        // could never be registered.
        if (ommmsg.getMsgModelType() == RDMMsgTypes.LOGIN) {
            /*
			 The login request is treated specially, so do this first.
            	 A login request cannot be a batch request.
            	 */
            if (_loginHandle != null) {
                // Only one login may be registered. Another login registration throws until the
                // login handle is unregistered or clearLoginHandle runs.
                throw new IllegalStateException(SessionKeys.ALREADY_LOGGED_IN.format());
            }
            
            // checkLoginRole may supply the login message to send. When it returns null or a
            // message whose type is not REQUEST, a pool copy of the caller's message is used
            // instead, and the second acquireCopy argument depends on whether either of the two
            // low bits of the message type is set.
            OMMMsg loginMsg = OMMUserConnectionHandler.checkLoginRole(ommmsg, "OMMConsumer", 0, ((OMMConsumerEventSourceHandler)_eventSourceHandler).getPool());
            
            if (loginMsg == null || loginMsg.getMsgType() != OMMMsg.MsgType.REQUEST) {
                if ((ommmsg.getMsgType() & 3) != 0)
                    loginMsg = ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool.acquireCopy(ommmsg, false);
                else
                    loginMsg = ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool.acquireCopy(ommmsg, true);
            }
            // The spec is cloned before setMsg, so the caller's own spec object is not given the
            // substituted login message.
            interestSpec = (OMMItemIntSpec)interestSpec.clone();
            interestSpec.setMsg(loginMsg);
            OMMSubHandleImpl l_handle_loginorDirory = new OMMSubHandleImpl(ommmsg.getMsgModelType());
            l_handle_loginorDirory.setEventSource(this);
            l_handle_loginorDirory.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
            l_handle_loginorDirory.setEventQueueInt((EventQueueInt)eventQueue);
            l_handle_loginorDirory.setClient(client);
            l_handle_loginorDirory.setClosure(closure);
            l_handle_loginorDirory.setInterestSpec(interestSpec);

            // The field is set before the send, so the handle is already recorded as the login
            // when the request reaches the queue.
            _loginHandle = l_handle_loginorDirory;
            OMMSubReqMsg subReqMsg = new OMMSubReqMsg(Message.OMM_LOGIN_REGISTER_REQ_MSG, l_handle_loginorDirory, (OMMMsgInt)loginMsg, ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool);
            if (_session.getTraceItemMessages()) {
                Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, subReqMsg);
            }
            
            // The caller's event queue must be an EventQueueImpl, and the handle setup above needs
            // it to be an EventQueueInt; any other queue type fails these casts. The handle is
            // returned right away, and responses arrive later on that queue.
            subReqMsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl) eventQueue, client, closure);
            
            return l_handle_loginorDirory;
        }
        
        // non-login requests need an existing login.
        if (_loginHandle == null) {
            // Every non-login item registration needs an existing login.
            throw new IllegalStateException(SessionKeys.REQUIRE_LOGIN_REQUEST.format());
        }

        // Attribute info is required. The null test comes first and short-circuits, so
        // hasServiceIdentifier never sees null attribute info. For a non-directory message with
        // neither a service name nor a service id, hasServiceIdentifier throws its own
        // service-info error instead of returning false.
        if (ommmsg.getAttribInfo() == null || (!hasServiceIdentifier(ommmsg) && ommmsg.getMsgModelType() != RDMMsgTypes.DIRECTORY)) {
            throw new IllegalArgumentException(SessionKeys.INVALID_SUBJECT_ITEM.format());
        }

        // An item name may be absent only for batch requests, whose names come from the payload or
        // the given list, and for directory requests.
        if (ommmsg.getAttribInfo().getName() == null && !ommmsg.isSet(OMMMsg.Indication.BATCH_REQ) && initialItemList == null && ommmsg.getMsgModelType() != RDMMsgTypes.DIRECTORY ) {
            throw new IllegalArgumentException(SessionKeys.INVALID_SUBJECT_ITEM.format());
        }

        // The handle keeps a cloned spec that holds a pool copy of the message, and the flag
        // changes below act on that copy, not on the caller's message.
        OMMItemIntSpec clonedSpec = (OMMItemIntSpec)interestSpec.clone();
        OMMMsg copiedMsg = ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool.acquireCopy(ommmsg, false);
        clonedSpec.setMsg(copiedMsg);

        // Bit 0x400 is ORed in for a STREAMING_REQ with PAUSE_REQ. In the REQUEST branch the bit
        // tested (1024) is the same as the bit set (0x400), so every REQUEST leaves with that bit
        // set.
        if (ommmsg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ && copiedMsg.isSet(OMMMsg.Indication.PAUSE_REQ)) {
            copiedMsg.setIndicationFlags(((OMMMsgInt)copiedMsg).indicationFlags() | 0x400);
        } else if (ommmsg.getMsgType() == OMMMsg.MsgType.REQUEST && !copiedMsg.isSet(1024)) {
            copiedMsg.setIndicationFlags(((OMMMsgInt)copiedMsg).indicationFlags() | 0x400);
        }

        OMMSubReqMsg subReqMsg = null;
        OMMSubHandleImpl l_msgHandle = null;

        // The BATCH_REQ indication or a supplied item list selects the batch path; otherwise one
        // single-item handle and request are built.
        if (!interestSpec.getMsg().isSet(OMMMsg.Indication.BATCH_REQ) && initialItemList == null)
        {
            //
				// non-batch item request msg
            //
            l_msgHandle = new OMMSubHandleImpl(ommmsg.getMsgModelType());
            l_msgHandle.setEventSource(this);
            l_msgHandle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
            l_msgHandle.setEventQueueInt((EventQueueInt)eventQueue);
            l_msgHandle.setClient(client);
            l_msgHandle.setClosure(closure);
            l_msgHandle.setInterestSpec(clonedSpec);
            // The private-stream flag is read from the caller's original message; in this branch
            // interestSpec is the uncloned caller spec.
            if (interestSpec.getMsg().isSet(OMMMsg.Indication.PRIVATE_STREAM)) {
                l_msgHandle.setAsPrivateStream();
            }
            subReqMsg = new OMMSubReqMsg(Message.OMM_SUB_REGISTER_REQ_MSG, l_msgHandle, (OMMMsgInt)copiedMsg, ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool);


        } else {
            //
            // batch item request msg
            //
            l_msgHandle = new OMMBatchSubHandleImpl(ommmsg.getMsgModelType());
            l_msgHandle.setEventSource(this);
            l_msgHandle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
            l_msgHandle.setEventQueueInt((EventQueueInt)eventQueue);
            l_msgHandle.setClient(client);
            l_msgHandle.setClosure(closure);
            l_msgHandle.setInterestSpec(clonedSpec);
            if (interestSpec.getMsg().isSet(OMMMsg.Indication.PRIVATE_STREAM)) {
                l_msgHandle.setAsPrivateStream();
            }
			// item names come either from the payload item list or from the given list
            List<String> initialBatchItemList = processInitialItemList((OMMMsgInt)copiedMsg, initialItemList);
            // Null results from parse failures and empty results from an empty given list both end
            // here with the no-valid-item-names error.
            if (initialBatchItemList == null || initialBatchItemList.isEmpty()) {
                throw new IllegalArgumentException(SessionKeys.BATCH_REQ_NO_VALID_ITEMNAMES.format());
            }
            subReqMsg = new OMMBatchSubReqMsg(Message.OMM_BATCH_SUB_REGISTER_REQ_MSG, l_msgHandle, (OMMMsgInt)copiedMsg, ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool);
            ((OMMBatchSubReqMsg)subReqMsg).setItemNameList(initialBatchItemList);
            // The outgoing batch request also gets bit 0x2000 in its indication flags, and the
            // batch reissue path sets the same bit.
            subReqMsg.setIndicationFlags(subReqMsg.getIndicationFlags() | 0x2000);

        }
			// Send out the request msg, common for both non-batch and batch
        if (_session.getTraceItemMessages()) {
            Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, subReqMsg);
        }
		
        // This is the single send point for both paths. The returned handle is the one the
        // subscription's events will refer to.
        subReqMsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl) eventQueue, client, closure);
        return l_msgHandle;
    }
	
    /**
     * On the payload path, the payload must be an OMMElementList, and every element named
     * ":ItemList" is read as an OMMArray of names. On the list path, the caller's names are copied
     * into the set. The TreeSet sorts the names and drops duplicates on both paths.
     */
    private List<String> processInitialItemList(OMMMsgInt msg, List<String> initialItemList) throws RuntimeException {
    	TreeSet<String> initialBatchItemSet = new TreeSet<String>();
		List<String> initialBatchItemList = null;
		if(initialItemList==null){
	    	try{
		        OMMElementList elementList = (OMMElementList) msg.getPayload();
		        Iterator iter = elementList.iterator();
		        // Counts ItemList elements that fail the structure check. Such elements are still
		        // iterated, and the total is logged once after the loop.
		        int encodeErrorCount = 0;
		        while (iter.hasNext()) {
		            OMMElementEntry ee = (OMMElementEntry) iter.next();
		            if (ee.getName().equals(":ItemList")) {
		                OMMArray oa = (OMMArray) ee.getData();
		                if (!logItemListAndVerifyStructure(msg, ee, oa)) {
		                	encodeErrorCount++;	                    
		                }
		                
		                // Each array entry must be an ASCII string. A non-string entry throws
		                // inside verifyArrayEntryTypeIsString, and the catch below ends the whole
		                // parse.
		                Iterator itemlist_iter = oa.iterator();
		                while (itemlist_iter.hasNext()) {
		                    OMMEntry itemlist_entry = (OMMEntry) itemlist_iter.next();
		                    verifyArrayEntryTypeIsString(itemlist_entry);
		                    initialBatchItemSet.add(itemlist_entry.getData().toString());
		                }
		            }
		        }
		        
		        if (encodeErrorCount > 0) {
		        	Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REQ_INVALID_ENCODED_ITEMNAMES, Integer.valueOf(encodeErrorCount));
		        }
		        
		        // The list is created only when at least one name was collected, so an empty
		        // result stays null.
		        if (!initialBatchItemSet.isEmpty()) {
		            initialBatchItemList = new ArrayList<String>(initialBatchItemSet);
		        }
	    	} catch (Exception exp) {
	    		// Any exception here, including a failed cast or a non-ASCII entry, is printed and
	    		// swallowed. Because initialBatchItemList is assigned only after the loop, the
	    		// method then returns null and the caller throws.
	    		exp.printStackTrace();
	    	}
		}
		else{
			// The given list is used as is, with no structure checks. A null element makes
			// TreeSet.add throw NullPointerException, which is not caught here, and an empty list
			// yields an empty ArrayList.
			Iterator<String> itr = initialItemList.iterator();
			while(itr.hasNext()){
				String itemName = itr.next();
				initialBatchItemSet.add(itemName);
			}
			initialBatchItemList = new ArrayList<String>(initialBatchItemSet);
		}
		return initialBatchItemList;
	}
    
    /**
     * Returns false, after logging the message, when the element is not an ARRAY, or when the
     * array is blank or its element type is not ASCII_STRING. The caller only counts these
     * failures and does not skip the array.
     */
    private boolean logItemListAndVerifyStructure(OMMMsgInt msg, OMMElementEntry elementEntry, OMMArray itemListArray) {
        if (_session.getTraceItemMessages()) {
            Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REQ_MESSAGE_FOUND_AND_PARSING_ITEMLIST);
        }
        
        if (elementEntry.getDataType() != OMMTypes.ARRAY) {
        	Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REQ_INVALID_ITEMSNAMES_DATATYPE, msg);
        	
        	return false;
        }
        
        if (itemListArray.isBlank() || itemListArray.getDataType() != OMMTypes.ASCII_STRING) {
        	Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REQ_INVALID_ITEMSNAME_DATA_OR_DATATYPE, msg);
        	
        	return false;
        }
        
        return true;
    }
        
    /**
     * Logs the bad entry and throws. Its only caller catches the exception, which makes the whole
     * payload parse return null.
     */
    private void verifyArrayEntryTypeIsString(OMMEntry itemlist_entry) throws RuntimeException {
		if (itemlist_entry.getDataType() != OMMTypes.ASCII_STRING) {
	          Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REQ_INVALID_ITEMNAME_DATA_IS_NOT_ASCII, itemlist_entry);
	          throw new RuntimeException(SessionKeys.BATCH_REQ_INVALID_ITEMNAME_DATA_IS_NOT_ASCII.format());
	      }
	}

    /**
     * Either returns true or throws; it never returns false. Directory requests always pass.
     * Otherwise a service name or a service id must be present, and the caller must already have
     * ruled out null attribute info.
     */
    private final boolean hasServiceIdentifier(OMMMsg msg)
    {
    	// directory requests need no service identifier
    	if(msg.getMsgModelType() == RDMMsgTypes.DIRECTORY)
    		return true;

    	if ( msg.getAttribInfo().getServiceName() != null){
			return true;	
		}
			
		if(msg.getAttribInfo().has(OMMAttribInfo.HAS_SERVICE_ID)){
			return true;
		}
		 else {
	    	 throw new IllegalArgumentException(SessionKeys.SERVICE_INFO_UNAVILABLE.format());
	     }
    }
    
	/**
	 * Checks whether a request carrying payload is allowed to do so.
	 * 
	 * @param requestMsg
	 * @return true if one of the payload indication flags is set or the message is a symbol list request.
	 */
	private boolean hasPayloadFeature(OMMMsg requestMsg)
	{
		// The starting value is always overwritten on the next line.
		boolean isAValidPayloadMessage = true;
		
		// Payload presence is not checked here; callers use this only after finding a data type
		// other than NO_DATA. For example, a symbol list request passes even without the VIEW or
		// BATCH_REQ indication.
		isAValidPayloadMessage = requestMsg.isSet(OMMMsg.Indication.VIEW)
		|| requestMsg.isSet(OMMMsg.Indication.BATCH_REQ)
		|| requestMsg.getMsgModelType() == RDMMsgTypes.SYMBOL_LIST;
		
		return isAValidPayloadMessage;
	}
    
    /** 
		Deregister an existing OMM stream subscription. If the handle parameter is <code>null</code> 
		all timers and subscriptions of this consumer are closed.
		<p>
		If the 'handle' represents an Admin, connection stats or transport info subscription,
		only that subscription will be canceled.
		<p>
	    @see com.selnono.rfa.common.Handle
	*/
    @Override
    public void unregisterClient(Handle handle)
    {   
        // A null handle closes everything. Session timers for this source go first, then the
        // handler's pending-unsubscribe processing, then a close-all request is queued. No login
        // is required on this path.
        if (handle == null) {
            //
      	    // null handle is a request to close all subscriptions
            //
            _session.unregisterTimers(this);
            _eventSourceHandler.processUnsubscribeAllPending();
            
	    	new SubCloseAllReqMsg(this).send(_eventSourceHandler.getRequestQueue(), null, null, null);
        } else {
            HandleInt handleInt = (HandleInt) handle;
            
            // Closing a handle that is already inactive does nothing and raises no error.
            if (!handleInt.isActive())
            {
            	return;
            }
            
            // A handle with no interest spec keeps type 0 and falls to the default branch, where
            // it is closed as an item subscription.
            int interestSpecType = 0;
            if (handleInt.getInterestSpec() != null) {
                interestSpecType = handleInt.getInterestSpec().getInterestSpecType();
            }
            
            switch (interestSpecType)
            {
            // These three interest types are closed through an interest-spec close request and
            // need no login.
            case 124: 
            case 129:
            case 131:
                
                InterestSpecCloseReqMsg specReqMsg = new InterestSpecCloseReqMsg(handle);
                if (_session.getTraceItemMessages())
                {
                    Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, specReqMsg);
                }
                
                specReqMsg.send(_eventSourceHandler.getRequestQueue(), null, null, null);
                break;
            case 150:
            	_session.unregisterTimer(handleInt);
            	break;

            default:
                // Item closes need a login. This check applies to the login handle itself too,
                // since it is also closed through this branch.
                if (_loginHandle == null) {
                    throw new IllegalStateException(SessionKeys.NOT_LOGGED_IN.format("unregisterClient()"));
                }
    
                new SubCloseReqMsg(handle).send(_eventSourceHandler.getRequestQueue(), null, null, null);
                
                // After the close is queued, _loginHandle is cleared when the closed handle is the
                // login. This lets a new login be registered.
                if (handle == _loginHandle) {
                    _loginHandle = null;
                }
            }
        }
    }
    
    /** 
		Deregister an existing OMM stream subscription. The interest spec is ignored;
		this is the same as the unregisterClient(Handle) method.
		<p>
	    @see com.selnono.rfa.internal.session.ommc.OMMConsumerImpl#unregisterClient(com.selnono.rfa.common.Handle)
	*/
    @Override
    public void unregisterClient(Handle handle, InterestSpec interestSpec)
    {
        // The interest spec argument is not used.
        unregisterClient(handle);
    }
    
    // Batch Unsubscribe
    @Override
    public void unregisterClient(List<Handle> handleList, InterestSpec interestSpec) {
        // A null list closes everything, in the same order as unregisterClient(null), but through
        // the batch close-all request.
        if (handleList == null) {
                //
				// null handle list is a request to close all subscriptions
                //
            _session.unregisterTimers(this);
            _eventSourceHandler.processUnsubscribeAllPending();
            OMMBatchSubCloseAllReqMsg subCloseAllRM = new OMMBatchSubCloseAllReqMsg(this);
            subCloseAllRM.send(_eventSourceHandler.getRequestQueue(), null, null, null);
        } else {
            
            // Unlike a single close, a batch close with a non-null list needs a login even before
            // any handle is looked at.
            if (_loginHandle == null) {
                throw new IllegalStateException(SessionKeys.NOT_LOGGED_IN.format("unregisterClient()"));
            }
            
            List<Handle> closeHandleList = new ArrayList<Handle>();
            List<Handle> invalidHandleList = new ArrayList<Handle>();
            
            Iterator<Handle> iter = handleList.iterator();
            
            while (iter.hasNext()) {
                Handle handle = iter.next();
                HandleInt handleInt = (HandleInt) handle;
                // A handle is kept only if it is active, is not itself a batch handle, has no
                // timer spec, is not the login handle and has a model type above 5. The && chain
                // short-circuits, so the OMMSubHandleImpl cast runs only after the earlier tests
                // pass.
                if (handleInt.isActive()
                    && !(handle instanceof OMMBatchSubHandleImpl) // not a batch handle.
                    && (handleInt.getInterestSpec() == null ||
                            handleInt.getInterestSpec().getInterestSpecType() != 150) 
                    && handleInt != _loginHandle
                    && ((OMMSubHandleImpl)handleInt).getMsgModelType() > 5) { //...and it's a valid handle.
                    // The contains test is linear, and it keeps the order in which handles were
                    // first seen; for example [h1, h2, h1] becomes [h1, h2].
                    if (!closeHandleList.contains(handle))
                        closeHandleList.add(handle);	// each unique handle is added to the group.
                } else {
                    // Rejected handles are only logged. The call throws only when no handle
                    // survives the filter.
                    invalidHandleList.add(handleInt);
                }
            }
            if (invalidHandleList.isEmpty() == false) {
            	Logger.log(_session.loggerInstance(), SessionKeys.BATCH_CLOSE_INVALID_HANDLES, invalidHandleList);
            }
            if (closeHandleList.size() == 0) {
                throw new IllegalArgumentException(SessionKeys.BATCH_CLOSE_NO_VALID_HANDLES.format());
            }
            
            // All surviving handles are closed in one batch request, and no per-handle close
            // messages are sent.
            OMMBatchSubCloseReqMsg batchCloseReqMsg = new OMMBatchSubCloseReqMsg(closeHandleList);
			batchCloseReqMsg.send(_eventSourceHandler.getRequestQueue(), null, null, null);
        }
    }
    
    /**
     * @param handle - the stream to reissue; if null, the reissue is applied to every active non-login handle.
     * @param interestSpec - a connection stats or item interest spec.
     */
    @Override
    public void reissueClient(Handle handle, InterestSpec interestSpec)
    {
        // Both checks apply to every interest type, including connection-stats reissues.
        if (interestSpec == null){
            throw new IllegalArgumentException(SessionKeys.INTEREST_SPEC_NOT_SET.format());
        }
        
        if (_loginHandle == null) {
            throw new IllegalStateException(SessionKeys.NOT_LOGGED_IN.format("reissueClient()"));
        }

        switch (interestSpec.getInterestSpecType())
        {
        case 131: //modification of interval time for ConnectionStatsIntSpec
            // A stats reissue must name its subscription; a null handle cannot be spread across
            // all handles here.
            if (handle == null) {
            	String specString = "A null handle is not allowed for " + EnumToString.toString(interestSpec);
            	String msg = SessionKeys.INVALID_INTEREST_SPEC.format(specString, interestSpec.getInterestSpecType());
                throw new IllegalArgumentException(msg);
            }
            HandleInt handleInt = (HandleInt) handle;
            
            //
            //  Reissue of connection stats interval for an existing subscription.
            //
            OMMConnectionStatsIntSpec reissueInterest = (OMMConnectionStatsIntSpec)interestSpec;
            // The interval is written into the spec already stored on the handle, which must be a
            // connection stats spec for this cast to succeed. An open request for the same handle
            // is then re-sent with that handle's own queue, client and closure.
            OMMConnectionStatsIntSpec existingInterest = (OMMConnectionStatsIntSpec)handleInt.getInterestSpec();
            existingInterest.setStatsInterval(reissueInterest.getStatsInterval());
            
            InterestSpecOpenReqMsg specOpenReqMsg = new InterestSpecOpenReqMsg(handle);
			
            if (_session.getTraceItemMessages())
            {
                Logger.log(_session.loggerInstance(), ConnectionKeys.SENDING_MESSAGE, specOpenReqMsg);
            }

            specOpenReqMsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl)handleInt.getEventQueue(), handleInt.getClient(), handleInt.getClosure());
            break;
            
        case 125:
            OMMSubHandleImpl handleItem;
            
            if (handle == null) {
                
                // A null handle is not allowed for login reissues.
                if (((OMMItemIntSpec)interestSpec).getMsg().getMsgModelType()==RDMMsgTypes.LOGIN) {
                    throw new IllegalStateException(SessionKeys.HANDLE_NOT_SET.format());
                }

                
                // iterate over all handles and send reissue message for each.
                Set<? extends Handle> consumerHandleEntrySet = ((OMMConsumerEventSourceHandler)_eventSourceHandler).getHandles();
                // The loop walks a HashSet copy of the handler's handles, so changes to the
                // handler's set during the recursive calls do not affect it. Each active handle
                // other than the login gets its own reissueClient call with the same spec.
                Set<Handle> consumerHandleEntrySetDupe = new HashSet<Handle>(consumerHandleEntrySet);

                Iterator<Handle> itr = consumerHandleEntrySetDupe.iterator();
                while (itr.hasNext ()) {
                    Handle tempHandle = itr.next();
                    if (tempHandle == _loginHandle || tempHandle.isActive() == false)
                        continue;
                    reissueClient(tempHandle, interestSpec);
                }
                return;
                
                
            } else {
                // The caller's handle must be an OMMSubHandleImpl; batch handles qualify because
                // they are assigned to this type at registration.
                handleItem = (OMMSubHandleImpl) handle;
            }
            
            
            OMMItemIntSpec myItemIntSpec = (OMMItemIntSpec) interestSpec;
            
            // cannot reissue a private stream if it was not initially set private
            if (!handleItem.isPrivateStream() && myItemIntSpec.getMsg().isSet(OMMMsg.Indication.PRIVATE_STREAM)) {
                Logger.log(_session.loggerInstance(), SessionKeys.REISSUE_MISMATCHED_PRIVATE_STREAM_FLAGS);
                return;
            }
            

            //  check invalid datatypes and message types on the message.
            OMMMsg msg = myItemIntSpec.getMsg();
            // These are the same payload rules as at registration, but a symbol list reissue may
            // not carry any payload, even though hasPayloadFeature would accept it.
            if (msg.getDataType() != OMMTypes.NO_DATA) {
                if (!this.hasPayloadFeature(msg)) {
                	Object[] args = new Object[] 
                	                           {RwfUtil.convertNumericMember2Str(OMMMsg.MsgType.class, msg.getMsgType()),
                			RwfUtil.convertNumericMember2Str(OMMTypes.class, msg.getDataType())};

                    String errMessage = SessionKeys.CONS_REQ_WITH_PAYLOAD.format(args);
                    throw new IllegalArgumentException(errMessage);
                }
				if (msg.getMsgModelType() == RDMMsgTypes.SYMBOL_LIST)
                    throw new IllegalArgumentException(SessionKeys.SYMBOLLIST_REISSUE_PAYLOAD.format());
            }
            

            // A CLOSE_REQ reissue is turned into an ordinary unregister of this handle.
            if (msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ) {
                unregisterClient(handle);
                return;
            } else if (msg.getMsgType() == OMMMsg.MsgType.PRIORITY_REQ) {
                // Flag checks by case. A STREAMING_REQ with PAUSE_REQ and without bits 512 and
                // 1024 passes. A NONSTREAMING_REQ with PAUSE_REQ throws. A REQUEST with PAUSE_REQ
                // and 1024 passes, while a STREAMING_REQ with PAUSE_REQ and 1024 throws. Without
                // PAUSE_REQ, only STREAMING_REQ or REQUEST without 512 pass, since PRIORITY_REQ is
                // handled in the first branch.
                if (msg.isSet(1792)) {
                    throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                }
            } else if (msg.isSet(OMMMsg.Indication.PAUSE_REQ)) {
                if (msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ || (msg.getMsgType() == OMMMsg.MsgType.REQUEST && msg.isSet(512))) {
                    throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                } else if (msg.isSet(512)) {
                    throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                } else if (msg.isSet(1024)) {
                    if (msg.getMsgType() != OMMMsg.MsgType.REQUEST) {
                        throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                    }
                }
            } else {
                if (msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ || msg.getMsgType() == OMMMsg.MsgType.PRIORITY_REQ || msg.getMsgType() == OMMMsg.MsgType.REQUEST) {
                    // pass through
                    if (msg.getMsgType() == OMMMsg.MsgType.REQUEST && msg.isSet(512)) {
                        throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                    }
                } else {
                    throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                }
            }

            // The handle's stored spec is replaced by a clone of the new one before the request is
            // built. Unlike registration, the caller's message itself is handed to the request
            // message, not a pool copy.
            handleItem.setInterestSpec((OMMItemIntSpec)interestSpec.clone());
            OMMSubReqMsg subReqMsg;
            // For login and item reissues alike, an outgoing type of 1, 2 or 3 is rewritten to 4,
            // and any other type is left unchanged. Type 2 gains bit 0x400, and type 3 loses it.
            if (msg.getMsgModelType() == RDMMsgTypes.LOGIN) {
                subReqMsg = new OMMSubReqMsg(Message.OMM_LOGIN_REISSUE_REQ_MSG, handleItem, (OMMMsgInt)msg, ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool);
                // login reissue is sent with message type 4
                switch (subReqMsg.getMsgType()) {
                case 1:
                    subReqMsg.ovverrideOMMMsgType((byte) 4);
                    // For type 1: if 0x200 is clear, then (flags & ~0x400) | 0x400 simply sets
                    // 0x400; otherwise 0x200 is cleared and 0x400 is left as it was.
                    if ((subReqMsg.getIndicationFlags() & 0x200) == 0) {
                        subReqMsg.setIndicationFlags((subReqMsg.getIndicationFlags() & ~0x400) | 0x400);
                    } else {
                        subReqMsg.setIndicationFlags((subReqMsg.getIndicationFlags() & ~0x200));
                    }
                    break;
                case 2:
                    subReqMsg.ovverrideOMMMsgType((byte) 4);
                    subReqMsg.setIndicationFlags(subReqMsg.getIndicationFlags() | 0x400);
                    break;
                case 3:
                    subReqMsg.ovverrideOMMMsgType((byte) 4);
                    subReqMsg.setIndicationFlags(subReqMsg.getIndicationFlags() & ~0x400);
                    break;
                default:
                    break;
                }
            } else {
                subReqMsg = new OMMSubReqMsg(Message.OMM_SUB_REISSUE_REQ_MSG, handleItem, (OMMMsgInt)msg, ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool);
                // item reissue is sent with message type 4
                switch (subReqMsg.getMsgType()) {
                case 1:
                    subReqMsg.ovverrideOMMMsgType((byte) 4);
                    // The item branch tests mask 0x300 instead of 0x200. For example, type-1 flags
                    // 0x100 go to the else branch, where clearing 0x200 changes nothing, so 0x400
                    // is not added, whereas the login branch would add it.
                    if ((subReqMsg.getIndicationFlags() & 0x300) == 0) {
                        subReqMsg.setIndicationFlags((subReqMsg.getIndicationFlags() & ~0x400) | 0x400);
                    } else {
                        subReqMsg.setIndicationFlags((subReqMsg.getIndicationFlags() & ~0x200));
                    }
                    break;
                case 2:
                    subReqMsg.ovverrideOMMMsgType((byte) 4);
                    subReqMsg.setIndicationFlags(subReqMsg.getIndicationFlags() | 0x400);
                    break;
                case 3:
                    subReqMsg.ovverrideOMMMsgType((byte) 4);
                    subReqMsg.setIndicationFlags(subReqMsg.getIndicationFlags() & ~0x400);
                    break;
                default:
                    break;
                }
            }
            
            // The reissue is sent with the queue, client and closure stored on the handle, not
            // values from this call.
            subReqMsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl)handleItem.getEventQueue(), handleItem.getClient(), handleItem.getClosure());
            break;
            
        default:
            // Only the connection stats and item types are accepted for reissue.
            String specString = EnumToString.toString(interestSpec);
            String msg2 = SessionKeys.INVALID_INTEREST_SPEC.format(specString, interestSpec.getInterestSpecType());
            throw new IllegalArgumentException(msg2);
        }
    }
    
    @Override
    public void reissueClient(List<Handle> handleList, InterestSpec interestSpec) {
        if (interestSpec == null){
            throw new IllegalArgumentException(SessionKeys.INTEREST_SPEC_NOT_SET.format());
        }
        
        if (_loginHandle == null) {
            throw new IllegalStateException(SessionKeys.NOT_LOGGED_IN.format("reissueClient()"));
        }
        
        // A batch reissue accepts only item interest specs, code 125.
        if (interestSpec.getInterestSpecType() != 125) {
            String specString = EnumToString.toString(interestSpec);
            String errMessage = SessionKeys.INVALID_INTEREST_SPEC.format(specString, interestSpec.getInterestSpecType());
            throw new IllegalArgumentException(errMessage);
        }
        
        OMMItemIntSpec iis = (OMMItemIntSpec) interestSpec;
        
        OMMMsg msg = iis.getMsg();
        //  check invalid datatypes and message types on the message.
        if (msg.getDataType() != OMMTypes.NO_DATA) {
            if (!this.hasPayloadFeature(msg)) {
	        	Object[] args = new Object[] 
	        	                           {RwfUtil.convertNumericMember2Str(OMMMsg.MsgType.class, msg.getMsgType()),
	        			RwfUtil.convertNumericMember2Str(OMMTypes.class, msg.getDataType())};

	            String errMessage = SessionKeys.CONS_REQ_WITH_PAYLOAD.format(args);
	            throw new IllegalArgumentException(errMessage);
            }
        }
        
        // A batch reissue cannot close; a single reissue would turn CLOSE_REQ into an unregister
        // instead.
        if (msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ) {
            throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType())));
        }
        
        // These are the same indication rules as the single reissue. The only difference is that
        // the message-type test runs before the REQUEST-with-512 test in the last branch.
        if (msg.getMsgType() == OMMMsg.MsgType.PRIORITY_REQ) {
            if (msg.isSet(1792)) {
                throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
            }
        } else if (msg.isSet(OMMMsg.Indication.PAUSE_REQ)) {
            if (msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ || (msg.getMsgType() == OMMMsg.MsgType.REQUEST && msg.isSet(512))) {
                throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
            } else if (msg.isSet(512)) {
                throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
            } else if (msg.isSet(1024)) {
                if (msg.getMsgType() != OMMMsg.MsgType.REQUEST) {
                    throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
                }
            }
        } else {
            if (msg.getMsgType() != OMMMsg.MsgType.STREAMING_REQ && msg.getMsgType() != OMMMsg.MsgType.PRIORITY_REQ && msg.getMsgType() != OMMMsg.MsgType.REQUEST) {
                throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
            }
		    if (msg.getMsgType() == OMMMsg.MsgType.REQUEST && msg.isSet(512)) {
	            throw new IllegalArgumentException(SessionKeys.INVALID_REISSUE_MSGTYPE.format(OMMMsg.MsgType.toString(msg.getMsgType()) + " + " + OMMMsg.Indication.indicationString(msg)));
		    }
        }
        
        // These corrections are logged, not thrown, and they are applied to the caller's message
        // object itself, before the copy is taken below. A model type at or below 5 becomes
        // MARKET_PRICE, and a QoS request is removed.
        if (msg.getMsgModelType() <= 5) {
            // Switch to valid model type.
            Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REISSUE_INVALID_MSG_INFO, "msg domain type");
            msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
        }

        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
            Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REISSUE_INVALID_MSG_INFO, "request QOS");
            msg.setQosReq(null);
        }
        
        if (!msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            throw new IllegalArgumentException(SessionKeys.BATCH_REISSUE_INVALID_MSG_INFO.format("missing attribute info"));
        }

		List<Handle> consumerHandleEntryList;
		// A null list means every currently active handle, collected from a HashSet copy of the
		// handler's set. A given list is used directly, without a copy.
		if (handleList == null) {
            // collect all active handles of this consumer.
            Set<? extends Handle> consumerHandleEntrySet = ((OMMConsumerEventSourceHandler)_eventSourceHandler).getHandles();
            Set<Handle> consumerHandleEntrySetDupe = new HashSet<Handle>(consumerHandleEntrySet);

            //  Weed out inactive handles
			consumerHandleEntryList = new ArrayList<Handle>(consumerHandleEntrySetDupe.size());
            Iterator<Handle> itr = consumerHandleEntrySetDupe.iterator();
            while (itr.hasNext ()) {
                Handle tempHandle = itr.next();
                if (tempHandle.isActive()){
					consumerHandleEntryList.add(tempHandle);
				}
            }
        } else {
    		consumerHandleEntryList = handleList;
		}

        List<Handle> reissueHandleList = new ArrayList<Handle>();
        List<Handle> invalidHandleList = new ArrayList<Handle>();
        
        Iterator<Handle> iter = consumerHandleEntryList.iterator();
        
        while (iter.hasNext()) {
            Handle handle = iter.next();
            HandleInt handleInt = (HandleInt) handle;
            // The filter matches the batch close filter except that the timer-spec test is absent
            // and a null entry is allowed: it is put in the invalid list instead of causing an
            // exception.
            if (handleInt != null && handleInt.isActive() 
            		&& !(handle instanceof OMMBatchSubHandleImpl) // Not a 'BATCH' handle Object.
            		&& handleInt != _loginHandle  // not the login handle
					&&((OMMSubHandleImpl)handleInt).getMsgModelType() > 5) { //...and it's a valid handle.
                // Duplicates are dropped in first-seen order, as in the batch close.
                if (!reissueHandleList.contains(handle))
                    reissueHandleList.add(handle);  // Handle Object is added to the group.
            } else {
                invalidHandleList.add(handleInt);
            }
        }
     
        if (invalidHandleList.isEmpty() == false) {
        	Logger.log(_session.loggerInstance(), SessionKeys.BATCH_REISSUE_INVALID_HANDLES, invalidHandleList);
        }
        // Invalid handles are only logged. The call throws only when none are left to reissue.
        if (reissueHandleList.isEmpty()) {
           throw new IllegalArgumentException(SessionKeys.BATCH_REISSUE_NO_VALID_HANDLES.format());
        }
        
        
        // The outgoing batch handle owns a cloned spec with a pool copy of the corrected message,
        // so the handles listed in it do not share the caller's message object.
        OMMItemIntSpec clonedIis = (OMMItemIntSpec) interestSpec.clone();
        msg = ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool.acquireCopy(msg, false);
        clonedIis.setMsg(msg);
        OMMBatchSubHandleImpl l_msgHandle = new OMMBatchSubHandleImpl(msg.getMsgModelType());
        l_msgHandle.setEventSource(this);
        l_msgHandle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
        l_msgHandle.setInterestSpec(clonedIis);

        if (((OMMItemIntSpec) interestSpec).getMsg().isSet(OMMMsg.Indication.PRIVATE_STREAM)) {
            l_msgHandle.setAsPrivateStream();
        }
                   
        OMMBatchSubReqMsg batchReissueMsg = new OMMBatchSubReqMsg(Message.OMM_BATCH_SUB_REISSUE_REQ_MSG, l_msgHandle, (OMMMsgInt)msg, ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool);
        batchReissueMsg.setHandleList(reissueHandleList);
		// Bit 0x2000 is set on the outgoing request, the same bit set on batch registrations.
		batchReissueMsg.setIndicationFlags(batchReissueMsg.getIndicationFlags() | 0x2000);
        batchReissueMsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl)l_msgHandle.getEventQueue(), l_msgHandle.getClient(), l_msgHandle.getClosure());
    }

    // Submits a post or a generic message on an item handle; returns the message id, or 0 if nothing was sent.
    @Override
    public int submit(OMMCmd ommCmd, Object closure)
    {    
        // Only command type 3 is accepted, and it is cast to OMMHandleItemCmd; any other type
        // throws with the accepted constant named in the message.
        int ommCmdType = ommCmd.getCmdType();
        switch (ommCmdType) {
            case 3:
                OMMHandleItemCmd ommHandleItemCmd = (OMMHandleItemCmd)ommCmd;
                
                HandleInt handleInt = (HandleInt) ommHandleItemCmd.getHandle();
                if (handleInt == null)
                    throw new IllegalArgumentException(SessionKeys.HANDLE_NOT_SET.format());
                
                // Submitting on an inactive handle is not an error. It is logged and returns 0,
                // the same value as every other path that sends nothing.
                if (!handleInt.isActive()) {
					
                    // log and return quietly; no message ID is generated for this event.
                    Logger.log(_session.loggerInstance(), SessionKeys.SUBMIT_HANDLE_NOT_ACTIVE);
                    return 0;
                }
                
                OMMMsg msg = ommHandleItemCmd.getMsg();
                if (msg.getMsgType() == OMMMsg.MsgType.POST){
                    return submitPost(handleInt, msg, closure);
                } else if (msg.getMsgType() == OMMMsg.MsgType.GENERIC) {
                    
                    // The generic message is sent as a pool copy with its reference count
                    // initialized, so the caller's message object is not queued.
                    OMMMsgInt msgInt = (OMMMsgInt) ((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool.acquireCopy(msg, true);
                    msgInt.initializeReferenceCount();
                    
                    long msgId = PubIdGenerator.getNextLongId();
                    
                    int commandId = Message.OMM_ITEM_GENERIC_SUBMIT_MSG;
                    EventQueue eventQueue = _session.responseQueue();
                    // Directory-model generic messages use a separate command id. Responses for
                    // generic submits go to the session's response queue, not the handle's queue,
                    // and the closure travels on the message because null is passed to send.
                    if (msg.getMsgModelType() == RDMMsgTypes.DIRECTORY)
                    	commandId = Message.OMM_DIRECTORY_STREAM_GENERIC_MSG;

                    PubRequestMessage submitMsg = OMMItemGenericSubmitMsg.createMsg(msgInt, ommHandleItemCmd.getHandle(), commandId);
                    
                    submitMsg.setClosure(closure);
                    submitMsg.setPubId(msgId);
                    
                    if (_session.getTraceItemMessages()) {
                        Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, submitMsg);
                    }
                    submitMsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl) eventQueue, handleInt.getClient(), null);
                    
                    // Returns only the low 32 bits of the generated id; for example 0x100000005
                    // gives 5, and ids with bit 31 set come out negative.
                    return (int) (msgId & 0xFFFFFFFFL);
                    
                } else {
                    // Message types other than POST and GENERIC are logged with the accepted types
                    // and return 0 without throwing.
                    Object[] args = new Object[] {RwfUtil.convertNumericMember2Str(OMMMsg.MsgType.class, msg.getMsgType()),
                            "OMMMsg.MsgType.POST and OMMMsg.MsgType.GENERIC"};
                    Logger.log(_session.loggerInstance(), SessionKeys.INVALID_CONSUMER_SUBMIT_MSGTYPE, args);
                    return 0;
                }
            default:
                String errMessage = SessionKeys.INVALID_CMD_TYPE.format("OMMConsumer", 
                        RwfUtil.convertNumericMember2Str(OMMCmd.class, ommCmdType),
                        "OMMCmd.OMM_HANDLE_ITEM_CMD");
                throw new IllegalArgumentException(errMessage);
            
        }
    }
    
    private int submitPost(HandleInt handleInt, OMMMsg msg, Object closure) {

		// Repeats the active check from submit and returns 0 in the same way.
		if (!handleInt.isActive()) {
		
			// log and return quietly; no message ID is generated for this event.
			Logger.log(_session.loggerInstance(), SessionKeys.SUBMIT_HANDLE_NOT_ACTIVE);
			return 0;
		}

        // Single-part posts (type 1) need a post id only when NEED_ACK is set. Any other part type
        // needs both a post id and a sequence number. Each missing field is logged and returns 0.
        int postType = RwfUtil.getPostPartType(msg) ;
        if (postType == 1)  { // single part: post id is only needed if ACK desired.
            if (msg.isSet(OMMMsg.Indication.NEED_ACK) && !msg.has(OMMMsg.HAS_ID)) {
                Logger.log(_session.loggerInstance(), SessionKeys.POSTID_MISSING_IF_ACK_DESIRED, "");
                return 0;
            }
        } else { // PostID and Sequence are required for multipart post.
            if (!msg.has(OMMMsg.HAS_ID)) {
                Logger.log(_session.loggerInstance(), SessionKeys.POSTID_MISSING_FOR_MULTIPART_POST, "");
                return 0;
            }
            
            if (!msg.has(OMMMsg.HAS_SEQ_NUM)) {
                Logger.log(_session.loggerInstance(), SessionKeys.SEQUENCE_MISSING_FOR_MULTIPART_POST, "");
                return 0;
            }
        }
        
        // A post on the login handle is sent off-stream. It needs attribute info holding an item
        // name and either a service name or a service id, and each missing piece logs and returns
        // 0.
        if (handleInt == _loginHandle) { // Offstream post must contain service info and item name if it is on the Login Handle.
            if (!msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
                Logger.log(_session.loggerInstance(), SessionKeys.ATTRIB_INFO_WITH_ITEM_AND_SERVICEINFO_MISSING_FOR_OFFSTREAM_POST, "");
                return 0;
            }
            
            OMMAttribInfo attribinfo = msg.getAttribInfo();
            if (!attribinfo.has(OMMAttribInfo.HAS_NAME)) {
                Logger.log(_session.loggerInstance(), SessionKeys.ITEM_NAME_MISSING_FOR_OFFSTREAM_POST, "");
                return 0;
            }
            
            if (!attribinfo.has(OMMAttribInfo.HAS_SERVICE_NAME) && !attribinfo.has(OMMAttribInfo.HAS_SERVICE_ID)) {
                Logger.log(_session.loggerInstance(), SessionKeys.SERVICE_INFO_MISSING_FOR_OFFSTREAM_POST, "");
                return 0;
            }
        }
        
        // The message is replaced by duplicatePost's result from the handler pool, and that result
        // is what gets queued.
        msg = ((OMMMsgInt)msg).duplicatePost(((OMMConsumerEventSourceHandler)_eventSourceHandler)._pool, msg);
        
        // Post messages come from a separate post-submit pool. The last argument marks off-stream
        // posts, which are those made on the login handle.
        OMMItemPostSubmitMsg submitMsg = OMMItemPostSubmitMsg.createMessage(((OMMConsumerEventSourceHandler)_eventSourceHandler)._rfaSessionPostSubmitMsgPool,
                msg, handleInt, (handleInt == _loginHandle));
        
        long msgId = PubIdGenerator.getNextLongId();
        submitMsg.setPubId(msgId);
        submitMsg.setClosure(closure);
        
        // Unlike generic submits, posts go to the handle's own event queue, and the closure is
        // passed both on the message and to the send. The trace log here is written after the
        // send.
        submitMsg.sendPost(_eventSourceHandler.getRequestQueue(), (EventQueueImpl) handleInt.getEventQueue(), handleInt.getClient(), closure);
        
        if (_session.getTraceItemMessages()) {
            Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, submitMsg);
        }
        
        
        // The returned id is truncated to its low 32 bits in the same way as for generic submits.
        return (int) (msgId & 0xFFFFFFFFL);
    }
    
    /**
     * return +1 if there is a login handle ...otherwise default to super handle count
     */
    @Override
    public int getHandleCount() {
    	// The login handle is held in this class's own field, so the sum adds one for it while it
    	// is set.
    	return super.getHandleCount() + ((_loginHandle != null) ? 1 : 0);
    }
    
    @Override
    public void clearLoginHandle() {
        // Clears the login without queuing any close request, which lets the next login
        // registration pass the already-logged-in check.
        _loginHandle = null;
    }
    
    private void validateSymListReqFlags(OMMMsg msg)
    {
		// verify element list :SymbolListBehaviors->:DataStreams is in the range 0..2
		OMMElementList el = (OMMElementList)msg.getPayload();
		// A missing payload or a missing :SymbolListBehaviors element passes without error. Inside
		// the nested element list, each :DataStreams value must be 0, 1 or 2; for example a value
		// of 3 throws, and its error message includes the 3.
		if(el != null)
		{
			OMMElementEntry ee = el.find(":SymbolListBehaviors");
			if(ee != null)
			{
				el = (OMMElementList)ee.getData();
				Iterator iter = el.iterator();
				while(iter.hasNext())
				{
					ee = (OMMElementEntry)iter.next();
					if(ee.getName().equals(":DataStreams"))
					{
						int dataStreams = (int)((OMMNumeric)ee.getData()).toLong();
	    				if(dataStreams > 2 || dataStreams < 0)
	    				{
	    					String t = SessionKeys.SYMBOLLIST_INVALID_DATASTREAMS_FLAGS.format(dataStreams);
	    					throw new IllegalArgumentException(t);
	    				}
					}
				}
			}
		}
    }
}
