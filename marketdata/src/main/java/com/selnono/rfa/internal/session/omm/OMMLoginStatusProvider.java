package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.res.SessionKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the login state of each connection and the aggregated client login state.
 */
public abstract class OMMLoginStatusProvider
{
    /**
     * A nested class to record the login information
     */
    public class LoginState
    {
        /**
         * A null _connection marks the aggregated client entry, which the map stores under the
         * null key.
         */
        ConnectionImpl _connection      = null;
        byte _dataState;
        byte _streamState;
        byte _statusCode;
        int _supportOMMPost;
        int _supportPauseResume;
        int _supportOptimizedPauseResume;
        String _statusText;

        /** 
         * local copy of negotiated feature
         */
        int _supportProvDownloadDict;
        
        /**
         * clear() leaves _connection alone, so resetting a stored entry keeps it tied to its map
         * key.
         */
        public LoginState() { clear(); }
        
        public void clear()
        {
            _dataState = 0;
            _streamState = 0;
            _statusCode = 0;
            _supportOMMPost = 0;
            _supportPauseResume = 0;
            _supportOptimizedPauseResume = 0;
            // The text is reset to empty, not null, because toString and generateLoginStatusText
            // call methods on it.
            _statusText = "";
           
            _supportProvDownloadDict = 0;
        }

        public String toString()
        {
            // Sizes the buffer as 30 chars plus the text; it grows if the state names are longer.
            StringBuilder sb = new StringBuilder( 30+ _statusText.length() );
            sb.append( OMMState.Stream.toString( _streamState ) );
            sb.append( ", " );
            sb.append( OMMState.Data.toString( _dataState ) );
            sb.append( ", " );
            sb.append( OMMState.Code.toString( (short) _statusCode ) );
            sb.append( ",  \"" );
            sb.append( _statusText );
            sb.append( "\"" );        	
        	return sb.toString();	
        }
    }

    /**
     * The cached login info of the last or the client-requested login message.
     */
    protected LoginAttribInfoCache _requestedLoginInfo;

    /**
     * The cached login info of the first login response message.
     */
    protected LoginAttribInfoCache _firstLoginInfo;

    /**
     * A flag that denotes whether the login response message is the first
     * or not.
     */
    protected boolean _isFirstRespMsg;

    /**
     * Saved login request message.
     */
    protected OMMSubReqMsg _savedLoginReqMsg;

    /**
     * Holds one entry per connection plus the aggregated client entry under the null key. It stays
     * null until initializeConnectionLoginStateMap runs.
     */
    protected Map<ConnectionImpl, LoginState>
        _connectionLoginStateMap                    = null;

    protected boolean _failover;

    protected OMMUserESHContext _uESHContextHandler;

    protected void initializeConnectionLoginStateMap()
    {
        if( _connectionLoginStateMap != null ) {
            _connectionLoginStateMap.clear(); 
            _connectionLoginStateMap = null;
        }
        // Any earlier entries are dropped, including the null-keyed client entry, so callers must
        // add that entry again.
        _connectionLoginStateMap = new HashMap<ConnectionImpl, LoginState>();
    }
    
    /**
     * Clear the login state provider
     */
    protected void clear()
    {
        _isFirstRespMsg = true;
        _requestedLoginInfo = null;
        _firstLoginInfo = null;

        // A null key removes only the aggregated client entry; per-connection entries stay. This
        // is a no-op before the map exists.
        removeConnectionLoginState(null);
    }

    protected void destroy()
    {
        // The saved request's handle is closed through the login event source handler. The field
        // is then cleared, so a second destroy sends nothing.
        if ( _savedLoginReqMsg != null ) {

            SubCloseReqMsg subCloseReq =
                new SubCloseReqMsg( _savedLoginReqMsg.getHandle() );
            
            _uESHContextHandler.getLoginEventSourceHandler().
                processSubCloseReqMsg(subCloseReq);
            _savedLoginReqMsg = null;
        }
    }

    /**
     * The next OPEN/OK refresh is treated as the first response again, and its attributes are
     * re-cached.
     */
    protected void processInternalLoginFailure()
    {
        _firstLoginInfo = null;
        _isFirstRespMsg  = true;
    }

    /**
     * Add a connection that apply logged in
     */
    protected void addConnectionLoginState( ConnectionImpl conn )
    {        
        // This is a no-op before the map exists or when the connection is already present, so an
        // existing state is never reset here.
        if( _connectionLoginStateMap != null
            && ! _connectionLoginStateMap.containsKey( conn ) )
        {
            LoginState ls = new LoginState();
            ls._connection = conn;
            // always start at Pending state until successful
            _connectionLoginStateMap.put( conn, ls);
        }

    }

