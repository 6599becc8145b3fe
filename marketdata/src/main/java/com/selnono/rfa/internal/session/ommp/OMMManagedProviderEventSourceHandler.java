/*
 * Routes a managed provider session's requests to RSSL provider connections and hands the events
 * that come back to the application. processRequestMessage picks a handler method by message type,
 * and most handlers send the request to the owning connection's request queue with this object as
 * the event target. processEvent then dispatches those responses. Two maps are shared by both
 * paths. One maps client session handles to their opening requests, and the other maps listener
 * handles to connection names. Entries are removed when a close request arrives, when a closing
 * event arrives, or when all client sessions are closed at once.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.ClientSessionHandle;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerEventMsg;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMClientSessionIntSpec;
import com.selnono.rfa.session.omm.OMMClientSessionItemIntSpec;
import com.selnono.rfa.session.omm.OMMListenerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OMMManagedProviderEventSourceHandler extends OMMProviderEventSourceHandler {

	/**
	 * Keyed by the client session handle taken from the interest spec, not by the request's own
	 * handle. Registering the same session again replaces the stored request.
	 */
	protected Map<Handle, ActiveClientSessionReqMsg> _clientSessionList = new HashMap<Handle, ActiveClientSessionReqMsg>();
	/**
	 * Maps each open listener handle to the name of the connection it listens on.
	 * processListenerReqMsg searches the values to refuse a second listener on a connection that
	 * already has one.
	 */
	Map<Handle, String> _listenerClientList = new HashMap<Handle, String>();

	public OMMManagedProviderEventSourceHandler(String name, SessionImpl sessionImpl, EventSourceImpl eventSourceImpl, boolean wantCompletionEvents) {
		super(name, sessionImpl, eventSourceImpl, wantCompletionEvents);
	}

	public void processRequestMessage(RequestMessage request) {
		if (_sessionImpl.getTraceItemMessages())
			Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, request.toString());

		switch (request.getMessageType()) {
        case Message.SHUTDOWN_REQ_MSG:
            // The shutdown response is sent in the finally block, so it still goes out if destroy
            // throws.
            try {
                destroy();
            }
            finally {
                _sessionImpl.sendShutdownRespMsg((ShutdownReqMsg)request);
            }
            break;
        case Message.ACTIVE_CLIENT_SESSION_MSG:
            processClientSessionReqMsg((ActiveClientSessionReqMsg) request);
            break;
        case Message.OMM_INACTIVE_CLIENT_SESSION_PUB_SUMBIT_MSG:
            processClientSessionPubSubmitMsg((OMMInactiveClientSessionPubSubmitMsg) request);
            break;
        case Message.LISTENER_REQ_MSG:
            processListenerReqMsg((ListenerReqMsg) request);
            break;
        case Message.LISTENER_CLOSE_REQ_MSG:
            processListenerCloseReqMsg((ListenerCloseReqMsg) request);
            break;
        case Message.OMM_DICTIONARY_REGISTER_REQ_MSG:
            processDictOpenReqMsg((OMMSubReqMsg) request);
            break;
        case Message.SUB_CLOSE_REQ_MSG:
            processDictCloseReqMsg((SubCloseReqMsg) request);
            break;
        case Message.OMM_ITEM_PUB_SUBMIT_MSG:
            processSubmitMsg((OMMItemPubSubmitMsg)request);
            break;
        case Message.OMM_MANAGED_PUB_CLOSE_ALL_CLIENT_SESSIONS_MSG:
            processsPubCloseAllClientSessionsMsg((OMMPubCloseAllClientSessionsMsg)request);
            break;
        case Message.INTEREST_SPEC_OPEN_REQ_MSG:
            // connection statistics interest is handled by the connection handler
            if (((InterestSpecOpenReqMsg)request).getHandle().getInterestSpec().getInterestSpecType() == 131) {
                _sessionImpl.connectionHandler().addOMMConnectionStatsInterestClient((InterestSpecOpenReqMsg)request);
            }else {
                processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)request);
            }
            break;
        case Message.INTEREST_SPEC_CLOSE_REQ_MSG:
            HandleImpl handle = (HandleImpl)((InterestSpecCloseReqMsg)request).getHandle();
        // Interest type 124 removes a publish error client, 131 removes a connection statistics
        // client and 128 removes a listener entry. Any other type gets no removal.
        switch(handle.getInterestSpec().getInterestSpecType()){
        case 124:
            _pubSuccessFailHandler.removePubErrorClient(handle);
            break;
        case 131:
            _sessionImpl.connectionHandler().dropOMMConnectionStatsInterestClient(handle);
            break;
        case 128:
            removeListenerClient(handle);
            break;
        default:
            break;
        }
        // The handle is marked inactive for every interest type, including those with no matching
        // case.
        handle.setInactive(true);
		break;
		default:
			// Unknown request types are only logged, while processEvent throws for unknown event
			// types.
			Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, EnumToString.toString(request));
			break;
		}
	}

	public void processEvent(Event event) {
        ResponseMessage message = (ResponseMessage) event;

        // Types 121, 123 and 125 are only traced and dispatched, and the other known types add
        // bookkeeping around dispatch.
        switch (event.getType()) {
        case 121:
        case 123:
        case 125:
        {
            if (_sessionImpl.getTraceItemMessages())
                Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, message);
            message.dispatch();
        }
            break;
        case 124:
        {
            ListenerEventMsg evnt = (ListenerEventMsg) message;
            // A closed listener stream frees its entry before dispatch, so a later listener
            // request on the same connection is no longer refused.
            if (evnt.isEventStreamClosed()) {
                _listenerClientList.remove(evnt.getHandle());
            }
            if (_sessionImpl.getTraceItemMessages())
                Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, message);
            message.dispatch();

        }
            break;
        case 126:
        {
            if (_sessionImpl.getTraceItemMessages())
                Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, message);
            message.dispatch();
            // The session is marked inactive and removed only after dispatch. The message's handle
            // must be a ClientSessionHandle, because it is the key used in _clientSessionList.
            ClientSessionHandle csh = (ClientSessionHandle) message.getHandle();
            csh.setInactive(true);
            removeCSHFromList(csh);
        }
            break;
        case 122:
        {
            if (_sessionImpl.getTraceItemMessages())
                Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, message);
            OMMCmdErrorPubEventMsg evnt = (OMMCmdErrorPubEventMsg) event;
            // The command error goes out through the publish success/fail handler with the fixed
            // argument 2, and the event is then reset. Unlike the other cases, message.dispatch is
            // not called here.
            _pubSuccessFailHandler.sendConnCmdErrorEvent2App(evnt, 2);
            evnt.reset2StackTop();
            break;
        }
        default:
            if (_sessionImpl.getTraceItemMessages())
                Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, message);
            String type = EnumToString.toString(event);
            String text = SessionKeys.INVALID_EVENT_TYPE.format(type, Integer.valueOf(event.getType()));
            // Any other event type stops processing with a RuntimeException that names the type
            // and its number.
            throw new RuntimeException(text);
        }
    }

	protected void processClientSessionReqMsg(ActiveClientSessionReqMsg reqMsg) {
		OMMClientSessionIntSpec clientSessionIS = (OMMClientSessionIntSpec) ((HandleImpl) reqMsg.getHandle())
				.getInterestSpec();
		// The request is recorded before the connection check. A session whose handle has no
		// connection is still tracked, but nothing is sent for it.
		_clientSessionList.put(clientSessionIS.getClientSessionHandle(), reqMsg);

		ConnectionImpl conn = ((ClientSessionHandle) clientSessionIS.getClientSessionHandle()).getConnection();
		if (conn != null) {
			if (_sessionImpl.getTraceItemMessages())
				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, reqMsg);
			reqMsg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);
		}
	}

	/**
	 * The listener handle must be in _listenerClientList. Otherwise the close is only logged and
	 * nothing is sent.
	 */
	protected void processListenerCloseReqMsg(ListenerCloseReqMsg msg) {
		String listenerName = _listenerClientList.get(msg.getHandle());
		if (listenerName == null) {
			Logger.log(_loggerInstance, SessionKeys.LISTENER_NOT_OPEN);
			return;
		}

		Iterator iterator = _sessionImpl.connectionHandler().getConnectionIterList();
		while (iterator.hasNext()) {
			ConnectionImpl conn = (ConnectionImpl) iterator.next();
			// An empty name matches every connection, so the first connection in iteration order
			// that has the managed provider capability and the RSSL_PROV type is chosen.
			if (((listenerName.equals("")) || (conn.getName().equalsIgnoreCase(listenerName)))
					&& conn.connectionCapabilities().hasOMMManagedProvConnCapability()
					&& conn.getConnectionType() == ConnectionEvent.RSSL_PROV) {
				if (_sessionImpl.getTraceItemMessages())
					Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);
				// Unlike the listener open, the close is sent with no response queue and no event
				// target.
				msg.send(conn.requestQueue(), null,
						null, null);
				HandleImpl handle = (HandleImpl) msg.getHandle();
				handle.setInactive(true);
				removeListenerClient(handle);
				return;
			}
		}
		// When no connection qualifies, the close is only logged, and both the handle's state and
		// the map entry stay as they were.
		Logger.log(_loggerInstance, SessionKeys.LISTENER_NAME_NOT_OPEN, listenerName);
	}

	protected void processDictOpenReqMsg(OMMSubReqMsg reqMsg) {
		OMMClientSessionItemIntSpec tmpIntSpec = (OMMClientSessionItemIntSpec) reqMsg.getHandle().getInterestSpec();
		// The target connection comes from the client session named in the item interest spec.
		// With no connection, the request is dropped without any event or log.
		ConnectionImpl conn = ((ClientSessionHandle) tmpIntSpec.getClientSessionHandle()).getConnection();
		if (conn != null) {
			// send the request message to Connection queue
			if (_sessionImpl.getTraceItemMessages())
				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, reqMsg);
			reqMsg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn),
					this, null);
		}
	}

	protected void processDictCloseReqMsg(SubCloseReqMsg reqMsg) {
		OMMSubHandleImpl handle = (OMMSubHandleImpl) reqMsg.getHandle();
		// only dictionary streams are handled here
		if (handle.getMsgModelType() != RDMMsgTypes.DICTIONARY)
			return;

		OMMClientSessionItemIntSpec tmpIntSpec = (OMMClientSessionItemIntSpec) handle.getInterestSpec();
		ConnectionImpl conn = ((ClientSessionHandle) tmpIntSpec.getClientSessionHandle()).getConnection();
		if (conn != null) {
			// send the request message to Connection queue
			if (_sessionImpl.getTraceItemMessages())
				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, reqMsg);
			reqMsg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn),
					this, null);
		}
		// The handle is marked inactive even when the session has no connection, so the close
		// always takes effect locally.
		handle.setInactive(true);
	}

	protected void processListenerReqMsg(ListenerReqMsg msg) {
		ConnectionImpl conn = null;
		OMMListenerEventMsg event = null;
		Iterator iterator = _sessionImpl.connectionHandler().getConnectionIterList();
		String listenerName = msg.getListenerName();
		while (iterator.hasNext()) {
			conn = (ConnectionImpl) iterator.next();
			// Matching follows the same rules as processListenerCloseReqMsg, and the return below
			// means only the first qualifying connection is ever tried.
			if (((listenerName.equals("")) || (conn.getName().equalsIgnoreCase(listenerName)))
					&& conn.connectionCapabilities().hasOMMManagedProvConnCapability()
					&& conn.getConnectionType() == ConnectionEvent.RSSL_PROV) {
				// Suppose a listener is already open on connection "p1". A second request named
				// "p1", or named "" when "p1" comes first, reaches "p1", finds its name among the
				// values and gets a FAILED event. No other connection is tried.
				if (_listenerClientList.containsValue(conn.getName())) {
					Logger.log(_loggerInstance, SessionKeys.CONNECTION_ALREADY_LISTENED);
					ConnectionStatus status = new ConnectionStatus(OMMListenerEvent.FAILED, Status.NONE,
							SessionKeys.CONNECTION_ALREADY_LISTENED.format());
					event = new OMMListenerEventMsg(msg, conn.getName(), status, true);
					if (_sessionImpl.getTraceItemMessages())
						Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, event);
					event.dispatch();
				} else {
					// send the ListenerReqMsg to Connection queue
					if (_sessionImpl.getTraceItemMessages())
						Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);
					// The entry is stored before the request is sent, so the connection counts as
					// listened on from this point.
					_listenerClientList.put(msg.getHandle(), conn.getName());
					msg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);
				}
				return;
			}
		}

		// Reached only when no connection qualifies. The failure text depends on whether a
		// listener name was given.
		String text = "";
		if (listenerName.equals("")) {
			Logger.log(_loggerInstance, SessionKeys.NO_PUB_CONNECTION);
			text = SessionKeys.NO_PUB_CONNECTION.format();
		} else {
			Logger.log(_loggerInstance, SessionKeys.NO_PUB_CONNECTION_WITH_LISTENER, listenerName);
			text = SessionKeys.NO_PUB_CONNECTION_WITH_LISTENER.format(listenerName);
		}
		ConnectionStatus status = new ConnectionStatus(OMMListenerEvent.FAILED, Status.NONE, text);
		// The event reports the requested listener name, which may be empty, rather than a
		// connection name.
		event = new OMMListenerEventMsg(msg, listenerName, status, true);
		if (_sessionImpl.getTraceItemMessages())
			Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, event);
		event.dispatch();
	}

	protected void processClientSessionPubSubmitMsg(OMMInactiveClientSessionPubSubmitMsg reqMsg) {
		// This message's handle is itself the client session handle, unlike
		// ActiveClientSessionReqMsg, whose handle carries it in the interest spec.
		ConnectionImpl conn = ((ClientSessionHandle) reqMsg.getHandle()).getConnection();
		if (conn != null) {
			if (_sessionImpl.getTraceItemMessages())
				Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, reqMsg);
			reqMsg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);
		}
		((HandleImpl) reqMsg.getHandle()).setInactive(true);
		removeCSHFromList(reqMsg.getHandle());
	}

	protected void processsPubCloseAllClientSessionsMsg(OMMPubCloseAllClientSessionsMsg reqMsg) {
		// Teardown runs in this order: connection statistics clients, listener entries, publish
		// error clients and then client sessions.
		_sessionImpl.connectionHandler().dropAllOMMConnectionStatsInterestClient();
		closeAllListenerClients();
		_pubSuccessFailHandler.closeAllPubErrorClients();
		closeAllClientSessions();
	}

	/**
	 * Listener entries are only marked inactive and forgotten, and no close request reaches any
	 * connection.
	 */
	private void closeAllListenerClients() {
		Iterator<Handle> iterator = _listenerClientList.keySet().iterator();
		List<Handle> lClients = new ArrayList<Handle>();
		while (iterator.hasNext()) {
			Handle key = iterator.next();
			((HandleInt) key).setInactive(true);
			lClients.add(key);
		}

		// Handles are removed in a second pass over a copied list, because removing from the
		// HashMap while its key set iterator is live would throw ConcurrentModificationException.
		for (Iterator<Handle> iterator1 = lClients.iterator(); iterator1.hasNext();) {
			Handle key = iterator1.next();
			removeListenerClient(key);
		}

		return;
	}

	private void closeAllClientSessions() {
		Iterator<Handle> iterator = _clientSessionList.keySet().iterator();
		List<Handle> clientSessions = new ArrayList<Handle>();
		while (iterator.hasNext()) {
			Handle handle = iterator.next();
			((HandleInt) handle).setInactive(true);
			ConnectionImpl conn = ((ClientSessionHandle) handle).getConnection();
			if (conn != null) {
				// Each session that has a connection is told it is now inactive through a new
				// submit message. Sessions without one are only deactivated.
				OMMInactiveClientSessionPubSubmitMsg reqMsg = new OMMInactiveClientSessionPubSubmitMsg(handle);
				if (_sessionImpl.getTraceItemMessages())
					Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, reqMsg);
				reqMsg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);
			}
			clientSessions.add(handle);
		}

		// Removal happens after the loop for the same reason as in closeAllListenerClients.
		for (Iterator<Handle> iterator1 = clientSessions.iterator(); iterator1.hasNext();) {
			Handle handle = iterator1.next();
			removeCSHFromList(handle);
		}

		return;
	}

	protected void removeCSHFromList(Handle csHandle) {
		_clientSessionList.remove(csHandle);
	}

	protected void removeListenerClient(Handle handle) {
		_listenerClientList.remove(handle);
	}

    @Override
    public boolean handleGenMsgVerification(boolean privateStream, OMMMsg msg, RSSLRequestToken rsslRequestToken)
    {
        // Every generic message passes this check, whatever the stream type, message or token.
        return true;
    }
}
