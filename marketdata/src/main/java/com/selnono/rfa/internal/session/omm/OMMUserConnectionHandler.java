/*
 * Handles the login side of a session's connections. It keeps a per-connection share count in
 * _connectionList and sends login close requests when a client or principal leaves. It also
 * dispatches connection stats, status and session notification responses to the base handler's
 * processors. Pause/resume support is read from the login state of a separately set
 * OMMLoginStatusProvider. The static checkLoginRole checks a login message's Role element against
 * an expected role, or builds a re-encoded copy that adds one. Closing always follows the same
 * order: send the close, send the closed request, then drop one share of the connection.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.ConnectionHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.ConnectionStatsMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusMsg;
import com.selnono.rfa.internal.session.msg.SessionNotificationConnectionMsg;
import com.selnono.rfa.internal.session.msg.SessionNotificationMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.res.SessionKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *	This specialized ConnectionHandler implementation serves the User/Login domain only.
 */
public class OMMUserConnectionHandler extends ConnectionHandler {
	
    /**
     * Must be set through setLoginStatusProvider before the pause/resume queries run, because they
     * dereference it with no null check.
     */
    private OMMLoginStatusProvider _loginStatusProvider = null;

	public OMMUserConnectionHandler(SessionImpl sessionImpl) {
		super(sessionImpl);
	}

    public synchronized void cleanup() {
		super.cleanup();
	}

	public void setLoginStatusProvider(OMMLoginStatusProvider lsp) {
		_loginStatusProvider = lsp;
	}
	
	public OMMLoginStatusProvider getLoginStatusProvider() {
		return _loginStatusProvider;
	}
	
	public void processConnectionDown() {
	}

	public int getSupportPauseResume() {
		// Asks the provider for the login state with a null argument; a nonzero
		// _supportPauseResume flag counts as supported, which is what isPauseResumeSupported
		// tests.
		return _loginStatusProvider.getConnectionLoginState(null)._supportPauseResume;
	}	
	
	public int getSupportOptimizedPauseResume() {
		return _loginStatusProvider.getConnectionLoginState(null)._supportOptimizedPauseResume;
	}	
	
	/**
	 * Returns true if pause/resume is supported by server.
	 */
	public boolean isPauseResumeSupported() {		
		if (getSupportPauseResume() != 0) 
			return true;
		return false;
	}

	/**
	 * Returns true if optimized pause/resume is supported by server.
	 */
	public boolean isOptimizedPauseResumeSupported() {		
		if (getSupportOptimizedPauseResume() != 0)
			return true;			
		return false;
	}

	public boolean hasConnection(ConnectionImpl conn) {
		return _connectionList.containsKey(conn);
	}
	
	public void removeConnection(ConnectionImpl con, EventSource client) {
		// The close request is built for the given client and sent on the connection's request
		// queue, paired with the session's response queue for that connection.
		OMMSubCloseLoginReqMsg ommSclMsg = new OMMSubCloseLoginReqMsg(client);
		if (_sessionImpl.getTraceItemMessages()) {
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, ommSclMsg);
		}
		ommSclMsg.send(con.requestQueue(), _sessionImpl.responseQueueForConnection(con), null, null);
		
		sendClosedReqMsg(con);

		// Drops this caller's share; the connection leaves the map only when its count reaches
		// zero.
		this.releaseShareConnection(con);
		