    /**
     * Remove a connection from the login map for startup purposes
     */
    protected void removeConnectionLoginState( ConnectionImpl conn )
    {
        if( _connectionLoginStateMap != null ) {
            // HashMap allows a null key, so passing null removes the aggregated client entry.
            _connectionLoginStateMap.remove( conn );
        }
    }

    /**
     * Copy the new state, code and text into the stored LoginState of the
     * connection, if that connection is known.
     */
    protected void setConnectionLoginState(LoginState newLoginState)
    {
        // Only the state, code and text are copied; the feature-support fields keep their values.
        // Connections without an entry are ignored. The map must already exist.
        LoginState currentLoginState = _connectionLoginStateMap.get( newLoginState._connection );
        if( currentLoginState != 	null) {
        	currentLoginState._dataState = newLoginState._dataState;
        	currentLoginState._streamState = newLoginState._streamState;
        	currentLoginState._statusCode = newLoginState._statusCode;
        	currentLoginState._statusText = newLoginState._statusText;
        }
    }

    /**
     * Aggregates the login states of all connections into the client login
     * state (the entry with the null connection).
     * 
     * return true if the client stream state, or the data state of an open
     * stream, has changed
     */
    protected boolean aggregateClientStatus()
    {
    	// The aggregate starts with stream state 1 and data state 2, and is then downgraded by the
    	// per-connection states.
    	boolean newStreamOrDataState = false;
    	int expectCount = 0;
    	LoginState aggLoginState = new LoginState();
    	aggLoginState._streamState = 1;
    	aggLoginState._dataState = 2;
   
        for( Map.Entry<ConnectionImpl, LoginState> connLoginStateEntry :  _connectionLoginStateMap.entrySet() ) {
        
            // The null key is the client entry itself, so it is skipped to keep it out of its own
            // aggregate.
            if( connLoginStateEntry.getKey() != null ) {
            	LoginState loginState = connLoginStateEntry.getValue();
            
            	switch(loginState._streamState) {
            	case 3:
            	case 0:
            		// States 3 (Closed Recover) and 0 (Pending) count toward expectCount, as does
            		// an open connection whose data state is 2.
            		expectCount++;
            		break;
            		
            	case 1:
            		if (loginState._dataState == 2) {
            			expectCount++;
            		}
            		break;
            		
            	case 4:
            		// a closed connection closes the aggregated stream
            		aggLoginState._streamState = 4;
            		// If several connections are closed, the one iterated last supplies the data
            		// state; HashMap order is unspecified.
            		aggLoginState._dataState = loginState._dataState;
            		break;
            		
            	default:
            		break;
            	}
            }
        }
        
        if( aggLoginState._streamState == 1) {
        	// size() - 1 leaves out the null-keyed client entry. Example: 3 connections, where one
        	// is open with data 1 and two are pending, give expectCount 2, which is not 3, so the
        	// data state is 1.
        	if (expectCount == (_connectionLoginStateMap.size() - 1)) {
        		aggLoginState._dataState = 2;
        	}
    		else {
            	aggLoginState._dataState = 1;
    		}
        }
        
        // now find the client status 
        LoginState clientLoginState = getConnectionLoginState(null);
        // Without a client entry nothing is stored and false is returned.
        if( clientLoginState != null ) {
        	// A data-state change counts only while the aggregate stream is open. Otherwise only a
        	// stream-state change is reported.
        	if ((clientLoginState._streamState != aggLoginState._streamState) ||
        		(aggLoginState._streamState == 1 && clientLoginState._dataState != aggLoginState._dataState)) {
        		newStreamOrDataState = true;
              }
           
           	// The client entry is updated even when nothing changed.
           	clientLoginState._dataState = aggLoginState._dataState;
           	clientLoginState._streamState = aggLoginState._streamState;
        }
        return newStreamOrDataState;
    }

    /**
     * Gets loginState info for a specific connection
     * @param conn
     * @return
     */
    protected LoginState getConnectionLoginState( ConnectionImpl conn)
    {
       return _connectionLoginStateMap.get( conn );
    }

    protected byte getLoginStreamState(ConnectionImpl conn)
    {
        // Throws NullPointerException for a connection that has no entry.
        return getConnectionLoginState(conn)._streamState;
    }

    protected byte getLoginDataState(ConnectionImpl conn)
    {
        return getConnectionLoginState(conn)._dataState;
    }

    protected byte getLoginStatusCode( ConnectionImpl conn )
    {
        // Throws NullPointerException for a connection that has no entry.
        return _connectionLoginStateMap.get( conn)._statusCode;
    }

    /**
     * @param conn specific connection to logged in.. null is aggregated login
     * @return
     */
    public boolean isLoggedIn( ConnectionImpl conn )
    {
        return getLoginStreamState(conn) == 1;
    }

