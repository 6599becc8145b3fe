/*
 * Manages one user's login stream on behalf of an OMM event source handler. It picks an
 * interactive or non-interactive login processor from the connection capability, registers the
 * user's connections with a connection handler and with the login status provider, and routes
 * login responses from those connections back through that provider. Refresh and status replies to
 * the application are built by copying the request's attrib info and encoding an element list of
 * credentials, preferences, recovery flags and fixed capability values. Requests, posts and
 * close-all messages are fanned out over the handler's connections. A saved login request must
 * exist before responses, close-all messages and handle checks take effect.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.ConnectionHandler;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.ommc.OMMConsumerEventSourceHandler;
import com.selnono.rfa.internal.session.ommp.OMMNonInteractiveDictHandler;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.res.SessionKeys;

import java.util.Iterator;
import java.util.Map;

public class OMMUserESHContext implements Client {

	private OMMLoginClientEventSourceHandler _esh;
	private OMMUserConnectionHandler	_loginConnectionHandler;
	private OMMLoginMsgProcessor _loginMsgProcessor;
	/**
	 * Only stored and returned through its accessors within this class.
	 */
	private int				_needsSolicitedCount;

	private int				_connCapability;
	private OMMPriority	_priority;
	/**
	 * Extra length added to a request's new message length in createOMMUserIdentification; worked
	 * out as 10 + 16 + 24 + 29 name characters, plus 4, plus 100, giving 183.
	 */
	private int ATTIBINFO_SO_ASD_DCC_SIZE = "SingleOpen".length() + "AllowSuspectData".length() + "DownloadConnectionConfig".length() + "ApplicationAuthorizationToken".length() + (4 * 1) + 100;
    private OMMNonInteractiveDictHandler _dictHandler;
	
	/**
	 * Names looked up in the request's attrib element list by encodeCredentials, in this order;
	 * entries the request lacks are not encoded.
	 */
	static String Credentials[] = { "ApplicationId",
		"ApplicationName", "Position", "Password", "InstanceId" };

	static String ClientPreferences[] = { 
		"ProvidePermissionExpressions",
		"ProvidePermissionProfile" 
	};
	
    /**
     * Paired by index with APICapabilities, so both arrays must keep the same length and order.
     */
    static String APIFeatureSet[] = {
		"SupportBatchRequests", 
		"SupportOptimizedPauseResume",
		"SupportPauseResume",
		"SupportViewRequests",
		"SupportEnhancedSymbolList"
	};

    /**
     * The value at each index is encoded for the APIFeatureSet name at the same index: the first
     * name gets 7 and the rest get 1.
     */
    static int APICapabilities[] = {
		7, 
		1, 
		1, 
		1,
		1
	};

	static String RecoverySupport[] = {
		"AllowSuspectData",
		"SingleOpen" };

	static String ProviderCapabilities[] = {
		"SupportOMMPost"
	};
	
	
	
	/**
	 * The processor must be chosen here because nearly every method reaches the status provider
	 * through it; the dictionary handler stays null until setDictHandler is called.
	 */
	public OMMUserESHContext(OMMLoginClientEventSourceHandler esh, int connCapability) {
        _esh = esh;
		_connCapability = connCapability;
		_dictHandler = null;
		setLoginMsgProcessor(connCapability);
    }
	
	
	/**
	 * Only the status provider is destroyed; the connection handler and processor are left as they
	 * are.
	 */
	public void destroy() {

		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		if (loginStatusProvider != null) {
			loginStatusProvider.destroy();
			loginStatusProvider = null;
		}
	}

	/**
	 * Yields "NONE" unless a provider exists and a login request has been saved, in which case it
	 * is the requested login info's own text.
	 */
	public String toString() {
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		String userName = "NONE";

		if (loginStatusProvider != null) {
			if (loginStatusProvider.getSavedLoginRequestMsg() != null) {
					LoginAttribInfoCache userLoginCred = loginStatusProvider.getRequestedLoginInfo();
					userName = userLoginCred.toString();
			}
		}

		return userName;
	}

	
	/**
	 * When this object already holds a handler, that handler is registered with the session under
	 * the identity; otherwise the session's handler for the identity is reused, or a new one is
	 * made and registered. Either way, connections are then created for the requested role and
	 * every resulting connection is added to the provider's login state list, so the requested
	 * login info must already be present.
	 */
	public void initializeLoginConnectionHandler(PrincipalIdentity identity) {	
		//when there is an existing connection handler
		if (_loginConnectionHandler != null) {
			_esh.sessionImpl().addConnectionHandler(identity, _loginConnectionHandler);
			_loginConnectionHandler.setLoginStatusProvider(_loginMsgProcessor.getOMMLoginStatusProvider());
		}
		else
		//when there is no connection handler yet, reuse the session's one or create a new one
		{   
			_loginConnectionHandler = (OMMUserConnectionHandler) _esh.sessionImpl().connectionHandler(identity);
			if (_loginConnectionHandler == null) {
				_loginConnectionHandler = _esh.createConnectionHandler();
				_esh.sessionImpl().addConnectionHandler(identity, _loginConnectionHandler);	
				_loginConnectionHandler.setLoginStatusProvider(_loginMsgProcessor.getOMMLoginStatusProvider());
				
			}
		}
		_loginConnectionHandler.createConnections(identity,_loginMsgProcessor.getOMMLoginStatusProvider().getRequestedLoginInfo().get_role());
		addConnectionToLoginStateList();
	
	}
	
	
	//creates the login connection handler on first use
    public ConnectionHandler createConnectionHandler() {
		// Created lazily and kept for later calls; unlike initializeLoginConnectionHandler, it is
		// not registered with the session here.
		if (_loginConnectionHandler == null) {	
			_loginConnectionHandler = _esh.createConnectionHandler();	
		}
		return _loginConnectionHandler;
	}
    
    
	
	/**
	 * Builds a login reply of type 6, the type processLoginRespMsg hands to processLoginRefresh,
	 * with stream and data state taken from the provider for this connection. The reply is
	 * dispatched to the application as an item event tied to the saved login request. Requests
	 * outside the login model type are ignored.
	 */
	public void sendLoginRefreshToClient(OMMSubReqMsg reqMsg, ConnectionImpl connImpl) {
		
		// only login domain messages
		if (reqMsg.getMsgModelType() != 1)
			return;

		
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		OMMMsg loginRespMsg = _esh.getPool().acquireMsg();
		OMMEncoder encoder = _esh.getPool().acquireEncoder();
		loginRespMsg.setMsgModelType((short) 1);
		loginRespMsg.setMsgType((byte) 6);
		loginRespMsg.setRespTypeNum((short) 0);

		// streaming indication flags
		loginRespMsg.setIndicationFlags(4);

		String statusText = loginStatusProvider.generateLoginStatusText();
		loginRespMsg.setState(loginStatusProvider.getLoginStreamState(connImpl), loginStatusProvider.getLoginDataState(connImpl), (short) 0, statusText);

		// Each has() bit guards the copy of the field its setter names, so only fields the request
		// carried appear in the reply.
		OMMAttribInfo reqAttribInfo = reqMsg.getAttribInfo();
		OMMAttribInfo respAttribInfo = _esh.getPool().acquireAttribInfo();

		if (reqAttribInfo.has(2))
			respAttribInfo.setName(reqAttribInfo.getName());

		if (reqAttribInfo.has(4))
			respAttribInfo.setNameType(reqAttribInfo.getNameType());

		if (reqAttribInfo.has(8))
			respAttribInfo.setFilter(reqAttribInfo.getFilter());

		if (reqAttribInfo.has(16))
			respAttribInfo.setId(reqAttribInfo.getId());

		if (reqAttribInfo.has(1))
			respAttribInfo.setServiceName(reqAttribInfo.getServiceName());

		if (reqAttribInfo.has(64))
			respAttribInfo.setServiceID(reqAttribInfo.getServiceID());


		loginRespMsg.setAttribInfo(respAttribInfo);


		encoder.initialize((short) 270, 1000);

		// Stays null unless the request's attrib holds an element list, in which case the
		// credential and preference encoders write nothing.
		OMMElementList credEleList = null;
					
		// take the element list carried in the request's attrib, if any
		if (reqMsg.getAttribInfo().has(32))
		{
			if (reqMsg.getAttribInfo().getAttribType() == 133)
			{
				credEleList = (OMMElementList) reqMsg.getAttribInfo().getAttrib();
			}
		}
		// Element order in the list is credentials, client preferences, recovery support, API
		// capabilities, then provider capabilities; recovery and capability entries are written
		// even when the request had no element list.
		encoder.encodeMsgInit(loginRespMsg, (short) 133, (short) 128);
		encoder.encodeElementListInit(8, (short)0, (short)0);	// optional set id, optional std id

		// Encode Credentials and get applicationID
		encodeCredentials(encoder, credEleList);
		
		// Encode Client Preferences and get users preferences
		encodeClientPreferences(encoder, credEleList);
		
		//Encode Recovery Support
		encodesRecoverySupport(encoder);

		//Encode Client API Capability
		encodeAPICapabilities ( encoder );
		
		//Encode Server capability - Provider capability
		encodeProviderCapabilities (encoder);
		
		
		encoder.encodeAggregateComplete();				// complete element list

		OMMMsg encMsg = (OMMMsg) encoder.getEncodedObject();

		OMMItemEventMsg loginRespMsgEvent = OMMItemEventMsg.createOMMItemEventMsg( 
													null, 
													loginStatusProvider.getSavedLoginRequestMsg(),
													false, 
													encMsg,
													true
													);
		
		// A stream state of 4 is the state the code treats as closed, so the event is flagged
		// closed for the application.
		if (encMsg.getState().getStreamState() == 4)
			loginRespMsgEvent.setEventStreamClosed(true);

		_esh.dispatch(loginRespMsgEvent);
		// The attrib info and message go back to the pool only after dispatch, since the encoded
		// message was built from them.
		_esh.getPool().releaseAttribInfo(respAttribInfo);
		_esh.getPool().releaseMsg(loginRespMsg);
	}

	
	/**
	 * Each qualifying connection gets its own clone; a connection qualifies only if it has this
	 * context's capability and supports the identity. The return value is the number of clones
	 * sent, so 0 means no connection took the request.
	 */
	public int sendToAllConnections(RequestMessage requestMsg, PrincipalIdentity pi) {
		
		ConnectionHandler connHndlr = _esh.connectionHandler();
		ConnectionImpl connectionImpl = null;

		Iterator iter = connHndlr.getConnectionIterList();
		int counter = 0;
		while (iter.hasNext()) {
			connectionImpl = (ConnectionImpl) iter.next();
			
			if (connectionImpl.connectionCapabilities().has(_connCapability)) {
				if (connectionImpl.supports(pi)) {
					if (_esh.sessionImpl().getTraceItemMessages())
						Logger.log(_esh.sessionImpl().loggerInstance(), SessionKeys.SENDING_MESSAGE, requestMsg);
		
					requestMsg.sendClone(connectionImpl.requestQueue(), _esh.sessionImpl().responseQueueForConnection(connectionImpl), this, connectionImpl);
					counter++;
				}
			}
		}

		return counter;
	}
	
	/**
	 * Every connection in the handler is cast to RSSLConnection, so the handler must hold only
	 * that kind of connection or a ClassCastException follows.
	 */
	public void updateLoginCredentialsOnAllConnections(LoginAttribInfoCache newUpdatedFirstCredential, OMMAttribInfo updNonCredentialAttribs) {

		ConnectionHandler connHndlr = _esh.connectionHandler();
		ConnectionImpl connectionImpl = null;

		Iterator iter = connHndlr.getConnectionIterList();

		while (iter.hasNext()) {
			connectionImpl = (ConnectionImpl) iter.next();
			((RSSLConnection) connectionImpl).setUpdatedCredentialsLoginCache( newUpdatedFirstCredential, updNonCredentialAttribs);
		}
	}

	
	/**
	 * Skips disconnected connections and traces each send when item tracing is on. Returns how
	 * many connections the post was sent to.
	 */
	public int sendToAllConnections(OMMItemPubSubmitMsg postMsg) {

		ConnectionHandler connHndlr = _esh.connectionHandler();
		ConnectionImpl connectionImpl = null;

		Iterator iter = connHndlr.getConnectionIterList();
		int counter = 0;
		// Total size of the list, including disconnected entries, used below to decide which send
		// passes the original message.
		int connectionNo = connHndlr.getConnectionList().size();

		while (iter.hasNext()) {
			connectionImpl = (ConnectionImpl) iter.next();
			if (!connectionImpl.isConnected())
				continue;

			if (_esh.sessionImpl().getTraceItemMessages())
				Logger.log(_esh.sessionImpl().loggerInstance(), SessionKeys.SENDING_MESSAGE, postMsg);
			
			postMsg.setSimpleCallStack(_esh.sessionImpl().responseQueueForConnection(connectionImpl), (Client) _esh);

			// clone for all but the last connection, which gets the original message
			if ((connectionNo - counter) > 1) {
				postMsg.sendClone(connectionImpl.requestQueue(), _esh.sessionImpl().responseQueueForConnection(connectionImpl), this, connectionImpl);
			}
			else {
				postMsg.send(connectionImpl.requestQueue(), _esh.sessionImpl().responseQueueForConnection(connectionImpl), this, connectionImpl);
			}

			counter++;
		}

		return counter;
	}
	

	
	//returns true if a re-authentication message changes the user name
	public boolean isUpdatedLoginCredentials(OMMSubReqMsg newSubMsg) {
		boolean decision = false;
		
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		if ( loginStatusProvider != null) {
			LoginAttribInfoCache cache = new LoginAttribInfoCache (newSubMsg.getAttribInfo()); 
			
			if (loginStatusProvider.getRequestedLoginInfo() != null && loginStatusProvider.isReAuthenticationMsg(cache)) {
		    	if (loginStatusProvider.getRequestedLoginInfo().get_userName().compareTo(cache.get_userName()) != 0) { 
		    		loginStatusProvider.getRequestedLoginInfo().set_userName(cache.get_userName());
		    		decision = true;		    		
		    	}
 		    }
                
	        loginStatusProvider.getRequestedLoginInfo().getAttribInfoAttribElements(newSubMsg.getAttribInfo());
		}
		
		return decision;
	}
	
	public void encodeCredentials(OMMEncoder encoder, OMMElementList credentialsEleList) {
		OMMElementEntry eleEntry = null;
		
		// A null list means the request carried no element list, so no credential entries are
		// written.
		if (credentialsEleList == null) {
			return;
		}
		
		for (int i = 0; i < Credentials.length; i++) {
			eleEntry = credentialsEleList.find(Credentials[i]);
			if (eleEntry != null) {
				
				// Identity comparison with == matches because these literals and the array entries
				// are the same interned string constants, so a name changed in one place must be
				// changed in the other.
				if (Credentials[i] == "ApplicationId") {
					encoder.encodeElementEntryInit(eleEntry.getName(), (short) 17);
					// The context's appId, when known, replaces the request's value; otherwise the
					// request's own data is copied.
					if ( getAppId() != null)
						encoder.encodeString(getAppId(), (short) 17);
					else
						encoder.encodeData(eleEntry.getData()); //appId here comes from the user's own login request msg
				}
				else if (Credentials[i] == "InstanceId") {				
					
					encoder.encodeElementEntryInit(eleEntry.getName(), (short) 17);
					encoder.encodeData(eleEntry.getData());
				} 
				else if (Credentials[i] == "Password") {
					encoder.encodeElementEntryInit(eleEntry.getName(), (short) 17);
					encoder.encodeData(eleEntry.getData());
				} 
				
				else {
					// other credentials are copied unchanged
					encodeAsSame(encoder, eleEntry);
				}
			}
		}
	}
	
	
	/**
	 * Copies each preference found in the request unchanged; missing ones are left out and a null
	 * list writes nothing.
	 */
	public void encodeClientPreferences(OMMEncoder encoder, OMMElementList credentialsEleList) {
		OMMElementEntry eleEntry = null;
		
		if (credentialsEleList == null) {
			return;
		}
		
		for (int i = 0; i < ClientPreferences.length; i++) {
			eleEntry = credentialsEleList.find(ClientPreferences[i]);
			if (eleEntry != null) {
				encodeAsSame(encoder, eleEntry);
			}
		}
	}
	
	
	/**
	 * Values come from the requested login info, not from the request being answered, so the
	 * provider must hold requested info or this throws.
	 */
	public void encodesRecoverySupport(OMMEncoder encoder) {
	
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		
		// always respond
		for (int j = 0; j < RecoverySupport.length; j++) {			
			String keyName = RecoverySupport[j];
			
			if (keyName.equals("SingleOpen")) {
				encoder.encodeElementEntryInit(keyName, (short) 4);
				encoder.encodeUInt(loginStatusProvider.getRequestedLoginInfo().get_singleOpen());
			} 
			else if (keyName.equals("AllowSuspectData")) {
				encoder.encodeElementEntryInit(keyName, (short) 4);
				encoder.encodeUInt(loginStatusProvider.getRequestedLoginInfo().get_allowSuspectData());
			}
		}
		
	}
	
	/**
	 * Writes all five feature names with the fixed values from APICapabilities, whatever the
	 * client asked for.
	 */
	public void encodeAPICapabilities (OMMEncoder encoder) {
		
		for (int j = 0; j < APIFeatureSet.length; j++) {			
			String keyName = APIFeatureSet[j];
			
			encoder.encodeElementEntryInit(keyName, (short) 4);
			encoder.encodeUInt(APICapabilities[j]);	
		}
	}
	
	
	/**
	 * Every name in ProviderCapabilities is encoded with the value 1.
	 */
	public void encodeProviderCapabilities(OMMEncoder encoder) {
		
		for (int j = 0; j < ProviderCapabilities.length; j++) {			
			String keyName = ProviderCapabilities[j];
			
			encoder.encodeElementEntryInit(keyName, (short) 4);
			encoder.encodeUInt(1L);	//support post message 
		}
	}		

	
	/**
	 * Keeps the original element name and data type so the copied entry decodes as it did in the
	 * request.
	 */
	private final void encodeAsSame(OMMEncoder encoder, OMMElementEntry ele) {
		encoder.encodeElementEntryInit(ele.getName(), ele.getDataType());
		encoder.encodeData(ele.getData());
	}

	
	/**
	 * Builds a status message of type 7 with fixed state values and the given text, reusing the
	 * request's attrib info, and dispatches it to the application. Non-login model types are
	 * ignored.
	 */
	private void sendConnectionClosedStatus(OMMSubReqMsg reqMsg, String statusText) {
		if (reqMsg.getMsgModelType() != 1)
			return;

		OMMMsg loginStatusMsg = _esh.getPool().acquireMsg();

		// set login status message
		loginStatusMsg.setMsgModelType((short) 1);
		loginStatusMsg.setMsgType((byte) 7);
		loginStatusMsg.setState((byte) 1,
								(byte) 2,
        				        (short) 5,
								statusText
								);

		loginStatusMsg.setAttribInfo(reqMsg.getAttribInfo());

		OMMItemEventMsg loginStatusMsgEvent = OMMItemEventMsg.createOMMItemEventMsg(
												null, reqMsg, true, loginStatusMsg, true);
		_esh.dispatch(loginStatusMsgEvent);
	}

	
	//The following 2 methods create an OMMLoginPrincipal identity based on the user's requested login info
	public void sendToAllConnections(SubCloseAllReqMsg closeAllMsg) {
		// Without a saved login request there is no identity to send under, so nothing is sent.
		if (_loginMsgProcessor.getOMMLoginStatusProvider().getSavedLoginRequestMsg() != null) {
			OMMLoginPrincipal userLoginIdentity = createOMMUserIdentification();
			_esh.connectionHandler().sendToAllConnections(closeAllMsg, null, _connCapability, userLoginIdentity);
		}
	}
	
	
	/**
	 * Same as the SubCloseAllReqMsg overload, for the batch close-all message.
	 */
	public void sendToAllConnections(OMMBatchSubCloseAllReqMsg closeAllMsg) {
		if (_loginMsgProcessor.getOMMLoginStatusProvider().getSavedLoginRequestMsg() != null) {
			OMMLoginPrincipal userLoginIdentity = createOMMUserIdentification();
			_esh.connectionHandler().sendToAllConnections(closeAllMsg, null, _connCapability, userLoginIdentity);
		}
	}
	
	
	/**
	 * Undoes addConnectionToLoginStateList for every connection the handler holds at the time of
	 * the call.
	 */
	public void connectionLoginStateClear()
	{
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		for (Iterator connIterator = _loginConnectionHandler.getConnectionList().entrySet().iterator(); connIterator.hasNext();) {
			
			final Map.Entry  entry = (Map.Entry) connIterator.next();
			final ConnectionImpl conn = (ConnectionImpl) entry.getKey();
			
			loginStatusProvider.removeConnectionLoginState(conn);
		}
	}
	
	
	/**
	 * Compares handle references, so only the exact handle object of the saved request matches;
	 * false whenever no request is saved.
	 */
	public boolean isLoginHandle(HandleInt handle) {
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		if (loginStatusProvider.getSavedLoginRequestMsg() != null)
			if (handle == loginStatusProvider.getSavedLoginRequestMsg().getHandle())
				return true;

		return false;
	}

	
	/**
	 * Item streams are closed before the login close is sent. Clearing the saved request afterward
	 * makes processEvent, isLoginHandle and the close-all senders do nothing until a new login is
	 * saved.
	 */
	public void logout() {	
		
		// close all item streams
		fanoutLogout();
		// send close to login
		OMMLoginPrincipal loginIdentity = createOMMUserIdentification();
		OMMSubCloseLoginReqMsg loginCloseReqMsg = new OMMSubCloseLoginReqMsg(_esh.eventSource());
		_esh.connectionHandler().logoutFromSharedLogin(loginCloseReqMsg, loginIdentity, _connCapability);
		_loginMsgProcessor.getOMMLoginStatusProvider().setSavedLoginRequestMsg(null);
	}

	
	//The OMMLoginPrincipal identity is generated from the requested login info of the OMMLoginStatusProvider
	public OMMLoginPrincipal createOMMUserIdentification(boolean isRequestMsg, OMMSubReqMsg reqMsg) {
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		
		OMMLoginPrincipal loginPrincipal = new OMMLoginPrincipal(loginStatusProvider.getRequestedLoginInfo());
		
		if (isRequestMsg && reqMsg != null) {
			loginPrincipal.setNewMessageLength((reqMsg._newMessageLength + ATTIBINFO_SO_ASD_DCC_SIZE));
		}
		return (loginPrincipal);
	}
	

	public OMMLoginPrincipal createOMMUserIdentification() {
		return createOMMUserIdentification(false, null);
	}

	
	/**
	 * Acts only for the two capabilities that setLoginMsgProcessor handles: pending unsubscribes
	 * are processed first, then a close-all for the event source is handled.
	 */
	void fanoutLogout() {
		if (_connCapability == 16384 || _connCapability == 131072) {
			_esh.processUnsubscribeAllPending();

			SubCloseAllReqMsg closeAllMsg = new SubCloseAllReqMsg(_esh.eventSource());
			_esh.processSubCloseAllReqMsg(closeAllMsg, false);
		}
	}

	//re-encodes the saved message with the request's attrib info and the login element list
	public OMMMsg encodeStatusMessage(OMMMsg reqMsg, OMMMsg saveMsg, int solicited) {
		OMMEncoder encoder = _esh.getPool().acquireEncoder();

		// Build attrib info
		OMMAttribInfo attribInfo = reqMsg.getAttribInfo();
		OMMAttribInfo updAttribInfo = _esh.getPool().acquireAttribInfo();

		if (attribInfo.has(2))
			updAttribInfo.setName(attribInfo.getName());

		if (attribInfo.has(4))
			updAttribInfo.setNameType(attribInfo.getNameType());

		if (attribInfo.has(8))
			updAttribInfo.setFilter(saveMsg.getAttribInfo().getFilter());

		if (attribInfo.has(16))
			updAttribInfo.setId(saveMsg.getAttribInfo().getId());

		if (attribInfo.has(1))
			updAttribInfo.setServiceName(saveMsg.getAttribInfo().getServiceName());

		((OMMMsgInt)saveMsg).internalSetAttribInfoFromExistingMsg(updAttribInfo, attribInfo);

		// The buffer is larger than the one in sendLoginRefreshToClient; both encode the same
		// element sections.
		encoder.initialize((short) 270, 2100);

		OMMElementList credEleList = null;
		if (reqMsg.getAttribInfo().has(32))
		{
			if (reqMsg.getAttribInfo().getAttribType() == 133)
			{
				credEleList = (OMMElementList) reqMsg.getAttribInfo().getAttrib();
			}
		}
		encoder.encodeMsgInit(saveMsg, (short) 133, (short) 128);
		encoder.encodeElementListInit(8, (short)0, (short)0);	// optional set id, optional std id

		// Encode Credentials and get applicationID
		encodeCredentials(encoder, credEleList);
	
		// Encode Client Preferences and get users preferences
		encodeClientPreferences(encoder, credEleList);
		
		//Encode Recovery Support
		encodesRecoverySupport(encoder);

		//Encode Client API Capability
		encodeAPICapabilities ( encoder );
		
		//Encode Server capability - Provider capability
		encodeProviderCapabilities (encoder);
		
		
		encoder.encodeAggregateComplete();				// complete element list

		return (OMMMsg) encoder.acquireEncodedObject();
	}

	

	/**
	 * Ignores every event until a login request has been saved, and ignores responses whose
	 * closure connection is not held by this context's handler. Unknown message types throw a
	 * RuntimeException carrying the event's type.
	 */
	public void processEvent(Event event) {
		ResponseMessage respMsg = null;
		ConnectionImpl connImpl = null;
		OMMLoginStatusProvider loginStatusProvider = null;
		loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		
		if (loginStatusProvider == null || loginStatusProvider.getSavedLoginRequestMsg() == null)
			return;
		
		respMsg = (ResponseMessage) event;
		connImpl = (ConnectionImpl)respMsg.getClosure(); 
		
		if (!_loginConnectionHandler.hasConnection(connImpl))
			return;
		
		if (_esh.sessionImpl().getTraceItemMessages())
			Logger.log(_esh.getLoggerInstance(), SessionKeys.RECEIVED_MESSAGE, respMsg.toString());
		
		// any other event type is a runtime error
		switch (respMsg.getMessageType()) {
			// Forwarded to the consumer handler's command error handling, so this case requires
			// the event source handler to be an OMMConsumerEventSourceHandler.
			case 122:
				((OMMConsumerEventSourceHandler) _esh).handleConnCmdErrorEvent((OMMCmdErrorPubEventMsg)respMsg);
				break;
			case Message.OMM_LOGIN_RESP_MSG:
				processLoginRespMsg(respMsg, connImpl);
				break;
			case Message.OMM_MULTIPLE_CONNECTION_VERSION_RESP_MSG:
				processMultipleConnectionVersionItemMsg(respMsg, connImpl);
				break;
			// Acknowledgements go straight to the application without changing login state.
			case Message.OMM_ITEM_ACK_MSG:
				_esh.dispatch(respMsg);						
				break;
			default:
			    String eventString = EnumToString.toString(event);
			    final String errMsg = SessionKeys.INVALID_EVENT_TYPE.format(eventString, event.getType());
			    throw new RuntimeException(errMsg);
		}

	}

	
	/**
	 * Routes on message type to the provider's refresh, status or update handling; other types
	 * return without a reply. When the provider reports success, the dictionary handler, if set,
	 * is told about the connection carried in the event, and then the provider sends the login
	 * response for connImpl.
	 */
	private void processLoginRespMsg(
		ResponseMessage respMsg,
		ConnectionImpl connImpl) {
		boolean isLoginOK = false;

		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		// ignore responses on a closed login stream
		if (loginStatusProvider.getLoginStreamState(connImpl) == 4)
			return;

		OMMMsg msg = ((OMMLoginItemEventMsg)respMsg).getMsg();

		switch (msg.getMsgType()) {		
	
		case 6:
			isLoginOK = loginStatusProvider.processLoginRefresh((OMMLoginItemEventMsg) respMsg);
			if ( isLoginOK && _dictHandler != null)
			{				
				_dictHandler.processLoginChange( ((OMMLoginItemEventMsg)respMsg)._connection );
			}
			
			break;
		case 7:
			isLoginOK = loginStatusProvider.processLoginStatus((OMMLoginItemEventMsg) respMsg);
			if ( isLoginOK && _dictHandler != null)
				_dictHandler.processLoginChange( ((OMMLoginItemEventMsg)respMsg)._connection );
			break;
		case 8:
			isLoginOK = loginStatusProvider.processLoginUpdate((OMMLoginItemEventMsg) respMsg);
			if (isLoginOK && _dictHandler != null)
			{				
				_dictHandler.processLoginChange( ((OMMLoginItemEventMsg)respMsg)._connection );
			}
			break;
		default:
			return;
		}
		
		//sends the login response for the specific connection
		if (isLoginOK)
		 loginStatusProvider.sendLoginResponse(connImpl, (OMMLoginItemEventMsg) respMsg	);
	}
	
	

	/**
	 * Acts only on a denied connection: the connection is removed before anything is dispatched,
	 * so later events from it fail the hasConnection check in processEvent. The response is then
	 * dispatched as closed and a closed status with the denial reason is sent for the saved login
	 * request.
	 */
	private void processMultipleConnectionVersionItemMsg(ResponseMessage respMsg, ConnectionImpl connImpl) {
		
		if (connImpl.isConnectionDenied()) {
			OMMMultipleConnectionVersionItemEventMsg multiConnMsg = (OMMMultipleConnectionVersionItemEventMsg) respMsg;
			_loginConnectionHandler.removeConnection(connImpl, _esh.eventSource());
			respMsg.setEventStreamClosed(true);
			_esh.dispatch(respMsg);
			sendConnectionClosedStatus(
					_loginMsgProcessor.getOMMLoginStatusProvider().getSavedLoginRequestMsg(), 
					multiConnMsg.getReason());
		}
	}
	
	
	public OMMUserConnectionHandler getConnectionHandler()
	{
		return _loginConnectionHandler;
	}
	
	/**
	 * Adds each connection now in the handler; connections added to the handler later are not
	 * included until this runs again.
	 */
	public void addConnectionToLoginStateList()
	{
		//places every connection of the handler into the login state list
		for (Iterator connIterator = _loginConnectionHandler.getConnectionList().entrySet().iterator(); connIterator.hasNext();) {			
			final Map.Entry  entry = (Map.Entry) connIterator.next();
			final ConnectionImpl conn = (ConnectionImpl) entry.getKey();
			_loginMsgProcessor.getOMMLoginStatusProvider().addConnectionLoginState(conn);
		}
	}

	/**
	 * Returns null when there is no provider or no requested login info.
	 */
	public String getUserName() {
		OMMLoginStatusProvider loginStatusProvider = 
			_loginMsgProcessor.getOMMLoginStatusProvider();
		return (loginStatusProvider != null && loginStatusProvider.getRequestedLoginInfo() != null
		 )
			 ? loginStatusProvider.getRequestedLoginInfo().get_userName()
			 : null;
	}
	
	
	/**
	 * Unlike getUserName, this assumes the provider and its requested info exist.
	 */
	public String getPosition() {
		OMMLoginStatusProvider loginStatusProvider = 
			_loginMsgProcessor.getOMMLoginStatusProvider();
		
		return loginStatusProvider.getRequestedLoginInfo().get_position();
	}
	
	
	/**
	 * The requested login info's appId is returned when set; otherwise the saved request's
	 * application id is used, and null is returned when no request is saved.
	 */
	public String getAppId() {
		OMMLoginStatusProvider loginStatusProvider = 
			_loginMsgProcessor.getOMMLoginStatusProvider();
		
		//prefer the appId of the requested login info, then that of the saved login request
		if (loginStatusProvider.getRequestedLoginInfo().get_appId() != null)
		{
			return loginStatusProvider.getRequestedLoginInfo().get_appId();
		}
		else if (loginStatusProvider.getSavedLoginRequestMsg() != null)
		{
			if (loginStatusProvider.getSavedLoginRequestMsg()._reqMsgData.getApplicationId() != null)
			    return loginStatusProvider.getSavedLoginRequestMsg()._reqMsgData.getApplicationId();
			else
				return loginStatusProvider.getSavedLoginRequestMsg()._reqMsgData.getApplicationId();	
		}
		
		return null;
	}


	/**
	 * During failover any nonzero requested value yields true even if the negotiated value is not
	 * 1; for example a request of 1 with singleOpen 0 gives true in failover and false otherwise.
	 */
	public boolean getSingleOpen() {
		
		
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
		//On failover, the requested singleOpen flag from the app is preserved
		int singleOpenReq = loginStatusProvider.getRequestedLoginInfo().get_singleOpenRequest();
		if (loginStatusProvider.isFailOver() && (singleOpenReq != 0 ))
			return true;
				
	    return loginStatusProvider.getRequestedLoginInfo().get_singleOpen() == 1;
	}
	
	/**
	 * True only when the stored value is exactly 1.
	 */
	public boolean getAllowSuspect() {
		
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();
	    return loginStatusProvider.getRequestedLoginInfo().get_allowSuspectData() == 1;
	}
	
	public String getNameType() {
		
		OMMLoginStatusProvider loginStatusProvider = _loginMsgProcessor.getOMMLoginStatusProvider();		
	    // Converts the stored numeric name type to its text form through RDMUser.NameType.
	    return RDMUser.NameType.toString(loginStatusProvider.getRequestedLoginInfo().get_nameType());
	}
	
	
	/**
	 * Returns the same result as IsMainLoginCredentialsValid.
	 */
	public boolean IsLoginCredentialsUpdated() {
		boolean decision =  IsMainLoginCredentialsValid();
		
		return decision;
	}
	
	
	public boolean IsMainLoginCredentialsValid() {
		
		boolean returnValue = false;
		
		OMMLoginStatusProvider loginStatusProvider = 
			_loginMsgProcessor.getOMMLoginStatusProvider();
		
		// Either the requested or the first login info is enough to count as valid.
		if (loginStatusProvider.getRequestedLoginInfo() != null || loginStatusProvider.getFirstLoginInfo() != null)
		{
			//checks that there is something valid in the user's login msg
			returnValue = true;
		}
		
		return returnValue;
	}
	
	
	/**
	 * Null when no requested login info is held.
	 */
	public String getUpdatedUserName()
	{
		String retUpUserName = null;
		
		OMMLoginStatusProvider loginStatusProvider = 
			_loginMsgProcessor.getOMMLoginStatusProvider();
		
		if (loginStatusProvider.getRequestedLoginInfo() != null)
		{
			retUpUserName =  loginStatusProvider.getRequestedLoginInfo().get_userName();
		}
		
		return retUpUserName;
	}
	

	public int get_needsSolicitedCount() {
		return _needsSolicitedCount;
	}
	
	public void set_needsSolicitedCount(int _needsSolicitedCount) {
		this._needsSolicitedCount = _needsSolicitedCount;
	}
	
	/**
	 * Null before a login request is saved and after logout.
	 */
	public OMMSubReqMsg get_savedLoginReqMsg() {
		return _loginMsgProcessor.getOMMLoginStatusProvider().getSavedLoginRequestMsg();
	}

	
	public OMMLoginClientEventSourceHandler getLoginEventSourceHandler()
	{	
		return _esh;
	}

	public void setPriority(OMMPriority priority) {
		this._priority = priority;
	}
	
	public OMMPriority getPriority() {
		return _priority;
	}
	
	
	/**
	 * Only these two capability values set a processor. Any other value leaves it null, and the
	 * methods that reach the status provider through it would then throw NullPointerException.
	 */
	public void setLoginMsgProcessor(int connCapability)
	{
		// interactive capability
		if (connCapability == 16384) {
			_loginMsgProcessor = new OMMInteractiveLoginMsgProcessor(this);
		}
		// non-interactive capability
		else if (connCapability == 131072) {
			_loginMsgProcessor = new OMMNonInteractiveLoginMsgProcessor(this);
		}
	}
		
	public OMMLoginMsgProcessor getLoginMsgProcessor()
	{
		return _loginMsgProcessor;
	}
	
	/**
	 * Once set, the handler is told of each successful login refresh, status or update in
	 * processLoginRespMsg.
	 */
	public void setDictHandler(OMMNonInteractiveDictHandler dictHandler) {
        this._dictHandler = dictHandler;
    }
}