		if( !hasConnection(con) ) { 
			this._connectionList.remove(con);
		}
		
	}

	public synchronized void releaseShareConnection(ConnectionImpl conn)
	{
		// Example: a count of 2 becomes 1 and is stored back. A count of 1 becomes 0, so the entry
		// is removed and the MBean named from the session, connection and this handler is
		// unregistered. Connections not in the map are ignored.
		Integer i = _connectionList.get(conn);
		if (i == null) /* don't know about this connection */
			return;
		int value = i.intValue();
		value--;
		if (value != 0) {	/* someone else is using shared connection */
			_connectionList.put(conn, new Integer(value));
		} else { 
			_connectionList.remove(conn);
			MBeanLoader.getBeanMonitor().unregisterMBean(_sessionImpl.getMBeanObjectName(conn, this));
		}
	}

	public void logoutFromSharedLogin(RequestMessage msg, PrincipalIdentity pi, int domain) {
		
		// Matching connections are gathered in a first pass, keeping only those that carry the
		// domain and support the principal. The second loop then sends, closes and releases, so
		// entries removed by releaseShareConnection do not disturb the first pass.
		Iterator i = this.getConnectionIterList();
		ArrayList a = new ArrayList();
		while(i.hasNext())
		{
			ConnectionImpl ci = (ConnectionImpl) i.next();
			if (ci.connectionCapabilities().has(domain) && ci.supports(pi)) {
				a.add(ci);
			}
		}
		
		ConnectionImpl c = null;
		for (i = a.iterator(); i.hasNext(); ) {
	 		c = (ConnectionImpl) i.next();
			
			if (_sessionImpl.getTraceItemMessages()) {
				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);
			}
			
			// The same msg goes to each matching connection through sendClone, each time with that
			// connection's own response queue.
			msg.sendClone(c.requestQueue(), _sessionImpl.responseQueueForConnection(c), null, null);
			
			sendClosedReqMsg(c);
	
			this.releaseShareConnection(c);
			
			if( !hasConnection(c) ) { 
				this._connectionList.remove(c);
			}
		}

		// Once no shared connection is left, the session drops this handler for the principal.
		if( this._connectionList.isEmpty() ) { 
			this._sessionImpl.removeConnectionHandler(pi);
		}
	}
	
	public void sendSubCloseReqLoginToConnection(RequestMessage msg, ConnectionImpl conn)
	{
		msg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), null, null);
	}
	
	public void processEvent(Event event)
	{
		// The event must be a ResponseMessage or the cast fails. Any message type outside the four
		// cases throws a RuntimeException naming this method and the type.
		ResponseMessage respMsg = (ResponseMessage) event;
		
		if (_sessionImpl.getTraceItemMessages()) 
		{
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, respMsg);
		}
		
		// Switch on the type of the message.
		switch (respMsg.getMessageType())
		{
			case Message.OMM_CONNECTION_STATS_MSG : // connection stats
				processOMMConnectionStats((ConnectionStatsMsg) respMsg);
				break;
				
			case Message.CONNECTION_STATUS_MSG : // connection status
				processConnectionStatus((ConnectionStatusMsg) respMsg);
				break;

		    case Message.OMM_SESSION_UPDATE_CONNECTION_MSG : // session notification for a connection
		        processOMMConnectionStatus((SessionNotificationConnectionMsg) respMsg);
		        break;
		    case Message.OMM_SESSION_UPDATE_MSG : // session notification
				updateSessionConnectionInfo(respMsg);
				break;
			default:
				throw new RuntimeException(SessionKeys.UNEXPECTED_MSGTYPE.format("ConnectionHandler.processEvent()",respMsg.getMessageType()));
				
		}
	}

	/**
	*	Checks the attrib of a Login message for a user role.
	*	If the message has no role, a copy of the message with the supplied
	*	role added is returned (null if no pool is given).
	*	If the message's role differs from the supplied role, an error is thrown.
	*/
	public static OMMMsg checkLoginRole(OMMMsg ommMsg, String userName, 
		int supplied_role, OMMPool pool) {

		OMMAttribInfo attribInfo;
		// A message with no attrib info, or with attrib info but no attrib, returns null, which
		// leaves the caller with the original message.
		if (!ommMsg.has(OMMMsg.HAS_ATTRIB_INFO) || !ommMsg.getAttribInfo().has(OMMAttribInfo.HAS_ATTRIB) )
			return null;
	
		attribInfo = ommMsg.getAttribInfo();
		
		OMMData d;
		d = attribInfo.getAttrib();
		
		// attrib must be an element list
		if (d.getType() != OMMTypes.ELEMENT_LIST)
            {
                throw new IllegalArgumentException(SessionKeys.LOGIN_INVALID.format());
            }
		
		OMMElementList elementList = (OMMElementList)d;
		// The lookup is by the element name Role: a missing entry leads to the rebuild branch, and
		// a present one to the validation branch.
		OMMElementEntry e = elementList.find("Role");
		
		// if no role attribute in list, insert one
		if (e == null) {

			// Without a pool nothing can be built, so null is returned and the message goes on
			// without a role.
			if( null != pool ) {
				OMMMsg                newMsg 		= pool.acquireMsg();
				OMMAttribInfo         newAttribInfo = pool.acquireAttribInfo();
				
				// The copy takes its header from the original, then gets a fresh attrib info
				// holding only the name, name type, id and filter the original had set. The attrib
				// itself comes from the encoding below.
				newMsg.initFrom(ommMsg);
				
				if (attribInfo.has(OMMAttribInfo.HAS_NAME))
					newAttribInfo.setName(attribInfo.getName());
				if (attribInfo.has(OMMAttribInfo.HAS_NAME_TYPE))
					newAttribInfo.setNameType(attribInfo.getNameType());
				if (attribInfo.has(OMMAttribInfo.HAS_ID))
					newAttribInfo.setId(attribInfo.getId());
				if (attribInfo.has(OMMAttribInfo.HAS_FILTER))
					newAttribInfo.setFilter(attribInfo.getFilter());
				
				newMsg.setAttribInfo(newAttribInfo);
				
				// acquire and populate an encoder
				OMMEncoder                    encoder 		= pool.acquireEncoder();
				// The buffer size is the original encoded length plus 100 bytes for the added
				// entry; a 400-byte login message gives 500.
				encoder.initialize((short)270, 100+ommMsg.getEncodedLength());
				
				encoder.encodeMsgInit(newMsg, (short)133, (short)128);
				encoder.encodeElementListInit(8,(short)0,(short)0);
	
				// Encode the existing entries in the element list
				encoder.encodeAggregateEntries(d);

						
				// add a role
				encoder.encodeElementEntryInit("Role", (short)4);
				// The Role entry is written after all copied entries and holds supplied_role as an
				// unsigned integer.
				encoder.encodeUInt(supplied_role);
				
				encoder.encodeAggregateComplete();
				
				// acquire the encoded object
				OMMMsg encodedOMMMsg = (OMMMsg)encoder.acquireEncodedObject();


				// The scratch message, attrib info and encoder go back to the pool. The encoded
				// result is not released here and passes to the caller.
				pool.releaseMsg(newMsg);
				pool.releaseAttribInfo(newAttribInfo);
				pool.releaseEncoder(encoder);
				
				return encodedOMMMsg;	
			} else {
				return null;
			}
		}
		else {
			// An existing Role must have a type valid as an extended unsigned integer, or the
			// login is rejected as invalid.
			if (!RwfUtil.isExtendedUIntValid(e.getDataType()))
                        {
                            throw new IllegalArgumentException(SessionKeys.LOGIN_INVALID.format());
                        }
			OMMNumeric ommNumeric = (OMMNumeric)e.getData();
			// validate the role value matches the supplied role
			int initialRole = (int)ommNumeric.toLong();
			if( initialRole != supplied_role) {
			    String provided_role = RwfUtil.convertNumericMember2Str(RDMUser.Role.class, initialRole);
			    String requested_role = RwfUtil.convertNumericMember2Str(RDMUser.Role.class, supplied_role);
			    Object[] params = {
				userName,
				provided_role,
				requested_role
			    };
			    throw new IllegalArgumentException(SessionKeys.UNSUPPORTED_LOGIN_ROLE.format(params));
			}
		}
		// A matching Role also returns null, so the original message is used as it is.
		return null;
	}
	
    /**
     * Updates the negotiated info on the session connection.
     */
    public void updateSessionConnectionInfo(ResponseMessage respMsg) {
    	// processEvent routes OMM_SESSION_UPDATE_MSG responses here, and the connection they carry
    	// is recorded as the negotiated session connection.
    	setSessionConnectionNegotiated(((SessionNotificationMsg)respMsg).getConnection());
    }

}
