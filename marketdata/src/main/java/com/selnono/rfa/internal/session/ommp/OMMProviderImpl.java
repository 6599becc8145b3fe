/*
 * Provider event source that turns registrations and commands into request messages posted on its
 * event source handler's request queue. The first registration picks the handler kind: a listener
 * spec creates a managed provider handler, a login item spec creates a non-interactive one, and
 * each path then rejects the other kind. The handler, its pool (cached in
 * _eventSourceHandlerPool), _loginHandle and _loginToken are shared by all methods. Most other
 * registrations, and all submits that publish, need that handler to exist first. The login handle
 * and the login token are linked to each other whichever of the two is created first.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.common.Token;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.connection.rsslp.RSSLClientSessionToken;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.PubIdGenerator;
import com.selnono.rfa.internal.session.PublisherEventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.TimerIntSpec;
import com.selnono.rfa.session.omm.OMMClientSessionIntSpec;
import com.selnono.rfa.session.omm.OMMClientSessionItemIntSpec;
import com.selnono.rfa.session.omm.OMMCmd;
import com.selnono.rfa.session.omm.OMMInactiveClientSessionCmd;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.rfa.session.omm.OMMListenerIntSpec;
import com.selnono.rfa.session.omm.OMMProvider;

public class OMMProviderImpl extends EventSourceImpl implements OMMProvider
{
    /**
     * Passed to whichever event source handler is created; the handle's completion-event flag is
     * then read back from that handler.
     */
    boolean _complEvents;
    /**
     * Set by a successful login registration and cleared when that handle is unregistered. While
     * set, a second login is rejected, and it is required before an item-spec dictionary
     * registration.
     */
    Handle _loginHandle;
    /**
     * Pool taken from the handler and prefilled with submit carriers when the handler first comes
     * into use; submit draws OMMItemPubSubmitMsg instances and RWF conversions from it.
     */
    RwfPool _eventSourceHandlerPool;
    /**
     * Created lazily by generateToken(true) and compared by identity in isLoginToken; cleared
     * together with _loginHandle.
     */
    private RSSLRequestToken _loginToken;
    
    /**
     * Only stores the completion-event flag; no handler exists until the first listener or login
     * registration.
     */
    public OMMProviderImpl(String name,
    						boolean complEvents,
			                StandardPrincipalIdentity identity, 
			                SessionImpl session)
    {
        super(name, null, session);
        _complEvents = complEvents;
    }


    /**
     * Dispatches on the numeric interest spec type. A null spec throws IllegalArgumentException
     * before any state changes; an unrecognised type throws as well.
     */
    @Override
    public Handle registerClient(EventQueue eventQ, InterestSpec intSpec, Client client, Object closure)
    {
        if (intSpec == null)
        {
            throw new IllegalArgumentException(SessionKeys.INTEREST_SPEC_NOT_SET.format());
        }

        switch (intSpec.getInterestSpecType())
        {
            case 125:
            {
                // Item specs are routed by the model type of their message: 1 goes to the login
                // path, 5 to the dictionary path, and any other value throws with the spec's name
                // in the text.
                switch (((OMMItemIntSpec)intSpec).getMsg().getMsgModelType())
                {
                    case 1:
                        return registerLoginOMMItemIntSpec(eventQ, (OMMItemIntSpec)intSpec, client, closure);
                    case 5:
                        return registerDictIntSpec(eventQ, (OMMItemIntSpec) intSpec, client, closure);
                    default:
                        String iTypeS = EnumToString.toString(intSpec);
                        String message = SessionKeys.UNSUPPORTED_MSG_TYPE_FOR_INTRESTSPEC.format(iTypeS);
                        throw new IllegalArgumentException(message);
                }
            }
            case 128:
            {
                // The first listener creates the managed handler, adds its request queue to the
                // session's queue group at NORMAL priority, sends the session init spec, and then
                // fills the pool with PROVIDER_STARTUP_SUBMIT_POOL_SIZE carriers. The handler must
                // exist before its queue and pool are read, so this order matters. Later listeners
                // skip this block.
                if (_eventSourceHandler == null)
                {
                    _eventSourceHandler = new OMMManagedProviderEventSourceHandler(_name, _session, this, _complEvents);
                    _session.getEventQueueGroup().addEventQueue(_eventSourceHandler.getRequestQueue(),
                                                           EventQueueGroup.NORMAL);
    
                    ((PublisherEventSourceHandler) _eventSourceHandler).sendSessionInitInterestSpec();

                    _eventSourceHandlerPool = (RwfPool) ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool;

                    // Create message pool for providers
                    OMMItemPubSubmitMsg.createBulk(_eventSourceHandlerPool, RfaConstants.PROVIDER_STARTUP_SUBMIT_POOL_SIZE, "OMMProvCarrierPool");
                }
                else if(_eventSourceHandler instanceof OMMNonInteractiveProviderEventSourceHandler)
                    throw createIllegalInterestSpecException(intSpec);

                String name = ((OMMListenerIntSpec)intSpec).getListenerName();
    
                // Names are matched against the values of the handler's listener client list, so
                // registering a second listener named "A" throws IllegalStateException.
                if(((OMMManagedProviderEventSourceHandler)_eventSourceHandler)._listenerClientList.containsValue(name))
                    throw new IllegalStateException(SessionKeys.DUPLICATE_LISTENER_NAME.format(name));
    
                // create a regular handle
                HandleImpl handle = new HandleImpl();
    
                // The handle receives a clone of the spec, the handler's completion-event setting,
                // and the caller's queue, client and closure.
                setHandleAttributes(eventQ, intSpec, client, closure, handle);

                // send a create listener request message
                ListenerReqMsg msg = new ListenerReqMsg(handle, ((OMMListenerIntSpec)intSpec).getListenerName());
    
                if (_session.getTraceItemMessages())
                    Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);
    
                // The handle is returned as soon as the request is queued; the listener is created
                // later, when the handler processes the message.
                msg.send(_eventSourceHandler.getRequestQueue(), 
                			(EventQueueImpl) eventQ,
                			client, 
                			closure);
    
                return handle;
            }
            // These spec types need a handler created earlier by a listener or login registration;
            // with one present, the base class does the registration.
            case 124:
            case 129:
            case 131:
            {
                if (_eventSourceHandler == null)
                    throw new IllegalStateException(SessionKeys.ERROR_INT_SPEC_TOO_EARLY.format());
                return super.registerClientForInterestSpec(eventQ, intSpec, client, closure);
            }
            case 127:
            {
            	// The handle is taken from the spec itself rather than created here, so the
            	// returned handle is the same object the caller put into the spec.
            	HandleInt h = (HandleInt) ((OMMClientSessionIntSpec)intSpec).getClientSessionHandle();
            	setHandleAttributes(eventQ, intSpec, client, closure, h);
            	
                ActiveClientSessionReqMsg msg = new ActiveClientSessionReqMsg(h);

                if (_session.getTraceItemMessages())
                    Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);

                msg.send(_eventSourceHandler.getRequestQueue(), 
            			(EventQueueImpl) eventQ,
            			client, 
            			closure);

            	return h;            	
            }
            case 130:
            {
            	// Client-session dictionary requests take the overload that checks for a client
            	// session handle instead of a login.
            	return registerDictIntSpec(eventQ, (OMMClientSessionItemIntSpec) intSpec, client, closure);
            }
            case 150:
            {
                // Timers are registered with this provider as owner, which lets
                // unregisterClient(null) remove them all through unregisterTimers(this).
                return _session.registerTimer(this, eventQ, (TimerIntSpec)intSpec, client, closure);
            }
            default:
            {
                throw createIllegalInterestSpecException(intSpec);
            }
        }
    }

    /**
     * Dictionary registration for an item spec. It needs a handler and a prior login, a REQUEST
     * message with bit 512 set, and attrib info that has a name and either a service id or a
     * service name. Each failed check throws before any pool message is acquired.
     */
    private Handle registerDictIntSpec(EventQueue eventQ, OMMItemIntSpec intSpec, Client client, Object closure)
    {
		// requires an existing provider that is logged in
		if( _eventSourceHandler == null || _loginHandle == null)
			throw createIllegalInterestSpecException(intSpec);

        OMMMsg reqMsg = intSpec.getMsg();
	   	if( reqMsg.getMsgType() != OMMMsg.MsgType.REQUEST)
       		throw new IllegalArgumentException(SessionKeys.INVALID_REGISTER_MSGTYPE.format(OMMMsg.MsgType.toString(reqMsg.getMsgType())));
		else if( ! reqMsg.isSet( 512))
			throw new IllegalArgumentException(SessionKeys.INVALID_REGISTER_MSGFLAG.format("Streaming dictionary request"));

        OMMAttribInfo attribInfo =  reqMsg.getAttribInfo();
        if( attribInfo == null || ! attribInfo.has(OMMAttribInfo.HAS_NAME)
           		|| ! (attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID) || attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME) ))
           		throw new IllegalArgumentException(SessionKeys.INVALID_SUBJECT_ITEM.format());

		// create copy of OMMMsg
		OMMMsgInt reqMsgCopy = (OMMMsgInt) ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool.acquireCopy(reqMsg, false);

		// Bit 1024 (0x400 is the same value) is forced on in reqMsgCopy, the message stored in the
		// handle's spec. The OMMSubReqMsg below is built from reqMsg.
		if( reqMsg.getMsgType() == OMMMsg.MsgType.REQUEST && ! reqMsgCopy.isSet( 1024 ))
			reqMsgCopy.setIndicationFlags( reqMsgCopy.indicationFlags() | 0x400 );
			
       	// create an InterestSpec with a copy of the message
        OMMItemIntSpec myIntSpec = null;
    	myIntSpec = (OMMItemIntSpec)intSpec.clone();
    	myIntSpec.setMsg(reqMsgCopy);

        // Attributes are set inline rather than through setHandleAttributes, because the handle
        // must hold the clone that carries reqMsgCopy, not a fresh clone of the caller's spec.
        OMMSubHandleImpl handleInt = new OMMSubHandleImpl(reqMsg.getMsgModelType());
        handleInt.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
        handleInt.setEventSource(this);
        handleInt.setEventQueueInt((EventQueueInt) eventQ);
        handleInt.setClient(client);
        handleInt.setClosure(closure);
        handleInt.setInterestSpec(myIntSpec);

        // The handler receives the handle, the caller's message and the pool; the handle is
        // returned as soon as the request is queued.
        OMMSubReqMsg msg = new OMMSubReqMsg(Message.OMM_DICTIONARY_REGISTER_REQ_MSG, handleInt, (OMMMsgInt) reqMsg, ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool);

        if (_session.getTraceItemMessages())
            Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);

        msg.send(_eventSourceHandler.getRequestQueue(), 
        			(EventQueueImpl) eventQ, 
        			client, 
        			closure);

        return handleInt;
    }

    /**
     * Dictionary registration on behalf of a client session. It needs a handler, a client session
     * handle in the spec and a DICTIONARY model type, but not a login; the remaining checks and
     * steps match the item-spec overload.
     */
    private Handle registerDictIntSpec(EventQueue eventQ, OMMClientSessionItemIntSpec intSpec, Client client, Object closure)
    {
        OMMMsg reqMsg = intSpec.getMsg();
		// requires an existing provider, a client session and a dictionary request
		if( _eventSourceHandler == null ||  intSpec.getClientSessionHandle() == null || reqMsg.getMsgModelType() != RDMMsgTypes.DICTIONARY)
			throw createIllegalInterestSpecException(intSpec);

	   	if( reqMsg.getMsgType() != OMMMsg.MsgType.REQUEST)
       		throw new IllegalArgumentException(SessionKeys.INVALID_REGISTER_MSGTYPE.format(OMMMsg.MsgType.toString(reqMsg.getMsgType())));
		else if( ! reqMsg.isSet( 512))
			throw new IllegalArgumentException(SessionKeys.INVALID_REGISTER_MSGFLAG.format("Streaming dictionary request"));

        OMMAttribInfo attribInfo =  reqMsg.getAttribInfo();
        if( attribInfo == null || ! attribInfo.has(OMMAttribInfo.HAS_NAME)
        		|| ! (attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID) || attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME) ))
        			throw new IllegalArgumentException(SessionKeys.INVALID_SUBJECT_ITEM.format());


		// create copy of OMMMsg
		OMMMsgInt reqMsgCopy = (OMMMsgInt) ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool.acquireCopy(reqMsg, false);

   		// As in the other overload, bit 1024 is set only in the copy kept in the handle's spec.
   		if( reqMsg.getMsgType() == OMMMsg.MsgType.REQUEST && ! reqMsgCopy.isSet( 1024 ))
   			reqMsgCopy.setIndicationFlags( reqMsgCopy.indicationFlags() | 0x400 );
			
       	// create an InterestSpec with a copy of the message
        OMMClientSessionItemIntSpec myIntSpec = null;
    	myIntSpec = (OMMClientSessionItemIntSpec)intSpec.clone();
    	myIntSpec.setMsg(reqMsgCopy);

        // The handle keeps the cloned client-session spec, so its getClientSessionHandle stays
        // available to the handler.
        OMMSubHandleImpl handleInt = new OMMSubHandleImpl(reqMsg.getMsgModelType());
        handleInt.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
        handleInt.setEventSource(this);
        handleInt.setEventQueueInt((EventQueueInt) eventQ);
        handleInt.setClient(client);
        handleInt.setClosure(closure);
        handleInt.setInterestSpec(myIntSpec);

        OMMSubReqMsg msg  = new OMMSubReqMsg(Message.OMM_DICTIONARY_REGISTER_REQ_MSG, handleInt, (OMMMsgInt) reqMsg, ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool);

        if (_session.getTraceItemMessages())
            Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);

        msg.send(_eventSourceHandler.getRequestQueue(), 
        			(EventQueueImpl) eventQ, 
        			client, 
        			closure);

        return handleInt;
    }

    /**
     * Login registration. On a fresh provider it creates the non-interactive handler; if a managed
     * handler already exists from a listener, it throws. The handler is created before the checks
     * below, so it stays in place even if they throw.
     */
    private Handle registerLoginOMMItemIntSpec(EventQueue eventQ, OMMItemIntSpec intSpec, Client client, Object closure)
    {
         // non-interactive provider
        if( _eventSourceHandler == null)
        {
            _eventSourceHandler = new OMMNonInteractiveProviderEventSourceHandler(_name, _session, this, _complEvents);
            _session.getEventQueueGroup().addEventQueue(_eventSourceHandler.getRequestQueue(),
                                                           EventQueueGroup.NORMAL);
            
            ((PublisherEventSourceHandler) _eventSourceHandler).sendSessionInitInterestSpec();
        }
        // only possible if it's existing NIPRovider
        else if( _eventSourceHandler instanceof OMMManagedProviderEventSourceHandler)
        	throw createIllegalInterestSpecException(intSpec);
        
        // Validate Login OMMItemIntSpec message
        OMMMsg reqMsg = intSpec.getMsg();
        // A login request must carry no payload, must have the LOGIN model type, and must not
        // follow an active login.
        if( reqMsg.getDataType() != OMMTypes.NO_DATA)
        	throw new IllegalArgumentException(SessionKeys.NIPROV_REQ_WITH_PAYLOAD.format());
 
        if( reqMsg.getMsgModelType() != RDMMsgTypes.LOGIN)
        	throw new IllegalArgumentException(SessionKeys.REQUIRE_LOGIN_REQUEST.format());

        if( _loginHandle != null)
        	throw new IllegalStateException(SessionKeys.ALREADY_LOGGED_IN.format());

        // The pool is cached and prefilled with carriers on every login that passes the checks,
        // including a new login after an unregister.
        _eventSourceHandlerPool = (RwfPool) ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool;

        // Create message pool for providers
        OMMItemPubSubmitMsg.createBulk(_eventSourceHandlerPool, RfaConstants.PROVIDER_STARTUP_SUBMIT_POOL_SIZE, "OMMNIProvCarrierPool");

		// check the login request message role with salient fields
        OMMMsg msg = OMMUserConnectionHandler.checkLoginRole(reqMsg, "OMMProvider", 1, _eventSourceHandlerPool);
        if( msg == null)
        	msg = ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool.acquireCopy(reqMsg, true /* enable OMMMsg caching */ );
        
        // create an IntSpec for login request
        OMMItemIntSpec myIntSpec = (OMMItemIntSpec)intSpec.clone();
        myIntSpec.setMsg(msg);

        // create a subscription handle for login request
        OMMSubHandleImpl handle = new OMMSubHandleImpl(reqMsg.getMsgModelType());
        // setHandleAttributes first stores a clone of the caller's spec; the next line overwrites
        // it with myIntSpec. Reversing the two would drop the checked message.
        setHandleAttributes(eventQ, intSpec, client, closure, handle);
        handle.setInterestSpec(myIntSpec);
        
        // If generateToken(true) ran before this login, the existing token is given the new handle
        // here. If it runs later, generateToken attaches _loginHandle itself.
        _loginHandle = handle;
        if( _loginToken != null)
        	_loginToken.setClientSessionHandle(handle);

        // send login request
        OMMSubReqMsg submsg = new OMMSubReqMsg(Message.OMM_LOGIN_REGISTER_REQ_MSG, handle, (OMMMsgInt) msg, ((OMMProviderEventSourceHandler) _eventSourceHandler)._pool);

        if (_session.getTraceItemMessages())
            Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, submsg);

        submsg.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl) eventQ, client, closure);

        return handle;
    }

    /**
     * The exception text combines the spec's readable name with its numeric type.
     */
    private IllegalArgumentException createIllegalInterestSpecException( InterestSpec intSpec)
    {
        return new IllegalArgumentException(SessionKeys.INVALID_INTEREST_SPEC.format(EnumToString.toString(intSpec),
                                                    intSpec.getInterestSpecType()));
    }

    /**
     * Reads the completion-event preference from the handler, so callers use it only after
     * _eventSourceHandler is set. The handle gets a clone of the spec.
     */
    private void setHandleAttributes(EventQueue eventQ, InterestSpec intSpec,
			Client client, Object closure, HandleInt handle)
	{
		handle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
        handle.setEventSource(this);
        handle.setEventQueueInt((EventQueueInt) eventQ);
        handle.setClient(client);
        handle.setClosure(closure);
        handle.setInterestSpec((InterestSpec)intSpec.clone());
	}

	/**
	 * Accepts two command types: 1 makes a client session inactive and 2 publishes an item
	 * message. Each accepted command returns the low 32 bits of a new publication id; type 2
	 * returns 0 when the command is dropped. Any other type throws with the accepted names in the
	 * message.
	 */
	@Override
	public int submit(OMMCmd cmd, Object closure)
    {
        switch(cmd.getCmdType())
        {
            case 1:
            {
                // The id comes from the shared generator. The submit closure goes on the message,
                // while the queue, client and closure used to send it come from the client session
                // handle.
                long pubId = PubIdGenerator.getNextLongId();
                HandleInt h = (HandleInt)((OMMInactiveClientSessionCmd) cmd).getClientSessionHandle(); 
                                
                OMMInactiveClientSessionPubSubmitMsg msg = new OMMInactiveClientSessionPubSubmitMsg(h);

                msg.setPubId(pubId);
                msg.setClosure(closure);

                if (_session.getTraceItemMessages())
                    Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);

                msg.send(_eventSourceHandler.getRequestQueue(),
                		(EventQueueImpl) h.getEventQueue(),
                        h.getClient(),
                        h.getClosure());

                // Masking keeps the low 32 bits before the cast; for example, id 4294967301
                // (0x1_0000_0005) returns 5.
                return (int)(pubId &= 0x00000000FFFFFFFF);
            }
            // Item commands are dropped with a return of 0 when there is no handler, the token is
            // inactive, the message type is outside 6..10, or the handler's verification fails.
            // The caller cannot tell these cases apart.
            case 2:
            {
            	// Do not submit if there is no listener available
    	        if( _eventSourceHandler == null)
    	        	return 0;
    	
                OMMItemCmd itemCmd = (OMMItemCmd)cmd;
                RSSLClientSessionToken token = (RSSLClientSessionToken)itemCmd.getToken();
    
                // do not submit event if the token is inactive
                if( ! token.isActive()) 
                	return 0;

                OMMMsgInt msg = (OMMMsgInt)itemCmd.getMsg();
                byte msgType = msg.getMsgType();

    	        if( msgType < 6 || msgType > 10)
    	        		return 0;

    	        // The handler is told whether the token is the login token, by identity, so the
    	        // same message can be verified differently for the login stream.
    	        if( ! ((OMMProviderEventSourceHandler)_eventSourceHandler).handleGenMsgVerification(isLoginToken((RSSLRequestToken) token), msg, (RSSLRequestToken) token))
    	            return 0;

    			// get OMMItemPubSubmitMsg from pool
                OMMItemPubSubmitMsg itemPubMsg = OMMItemPubSubmitMsg.create(_eventSourceHandlerPool);

                // convert OMMMsgInt into RWFMsg for use by native provider API
                msg.copy2RWFMsgForUseByProviderAPI(_eventSourceHandlerPool, itemPubMsg.getRWFMsg());

                long pubId = PubIdGenerator.getNextLongId();

                // get corresponding client session handle from request token
                HandleInt h = (HandleInt) token.getClientSessionHandle();            

                // pass requestToken to client
                itemPubMsg.setToken(itemCmd.getToken());
                itemPubMsg.setPubId(pubId);
                itemPubMsg.setClosure(closure);
                
                if (_session.getTraceItemMessages())
                    Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, itemPubMsg);

                // A token with no client session handle is sent with a null event queue. An
                // example is a login token generated before any login registration.
                if( h != null)
                {
                    itemPubMsg.sendNOSync(_eventSourceHandler.getRequestQueue(),
                    		(EventQueueImpl) h.getEventQueue());
                }
                else
                {
                	itemPubMsg.sendNOSync(_eventSourceHandler.getRequestQueue(), null);
                }
                // Same 32-bit masking as the inactive-session case.
                return (int)(pubId &= 0x00000000FFFFFFFF);                
            }
            default :
            {
                Object[] args = {OMMProvider.class.getSimpleName(), 
                					RwfUtil.convertNumericMember2Str(OMMCmd.class, cmd.getCmdType()),
                					"OMMCmd.OMM_SOLICITED_ITEM_CMD,OMMCmd.OMM_INACTIVE_CLIENT_SESSION_CMD"};
                throw new IllegalArgumentException(SessionKeys.INVALID_CMD_TYPE.format(args));
            }
        }
    }
    
    /**
     * Identity comparison only; returns false while no login token has been generated.
     */
    private boolean isLoginToken(Token token)
    {
    	return _loginToken != null && token == _loginToken;
    }

    /**
     * Does nothing while no handler exists. A null handle removes this provider's timers and
     * queues one close-all-client-sessions message. An inactive handle is only logged.
     */
    @Override
    public void unregisterClient(Handle handle)
    {
        if( _eventSourceHandler == null)
        	return;

        if (handle == null )
        {
        	// unregister all timers
        	_session.unregisterTimers(this);
        	// send close all client sessions message
            OMMPubCloseAllClientSessionsMsg msg = new OMMPubCloseAllClientSessionsMsg();

            if (_session.getTraceItemMessages())
                Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);
            msg.send(_eventSourceHandler.getRequestQueue(), null, null, null);                    
            return;
        }
        else if( ! ((HandleInt) handle).isActive())
        {
            // already closed
            Logger.log(_eventSourceHandler.getLoggerInstance(), SessionKeys.ALREADY_UNREGISTERED);
            return;
        }
        
		// Active handles are closed according to the spec type stored in them.
		unregisterHandle(handle);
    }
    
    private void unregisterHandle(Handle handle)
    {
    	// Reads the type from the handle's stored spec, which was set when the handle was
    	// registered.
    	HandleInt hi = (HandleInt) handle;
    	int interestSpecType = hi.getInterestSpec().getInterestSpecType();
    	
        switch( interestSpecType)
        {
            case 125:
            {
                /* already closed */
                if( ! ((HandleInt) handle).isActive())
                    return;
           		
                SubCloseReqMsg m = new SubCloseReqMsg(handle);
            	m.send(_eventSourceHandler.getRequestQueue(), null, null, null);
            	
                // Clearing both fields allows a new login, and makes the next generateToken(true)
                // build a new token with stream id 1.
                if( handle == _loginHandle)
                {
                	_loginHandle = null;
                	_loginToken = null;
                }
                break;
            }
            case 127:
            {
	            //close the corresponding client session
            	OMMInactiveClientSessionPubSubmitMsg msg = new OMMInactiveClientSessionPubSubmitMsg(handle);

            	if (_session.getTraceItemMessages())
            		Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);

            	msg.send(_eventSourceHandler.getRequestQueue(), 
		                	(EventQueueImpl) hi.getEventQueue(), 
			                hi.getClient(), 
			                hi.getClosure());
            	break;
            }
            case 150:
            {
                // Timers are removed directly through the session; no message goes to the handler.
                _session.unregisterTimer(hi);
                break;
            }
            case 130:
            {
	            /* already closed */
	            if( ! ((HandleInt) handle).isActive())
	                return;
	           		
	            SubCloseReqMsg m = new SubCloseReqMsg(handle);
	            m.send(_eventSourceHandler.getRequestQueue(), null, null, null);
            	break;
            }
            case 128:
            {
	            // close the listener
	            ListenerCloseReqMsg msg = new ListenerCloseReqMsg(handle);

	            if (_session.getTraceItemMessages())
	                Logger.log(_session.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);

	            // The listener is closed by the handler when it processes the message; this method
	            // returns right after queuing it.
	            msg.send(_eventSourceHandler.getRequestQueue(), null, null, null);
            	break;
            }
            default :
            	// Types not handled here, such as those registered by the base class, go to the
            	// base unregister.
            	super.unregisterClient(handle);
        }
    	    
    }

    @Override
    public int getEventSourceType()
    {
        // Fixed type code, the same for every instance of this class.
        return 107;
    }


	/**
	 * Each call returns a new active token with no stream id or client session handle set.
	 */
	@Override
	public Token generateToken() {
		RSSLRequestToken token = new RSSLRequestToken();
		token.setActive();
		return token;
	}


	/**
	 * Only one login token exists at a time: repeated calls return the same object until the login
	 * handle is unregistered. Its stream id is fixed at 1, and its handle is null when it is
	 * generated before a login and is filled in later by the login registration.
	 */
	@Override
	public Token generateToken(boolean isLogin) {
		if (!isLogin)
			return generateToken();

		if (_loginToken != null)
			return _loginToken;
		
		_loginToken = new RSSLRequestToken();
		_loginToken.setStreamId(1L);
		_loginToken.setClientSessionHandle(_loginHandle);
		_loginToken.setActive();
		return _loginToken;
	}
}
