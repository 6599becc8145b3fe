/*
 * Tracks login state per connection and keeps one aggregated entry that
 * getConnectionLoginState(null) returns, which decides what the client is shown.
 * processLoginRequest saves the client request and answers it at once with a synthesized refresh.
 * Each connection's refresh or status then overwrites that connection's LoginState, re-aggregates,
 * and, while the aggregate stream state is 1, records capabilities and checks the attributes
 * against the first good response. An aggregate stream state of 4 leads to
 * processInternalLoginFailure, and sendLoginResponse then closes the client event, removes the
 * connection and logs out.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.SessionKeys;

import java.util.Arrays;

public class OMMInteractiveLoginStatusProvider extends OMMLoginStatusProvider
{
	public OMMInteractiveLoginStatusProvider( OMMUserESHContext userESHContext )
	{
		// Resets inherited state before the context and map are set up, so a reused base state
		// does not leak into this session.
		clear();
		
		setUserESHContextHandler(userESHContext);
		initializeConnectionLoginStateMap();
		// initialize default connection state of status provider
		// map will always return default state, so take note here
		LoginState state = new LoginState();
		// The default LoginState is registered and stored as the entry that
		// getConnectionLoginState(null) later reads as the aggregate.
		addConnectionLoginState(state._connection);
		setConnectionLoginState(state);
	}
	
	public void processLoginRequest(OMMSubReqMsg msgReq)
	{
		// Re-arms first-response handling, so the first open, data-ok refresh after this request
		// becomes the reference that later responses are compared with.
		_isFirstRespMsg = true; // enable first response message of any stream handling
		if (_requestedLoginInfo != null) {
			// reset stale information
			_requestedLoginInfo = null;
		}
		// save login request
		_savedLoginReqMsg = (OMMSubReqMsg)msgReq.clone();
		// The cached request attributes keep the failover flag set earlier through setFailOver by
		// the message processor, so that call must come before this one.
		_requestedLoginInfo = new LoginAttribInfoCache(msgReq.getAttribInfo(), _failover);

		// request is initially handled by sending a synthesized login stream creation
		aggregateClientStatus();
		_uESHContextHandler.sendLoginRefreshToClient(msgReq, null);
	}

	public boolean processLoginRefresh(OMMLoginItemEventMsg refreshEvent)
	{
		boolean returnValue = false;
		OMMState msgState = refreshEvent.getMsg().getState();

		// update connection state
		LoginState state = new LoginState();
		state._dataState   = msgState.getDataState();
		state._streamState = msgState.getStreamState();
		state._statusCode  = (byte)msgState.getCode();
		state._statusText  = msgState.getText();
		state._connection  = refreshEvent._connection;
		// The connection's entry is replaced before aggregation, so the aggregate includes this
		// refresh.
		setConnectionLoginState(state);
		
		// get status of all connections
		returnValue = aggregateClientStatus(); // determine display or not synthesized event

		// process according to stream state
		switch (getLoginStreamState(null))
		{
			case 1:
				boolean process_refresh = processOpenStreamForRefresh(refreshEvent, state);
				// Acts as a logical OR: the event is shown if aggregation or the open-stream check
				// asks for it.
				if (!returnValue) // not yet set
					if (process_refresh) returnValue = process_refresh; // override to display
				break;
			// Stream state 4 is the state that sendLoginResponse treats as closed; here it starts
			// the internal failure path.
			case 4:
				processInternalLoginFailure();
				break;
			default:
				System.err.println("Unexpected login stream state of this client");
				break;
		} // end switch statement

		return returnValue;
	}

	public boolean processLoginStatus(OMMLoginItemEventMsg statusEvent)
	{
		boolean returnValue = false;
		OMMState msgState = statusEvent.getMsg().getState();

		// update connection state
		LoginState state = new LoginState();
		state._dataState   = msgState.getDataState();
		state._streamState = msgState.getStreamState();
		state._statusCode  = (byte)msgState.getCode();
		state._statusText  = msgState.getText();
		state._connection  = statusEvent._connection;
		// As with refreshes, the connection entry is stored before aggregation so the new status
		// counts.
		setConnectionLoginState(state);
		
		// get status of all connections
		returnValue = aggregateClientStatus(); // determine display or not synthesized event

		// process the different cases of stream status and or state changes
		switch (getLoginStreamState(null))
		{
			case 1:
				// update collected connection capability states for report
				LoginAttribInfoCache loginAttrib = new LoginAttribInfoCache(statusEvent.getMsg().getAttribInfo());
				setConnectionSupportPost(statusEvent._connection, loginAttrib.get_supportOmmPost());
				setConnectionSupportPauseResume(statusEvent._connection, loginAttrib.get_supportPauseResume(), loginAttrib.get_supportOptimizedPauseResume());
				setConnectionViewBatch(statusEvent._connection, loginAttrib);
				setConnectionAdvancedSymList(statusEvent._connection, loginAttrib.get_supportAdvancedSymList());
				break;
			case 4:
				processInternalLoginFailure();
				break;
			default:
				break;
		}
		return returnValue;
	}

	public boolean processLoginUpdate(OMMLoginItemEventMsg updateEvent)
	{
		// not processed here
		return false;
	}

	public void setConnectionSupportPost(ConnectionImpl connectionId, int supportOMMPost)
	{
		LoginState state = getConnectionLoginState( connectionId );
		if (state != null) {
			state._supportOMMPost = supportOMMPost; // overwrite
			// The aggregate is reset to 0 and rebuilt as the maximum over all entries; for
			// example, connections reporting 0 and 1 give an aggregate of 1. No entry, no change.
			state = getConnectionLoginState( null );
			state._supportOMMPost = 0;
			for(LoginState iter : _connectionLoginStateMap.values() ) {
				if (iter._supportOMMPost > state._supportOMMPost)
					state._supportOMMPost = iter._supportOMMPost; // take the highest
			}
		}
	}
	
	public void setConnectionViewBatch(ConnectionImpl connectionId, LoginAttribInfoCache loginAttrib)
	{
		// Batch support is a bit mask: 1 request, 2 reissue, 4 close. For example, 5 enables batch
		// requests and closes but not batch reissue; view support is any value above 0.
		connectionId.setSupportViewRequests( loginAttrib.get_supportOmmView() > 0 );
		connectionId.setBatchRequestSupported( ( loginAttrib.get_supportOmmBatch() & 1 ) != 0 );
		connectionId.setBatchReissueSupported( ( loginAttrib.get_supportOmmBatch() & 2 ) != 0 );
		connectionId.setBatchCloseSupported( ( loginAttrib.get_supportOmmBatch() & 4 ) != 0 );
	}

	public void setConnectionAdvancedSymList(ConnectionImpl connectionId, int supportAdvancedSymList)
	{
		connectionId.setSupportAdvancedSymList(supportAdvancedSymList);
	}
	
	public void setConnectionSupportPauseResume(ConnectionImpl connectionId, int supportPauseResume, int supportOptimizedPauseResume)
	{
		LoginState state = getConnectionLoginState( connectionId );
		if (state != null) {
			state._supportPauseResume = supportPauseResume; 
			state._supportOptimizedPauseResume = supportOptimizedPauseResume;
			// Besides the login state, the connection object itself gets the values, which the
			// message processor reads through the connection handler.
			connectionId.setSupportPauseResume(supportPauseResume);
			connectionId.setSupportOptimizedPauseResume(supportOptimizedPauseResume); 
			
			// Rebuilds the aggregate: the plain value follows the entry that raises the optimized
			// value, otherwise it rises to the highest plain value seen; for example, entries
			// (1,0) then (1,1) give plain 1, optimized 1.
			state = getConnectionLoginState( null );
			state._supportPauseResume = 0;
			state._supportOptimizedPauseResume = 0;
			for(LoginState iter : _connectionLoginStateMap.values() ) {
				if (iter._supportOptimizedPauseResume > state._supportOptimizedPauseResume) {
					state._supportOptimizedPauseResume = iter._supportOptimizedPauseResume; // take the highest
					state._supportPauseResume = iter._supportPauseResume;
				} else if (iter._supportPauseResume > state._supportPauseResume) {
					state._supportPauseResume = iter._supportPauseResume;
				}
			}
		}
	}	
	
	private boolean processOpenStreamForRefresh(OMMLoginItemEventMsg refreshEvent, LoginState state)
	{
		boolean returnValue = false;
		boolean isMatched = true;
		int supportOMMPost = 0;
		int supportOMMBatch = 0;
		int supportOMMView = 0;
		int supportPauseResume = 0;
		int supportOptimizedPauseResume = 0;
		int supportAdvancedSymbolList = 0;
		// Stays null unless a mismatch is found; it is only read in that case.
		StringBuilder statusText = null;
		
		// unpack login attribute data
		LoginAttribInfoCache loginAttrib = new LoginAttribInfoCache(refreshEvent.getMsg().getAttribInfo());

		// stream open and data ok
		if( state._streamState == 1 && state._dataState == 1 )
		{
			// first response stream so set the login information of the first response
			if( _isFirstRespMsg )
			{
				// The first open, data-ok response sets the reference attributes and the
				// connection's capabilities; no comparison is made for it.
				_isFirstRespMsg = false;
				_firstLoginInfo = new LoginAttribInfoCache(refreshEvent.getMsg().getAttribInfo());
				// set connection capability value
				supportOMMPost = _firstLoginInfo.get_supportOmmPost();
				supportOMMBatch = _firstLoginInfo.get_supportOmmBatch();
				supportOMMView = _firstLoginInfo.get_supportOmmView();
				supportPauseResume = _firstLoginInfo.get_supportPauseResume();
				supportOptimizedPauseResume = _firstLoginInfo.get_supportOptimizedPauseResume();
				supportAdvancedSymbolList = _firstLoginInfo.get_supportAdvancedSymList();
				setConnectionSupportPost(refreshEvent._connection, supportOMMPost);
				setConnectionSupportPauseResume(refreshEvent._connection, supportPauseResume, supportOptimizedPauseResume);
				setConnectionViewBatch(refreshEvent._connection, _firstLoginInfo);
				setConnectionAdvancedSymList(refreshEvent._connection, supportAdvancedSymbolList);
			}
			else
			{
				// next response is now compared with the first receive response
				if(refreshEvent.getMsg().getMsgType() == OMMMsg.MsgType.REFRESH_RESP)
				{
					// A later REFRESH_RESP with response type number 0 is marked unsolicited
					// before it goes on.
					if(refreshEvent.getMsg().getRespTypeNum() == 0)
					{
						refreshEvent.setUnsolicited();
					}
				}
				
				// re-authentication takes over the new user name
				if(_firstLoginInfo != null && isReAuthenticationMsg(loginAttrib))
				{
					// Both caches take the new user name, so the name checks below and for later
					// responses do not fail after re-authentication.
					_firstLoginInfo.set_userName(loginAttrib.get_userName());
					_requestedLoginInfo.set_userName(loginAttrib.get_userName());
				}
				
				// compare with first login and set connection capability value
				supportOMMPost = loginAttrib.get_supportOmmPost();
				supportOMMBatch = loginAttrib.get_supportOmmBatch();
				supportOMMView = loginAttrib.get_supportOmmView();
				supportPauseResume = loginAttrib.get_supportPauseResume();
				supportOptimizedPauseResume = loginAttrib.get_supportOptimizedPauseResume();
				supportAdvancedSymbolList = loginAttrib.get_supportAdvancedSymList();
				// Capabilities of each later connection come from its own response, not from the
				// first one.
				setConnectionSupportPost(refreshEvent._connection, supportOMMPost);
				setConnectionSupportPauseResume(refreshEvent._connection, supportPauseResume, supportOptimizedPauseResume);
				setConnectionViewBatch(refreshEvent._connection, loginAttrib);
				setConnectionAdvancedSymList(refreshEvent._connection, supportAdvancedSymbolList);

				// compare content >>> check name and the properties of loginAttrib
				if(!_firstLoginInfo.matchName(loginAttrib) || !_firstLoginInfo.matchAttributes(loginAttrib, _requestedLoginInfo) )
				{
					isMatched = false;
					statusText = new StringBuilder();
					statusText.append(" Login attributes do NOT match between: ");
					statusText.append(refreshEvent._connection.getName());
					statusText.append(" and other connections.");
				}
			}
			
			// On a mismatch the connection entry is stored from the message state, then the same
			// object is rewritten with stream 4, data 2, code 5 and a null connection and stored
			// as the aggregate, closing the login for the client. Returning true asks for the
			// event to be shown.
			if(!isMatched)
			{
				// set state of the connection
				OMMState msgState = refreshEvent.getMsg().getState();
				state._dataState   = msgState.getDataState();
				state._streamState = msgState.getStreamState();
				state._statusCode  = (byte)msgState.getCode();
				state._statusText  = statusText.toString();
				state._connection  = refreshEvent._connection;
				setConnectionLoginState(state); 
				// set aggregated state
				state._dataState   = 2;
				state._streamState = 4;
				state._statusCode  = 5;
				state._statusText  = statusText.toString();
				state._connection  = null;
				setConnectionLoginState(state);
				returnValue = true;
			}
			
			// display unmatched user provided attributes
			String [] details = new String[2]; // for audit
			// Mismatches against what the client requested are only logged; they do not change any
			// state.
			if (!_requestedLoginInfo.matchName(loginAttrib, details)) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().getLoggerInstance(),
						SessionKeys.LOGIN_NAME_MISMATCH,
						details);
				// Clears the audit details so the attribute-mismatch log below does not repeat the
				// name-mismatch text.
				Arrays.fill(details, "");
			}
			if (!_requestedLoginInfo.matchResponseAttributes(loginAttrib, details, true)) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_ATTRIB_MISMATCH,
						details);
			}

			// Each capability value is 0 when neither the first response nor this response offered
			// it; each missing feature is logged with the connection name.
			if (supportOMMBatch == 0) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_NO_BATCH,
						refreshEvent._connection.getName());
			}
			if (supportOMMView == 0) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_NO_VIEW,
						refreshEvent._connection.getName());
			}
			if (supportOMMPost == 0) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_NO_POST,
						refreshEvent._connection.getName());
			}
			if (supportPauseResume == 0) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_NO_PAUSE_RESUME,
						refreshEvent._connection.getName());
			}
			if (supportOptimizedPauseResume == 0) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_NO_OPTIMIZED_PAUSE_RESUME,
						refreshEvent._connection.getName());
			}
			if (supportAdvancedSymbolList == 0) {
				Logger.log( _uESHContextHandler.getLoginEventSourceHandler().sessionImpl().loggerInstance(),
						SessionKeys.LOGIN_NO_ADVANCED_SYMBOL_LIST,
						refreshEvent._connection.getName());
			}
			
		}

		// neither stream open nor data ok
		if( state._streamState != 1 && state._dataState != 1 )
		{
			// sent event to all user connections and user event source handler
			processInternalLoginFailure();
		}
		// Failure runs only when both stream and data differ from 1; for example stream 1 with
		// data 2 skips the block above and this one.
		return returnValue;
	}

	private OMMMsg createLoginStatusEvent(OMMLoginItemEventMsg updateEvent)
	{
		OMMMsg statusMsg;
		OMMMsg srcMsg = updateEvent.getMsg();

		// allocate a status message
		statusMsg = _uESHContextHandler.getLoginEventSourceHandler().getPool().acquireMsg();

		statusMsg.setMsgModelType(RDMMsgTypes.LOGIN);
		statusMsg.setMsgType(OMMMsg.MsgType.STATUS_RESP);

		// set message fields with aggregated connection login state and status  
		LoginState connectionState = getConnectionLoginState(updateEvent._connection); // used later
		// The per-connection entry supplies fallbacks; the aggregate supplies the stream and data
		// state that the client sees.
		LoginState aggregatedState = getConnectionLoginState(null);
		
		byte statusCode = aggregatedState._statusCode;
		// For example, aggregate code 0 and connection code 5 yield 5; a nonzero aggregate code
		// always wins.
		if (statusCode == 0)
			statusCode = connectionState._statusCode; // leave status code to connection if not contributed
		String statusText = connectionState._statusText;
		// The connection's own text is preferred; an empty one is replaced with generated text.
		if (statusText.isEmpty())
			statusText = generateLoginStatusText();
		statusMsg.setState(aggregatedState._streamState, aggregatedState._dataState, (short) statusCode, statusText);

		// set modified attribute information
		statusMsg.setAttribInfo(srcMsg.getAttribInfo());

		// The built status message is passed with the source message to encodeStatusMessage, whose
		// result is what gets returned.
		OMMMsg nMsg = _uESHContextHandler.encodeStatusMessage(srcMsg, statusMsg, -1);

		return nMsg;
	}

	public void sendLoginResponse(ConnectionImpl connectionId, OMMLoginItemEventMsg statusEvent)
	{
		// create the synthesized event message to return to user
		OMMMsg msg = createLoginStatusEvent( statusEvent );
		if( msg != null )
		{
			// The event is tied to the saved client login request, so it is dispatched on the
			// client's login stream.
			OMMItemEventMsg internalEvent = OMMItemEventMsg.createOMMItemEventMsg(null, getSavedLoginRequestMsg(), false, msg, true);
			
			// An aggregate stream state of 4 marks the client event as a closed stream.
			if( msg.getState().getStreamState() == 4 )
				internalEvent.setEventStreamClosed(true);
			
			_uESHContextHandler.getLoginEventSourceHandler().dispatch(internalEvent);
		}
		
		// The event is dispatched before the connection is removed and logout runs, so the client
		// gets the closing status first.
		if(getLoginStreamState(null) == 4)
		{
			// remove the connection and log out
			_uESHContextHandler.getConnectionHandler().removeConnection(connectionId, _uESHContextHandler.getLoginEventSourceHandler().eventSource());
			_uESHContextHandler.logout();
		}
	}
}
