/*
 * Tracks the connections a session has acquired and passes their status and statistics on to
 * interested clients. createConnections reads the session's configured connection list, acquires
 * each connection through ConnectionManager and counts repeat acquisitions. On the first
 * acquisition of a connection it sends a status open request and registers an MBean; cleanup later
 * releases each connection once per count. Responses come back through processEvent, which routes
 * status, statistics and service status messages. Statistics interest that arrives before any
 * connection exists is queued and replayed on the next status message, using
 * _waitingConnEstablished and the shared handle list.
 */
package com.selnono.rfa.internal.session;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ConnectionManager;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.ConnectionEventMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatsCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatsMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatsOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.internal.session.msg.SessionNotificationConnectionMsg;
import com.selnono.rfa.internal.session.omm.OMMConnectionEventMsg;
import com.selnono.rfa.internal.session.omm.OMMConnectionStatsEventMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMConnectionStatsIntSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ConnectionHandler implements Client  {

	protected SessionImpl _sessionImpl;
	protected ComponentName _componentName;
    /**
     * Insertion-ordered map from each acquired connection to how many times it was acquired.
     * Iteration follows acquisition order, and the count sets how many release and close steps
     * cleanup performs.
     */
    protected Map<ConnectionImpl, Integer> _connectionList = new LinkedHashMap<ConnectionImpl, Integer>();
	/**
	 * Keyed by handle, so a second open request with the same handle replaces the earlier message.
	 */
	protected Map<Handle, InterestSpecOpenReqMsg> _connectionInterestClients = new HashMap<Handle, InterestSpecOpenReqMsg>();
	protected Map<Handle, InterestSpecOpenReqMsg> _ommConnectionInterestClients = new HashMap<Handle, InterestSpecOpenReqMsg>();
	/**
	 * Per-connection list of statistics interest handles. With no name filter, one handle can
	 * appear in the list of every connection.
	 */
	protected Map<ConnectionImpl, ArrayList<Handle>> _ommConnectionStatsInterestClients = new HashMap<ConnectionImpl, ArrayList<Handle>>();
	/**
	 * Created lazily by the first statistics interest request and null until then. Every reader
	 * checks for null before using it.
	 */
	protected ArrayList<HandleInt> _ommConnectionStatsInterestHandleList;
	
	/**
	 * Set when statistics interest arrives while no connection is held. processConnectionStatus
	 * clears it after replaying the queued handles.
	 */
	boolean _waitingConnEstablished;

	public ConnectionHandler(SessionImpl sessionImpl) {
		this._componentName = sessionImpl.getComponentName();
		this._sessionImpl = sessionImpl;
	}

	/**
	 * For each connection, sends as many release and close steps as its acquisition count; for
	 * example, a count of 2 gives two releases and two close requests. It then unregisters the
	 * connection's MBean and empties the map.
	 */
	public synchronized void cleanup() {
		ConnectionImpl connImpl = null;
		for (Iterator iter = getConnectionIterList(); iter.hasNext();) {
			connImpl = (ConnectionImpl) iter.next();
			int cnt = _connectionList.get(connImpl).intValue();
			while (cnt > 0) {
				sendClosedReqMsg(connImpl);
				cnt--;
			}
			MBeanLoader.getBeanMonitor().unregisterMBean(_sessionImpl.getMBeanObjectName(connImpl, this));
		}
		_connectionList.clear();
	}

	/**
	 * Releases the connection before queuing a status close request. No response queue is passed,
	 * so no reply is routed back here.
	 */
	protected void sendClosedReqMsg(ConnectionImpl connImpl)
	{	    
        Logger.log(_sessionImpl.loggerInstance(),SessionKeys.CLEANUP_RELEASING_CONNECTION,connImpl.getName());
		connImpl.release();
		(new ConnectionStatusCloseReqMsg()).send(connImpl.requestQueue(), null,this,null);
	}

	/**
	 * Applies these skip rules to each configured name. A connection that requires login is used
	 * only with an OMM login identity and a role it supports, and it gets its own clone of that
	 * identity. A connection without login is skipped when the identity is an OMM login.
	 */
	public synchronized void createConnections(PrincipalIdentity pIdentity,int role)
	{
		ComponentName[] namesArray = getConnectionListAsComponentNames(_componentName);

		ConnectionImpl connImpl = null;
		PrincipalIdentity principalIdentity = null;
		
		for (int i = 0; i < namesArray.length; i++) {
    		try {
    			// Reset on each pass, because the clone in an earlier pass replaced this variable.
    			principalIdentity = pIdentity;
    			
				// When connections are shared, a null queue group and a null main loop are passed,
				// so the session's own group and loop are used only for connections that are not
				// shared.
				EventQueueGroup eventQueueGroup = _sessionImpl.shareConnections() ? null : _sessionImpl.getEventQueueGroup();
				MainLoop mainLoop = _sessionImpl.shareConnections()? null:_sessionImpl.getMainloop();
				// Only pass the PIdent to connections that require login.
				if (ConnectionManager.requiresLogin(namesArray[i])) {
					
					// Filter pIdent by supported roles. 
					
					if (principalIdentity == null ||
							!ConnectionManager.supportsRole(namesArray[i], role) ||
							(principalIdentity.getIdentityType() != PrincipalIdentity.OMM_LOGIN_PRINCIPAL)) {
						continue;
					} else {
						principalIdentity = (PrincipalIdentity) principalIdentity.clone();
					}
				} else {
					if (principalIdentity != null &&
						(principalIdentity.getIdentityType() == PrincipalIdentity.OMM_LOGIN_PRINCIPAL)) 
						continue;
				}

				Logger.log(_sessionImpl.loggerInstance(),SessionKeys.INIT_ACQUIRING_CONNECTION,namesArray[i].name());
				
				// Failover is turned on in ConnectionManager whenever the session has at least one
				// group; this is set before each acquire.
				Set allgroups = _sessionImpl.getAllGroups();
				if( allgroups != null && allgroups.size() > 0){
				    ConnectionManager.setFailover(true);
				}
				
				connImpl = ConnectionManager.acquire(namesArray[i], 
						                             principalIdentity, 
						                             eventQueueGroup,
						                             mainLoop, 
						                             _connectionList);

				if (connImpl != null) {
				    
				    connImpl.setMultipleVersionAllowed(_sessionImpl._allowMultipleVersion);

	                // A connection returned again gets its count increased, so only the first
	                // acquisition sends the status open request and registers the MBean. For
	                // example, two names that yield the same connection leave a count of 2, one
	                // request and one MBean.
	                if (_connectionList.containsKey(connImpl)) {
	                    Integer cnt = _connectionList.get(connImpl);
	                    _connectionList.put(connImpl,new Integer(cnt.intValue()+1));
	                } else {
	                    _connectionList.put(connImpl, new Integer(1));
	                    ConnectionStatusOpenReqMsg connStatusReq = new ConnectionStatusOpenReqMsg();
	                    connStatusReq.send(connImpl.requestQueue(), _sessionImpl.responseQueueForConnection(connImpl),this,null);	                    
	                    
	                    if(_sessionImpl.getTraceItemMessages()){
	                        Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,connStatusReq);
	                    }
	                    
						MBeanLoader.getBeanMonitor().registerMBean(connImpl, _sessionImpl.getMBeanObjectName(connImpl, this));
	                }
				}			
			} catch (InstantiationException ie) {
			    Object[] args = {namesArray[i].instance(), ie.getMessage()};
        		Logger.log(_sessionImpl.loggerInstance(),SessionKeys.INIT_CONNECTION_INSTANTIATION_FAILED,args);
                // Log exception and continue - we may acquire another connection.
            }
        }
	}
	
	public synchronized void createConnections() {
	    // Uses the session's own identity and passes -1 as the role.
	    createConnections(_sessionImpl.principalIdentity(),-1);
	}

	/**
	 * Stores the client, then at once dispatches the current status of each held connection, so a
	 * late subscriber still learns the present state.
	 */
	public void addConnectionInterestClient(InterestSpecOpenReqMsg msg) {
		_connectionInterestClients.put(msg.getHandle(), msg);
		ConnectionEventMsg connEventMsg =null;
		
		for (Iterator iter = getConnectionIterList(); iter.hasNext();) {
			ConnectionImpl connImpl = (ConnectionImpl) iter.next();
			
			connEventMsg = new ConnectionEventMsg (
				msg, connImpl.getName(), connImpl.getConnectionType(),connImpl.getConnectionStatus());
			connEventMsg.dispatch();
		}
	}
	
	public void dropConnectionInterestClient(Handle hnd) {
		_connectionInterestClients.remove(hnd);
	}

	/**
	 * Unlike addConnectionInterestClient, this sends no initial events; clients hear only later
	 * notifications through processOMMConnectionStatus.
	 */
	public void addOMMConnectionInterestClient(InterestSpecOpenReqMsg msg)
	{
            _ommConnectionInterestClients.put(msg.getHandle(), msg);
	}
	
	public void dropOMMConnectionInterestClient(Handle hnd) {
		_ommConnectionInterestClients.remove(hnd);
	}

	/**
	 * With no connections held, the handle is queued and the waiting flag is set, and a duplicate
	 * handle throws a RuntimeException. With connections held, a new handle is opened with reissue
	 * false and a known handle is reopened with reissue true.
	 */
	public void addOMMConnectionStatsInterestClient(InterestSpecOpenReqMsg msg)
	{
	    HandleInt stathnd = msg.getHandle();
	    // initialize the statslist
	    if(_ommConnectionStatsInterestHandleList == null){
    	    _ommConnectionStatsInterestHandleList = new ArrayList<HandleInt>(1);
    	}
	          
	    if(_connectionList.size() == 0){
	        _waitingConnEstablished = true;
	        if (_ommConnectionStatsInterestHandleList.contains(stathnd)){
	            String errMsg = "original request is not opened yet, reissue is not allowed.";
	            Logger.log(_sessionImpl.loggerInstance(),SessionKeys.DROP_CONN_STATS_REQUEST,errMsg);
	            String error = SessionKeys.DROP_CONN_STATS_REQUEST.format(errMsg);
	            throw new RuntimeException(error);
	        } else {
	            _ommConnectionStatsInterestHandleList.add(msg.getHandle());	            
	        }
	    }else{
	        if(!_ommConnectionStatsInterestHandleList.contains(stathnd)){
	            _ommConnectionStatsInterestHandleList.add(stathnd);
	            handleOMMConnectionStatsInterestClient(stathnd, false);
	        }else{
	            handleOMMConnectionStatsInterestClient(stathnd, true);
	        }
	    }  
	}
	
	/**
	 * A null or empty connection name in the spec targets every held connection. Otherwise the
	 * name is split on commas, each token is trimmed, and only the first connection whose name
	 * ends with the token is used. For example, the spec "c1, c2" gives "c1" and "c2", and a
	 * connection named "x.c1" matches "c1".
	 */
	public void handleOMMConnectionStatsInterestClient(HandleInt stathnd, boolean reissue)
	{
	    ArrayList<Handle> tmplist = null;    
        ConnectionImpl connImpl= null;
        String tmpname = ((OMMConnectionStatsIntSpec)stathnd.getInterestSpec()).getConnectionName();
        long interval = ((OMMConnectionStatsIntSpec)stathnd.getInterestSpec()).getStatsInterval();
        if(tmpname == null || tmpname.isEmpty()){
            for(Iterator iter =getConnectionIterList(); iter.hasNext();){
                connImpl = (ConnectionImpl)iter.next();
                tmplist = _ommConnectionStatsInterestClients.get(connImpl);
                // A connection with no list yet gets a new one holding the handle, whether or not
                // this is a reissue.
                if(tmplist == null){
                    tmplist = new ArrayList<Handle>();
                    tmplist.add(stathnd);
                    _ommConnectionStatsInterestClients.put(connImpl, tmplist);
                }else{
                    // A first issue appends the handle. A reissue does not add it again and skips
                    // any connection whose list lacks it.
                    if(!reissue){
                        tmplist.add(stathnd);
                    }else if(!tmplist.contains(stathnd)){
                          continue;
                    } 
                }
                
                // Each target connection gets its own open request carrying the interval from the
                // spec.
                ConnectionStatsOpenReqMsg msg = new ConnectionStatsOpenReqMsg(stathnd,interval);

                if(_sessionImpl.getTraceItemMessages()){
                    Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg);
                }
                msg.send(connImpl.requestQueue(), _sessionImpl.responseQueueForConnection(connImpl),this,null);
            }
        }else{          
            StringTokenizer tkn = new StringTokenizer(((OMMConnectionStatsIntSpec)stathnd.getInterestSpec()).getConnectionName(),",");
            while(tkn.hasMoreTokens()){
                String tmpName = (tkn.nextToken()).trim();
                boolean connFound = false;
                for(Iterator iter =getConnectionIterList(); iter.hasNext();){
                    connImpl = (ConnectionImpl)iter.next();
                    if (connImpl.getName().endsWith(tmpName)){
                        tmplist = _ommConnectionStatsInterestClients.get(connImpl);
                        if(tmplist == null){
                            tmplist = new ArrayList<Handle>();
                            tmplist.add(stathnd);
                            _ommConnectionStatsInterestClients.put(connImpl, tmplist);
                        }else{
                            // On a reissue where the matching connection's list lacks the handle,
                            // the loop breaks without sending, so connFound stays false and the
                            // name message below is logged for that token.
                            if(!reissue){
                                tmplist.add(stathnd);
                            }else if(!tmplist.contains(stathnd)){
                                break;
                            } 
                        }
                        ConnectionStatsOpenReqMsg msg = new ConnectionStatsOpenReqMsg(stathnd,interval);
                        if(_sessionImpl.getTraceItemMessages()){
                            Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg);
                        }
                        msg.send(connImpl.requestQueue(), _sessionImpl.responseQueueForConnection(connImpl),this,null);
                        connFound  = true;
                        break;
                    }
                }
                // A token that matches no connection is only logged; the other tokens are still
                // processed.
                if(!connFound){
                    String errMsg = "invalid connectin name";
                    Logger.log(_sessionImpl.loggerInstance(),SessionKeys.DROP_CONN_STATS_REQUEST,errMsg);
                }
            }
             
        }
        
	}
	
	/**
	 * Sends nothing when there are no connections or the handle is unknown. A handle still queued
	 * while waiting is removed from the queue. The close request goes only to
	 * connections whose list holds the handle.
	 */
	public void dropOMMConnectionStatsInterestClient(Handle hdl)
	{	   
	    if(_connectionList.size() == 0 || 
            _ommConnectionStatsInterestHandleList == null || 
            !_ommConnectionStatsInterestHandleList.contains(hdl)){
            if(_ommConnectionStatsInterestHandleList != null)
                _ommConnectionStatsInterestHandleList.remove(hdl);
            // the original request is not opened yet		          
            return;
        }else{
            // Removing the handle from the shared list first makes a later drop of the same handle
            // return early.
            _ommConnectionStatsInterestHandleList.remove(hdl);
            // send the close message for this handle and clear the corresponding handle in _ommConnectionStatsInterestClients
            ArrayList<Handle> clientlist = null;
            ConnectionImpl conn = null;
            for(Iterator iter =getConnectionIterList(); iter.hasNext();){
                conn = (ConnectionImpl)iter.next();
                clientlist = _ommConnectionStatsInterestClients.get(conn);
                if(clientlist != null){
                    if(clientlist.contains(hdl)){
                        clientlist.remove(hdl);  
                        
                        ConnectionStatsCloseReqMsg msg = new ConnectionStatsCloseReqMsg((HandleInt)hdl);
                        if(_sessionImpl.getTraceItemMessages()){
                            Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg);
                        }
                        msg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn),this,null);                      
                    }
                }
            }
            
        }
	}
	
	/**
	 * When there are no connections or nothing is registered, any queued handles are only cleared;
	 * they are not marked inactive. Otherwise each connection that has a handle list, even an
	 * empty one, gets a single close request with a null handle. After that, both stores are
	 * emptied and every registered handle is marked inactive.
	 */
	public void dropAllOMMConnectionStatsInterestClient()
	{
	    if(_connectionList.size() == 0 || 
            _ommConnectionStatsInterestHandleList == null ||
            _ommConnectionStatsInterestHandleList.isEmpty()){
            // the original request is not opened yet
            if(_ommConnectionStatsInterestHandleList != null)
                _ommConnectionStatsInterestHandleList.clear();
            return;
        }else{
            ArrayList<Handle> clientlist = null;
            ConnectionImpl conn = null;
            for(Iterator iter =getConnectionIterList(); iter.hasNext();){
                conn = (ConnectionImpl)iter.next();
                clientlist = _ommConnectionStatsInterestClients.get(conn);
                if(clientlist != null){
                    ConnectionStatsCloseReqMsg msg = new ConnectionStatsCloseReqMsg(null);
                    if(_sessionImpl.getTraceItemMessages()){
                        Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg);
                    }
                    msg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn),this,null);
                    
                    clientlist.clear();
                    clientlist = null;
                    
                }
            }
            _ommConnectionStatsInterestClients.clear();
            for( HandleInt hdl: _ommConnectionStatsInterestHandleList){
                hdl.setInactive(true);
            }
            _ommConnectionStatsInterestHandleList.clear();
        }
	}
	
	/**
	 * Iterates the live key set, in the order the connections were acquired.
	 */
	public Iterator<ConnectionImpl> getConnectionIterList() {
		return _connectionList.keySet().iterator();
	}
	
	/**
	 * Returns the handler's own map rather than a copy, so any change by a caller alters the
	 * counts that cleanup uses.
	 */
	public Map<ConnectionImpl, Integer> getConnectionList() {
		return _connectionList;
	}
	
	/**
	 * Sends a clone of the message to each connection that has the capability and supports the
	 * identity, and returns how many were sent; 0 means no connection qualified.
	 */
	public int sendToAllConnections(RequestMessage msg,
			EventSourceHandler eventSrc, long capability,
			PrincipalIdentity pIdent) {
		int sent = 0;
		for (Iterator iter = getConnectionIterList(); iter.hasNext();) {
			ConnectionImpl connImpl = (ConnectionImpl) iter.next();
			if (connImpl.connectionCapabilities().has(capability) &&
				connImpl.supports(pIdent)) {
			    if(_sessionImpl.getTraceItemMessages()){
			        Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg);
			    }
			    
				msg.sendClone(connImpl.requestQueue(), _sessionImpl.responseQueueForConnection(connImpl),eventSrc,null);
				sent++;
			}
		}		
		return sent;
	}

	public void processEvent(Event event) {
		// The event is cast without a check, so only ResponseMessage events can be handled.
		ResponseMessage respMsg = (ResponseMessage)event;
		if(_sessionImpl.getTraceItemMessages()){
		    Logger.log(_sessionImpl.loggerInstance(),SessionKeys.RECEIVED_MESSAGE,respMsg);
		}

		switch (respMsg.getMessageType()) {
		
		// connection status
		case Message.CONNECTION_STATUS_MSG:
			processConnectionStatus((ConnectionStatusMsg) respMsg);
			break;
			
		// connection statistics
	    case Message.OMM_CONNECTION_STATS_MSG:
	        processOMMConnectionStats((ConnectionStatsMsg)respMsg);
	        break;

		// market data service status
		case Message.MARKET_DATA_SERVICE_STATUS_MSG:
			_sessionImpl.getServiceHandler().processServiceStatusMsg((ServiceInfoMsg) respMsg);
			break;
			
		// Only status, service status and statistics responses may reach this handler; any other type throws.
		default:
			String error = SessionKeys.UNEXPECTED_MSGTYPE.format(
					"ConnectionHandler.processEvent()", 
					new Integer(respMsg.getMessageType()));
			throw new RuntimeException(error);
		}
	}

	/**
	 * Intermittent-problem statuses skip the service handler, but clients always receive every
	 * status. On a DOWN, CLOSED status, each service group that is not up has its item requests
	 * closed.
	 */
	protected void processConnectionStatus(ConnectionStatusMsg connStatusMsg) {
		
	    if(connStatusMsg.getConnectionStatus().getStatusCode() != ConnectionStatus.INTERMITTENT_PROBLEMS){
	        dispatchConnectionStatusToServiceHandler(connStatusMsg);
	    }
	    dispatchConnectionStatusToClients(connStatusMsg);  
	        
		ConnectionStatus connStatus = connStatusMsg.getConnectionStatus();
		if (connStatus.getState() == ConnectionStatus.DOWN &&
        	connStatus.getStatusCode() == ConnectionStatus.CLOSED) {
		    // Reads the service handler's group map directly.
		    Collection<SvcGroup> svcGroupList = _sessionImpl.getServiceHandler()._serviceGroupMap.values(); 
		    for (SvcGroup svcGroup : svcGroupList)
		    {
		        if(!svcGroup.isServiceGroupUp())
		            svcGroup.closeItemRequest();
       
		    }
        }
		// The first status message from any connection after the wait starts replays every queued
		// statistics handle as a first issue, then clears the flag.
		if(_waitingConnEstablished){
            for(HandleInt tmphdl : _ommConnectionStatsInterestHandleList){
                handleOMMConnectionStatsInterestClient(tmphdl,false);
            }
            _waitingConnEstablished = false;
        }
	}
	
    protected void processOMMConnectionStats(ConnectionStatsMsg connectionStatsMsg)
    {
        // Statistics for a connection that has no handle list are dropped.
        ArrayList<Handle> tmplist = _ommConnectionStatsInterestClients.get(connectionStatsMsg.getConnection());
        if(tmplist != null){
            ArrayList clientlist = tmplist;
            OMMConnectionStatsEventMsg cntStatsEventmsg = null;
            
            if(clientlist != null && !clientlist.isEmpty()){   
               for (HandleInt tmphnd: (ArrayList<HandleInt>)clientlist){
                    // Compared by identity, so only the exact handle named in the message gets the
                    // event, carrying the bytes read and written.
                    if(tmphnd == connectionStatsMsg.getHandleInt()){
                        cntStatsEventmsg = new OMMConnectionStatsEventMsg(tmphnd, connectionStatsMsg.getConnection().getName());                        
                        cntStatsEventmsg.setBytesWritten(connectionStatsMsg.getBytesWritten());
                        cntStatsEventmsg.setBytesRead(connectionStatsMsg.getBytesRead());                      
                        Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,cntStatsEventmsg);
                        cntStatsEventmsg.dispatch();
                    }
               }
            }
        }
    }

	protected void dispatchConnectionStatusToServiceHandler(ConnectionStatusMsg connStatusMsg) {
		// only connections with market data capabilities are passed to the
		// service handler.
		ConnectionImpl connImpl = connStatusMsg.getConnection() ;
		if ((connImpl.connectionCapabilities().hasMarketDataSubStreamCapability()
			|| connImpl.connectionCapabilities().hasMarketDataSubSnapshotCapability()))  {

	            ServiceHandler serviceHandler = _sessionImpl.getServiceHandler();

	            // States other than UP are not forwarded to the service handler here.
	            if (connStatusMsg.getConnectionStatus().getState() == ConnectionStatus.UP)
	                serviceHandler.processConnectionUp(connImpl);
		}
	}
	
	protected void processOMMConnectionStatus (SessionNotificationConnectionMsg notifCnxnMsg) {
		
		// Only fans out the notification; it keeps no state of its own.
		dispatchOMMConnectionStatusToClients(notifCnxnMsg);
		
	}

	private void dispatchConnectionStatusToClients(ConnectionStatusMsg connStatusMsg) {
        InterestSpecOpenReqMsg interestMsg;
        ConnectionEventMsg connEventMsg;
        
        for (Iterator<InterestSpecOpenReqMsg> iter = _connectionInterestClients.values().iterator(); iter.hasNext();) {

            interestMsg = iter.next();
            connEventMsg = new ConnectionEventMsg(interestMsg,
							            		  connStatusMsg.getConnection().getName(),
							            		  connStatusMsg.getConnection().getConnectionType(),
							            		  connStatusMsg.getConnectionStatus());
            
            Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE, connEventMsg);
            connEventMsg.dispatch();
		}
	}	
	
	@SuppressWarnings("unchecked")
	private void dispatchOMMConnectionStatusToClients(SessionNotificationConnectionMsg notifCnxnMsg) {
	    InterestSpecOpenReqMsg interestMsg;
	    OMMConnectionEventMsg connEventMsg;
	
	    // Reads the interest map of the handler returned by the session, not directly from this
	    // instance's field.
	    ConnectionHandler cntHdlImpl = _sessionImpl.connectionHandler();
	    for (Iterator<InterestSpecOpenReqMsg> iter = cntHdlImpl._ommConnectionInterestClients.values().iterator(); iter.hasNext();) {
	        interestMsg = iter.next(); 
	        connEventMsg = new OMMConnectionEventMsg(interestMsg,
	            		  notifCnxnMsg.getConnection().getName(),
	            		  notifCnxnMsg.getConnection().getConnectionType(),
	            		  notifCnxnMsg.getConnectionStatus());
	        connEventMsg.setConnectedHostName(notifCnxnMsg.getConnectedHostName());
	        connEventMsg.setConnectedPort(notifCnxnMsg.getConnectedPort());
	        connEventMsg.setConnectedComponentVersion(notifCnxnMsg.getConnectedComponentversionInfo());
	        // The receive, send and unicast address fields are copied only when the state is UP;
	        // the host, port and version are copied for every state.
	        if(connEventMsg.getConnectionStatus().getState() == ConnectionStatus.UP){
	            connEventMsg.setConnectedRecvAddress(notifCnxnMsg.getConnectedRecvAddress());
	            connEventMsg.setConnectedRecvPort(notifCnxnMsg.getConnectedRecvPort());
	            connEventMsg.setConnectedSendAddress(notifCnxnMsg.getConnectedSendAddress());
	            connEventMsg.setConnectedSendPort(notifCnxnMsg.getConnectedSendPort());
	            connEventMsg.setConnectedUnicastPort(notifCnxnMsg.getConnectedUnicastPort());
	        }
	                        
	        Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE, connEventMsg);
	        connEventMsg.dispatch();
	    }
    }   
    
    /** Checks to see if the named connectionList from the parent has compatible connections.
     * That is, they all have the same entitlement capability.
     */	
	
	public static boolean validateConfiguration(ComponentName componentName) throws IllegalArgumentException {
		
		// The first name's capability is the reference value, and every other name must match it;
		// a single name returns true.
		ComponentName[] names = getConnectionListAsComponentNames(componentName);
		
		try {
			int entitlementCapabilities = ConnectionManager.entitlementCapability(names[0]);
			
			for (int i = 1; i < names.length; i++) {
				if (ConnectionManager.entitlementCapability(names[i]) != entitlementCapabilities)
					return false;
			}
		} catch (NoSuchFieldException nsf) {
			// A missing capability entry is reported as an IllegalArgumentException.
			throw new IllegalArgumentException(nsf.getMessage());
		}
		return true;
	}
	
	
	/**
	 * Reads the session's connectionList variable and splits it on commas. Each trimmed token
	 * becomes a name in the caller's namespace, replaced by the path-checked name when one is
	 * found; for example, "a, b" gives two names. A missing variable raises an
	 * IllegalArgumentException.
	 */
	protected static ComponentName[] getConnectionListAsComponentNames(ComponentName cname)
	    throws IllegalArgumentException
	{
        String connectionListVar = null;
       
        try {
            connectionListVar = ContextImpl.configDb().variable(cname,
				ComponentPath.SESSIONS, SessionConfigKeys.connectionList);
        } catch (NoSuchFieldException nsfe) {
        	String error = SessionKeys.CONNECTION_LIST_NOT_DEFINED.format(cname.name());
        	throw new IllegalArgumentException(error);
        }
        
		StringTokenizer tkn = new StringTokenizer(connectionListVar,",");

		// The array is sized by countTokens before any token is read, so it matches the number of
		// loop passes.
		ComponentName names[] = new ComponentName[tkn.countTokens()];
		int namesIndex = 0;
		ComponentName connectionItemName = null;
		ComponentName tmpName = null;
		String tmpStr = null;
		
		while (tkn.hasMoreTokens()) {
			tmpStr = (tkn.nextToken()).trim();
			// Convert str to ComponentName for default case
			connectionItemName = new ComponentName(tmpStr,cname.namespace());		
			tmpName = ContextImpl.configDb().variablePathCheck(
							connectionItemName.namespace(), 
							ComponentPath.CONNECTIONS, 
							connectionItemName.instance());
			if (tmpName != null)
				connectionItemName = tmpName;
			
			names[namesIndex] = connectionItemName;
			namesIndex++;
		}
		
		return names;
	}

	public int getSessionConnectionNegotiated()
	{
		// A value of -1 means no connection has been negotiated yet.
		return _sessionImpl._negotiatedConnectionId;
	}
	
	/**
	 * The first connection seen while the id is -1 becomes the negotiated one; later connections
	 * are checked for a version mismatch instead. The method is synchronized on this handler, so
	 * callers using it see -1 one at a time.
	 */
	public synchronized void setSessionConnectionNegotiated(ConnectionImpl connImpl)
	{
		if (_sessionImpl._negotiatedConnectionId == -1)
		{
			_sessionImpl.setFirstComeNegotiatedConnection(connImpl);
		}
		else
		{
			setConnectionDeniedStatus(connImpl);
		}
	}	
	
	/**
	 * Only RSSL and RSSL provider-client connections are checked. A different major or minor
	 * version marks the connection denied; for example, negotiated 14.1 against a connection at
	 * 14.0 is denied. This method never clears the denied flag.
	 */
	public void setConnectionDeniedStatus(ConnectionImpl connImpl)
	{
		byte rwfMajorVersion = _sessionImpl.getNegotiatedMajorVersion();
		byte rwfMinorVersion = _sessionImpl.getNegotiatedMinorVersion();
		
		ConnectionEvent.ConnectionType cType = connImpl.getConnectionType();
		
		if (cType == ConnectionEvent.RSSL || cType == ConnectionEvent.RSSL_PROV_CLIENT)
    	{
			if ((rwfMajorVersion != connImpl.getRwfMajorVersion()) 
				|| (rwfMinorVersion != connImpl.getRwfMinorVersion()))
			{
				connImpl.setConnectionDenied(true);
			}
    	}
	}

	public SessionImpl session()
    {
        return _sessionImpl;
    }
}
