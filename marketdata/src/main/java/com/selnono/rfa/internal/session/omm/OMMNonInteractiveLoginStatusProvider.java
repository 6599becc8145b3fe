package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.rdm.RDMMsgTypes;

import java.util.Map;

/**
 * OMMLoginStatusProvider for a OMMUserESHContext that performs non-interactive login.
 * <br>It handles processLoginResponse processing for Login Status, Refresh, and Update messages.
 */
public class OMMNonInteractiveLoginStatusProvider extends
                                                  OMMLoginStatusProvider
{

    public OMMNonInteractiveLoginStatusProvider(OMMUserESHContext eshContext)
    {
        // clear() runs before the map exists, so its removal of the client entry does nothing.
        clear();
        setUserESHContextHandler( eshContext );

        initializeConnectionLoginStateMap();

        // add null connection to identify the aggregated status
        LoginState loginstate = new LoginState();
        // loginstate._connection is null, so this creates the aggregated client entry; the next
        // line copies the zeroed state onto it.
        addConnectionLoginState( loginstate._connection );
        setConnectionLoginState( loginstate );
    }

    @Override
    public void processLoginRequest( OMMSubReqMsg loginRequest )
    {
       _isFirstRespMsg = true;

       if ( _requestedLoginInfo != null ) { _requestedLoginInfo = null; }

       // A clone is saved rather than the caller's object, and destroy later closes its handle.
       _savedLoginReqMsg = (OMMSubReqMsg) loginRequest.clone();
       // Uses the current _failover value, so setFailOver has to come first.
       _requestedLoginInfo = new LoginAttribInfoCache( loginRequest.getAttribInfo(), _failover );

    }

    /**
     * Records the login state of the refresh's connection, aggregates the client state
     * and applies the login attributes of an open stream.
     * <br>Always returns true.
     */
    @Override
    public boolean processLoginRefresh( OMMLoginItemEventMsg eventMsg )
    {
        OMMMsg refreshMsg = eventMsg.getMsg();
        OMMState ommState = refreshMsg.getState();

        // Record the new connection login state
        LoginState newLoginState = new LoginState();
        newLoginState._dataState = ommState.getDataState();
        newLoginState._streamState = ommState.getStreamState();
        newLoginState._statusCode = (byte) ommState.getCode();
        newLoginState._statusText = ommState.getText();
        newLoginState._connection = eventMsg._connection;
        // Ignored if the refresh's connection has no entry in the map.
        setConnectionLoginState( newLoginState );
        // Aggregation runs first, so the client entry read by setAggregatedOMMDataState already
        // includes this refresh.
        aggregateClientStatus();

        switch ( newLoginState._streamState ) {
        case 1:

            processOpenStreamForRefresh(eventMsg, newLoginState);

            // check that previous and current data state is consistent
            setAggregatedOMMDataState(eventMsg);
            break;
        case 4:
            // A closed stream resets the first-response tracking, so the next OPEN/OK refresh is
            // cached as the first again.
            processInternalLoginFailure();
            // let aggregated Client logic handle sending closed state to client
            break;
        default:
            // Other stream states, such as 0 or 3, are still recorded and aggregated; only this
            // message is printed.
            System.err
                      .println( "Unexpected login stream state of this client" );
            break;
        }
        return true;
    }

    /**
     * Records the login state of the status message's connection, aggregates the client state
     * and applies the login attributes of an open stream.
     * <br>Always returns true.
     */
    @Override
    public boolean processLoginStatus( OMMLoginItemEventMsg eventMsg )
    {

        OMMMsg statusMsg = eventMsg.getMsg();
        OMMState ommState = statusMsg.getState();

        // Record any change in stream state
        LoginState newLoginState = new LoginState();
        newLoginState._dataState = ommState.getDataState();
        newLoginState._streamState = ommState.getStreamState();
        newLoginState._statusCode = (byte) ommState.getCode();
        newLoginState._statusText = ommState.getText();
        newLoginState._connection = eventMsg._connection;
        setConnectionLoginState( newLoginState );
        aggregateClientStatus();

        switch ( newLoginState._streamState ) {
        case 1:
            /*
             * Convert LoginAttribInfo on LoginStatus message to LoginAttribInfoCache
             * and apply the supported features to the connection
             */
            LoginAttribInfoCache newLoginInfo = new LoginAttribInfoCache( statusMsg.getAttribInfo() );
            setConnectionSupportPost( eventMsg._connection, newLoginInfo.get_supportOmmPost() );
            setConnectionSupportPauseResume( eventMsg._connection,
                                             newLoginInfo.get_supportPauseResume(),
                                             newLoginInfo.get_supportOptimizedPauseResume() );

            setConnectionViewBatch( eventMsg._connection, newLoginInfo );
            setConnectionSupportProvDownloadDict( eventMsg._connection, newLoginInfo.get_supportProvDownloadDict() );
            
            setAggregatedOMMDataState( eventMsg );
            break;

        case 4:
            processInternalLoginFailure();
            // let aggregated Client logic handle sending closed state to client
            break;

        default:
            break;
        }

        return true;
    }
      
    /**
     * Login updates are not processed; always returns false.
     */
    @Override
    public boolean processLoginUpdate(OMMLoginItemEventMsg eventMsg)
    {
        return false;
    }

    /**
     * Set the supportOmmPost flag for the connection, if its login state exists
     */
    @Override
    public void setConnectionSupportPost(ConnectionImpl conn, int supportOMMPost )
    {
        LoginState connectionLoginState = getConnectionLoginState( conn );
        if (connectionLoginState != null) {
            connectionLoginState._supportOMMPost = supportOMMPost;
        }
    }

    @Override
    public void setConnectionViewBatch(ConnectionImpl conn,
                                       LoginAttribInfoCache attribSet)
    {
        // View support is enabled by any positive value. Batch is a bit mask: 0x1 request, 0x2
        // reissue, 0x4 close. For example, 5 enables request and close but not reissue. This is
        // applied even when conn has no entry.
        conn.setSupportViewRequests( attribSet.get_supportOmmView() > 0 );
        conn.setBatchRequestSupported( ( attribSet.get_supportOmmBatch() & 0x1 ) != 0 );
        conn.setBatchReissueSupported( ( attribSet.get_supportOmmBatch() & 0x2 ) != 0 );
        conn.setBatchCloseSupported( ( attribSet.get_supportOmmBatch() & 0x4 ) != 0 );
    }

    /**
     * Set the SupportPauseResume and supportOptimizedPauseResume flag for the connection,
     * if its login state exists
     */
    @Override
    public void setConnectionSupportPauseResume(ConnectionImpl conn, int supportPauseResume, int supportOptimizedPauseResume)
    {
        LoginState connectionLoginState = getConnectionLoginState( conn );
        if (connectionLoginState != null) {
            connectionLoginState._supportPauseResume = supportPauseResume;
            connectionLoginState._supportOptimizedPauseResume = supportOptimizedPauseResume;
            // The connection itself is updated only when its login state entry exists.
            conn.setSupportPauseResume(supportPauseResume);
            conn.setSupportOptimizedPauseResume(supportOptimizedPauseResume);
        }
    }

    /**
     * Set the supportProvDownloadDict flag for the connection, if its login state exists,
     * and re-aggregate the client value
     */
    public void setConnectionSupportProvDownloadDict(ConnectionImpl conn, int supportProvDownloadDict )
    {
        LoginState connectionLoginState = getConnectionLoginState( conn );
        if (connectionLoginState != null) {
        	connectionLoginState._supportProvDownloadDict = supportProvDownloadDict;
        	conn.setSupportProvDownloadDict(supportProvDownloadDict);
        }

        // Re-aggregation runs even when conn has no entry.
        aggregateLoginAttrib();
    }

    private void aggregateLoginAttrib()
    {
        // The client value becomes 1 if any connection reports a positive value, otherwise 0. The
        // null key is skipped so the client value cannot feed itself.
        int supportsProvDownloadDict = 0;

        for ( Map.Entry<ConnectionImpl, LoginState> loginStateEntry : _connectionLoginStateMap.entrySet()) {

            	if( loginStateEntry.getKey() != null ) {
            		if( loginStateEntry.getValue()._supportProvDownloadDict > 0 ) {
            			supportsProvDownloadDict = 1;
            			break;   // one supporting connection is enough
            		}
            	}    
        }

        LoginState connectionLoginState = getConnectionLoginState( null );
        if (connectionLoginState != null) {
            connectionLoginState._supportProvDownloadDict = supportsProvDownloadDict;   // will be 0 or a 1 if even 1 channel has dict support
        }
    }

    /**
     * For an OPEN/OK refresh, applies the login attributes to the connection.
     * <br>The first response is cached as the first login info; later unsolicited
     * responses of type 6 mark the event as unsolicited.
     */
    private boolean processOpenStreamForRefresh(OMMLoginItemEventMsg eventMsg, LoginState newLoginState)
    {
        OMMMsg refreshMsg = eventMsg.getMsg();
        LoginAttribInfoCache newLoginInfo = new LoginAttribInfoCache( refreshMsg.getAttribInfo() );
        // Attributes are applied only for stream state 1 with data state 1. Any other data state
        // leaves the connection's features unchanged.
        if( (newLoginState._streamState == 1) && (newLoginState._dataState == 1) ) {
            if ( isFirstResponseMsg() ) {
                // The first response's attributes are cached for the client. _isFirstRespMsg stays
                // false until a request or login failure resets it.
                _firstLoginInfo = new LoginAttribInfoCache( refreshMsg.getAttribInfo() );

                _isFirstRespMsg = false;

                final int supportPost = _firstLoginInfo.get_supportOmmPost();   
                final int supportPause = _firstLoginInfo.get_supportPauseResume();
                final int supportOptPause = _firstLoginInfo.get_supportOptimizedPauseResume();
                final int supportProvDownloadDict = _firstLoginInfo.get_supportProvDownloadDict();
	            setConnectionSupportPost( eventMsg._connection,   supportPost );
	            setConnectionSupportPauseResume( eventMsg._connection, supportPause, supportOptPause);
	            setConnectionViewBatch( eventMsg._connection, _firstLoginInfo );
	            setConnectionSupportProvDownloadDict( eventMsg._connection,  supportProvDownloadDict );
            }
            else {
            	// Only later responses of message type 6 with response type 0 are marked
            	// unsolicited.
            	if ( refreshMsg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP  && refreshMsg.getRespTypeNum() == 0) {
                    eventMsg.setUnsolicited();
                }

                final int supportPost = newLoginInfo.get_supportOmmPost();   
                final int supportPause = newLoginInfo.get_supportPauseResume();
                final int supportOptPause = newLoginInfo.get_supportOptimizedPauseResume();
                final int supportProvDownloadDict = newLoginInfo.get_supportProvDownloadDict();
            
            	setConnectionSupportPost( eventMsg._connection,   supportPost );
	            setConnectionSupportPauseResume( eventMsg._connection, supportPause, supportOptPause);
	            setConnectionViewBatch( eventMsg._connection, newLoginInfo );
	            setConnectionSupportProvDownloadDict( eventMsg._connection,  supportProvDownloadDict );
            }
        }
        return true;
    }

    /**
     * Send a login response to the client, followed by a login status event for
     * response messages of type 6.
     * <br> If the connection's stream state is 4, removes the connection and logs out.
     */
    @Override
    public void sendLoginResponse(ConnectionImpl conn, OMMLoginItemEventMsg eventMsg)
    {
        OMMMsg loginRespMsg = eventMsg.getMsg();

        // copy the response for the client event
        OMMMsg refreshMsg = _uESHContextHandler.getLoginEventSourceHandler().getPool().acquireCopy( loginRespMsg, true );

        OMMItemEventMsg clientLoginResponseMsg = OMMItemEventMsg.createOMMItemEventMsg( null, getSavedLoginRequestMsg(), false,
                                                                                        refreshMsg, true );

        // The event is flagged closed only when the message has flag 64 and the stream state is 4.
        if (loginRespMsg.has( OMMMsg.HAS_STATE ) && loginRespMsg.getState().getStreamState() == 4 ) {
            clientLoginResponseMsg.setEventStreamClosed( true );
        }
        
        _uESHContextHandler.getLoginEventSourceHandler().dispatch( clientLoginResponseMsg );

        if ( loginRespMsg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP ) {

            // Message type 6 also produces a second event, carrying the same state and attributes
            // as message type 7.
            OMMMsg clientLoginStatusChangeMsg = createLoginStatusEvent( eventMsg );

            OMMItemEventMsg clientLoginStatusChgEvent = OMMItemEventMsg.createOMMItemEventMsg( null, getSavedLoginRequestMsg(), false, clientLoginStatusChangeMsg,
                                                                                               true );
            // The flag is tested on the new message, but the stream state comes from the original
            // response.
            if (clientLoginStatusChangeMsg.has( OMMMsg.HAS_STATE ) && loginRespMsg.getState().getStreamState() == 4 ) {
                clientLoginStatusChgEvent.setEventStreamClosed( true );
            }

            _uESHContextHandler.getLoginEventSourceHandler().dispatch( clientLoginStatusChgEvent );
        }

        // Keyed on the stored stream state, and checked only after both
        // events are dispatched. Throws if conn has no entry.
        if ( getConnectionLoginState( conn )._streamState == 4 ) {
            // remove the connection from the ConnectionConsumer Connection List
            _uESHContextHandler.getConnectionHandler().removeConnection( conn, _uESHContextHandler.getLoginEventSourceHandler().eventSource() );                		
            _uESHContextHandler.logout( );
        }
    }

    private OMMMsg createLoginStatusEvent(OMMLoginItemEventMsg eventMsg)
    {
        OMMMsg loginRespMsg = eventMsg.getMsg();
        OMMMsg clientLoginStatusChangeMsg = _uESHContextHandler.getLoginEventSourceHandler().getPool().acquireMsg();

        // Model type 1 and message type 7 are fixed; state and attributes are taken from the
        // response.
        clientLoginStatusChangeMsg.setMsgModelType( RDMMsgTypes.LOGIN );
        clientLoginStatusChangeMsg.setMsgType( OMMMsg.MsgType.STATUS_RESP );
        clientLoginStatusChangeMsg.setState( loginRespMsg.getState() );
        clientLoginStatusChangeMsg.setAttribInfo( loginRespMsg.getAttribInfo() );

        return clientLoginStatusChangeMsg;
    }

    /**
     * Replaces the event's message by a copy carrying the aggregated data state when the
     * data state or the download dictionary support differs from the client state
     * @param eventMsg
     */
    private void setAggregatedOMMDataState(OMMLoginItemEventMsg eventMsg)
    {
        OMMMsg loginRespMsg = eventMsg.getMsg();
        // Messages without flag 64 pass through unchanged.
        if ( loginRespMsg.has( OMMMsg.HAS_STATE ) ) {

            // This is the client's data state, already re-aggregated for this message by the
            // caller.
            byte prevDataState = getLoginDataState( null );
            byte newDataState = loginRespMsg.getState().getDataState();

            int prevProvDownloadDict = getLoginProvDownloadDict( null );  // client aggregated attributes
            int newProvDownloadDict = getLoginProvDownloadDict( eventMsg._connection );  // connection attributes
            
            // A copy is also made when only the download-dictionary support differs, even if the
            // data states match.
            if ( ( prevDataState != newDataState ) || ( prevProvDownloadDict != newProvDownloadDict )) {

                // make a copy of msg, can't mess with the agent's message since it may be used outside our scope
                OMMMsg msgCopy = _uESHContextHandler.getLoginEventSourceHandler().getPool().acquireCopy( loginRespMsg, false );
                // The copy gets 1 if the aggregated stream is open, otherwise 2.
                msgCopy.getState().setDataState( getDataState( null ) );
                eventMsg.setMsg( msgCopy );
            }
        }
    }

	private int getLoginProvDownloadDict(ConnectionImpl conn) {
		// Throws NullPointerException when conn has no entry.
		return getConnectionLoginState( conn )._supportProvDownloadDict;
	}
}
