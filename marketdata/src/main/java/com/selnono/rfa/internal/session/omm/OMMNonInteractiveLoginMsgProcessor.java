/*
 * Handles login traffic for a non-interactive session through a status provider that this
 * processor creates and keeps. A login request sets the solicited-count flag and the failover
 * mode, caches the request in the provider, builds a login identity, initializes the login
 * connection handler with it and passes the request to sendToAllConnections. Refresh, status and
 * update events go straight to the provider, whose result is returned; reissue requests are
 * ignored.
 */
package com.selnono.rfa.internal.session.omm;

/**
 * OMMLoginMsgProcessor with processing logic for non-interactive login.
 */
public class OMMNonInteractiveLoginMsgProcessor implements OMMLoginMsgProcessor
{
    private OMMLoginStatusProvider _loginStatusProvider = null;
    private OMMUserESHContext _ucHandler = null;

    public OMMNonInteractiveLoginMsgProcessor(OMMUserESHContext ucHandler)
    {
        _ucHandler = ucHandler;
        // The provider's constructor adds the null-connection entry that holds the aggregated
        // client login state.
        _loginStatusProvider = new OMMNonInteractiveLoginStatusProvider( ucHandler );
    }

    @Override
    public void processLoginReqMsg( OMMSubReqMsg loginRequest, boolean failover )
    {
        _ucHandler.set_needsSolicitedCount( 1);
        // Must precede processLoginRequest, which caches the requested login info using the
        // current failover flag.
        _loginStatusProvider.setFailOver( failover );
    
        // store a copy of the login request in the login status provider
        _loginStatusProvider.processLoginRequest( loginRequest );
        OMMLoginPrincipal id = _ucHandler.createOMMUserIdentification( true, loginRequest);
    
        _ucHandler.initializeLoginConnectionHandler( id );
    
        //send to all connections
        _ucHandler.sendToAllConnections( loginRequest, id );
    }

    @Override
    public void processLoginReissueMsg( OMMSubReqMsg loginReissueRequest )
    {  	
       // not used for non-interactive login
    }

    @Override
    public boolean processLoginRefresh( OMMLoginItemEventMsg eventMsg )
    {
        return _loginStatusProvider.processLoginRefresh( eventMsg );
    }

    @Override
    public boolean processLoginStatus( OMMLoginItemEventMsg eventMsg )
    {
        return _loginStatusProvider.processLoginStatus( eventMsg );
    }
    
    @Override
    public boolean processLoginUpdate( OMMLoginItemEventMsg eventMsg )
    {
        // The non-interactive provider always returns false for updates.
        return _loginStatusProvider.processLoginUpdate( eventMsg );
    }

    @Override
    public OMMLoginStatusProvider getOMMLoginStatusProvider()
    {
        return _loginStatusProvider;
    }

}