    /**
     * return the state of the data or the client state if null is passed
     * 
     * @param conn
     * @return
     */
    public byte getDataState(ConnectionImpl conn)
    {
        // Derived only from the stream state: 1 when it is open, otherwise 2. The stored
        // _dataState is not consulted.
        return isLoggedIn( conn ) ? (byte) 1 : (byte) 2;
    }

    protected OMMSubReqMsg getSavedLoginRequestMsg()
    {
        return _savedLoginReqMsg;
    }

    public String generateLoginStatusText()
    {
        StringBuilder loginStatusSb = new StringBuilder();
        int expectedStateMapSize = _connectionLoginStateMap.size();
        // currentCount starts at 1 and the map size includes the client entry. With 3 connections
        // (size 4), " and " follows the 1st and 2nd but not the 3rd.
        int currentCount = 1;

        // add each connection to the status text, until all conns are
        // represented
        for( Map.Entry<ConnectionImpl, LoginState> entry : _connectionLoginStateMap.entrySet() ) {
            if( entry.getKey() != null ) {
                LoginState loginState = entry.getValue();
                loginStatusSb.append( " on " ).append( loginState._connection.getName() );

                loginStatusSb.append( " StreamState: ");
                switch( loginState._streamState ) {
                case 1:
                    loginStatusSb.append( "Open(Accepted)" ) ;
                    break;
                case 4:
                    loginStatusSb.append( "Closed(Denied)" );
                    break;
                case 3:
                    loginStatusSb.append( "Closed Recover" );
                    break;
                case 0:
                    loginStatusSb.append( "Pending" );
                    break;
                default:
                    loginStatusSb.append( "unknown" );
                }

                loginStatusSb.append( " plus DataState: ");
                switch( loginState._dataState ) {
                case 2:
                case 1:
                    // Data states 2 and 1 add their state name after the label.
                    loginStatusSb.append( OMMState.Data.toString( loginState._dataState ) );
                    break;
                case 0:
                    loginStatusSb.append( "Pending" );
                    break;
                default:
                    loginStatusSb.append( "unknown" );
                }

                if( ! loginState._statusText.isEmpty() ) {

                    loginStatusSb.append( " ").append( loginState._statusText );
                }

                if( currentCount + 1 < expectedStateMapSize ) {
                    loginStatusSb.append( " and " );
                }
                
                currentCount ++;
            }
        }

        // Empty only when no connection entries exist besides the client entry.
        if( loginStatusSb.toString().isEmpty() ) {
            loginStatusSb.append( SessionKeys.ALL_CONNECTIONS_PENDING.format() );
        }

        return loginStatusSb.toString();
    }

    /**
     * Set the saved login request message 
     * Reset the login stream and data states for each connection
     */
    protected void setSavedLoginRequestMsg(OMMSubReqMsg req)
    {
        _savedLoginReqMsg = req;    
        if( _connectionLoginStateMap != null )
        {
            for( LoginState loginState : _connectionLoginStateMap.values() ) {

                // Every entry is zeroed, including the client entry, and each keeps its
                // _connection.
                loginState.clear();
            }
        }
    }

    protected boolean isFirstResponseMsg()
    {
        return _isFirstRespMsg;
    }

    public LoginAttribInfoCache getRequestedLoginInfo()
    {
        return _requestedLoginInfo;
    }

    protected LoginAttribInfoCache getFirstLoginInfo()
    {
        return _firstLoginInfo;
    }

    public abstract void processLoginRequest(OMMSubReqMsg request);
    public abstract boolean processLoginRefresh(OMMLoginItemEventMsg responseMsg);
    public abstract boolean processLoginStatus(OMMLoginItemEventMsg responseMsg);
    public abstract boolean processLoginUpdate(OMMLoginItemEventMsg responseMsg);
    public abstract void setConnectionSupportPost( ConnectionImpl conn, int supportPost);
    public abstract void setConnectionViewBatch( ConnectionImpl conn, LoginAttribInfoCache attribSet );
    public abstract void setConnectionSupportPauseResume( ConnectionImpl conn, int supportPause, int supportOptPauseResume );
    public abstract void sendLoginResponse( ConnectionImpl conn, OMMLoginItemEventMsg responseEvent );

    protected boolean isFailOver()
    {
        return _failover;
    }

    protected void setFailOver(boolean failover)
    {
        _failover = failover;
    }

    protected void setUserESHContextHandler(OMMUserESHContext ueshContext)
    {
        _uESHContextHandler = ueshContext;
    }

    protected boolean isReAuthenticationMsg(LoginAttribInfoCache loginInfo)
    {
        // Counts as re-authentication only when both the name type and the user name are set and
        // the name type is 3.
        if ( loginInfo.is_nameTypeSet()
            && loginInfo.is_userNameSet()
            && loginInfo.get_nameType() == 3 )
        {
            return true;
        }
        return false;
    }
}
