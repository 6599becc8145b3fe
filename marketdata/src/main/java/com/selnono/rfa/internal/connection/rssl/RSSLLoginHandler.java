/*
 * Runs the login stream (stream id 1) of one client connection. sendLoginReqMsg sends the request
 * when the transport connects. processMsg handles each response: acceptance, reissue, redirect to
 * a server named in a downloaded ConnectionConfig, standby selection, or rejection through
 * handleFinalLoginMsg. The latest response is cached in _respMsg and fanned out as
 * OMMLoginItemEventMsg to every requester in _reqMap. _state moves from NO_LOGIN to PENDING_LOGIN,
 * RECEIVED_LOGIN_RESPONSE and LOGGED_IN; the first of these acceptances also triggers the
 * directory request. Objects taken from the connection's pool are released when replaced and in
 * cleanup, after which the handler has no connection.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.connection.rssl.mcast.MCastConnection;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rssl.RsslConnectionConfig;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.LoginAttribInfoCache;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemGenericSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMLoginItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMLoginPrincipal;
import com.selnono.rfa.internal.session.omm.OMMMultipleConnectionVersionItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.omm.OMMVector;
import com.selnono.rfa.omm.OMMVectorEntry;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.ServerInfo;
import com.selnono.util.SinglePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance per client connection; it shares the connection's transport, options, principal
 * identity and pools instead of owning its own.
 */
public class RSSLLoginHandler {

    final static int NO_LOGIN = 0;
    final static int LOGOUT = 1;
    final static int PENDING_LOGIN = 2;
    final static int RECEIVED_LOGIN_RESPONSE = 3;
    final static int LOGGED_IN = 4;
    final static int LOGIN_REJECTED = 5;

    /**
     * Holds one of the constants above; isLoggedIn, getItemOpenCount and getItemHandleCount derive
     * their answers from it, and processTransportConnected and processOMMLoginRegisterReqMsg use
     * it to decide whether to send a new login request.
     */
    int _state;

    RSSLClientConnection _connection; // owning client connection
    /**
     * Set to 1 in the constructor and never changed, so every login request, close and reissue
     * goes on the same stream and isLoginStream compares incoming ids against it.
     */
    private int _streamId;
    /**
     * Keyed by the requester's event source, so registering the same source twice replaces the
     * earlier request; when the last entry is removed the login stream is closed unless the login
     * was rejected.
     */
    Map<EventSource, OMMSubReqMsg> _reqMap; // map of requesting
                                            // eventsources/handles
    private OMMMsg _respMsg; // current state and attrib info
    OMMEncoder _encoder;
    /**
     * Pool copy of the login attrib info, taken from the outgoing request, a response or a
     * registration; synthesized status messages and fanouts without attrib info get this copy
     * attached.
     */
    OMMAttribInfo _attribInfo;
    /**
     * -1 means not yet loaded; sendLoginReqMsg fills it once from the options, and a value of 0
     * makes processMsg accept a login without redirecting.
     */
    int _maxNumRedirections = -1;
    /**
     * Counts redirects since the last acceptance; setLoginAccepted and clearNumRedirections reset
     * it to 0.
     */
    int _numRedirections = 0;
    HashMap<EventSource, RSSLWLEntry> _loginWatchlist;
    RSSLSubscription _loginSubscription;

    boolean _allPaused = false;
    boolean _isMcastConsumer = false;// this is a multicast consumer.
    /**
     * These three values are filled only by saveMcastParameters, from the login response of a
     * multicast connection.
     */
    int _sequenceRetryInterval;
    int _updateBufferLimit;
    int _sequenceNumberRecovery = 0;
    /**
     * Pool of 16 error events used by both command-error methods below.
     */
    SinglePool _cmdErrorEventPool;

    /**
     * The constructor starts in NO_LOGIN with no cached response; the encoder comes from the
     * connection's pool and is returned in cleanup.
     */
    RSSLLoginHandler(RSSLClientConnection connection) {
        _state = NO_LOGIN;
        _connection = connection;
        _streamId = 1; // Admin stream should be 1
        _reqMap = new HashMap<EventSource, OMMSubReqMsg>();
        _encoder = _connection.getPool().acquireEncoder();
        _encoder.initialize((short) 270, 500);
        _respMsg = null;

        // watchlist for login streams
        if (connection instanceof RSSLConnection) {
            // Only an RSSLConnection gets a login watchlist and subscription; for other
            // connections both stay null, so getWatchlistEntry returns null and addLogin registers
            // the request without a watchlist entry.
            _loginWatchlist = new HashMap<EventSource, RSSLWLEntry>();
            _loginSubscription = new RSSLSubscription((RSSLConnection) _connection, _streamId);
        }

        // saveMcastParameters casts the connection to MCastConnection and is only called when this
        // flag is set, so the flag must match the real connection type.
        if (connection instanceof MCastConnection)
            _isMcastConsumer = true;

        // CMD error pool
        _cmdErrorEventPool = new SinglePool(16, "RSSLLoginHandler-conn-cmdErrorEventPool");
    }

    /**
     * Returns the encoder, attrib info and cached response to the pool and drops the connection,
     * so it must be the last call on this handler; connectionLogin checks for a null connection
     * for this reason.
     */
    void cleanup() {
        if (_connection.getPool() != null) {
            if (_encoder != null)
                _connection.getPool().releaseEncoder(_encoder);
            if (_attribInfo != null)
                _connection.getPool().releaseAttribInfo(_attribInfo);
            if (_respMsg != null)
                _connection.getPool().releaseMsg(_respMsg);
        }
        _encoder = null;
        _attribInfo = null;
        _connection = null;
    }

    /**
     * Notifies component version info only when a login had been attempted, which is why the check
     * comes before _state is reset to NO_LOGIN. It then builds a status with data state 2 and
     * stream state 1, with the disconnect text formatted from location, name and reason, and fans
     * it out to all requesters.
     */
    public void processConnectionDown( String reason ) {
        if (_connection != null && _state != NO_LOGIN) {
            _connection.NotifySessionComponentVersionInfo(_connection.getConnectionStatus());
        }
        _state = NO_LOGIN;
        OMMState state = _connection.getPool().acquireState();
        state.setDataState((byte) 2);
        state.setStreamState((byte) 1);
        state.setCode((short) 0);
        Object[] objs = new Object[] {_connection.getLocation(), _connection.getName(), reason};
        state.setText(ConnectionKeys.DISCONNECTED.format(objs));
        encodeStatusRespMsg(state);
        fanoutLoginReply(_respMsg);
    }

    /**
     * Same flow as processConnectionDown, but with stream state 4 and the max-retry text built
     * from reason and connection name. Version info is sent regardless of the earlier state, after
     * the status response is encoded.
     */
    public void processConnectionClosed(String reason) {
        _state = NO_LOGIN;
        OMMState state = _connection.getPool().acquireState();
        state.setDataState((byte) 2);
        state.setStreamState((byte) 4);
        state.setCode((short) 0);
        Object[] objs = new Object[] {reason, _connection.getName()};
        state.setText(ConnectionKeys.MAX_RETRY_CONNECT.format(objs));
        encodeStatusRespMsg(state);
        if (_connection != null) {
            _connection.NotifySessionComponentVersionInfo(_connection.getConnectionStatus());
        }
        fanoutLoginReply(_respMsg);
    }

    /**
     * Maps the close request's handle to its event source; the rest is shared with removeLogin.
     */
    void processCloseReqMsg(SubCloseReqMsg closeMsg) {
        EventSource source = ((HandleInt) closeMsg.getHandle()).getEventSource();
        removeEventSource(source);
    }

    /**
     * The watchlist entry is dropped unconditionally, but the logout only happens when the source
     * was registered and was the last one. A second removal of the same source finds nothing in
     * _reqMap, so the close request is sent only once. A rejected login is left in LOGIN_REJECTED
     * so later registrations still get the rejection.
     */
    void removeEventSource(EventSource eventSource) {
        if (_loginWatchlist != null)
            _loginWatchlist.remove(eventSource);
        if (_reqMap.remove(eventSource) != null) {
            if ((_reqMap.size() == 0) && (_state != LOGIN_REJECTED)) {
                _state = LOGOUT;
                logout();
            }
        }
    }

    /**
     * Close-all requests carry the event source directly, so no handle lookup is needed.
     */
    public void removeLogin(SubCloseAllReqMsg msg) {
        EventSource eventSource = msg.getEventSource();
        removeEventSource(eventSource);

    }

    /**
     * Logs the entry when trace-out is enabled, before the message is examined, then lets
     * validateMultipleVersions stop processing when the connection is denied.
     */
    public void processMsg(OMMMsg msg) {

        if (_connection._transport != null) {
            if (_connection._transport.getTraceOut()) {
                Object[] objs = new Object[] {_connection.getLocation()};
                Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_ACCEPTED, objs);
            }
        }

        // Multiple connection version validation
        // if multiple connection denied, then create error msg and return

        if (!validateMultipleVersions(msg))
            return;

        // Non-final responses carry acceptance or refresh information; final ones mean the stream
        // ended and go to handleFinalLoginMsg.
        if (msg.isFinal() == false) {
            // process login response, if has attrib info or state but not
            // final
            if (msg.has(OMMMsg.HAS_ATTRIB_INFO) || msg.has(OMMMsg.HAS_STATE)) {
                boolean isAccept = true;
                if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
                    // The response's attrib info is copied into _attribInfo first, because
                    // notifyConnectionOfPostingAbility and saveMcastParameters read the cached
                    // copy rather than the message.
                    _attribInfo = _connection.getPool().acquireCopy(msg.getAttribInfo(),
                            true);
                    if (_isMcastConsumer) {
                        saveMcastParameters(msg);
                    }
                    notifyConnectionOfPostingAbility(msg);

                }
                if (msg.has(OMMMsg.HAS_STATE)) {

                    // Only the stream state 1, data state 1 pair leads to acceptance; any other
                    // state falls through to the tracker reset without changing _state.
                    if ((msg.getState().getStreamState() == 1)
                            && (msg.getState().getDataState() == 1)) {
                        // login accepted
                        // LOGIN RE-ISSUE CASE
                        if ( _state == LOGGED_IN ) {

                            // While already logged in, connectionLogin only refreshes the cached
                            // response and fans it out; no directory request is made, because
                            // _state is not RECEIVED_LOGIN_RESPONSE.
                            connectionLogin(msg);

                        }
                        // END RE-ISSUE CASE
                        else {
                            // Read before the redirect decision, because both the redirect and the
                            // no-ConnectionConfig paths pass it on to the transport.
                            boolean supportingStandby = isSupportingStandby(msg);

                            // check if redirect is necessary
                            if (msg.getDataType() != OMMTypes.NO_DATA
                                    && hasConnectionConfig((OMMElementList) msg.getPayload())
                                    && !_connection._options.disableDownloadConnectionConfig) {
                                // The redirect path runs only when the payload is non-empty,
                                // contains a ConnectionConfig entry and downloading is enabled;
                                // with a redirect limit of 0 the login is accepted at once,
                                // without asking the transport about standbys.
                                if (_maxNumRedirections == 0) {
                                    setLoginAccepted(msg);
                                    return;
                                }
                                // Returns null when the ConnectionConfig entry cannot be parsed
                                // into at least one server.
                                RsslConnectionConfig conConfig = readServerConfiguration((OMMElementList) msg.getPayload());
                                if (conConfig != null) {
                                    // Redirects when the server-reported active host differs from
                                    // the current host and budget remains. For example, with a
                                    // limit of 2, the first and second mismatches redirect (count
                                    // 0 to 1, then 1 to 2), and a third finds 2 < 2 false and
                                    // continues to the standby check instead.
                                    if (!conConfig.getCurrentActiveServer().equals(
                                            _connection._transport.getActiveConnection().getHost())
                                            && _numRedirections < _maxNumRedirections) {// redirect
                                        _connection._transport.setNetworkConenctionConfig(conConfig);
                                        _numRedirections++;
                                        _connection._transport.redirect();
                                    } else { // no redirect, check if logging into
                                             // backup
                                        if (_connection._transport.getNetworkConnectionConfig() == null) {
                                            // A configuration already set on the transport, for
                                            // example by an earlier redirect, is kept; only the
                                            // first one received is stored.
                                            _connection._transport.setNetworkConenctionConfig(conConfig);
                                        }
                                        // The login is accepted only when the transport reports
                                        // this server as the final one to use.
                                        boolean sentFinal = finalAndConnectingToStandbys(
                                                supportingStandby, false);
                                        if (sentFinal) {
                                            setLoginAccepted(msg);
                                        }
                                    }
                                } else { // did not get a connection list, check
                                         // if logging into an backup
                                    boolean sentFinal = finalAndConnectingToStandbys(false, _numRedirections < _maxNumRedirections);
                                    // With an unparseable ConnectionConfig, standby support is
                                    // ignored, and a final-server answer makes the transport move
                                    // to the next server with a message naming host:port instead
                                    // of accepting the login.
                                    if( sentFinal ) {
                                        String hostMessage = ConnectionKeys.HOST_NOT_PROVIDING_SERVICE
                                                .format(new Object[] {_connection._transport.getHostName() + ":"
                                                        + _connection._transport.getPort()});

                                        _connection._transport.connectNextServer(hostMessage);
                                    }
                                }
                            } else if (finalAndConnectingToStandbys(supportingStandby, false)) {
                                setLoginAccepted(msg);
                            }
                        }
                    }
                }
                // Every non-final response carrying attrib info or state resets the connection
                // tracker while the transport is connected, whether or not the login was accepted.
                if (_connection._transport.isConnected()) {
                    _connection.getConnectionTracker().reset();
                }

            }
            else {
                // A non-final response with neither attrib info nor state changes nothing and is
                // only logged.
                if (_connection._transport != null) {
                    if (_connection._transport.getTraceIn()) {
                        Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_REJECTED);
                    }
                }
            }
        } // end msg isFinal()
        else {
            handleFinalLoginMsg(msg);
        }
    }

    /**
     * Scans the cached attrib's element list, read only when the attrib info reports flag 32, and
     * passes each numeric SupportOMMPost value to the connection; if the entry is absent, nothing
     * is reported.
     */
    private void notifyConnectionOfPostingAbility(OMMMsg msg) {
        OMMElementList el = null;
        if( _attribInfo.has( 32 ) ) {
            el = (OMMElementList)_attribInfo.getAttrib();

            for( Iterator<?> itr = el.iterator(); itr.hasNext(); ) {
                OMMElementEntry entry = (OMMElementEntry) itr.next();
                OMMData data = entry.getData();

                int val = 0;
                if (entry.getName().equals("SupportOMMPost") && data instanceof OMMNumeric) {
                    val = (int) ((OMMNumeric) data).toLong();
                    _connection.notifyPostingAvailability( val );
                }
            }
        }
    }
    /**
     * Copies the three numeric multicast settings from the cached attrib into both this handler
     * and the MCastConnection, then settles the gap timer. For example, SequenceNumberRecovery=1
     * with no SequenceRetryInterval and a timer still at 0 gets the configured default interval. A
     * response with SequenceNumberRecovery=0 sets the timer to 0. A response without the entry
     * leaves the timer alone, even though _sequenceNumberRecovery keeps its earlier value.
     */
    private void saveMcastParameters(OMMMsg msg) {
        OMMElementList el = null;
        if( _attribInfo.has( 32 ) )
        {
            el = (OMMElementList)_attribInfo.getAttrib();
            // Records whether this response carried SequenceNumberRecovery at all, so the earlier
            // value kept in _sequenceNumberRecovery cannot by itself stop the timer.
            boolean recoveryEnterpriseStore = false;

            for( Iterator<?> itr = el.iterator(); itr.hasNext(); )
            {
                OMMElementEntry entry = (OMMElementEntry) itr.next();
                OMMData data = entry.getData();

                int val = 0;
                if (entry.getName().equals("SequenceRetryInterval") && data instanceof OMMNumeric) {
                    val = (int) ((OMMNumeric) data).toLong();
                    _sequenceRetryInterval = val;
                    ((MCastConnection) _connection).set_gapTimerInterval(_sequenceRetryInterval);
                }
                if (entry.getName().equals("UpdateBufferLimit") && data instanceof OMMNumeric) {
                    val = (int) ((OMMNumeric) data).toLong();
                    _updateBufferLimit = val;
                    ((MCastConnection) _connection).set_updateBufferLimit(_updateBufferLimit);
                }
                if (entry.getName().equals("SequenceNumberRecovery") && data instanceof OMMNumeric) {
                    recoveryEnterpriseStore = true;
                    val = (int) ((OMMNumeric) data).toLong();
                    _sequenceNumberRecovery = val;
                    if (_sequenceNumberRecovery == 1) {
                        ((MCastConnection) _connection).set_gapRecoveryEnabled(true);
                    } else {
                        ((MCastConnection) _connection).set_gapRecoveryEnabled(false);
                    }
                }

            }
            // Set the sequenceRetryInterval to default in case
            // recovery is enabled
            // but retry value is not set.
            if (_sequenceNumberRecovery == 1 && ((MCastConnection) _connection).get_gapTimerInterval() == 0) {
                ((MCastConnection) _connection).set_gapTimerInterval(Integer
                        .valueOf(RSSLConnectionConfigKeys.sequenceRetryInterval.defaultValue()));
            }
            // Stop the gap recovery processor in case subsequent
            // login response is with recovery disabled
            else if (recoveryEnterpriseStore && _sequenceNumberRecovery == 0) {
                ((MCastConnection) _connection).set_gapTimerInterval(0);
            }

        }
    }

    /**
     * Stream state 3 only logs the status and disconnects the connection, returning before _state
     * or the cache are touched.
     */
    private void handleFinalLoginMsg(OMMMsg msg) {
        if (msg.has(OMMMsg.HAS_STATE) && msg.getState().getStreamState() == 3) {
            OMMState state = msg.getState();
            String disconnectMsg = OMMState.Stream.toString((byte) 3);
            String codeStatusMsg = OMMState.Code.toString(state.getCode());
            Object[] objs = new Object[]
                {
                    disconnectMsg, _connection.getName(), codeStatusMsg, state.getText()
                };
            Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_CONNECTION_STATUS, objs);
            _connection.disconnect(state.getText());
            return;
        }

        // When the transport is moving to the next active server, the final message is ignored so
        // requesters do not see a rejection during the switch.
        if (_connection._transport.connectingNextActive() == false) {
            if (_connection._transport != null) {
                if (_connection._transport.getTraceIn()) {
                    Object[] objs = new Object[] {_connection.getLocation()};
                    Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_REJECTED, objs);
                }
            }

            // From here on, processOMMLoginRegisterReqMsg answers new requesters with the cached
            // rejection instead of logging in again, and processTransportConnected stops resending
            // the login.
            _state = LOGIN_REJECTED;
            boolean changed = false;

            // compare the reported connection state with the transport state
            boolean connUp = _connection._transport.isConnected();
            Status.State connState = _connection.getConnectionStatus().getState();
            // changed is true only when the reported status disagrees with the transport. For
            // example, UP reported while the transport is not connected sets it, and the DOWN
            // status pushed below is then followed by a version-info notification.
            if ((connState == ConnectionStatus.UP && !connUp)
                    || (connState == ConnectionStatus.DOWN && connUp)) {
                changed = true;
            }

            if (connUp) {
                _connection.processConnectionStatusBase(new ConnectionStatus(ConnectionStatus.UP,
                        ConnectionStatus.NONE, "Connection up"));
            } else {
                _connection
                        .processConnectionStatusBase(new ConnectionStatus(ConnectionStatus.DOWN,
                                ConnectionStatus.NONE, "Connection down"));
            }

            if (changed) {
                _connection.NotifySessionComponentVersionInfo(_connection.getConnectionStatus());
            }

            if (_respMsg != null)
                _connection.getPool().releaseMsg(_respMsg);
            _respMsg = _connection.getPool().acquireMsg();
            // The rejection is cached before the fanout so that later registrations receive the
            // same message.
            _respMsg.initFrom(msg);
            fanoutLoginReply(msg);
        } // else connecting active when source mirroring
    }

    /**
     * The result is false only when multiple-version validation is on, the connection has been
     * denied and the transport is not switching servers, and processMsg then stops. In that case a
     * DOWN / ACCESS_DENIED status is pushed, the message is cached, and each registered requester
     * gets its own copy in a multiple-connection-version event.
     */
    private boolean validateMultipleVersions(OMMMsg msg) {
        boolean isDenied = true;
        if (_connection.isMultipleVersionValidation() && _connection.isConnectionDenied()
                && (_connection._transport.connectingNextActive() == false)) {
            isDenied = false;
            Object args[] = new Object[] {_connection.getName(), _connection.getRwfVersionInfo()};
            String multiConnDetailInfo = ConnectionKeys.MULTIPLE_CONNECTION_INFO.format(args);
            _connection.processConnectionDeniedStatus(new ConnectionStatus(ConnectionStatus.DOWN,
                    ConnectionStatus.ACCESS_DENIED, multiConnDetailInfo));

            if (_respMsg != null)
                _connection.getPool().releaseMsg(_respMsg);
            _respMsg = _connection.getPool().acquireMsg();
            _respMsg.initFrom(msg);

            Iterator<OMMSubReqMsg> itr = _reqMap.values().iterator();
            while (itr.hasNext()) {
                OMMSubReqMsg subMsg = itr.next();

                OMMMsg respMsg = _connection.getPool().acquireCopy(msg, true);
                OMMMultipleConnectionVersionItemEventMsg event = new OMMMultipleConnectionVersionItemEventMsg(
                        subMsg, _connection, false, respMsg, multiConnDetailInfo);
                _connection.dispatch(event);

            }
        }
        return isDenied;
    }

    /**
     * Resets the redirect budget and promotes PENDING_LOGIN to RECEIVED_LOGIN_RESPONSE before
     * connectionLogin, which relies on that state to choose the first-login path. From any other
     * state no directory request follows.
     */
    private void setLoginAccepted(OMMMsg msg) {
        _numRedirections = 0;
        if (_state == PENDING_LOGIN) {
            _state = RECEIVED_LOGIN_RESPONSE;
        }

        _connection.processConnectionStatusBase(new ConnectionStatus(ConnectionStatus.UP,
                ConnectionStatus.NONE, ""));
        connectionLogin(msg);
    }

    /**
     * On the first acceptance (RECEIVED_LOGIN_RESPONSE) it moves to LOGGED_IN, caches the
     * response, notifies version info and fans out; the directory request is made only after the
     * fanout. In every other state it just replaces the cached response and fans it out.
     */
    private void connectionLogin(OMMMsg msg) {
        if (_connection == null) // connection may be null
            // after disconnect() call on it
            return;

        OMMPool pool = _connection.getPool();
        if (pool == null)
            return;

        boolean doDiscoveryReq = false;
        if (_state == RECEIVED_LOGIN_RESPONSE) {
            doDiscoveryReq = true;
            _state = LOGGED_IN;
            if (_respMsg != null)
                pool.releaseMsg(_respMsg);
            _respMsg = pool.acquireMsg();
            _respMsg.initFrom(msg);
            _connection.NotifySessionComponentVersionInfo(_connection.getConnectionStatus());
            // login response fan out here
            fanoutLoginReply(_respMsg);
        } else {
            if (_respMsg == null) {
                _respMsg = pool.acquireMsg();
            } else {
                pool.releaseMsg(_respMsg);
                _respMsg = pool.acquireMsg();
            }
            _respMsg.initFrom(msg);
            fanoutLoginReply(_respMsg);
        }
        if (doDiscoveryReq) {
            makeDirReq();
        }

    }

    /**
     * LOGIN_ACCEPTED is logged here only when the directory request was made and trace-in is
     * enabled.
     */
    private void makeDirReq() {
        // submit directory request after log in
        if (_connection.makeDirectoryDiscoveryRequest()) {
            // directory request had been made successfully
            if (_connection._transport != null) {
                if (_connection._transport.getTraceIn()) {
                    Object[] objs = new Object[] {_connection.getLocation()};
                    Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_ACCEPTED, objs);
                }
            }
        }

    }

    /**
     * Replaces the cached response with a freshly cleared message of type 7, model type 1,
     * carrying the given state and the cached attrib info. processConnectionDown,
     * processConnectionClosed and setUpdatedCredentialsLoginCache then fan it out or keep it for
     * new requesters.
     */
    void encodeStatusRespMsg(OMMState state) {
        if (_respMsg == null) {
            _respMsg = _connection.getPool().acquireMsg();
        } else {
            _connection.getPool().releaseMsg(_respMsg);
            _respMsg = _connection.getPool().acquireMsg();
        }

        _respMsg.clear();
        _respMsg.setMsgType((byte) 7);
        _respMsg.setMsgModelType((short) 1);
        _respMsg.setState(state);
        _respMsg.setAttribInfo(_attribInfo);
    }

    /**
     * Fills the caller's message in place, without clearing it and without touching _respMsg, and
     * returns the same object.
     */
    OMMMsg encodeStatusRespMsg(OMMMsg respMsg, OMMState state) {
        respMsg.setMsgType((byte) 7);
        respMsg.setMsgModelType((short) 1);
        respMsg.setState(state);
        respMsg.setAttribInfo(_attribInfo);
        return respMsg;
    }

    /**
     * Same as encodeStatusRespMsg but without a state; used when the cached response had a zero
     * stream or data state.
     */
    void encodeStatusRespMsgWithoutState() {
        if (_respMsg == null) {
            _respMsg = _connection.getPool().acquireMsg();
        } else {
            _connection.getPool().releaseMsg(_respMsg);
            _respMsg = _connection.getPool().acquireMsg();
        }

        _respMsg.clear();
        _respMsg.setMsgType((byte) 7);
        _respMsg.setMsgModelType((short) 1);
        _respMsg.setAttribInfo(_attribInfo);
    }

    /**
     * Sends the close only while connected; otherwise the stream is simply abandoned and _state
     * stays LOGOUT until a new registration.
     */
    void logout() {
        if ((_connection.isConnected())) // only close the login stream when
                                         // the connection is up
            _connection.sendCloseReqMsg(_streamId, (short) 1);
    }

    /*
     * Update user credentials
     */
    public void reissueUpdateLoginCredentials(OMMSubReqMsg msg) {
        // create update credentials request msg
        RSSLMsgInfo msgInfo = ((RSSLConnection) _connection).getMsgInfo();
        // Fills the connection's shared RSSLMsgInfo with the login stream id and the request's
        // fields, with no payload, before sending; the casts make this usable only on an
        // RSSLConnection.
        msgInfo.setStreamId(_streamId);
        msgInfo.setMsgType(4);
        msgInfo.setMsgModelType(1);
        msgInfo.setServiceName(msg.getServiceName());
        msgInfo.setAttribInfo(msg.getAttribInfo());
        msgInfo.setIndicationFlags(msg.getIndicationFlags());
        msgInfo.setPriority(msg.getPriority());
        msgInfo.setPayloadDataType(msg.getDataType());
        msgInfo.setPayloadData(null);

        ((RSSLConnection) _connection).sendOpenMsg(msg);
    }

    /**
     * A reissue sends nothing on the wire; the requester is only answered from the cached
     * response, subject to the same flag check.
     */
    public void processOMMLoginReissueReqMsg(OMMSubReqMsg reqMsg) {

        respondToNewLoginRequest(reqMsg);
    }

    /**
     * A rejected login is replayed to the new requester from the cache without registering it.
     * After a logout, a new login request goes out first. In other states the requester is
     * registered and answered from the cache.
     */
    public void processOMMLoginRegisterReqMsg(OMMSubReqMsg regMsg) {
        if (_state == LOGIN_REJECTED) {
            OMMLoginItemEventMsg event;
            OMMMsg repMsg = _connection.getPool().acquireCopy(_respMsg, true);
            event = new OMMLoginItemEventMsg(regMsg, _connection, false, repMsg);
            _connection.dispatch(event);
        } else {
            if (_state == LOGOUT)
                sendLoginReqMsg();

            // cache the login attribinfo
            if (_attribInfo == null) {
                // Only the first registration supplies the attrib info; later ones keep whatever
                // is cached.
                _attribInfo = _connection.getPool().acquireCopy(regMsg.getAttribInfo(), true);
            }
            addLogin(regMsg);
        }
    }

    // Sends the given login request directly on the login stream.
    public void processOptimizedReqMsg(OMMSubReqMsg reqMsg) {
        // Unlike reissueUpdateLoginCredentials, this copies the request's payload into the message
        // info as well.
        RSSLMsgInfo msgInfo = ((RSSLConnection) _connection).getMsgInfo();
        msgInfo.setStreamId(_streamId);
        msgInfo.setMsgModelType(1);
        msgInfo.setMsgType(4);
        msgInfo.setIndicationFlags(reqMsg.getIndicationFlags());
        msgInfo.setServiceName(reqMsg.getServiceName());
        msgInfo.setAttribInfo(reqMsg.getAttribInfo());
        msgInfo.setPriority(reqMsg.getPriority());
        msgInfo.setPayloadDataType(reqMsg.getDataType());
        msgInfo.setPayloadData(reqMsg.getData());
        ((RSSLConnection) _connection).sendOpenMsg(reqMsg);
    }

    /**
     * After a logout or rejection a reconnect does not log in again; in every other state,
     * including LOGGED_IN, the login request is resent.
     */
    public void processTransportConnected() {
        if (_state == LOGOUT || _state == LOGIN_REJECTED) {
            return;
        }

        sendLoginReqMsg();
    }

    // fan out login response status info to all login requesters
    void fanoutLoginReply(OMMMsg msg) {

        // The requesters are copied into an array first, so the dispatch loop covers the set as it
        // was on entry even if dispatching changes _reqMap; with no requesters nothing is
        // dispatched.
        int count = 0;
        OMMSubReqMsg[] msgs;
        msgs = new OMMSubReqMsg[_reqMap.values().size()];
        for (Iterator<OMMSubReqMsg> iterator = _reqMap.values().iterator(); iterator.hasNext();) {
            msgs[count++] = iterator.next();
        }

        boolean containsFields = true;

        if (!msg.has(OMMMsg.HAS_ATTRIB_INFO))
            containsFields = false;

        for (int i = 0; i < count; i++) {
            if (_connection != null) {
                OMMMsg respMsg;
                // When the message has its own attrib info, each requester's copy keeps it and the
                // cache is refreshed from it. Otherwise the copy is made without attrib info and
                // the cached _attribInfo is attached, so requesters still see the login name.
                if (containsFields) {
                    _attribInfo = _connection.getPool().acquireCopy(msg.getAttribInfo(), true);
                    respMsg = _connection.getPool().acquireCopy(msg, true);
                } else {
                    respMsg = _connection.getPool().acquireCopy(msg, false);
                    respMsg.setAttribInfo(_attribInfo);
                }
                OMMLoginItemEventMsg event = new OMMLoginItemEventMsg(msgs[i], _connection, false,
                        respMsg);
                _connection.dispatch(event);
            }
        }
    }

    /**
     * Builds one error event for the single given open request from the shared error pool and
     * dispatches it on the connection.
     */
    public void sendConsCmdErrEvent2Session(PubRequestMessage submitMsg, String cmdErrTxt,
            OpenReqMsg openReqMsg) {
        OMMCmdErrorPubEventMsg errEvent = null;
        errEvent = OMMCmdErrorPubEventMsg.createConsCmdErrorEventFromSubmitMsg(_cmdErrorEventPool,
                submitMsg, cmdErrTxt, openReqMsg,
                1,
                false /* isLoginPendingMsg */);
        _connection.dispatch(errEvent);
    }

    /**
     * One error event per registered login requester, each built against that requester's original
     * request; with no requesters nothing is sent.
     */
    public void fanoutCmdErrorForGenericMsg(OMMItemGenericSubmitMsg msg, String errTxt) {
        OMMCmdErrorPubEventMsg errEvent = null;
        OMMSubReqMsg reqMsg = null;
        // fan out error msg to all active logins
        for (Iterator<OMMSubReqMsg> iterator = _reqMap.values().iterator(); iterator.hasNext();) {
            reqMsg = iterator.next();

            errEvent = OMMCmdErrorPubEventMsg.createConsCmdErrorEventFromSubmitMsg(_cmdErrorEventPool,
                    msg, errTxt, reqMsg,
                    1,
                    false /* isLoginPendingMsg */);
            _connection.dispatch(errEvent);
        }
    }

    /**
     * Returns null for connections without a login watchlist or for sources never registered.
     */
    public RSSLWLEntry getWatchlistEntry(HandleInt handle) {
        if (_loginWatchlist != null)
            return _loginWatchlist.get(handle.getEventSource());
        else
            return null;
    }

    /**
     * On an RSSLConnection the new watchlist entry is bound to the single shared login
     * subscription before the request is stored, then the requester is answered from the cache.
     */
    public void addLogin(OMMSubReqMsg regMsg) {
        if (_loginSubscription != null) {
            RSSLWLEntry watchlistEntry = ((RSSLSubHandler) _connection._subHandler)
                    .createWatchlistEntryForAdmin(regMsg);
            watchlistEntry.setSubscription(_loginSubscription);
            _loginWatchlist.put(regMsg.getHandle().getEventSource(), watchlistEntry);
        }
        _reqMap.put(regMsg.getHandle().getEventSource(), regMsg);
        respondToNewLoginRequest(regMsg);
    }

    /**
     * Replies only when indication flag 0x400 is set and a response has already been cached; the
     * reply is a new pool message initialized from the cache, so the cached message stays with
     * this handler.
     */
    private void respondToNewLoginRequest(OMMSubReqMsg evt) {
        OMMLoginItemEventMsg event;
        if ((evt.getIndicationFlags() & 0x400) == 0) {
            return;
        }
        // respond with the cached login response
        if (_respMsg != null) {
            OMMMsg repMsg = _connection.getPool().acquireMsg();
            repMsg.initFrom(_respMsg);
            event = new OMMLoginItemEventMsg(evt, _connection, false, repMsg);
            _connection.dispatch(event);
        }
    }

    /**
     * Returns true if the login has been accepted, else false.
     */
    public boolean isLoggedIn() {
        return _state == LOGGED_IN;
    }

    /**
     * Returns true if the event source has a login request registered and the
     * login response has been received.
     */
    public boolean isLoggedIn(EventSource eventSource) {
        // True only when the source is registered and the login has at least received a response;
        // for example, a registered source during PENDING_LOGIN gives false.
        boolean containsEventSource = _reqMap.containsKey(eventSource);
        return (((_state == LOGGED_IN) | (_state == RECEIVED_LOGIN_RESPONSE)) && containsEventSource);
    }

    /**
     * Enters PENDING_LOGIN before building the request. Updated credentials replace the main ones
     * when available. The redirect limit is loaded from the options on the first call only.
     */
    void sendLoginReqMsg() {
        if (_connection._transport != null) {
            if (_connection._transport.getTraceIn()) {
                Object[] objs = new Object[] {_connection.getLocation()};
                Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_PENDING, objs);
            }
        }

        _state = PENDING_LOGIN;

        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        loginPrinID.useUpdatedCredentialsIfAvailable();

        boolean downloadConfig = !_connection._options.disableDownloadConnectionConfig;
        if (downloadConfig) {
            if (_maxNumRedirections < 0) {
                _maxNumRedirections = _connection._options.maxNumRedirection;
            }
            // disable download connection config once the max number of
            // redirects is reached
            downloadConfig = _numRedirections < _maxNumRedirections;
        }

        // do Encrypt if transport support exchange key
        OMMMsg loginMsg;
        // A token is encrypted and added only when the active transport supports key exchange;
        // otherwise null is passed.
        if (_connection._transport.getActiveConnection().getTransport().isSupportExchangeKey() == false)
            loginMsg = loginPrinID.getMsg(_connection.getSingleThreadPool(),
                    downloadConfig, null);
        else
            loginMsg = loginPrinID.getMsg(_connection.getSingleThreadPool(),
                    downloadConfig, getEncryptedToken());

        // The outgoing request's attrib info is cached so that status messages built before any
        // response still carry it.
        this._attribInfo = _connection.getPool().acquireCopy(
                loginMsg.getAttribInfo(), true);

        _connection.writeMsgToTransport(_streamId, loginMsg,
                6144);
        // The request was acquired from the single-thread pool by getMsg and is returned there
        // once written.
        _connection.getSingleThreadPool().releaseMsg(loginMsg);// return the
                                                               // message to
                                                               // the pool
    }

    /* login */
    public byte[] getAuthToken() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();

        return loginPrinID.getLoginAttribInfoCache().get_authToken();
    }

    /**
     * Returns null for a missing or empty token. Otherwise each byte is XORed with a fixed mask
     * into a new array, so the cached token is left unchanged, and the result is encrypted into a
     * buffer sized by the transport. An encryption error is logged and the buffer is still
     * returned.
     */
    private byte[] getEncryptedToken() {
        // obfuscate a copy of the auth token, then encrypt it with the transport
        byte[] authToken = getAuthToken();
        byte[] tempToken = null;
        if (authToken == null)
            return tempToken;
        if (authToken.length <= 0)
            return tempToken;

        byte[] xoredToken = new byte[authToken.length];
        for (int i = 0; i < authToken.length; i++) {
            xoredToken[i] = (byte) (authToken[i] ^ 0x5D);
        }
        int encryptedLen = _connection._transport.getActiveConnection().getTransport()
                .calculateEncryptedSize(xoredToken);
        byte[] out = new byte[encryptedLen];
        String error = _connection._transport.getActiveConnection().getTransport()
                .encryptBuffer(xoredToken, encryptedLen, out);
        if (error != null) {
            Object[] objs = new Object[] {error};
            Logger.log(_connection.loggerInstance(), ConnectionKeys.LOGIN_PENDING, objs);
        }
        return out;
    }

    /**
     * While logged in or pending, the new credentials are stored as updated ones, which the next
     * login request picks up through useUpdatedCredentialsIfAvailable; otherwise they become the
     * request cache.
     */
    public void setUpdatedCredentialsLoginCache(LoginAttribInfoCache requestmsg,
            OMMAttribInfo respAttribInfo) {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();

        if (_state == LOGGED_IN || _state == PENDING_LOGIN) {
            loginPrinID.setUpdatedCredentialsLoginCache(requestmsg);
        } else {
            loginPrinID.setRequestLoginCache(requestmsg);
        }
        // when the cached name changed, cache the new attrib info and
        // rebuild the cached login response
        if (_attribInfo != null && _attribInfo.getNameType() == 3) {
            if (!_attribInfo.getName().equals(respAttribInfo.getName())) {
                _connection.getPool().releaseAttribInfo(_attribInfo);
                _attribInfo = _connection.getPool().acquireCopy(respAttribInfo, true);
                if (_respMsg != null) {
                    if (!_respMsg.getAttribInfo().getName().equals(respAttribInfo.getName())) {
                        if ((_respMsg.getState().getStreamState() != 0)
                                && (_respMsg.getState().getDataState() != 0)) {
                            OMMState stateStatus = _connection.getPool().acquireState();
                            stateStatus.setStreamState(_respMsg.getState().getStreamState());
                            stateStatus.setDataState(_respMsg.getState().getDataState());
                            encodeStatusRespMsg(stateStatus);
                            _connection.getPool().releaseState(stateStatus);
                        } else {
                            encodeStatusRespMsgWithoutState();
                        }

                    }
                }
            }
        }

    }

    /**
     * These getters read the principal's login attrib cache, so they reflect the credentials last
     * stored there rather than the server's response.
     */
    public String getUserName() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getLoginAttribInfoCache().get_userName();
    }

    public String getAppId() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getLoginAttribInfoCache().get_appId();
    }

    public String getPosition() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getLoginAttribInfoCache().get_position();
    }

    public int getNameType() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getLoginAttribInfoCache().get_nameType();
    }

    public int getSingleOpen() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getLoginAttribInfoCache().get_singleOpen();
    }

    public int getAllowSuspect() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getLoginAttribInfoCache().get_allowSuspectData();
    }

    /**
     * These three return values saved by saveMcastParameters and stay 0 on connections that never
     * received them.
     */
    public int getSequenceRetryInterval() {
        return _sequenceRetryInterval;
    }

    public int getUpdateBufferLimit() {
        return _updateBufferLimit;
    }

    public int getSequenceNumberRecovery() {
        return _sequenceNumberRecovery;
    }

    /**
     * The login stream counts as one open item.
     */
    public int getItemOpenCount() {
        return (_state == LOGGED_IN || (_connection.isConnected() && _state == PENDING_LOGIN)) ? 1
                : 0; // a pending login counts only while the connection is up
    }

    /**
     * Reports the number of requesters only in LOGGED_IN or PENDING_LOGIN; in
     * RECEIVED_LOGIN_RESPONSE, for example, three registered requesters still give 0.
     */
    public int getItemHandleCount() {
        return ((_state == LOGGED_IN || _state == PENDING_LOGIN) ? _reqMap.size() : 0);
    }

    public boolean getIsLoginCredentialsUpdated() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getIsLoginCredentialsUpdated();
    }

    public boolean getIsMainLoginCredentialsValid() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getIsMainLoginCredentialsValid();
    }

    public String getUpdatedUserName() {
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        return loginPrinID.getUpdatedUserName();
    }

    // ---------------------------------------------------------------------------------------///
    boolean hasConnectionConfig(OMMElementList elementList) {
        // Checks only for an entry named ConnectionConfig, not its type, so
        // readServerConfiguration can still return null for a payload that passes here.
        Iterator<OMMElementEntry> itr = elementList.iterator();
        OMMElementEntry elementEntry;
        boolean found = false;
        while (itr.hasNext()) {
            elementEntry = itr.next();
            if (elementEntry.getName().equals("ConnectionConfig")) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Expects a vector whose summary list's first entry is the active index, and whose entries are
     * element lists with Hostname, Port and ServerType. Any parse or cast failure yields null.
     */
    RsslConnectionConfig readServerConfiguration(OMMElementList elementList) {
        OMMElementEntry element = null;

        Iterator<OMMElementEntry> itr = elementList.iterator();
        OMMElementEntry elementEntry;
        while (itr.hasNext()) {
            elementEntry = itr.next();
            if (elementEntry.getName().equals("ConnectionConfig")) {
                element = elementEntry;
                break;
            }
        }

        // check if ConnectionConfig exists in login message
        if (element == null)
            return null;

        // A ConnectionConfig entry that is not a vector, or that has no vector or summary data, is
        // treated as absent.
        if (element.getDataType() != OMMTypes.VECTOR)
            return null;

        OMMVector vector = ((OMMVector) element.getData());
        if (vector == null)
            return null;

        OMMElementList summaryList = ((OMMElementList) vector.getSummaryData());
        if (summaryList == null)
            return null;

        try {
            int activeConversionIndex = 0;
            itr = summaryList.iterator();
            if (itr.hasNext()) {
                elementEntry = itr.next();
                activeConversionIndex = Integer.parseInt(elementEntry.getData().toString());
            }

            OMMVectorEntry ve = null;
            ArrayList<ServerInfo> serviceList = null;
            ArrayList<ServerInfo> standbyServiceList = null;
            Iterator<?> vectorItr = vector.iterator();
            while (vectorItr.hasNext()) {
                ve = (OMMVectorEntry) vectorItr.next();
                String hostname = null;
                int port = -1;
                int state = 0;

                Iterator<OMMElementEntry> iterator = ((OMMElementList) ve.getData()).iterator();
                while (iterator.hasNext()) {
                    elementEntry = iterator.next();
                    if (elementEntry.getName().equals("Hostname")) {
                        hostname = elementEntry.getData().toString();
                    } else if (elementEntry.getName().equals("Port")) {
                        port = Integer.parseInt(elementEntry.getData().toString());
                    } else if (elementEntry.getName().equals("ServerType")) {
                        state = Integer.parseInt(elementEntry.getData().toString());
                    }
                }
                // add standby servers and active servers to two separate lists
                if (hostname != null && port > 0) {
                    ServerInfo si = new ServerInfo(hostname, port);
                    if (state == 0) {// active
                        if (serviceList == null)
                            serviceList = new ArrayList<ServerInfo>();
                        serviceList.add(si);
                    } else { // standby
                        if (standbyServiceList == null)
                            standbyServiceList = new ArrayList<ServerInfo>();
                        standbyServiceList.add(si);
                    }
                } // else host or port was not specified
            }

            ServerInfo[] activeServers = null;
            ServerInfo[] standByServs = null;

            if (serviceList != null)
                activeServers = serviceList.toArray(new ServerInfo[serviceList
                        .size()]);
            if (standbyServiceList != null)
                standByServs = standbyServiceList
                        .toArray(new ServerInfo[standbyServiceList.size()]);

            // Returns null when neither list got an entry; otherwise a list that got no entries is
            // passed as null.
            if ((serviceList != null) || (standbyServiceList != null))
                return new RsslConnectionConfig(activeServers, standByServs, activeConversionIndex);
            else
                return null;
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * Rebuilds the login request and asks the transport whether the current
     * server is the final one to log into.
     */
    boolean finalAndConnectingToStandbys(boolean supportingStandby, boolean downloadConnConfig) {
        // Rebuilds the login request the same way sendLoginReqMsg does and hands it, with the
        // cached attrib and the standby flag, to the transport. A true result tells processMsg
        // this server is the final one to log into.
        OMMLoginPrincipal loginPrinID = (OMMLoginPrincipal) _connection.getPrincipalIdentity();
        boolean sentFinal = false;

        loginPrinID.useUpdatedCredentialsIfAvailable();

        OMMMsg loginMsg;
        if (_connection._transport.getActiveConnection().getTransport().isSupportExchangeKey() == false)
            loginMsg = loginPrinID.getMsg(_connection.getSingleThreadPool(),
                    downloadConnConfig, null);
        else
            loginMsg = loginPrinID.getMsg(_connection.getSingleThreadPool(),
                    downloadConnConfig, getEncryptedToken());
        if (_connection._transport.isFinalServer(loginMsg, _attribInfo, supportingStandby)) {
            sentFinal = true;
        }
        return sentFinal;
    }

    /**
     * Returns true only when the first SupportStandby entry equals 1. Attrib type 128 and a
     * message without attrib info both give false, and the temporary copy is released in either
     * case.
     */
    boolean isSupportingStandby(OMMMsg msg) {
        boolean supportingStandby = false;
        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            OMMAttribInfo attribInfoCopy = _connection.getPool().acquireCopy(msg.getAttribInfo(),
                    false);
            if (attribInfoCopy.getAttribType() != 128) {
                // first layer must be element list
                OMMElementList elementList = (OMMElementList) attribInfoCopy.getAttrib();
                for (Iterator<?> it = elementList.iterator(); it.hasNext();) {
                    OMMElementEntry entry = (OMMElementEntry) it.next();
                    OMMData data = entry.getData();
                    if (entry.getName().equals("SupportStandby")) {
                        long val = ((OMMNumeric) data).toLong();
                        if (val == 1) {
                            supportingStandby = true;
                        }
                        break;
                    }
                }
            }
            _connection.getPool().releaseAttribInfo(attribInfoCopy);
        }
        return supportingStandby;
    }

    public boolean isLoginStream(int sid) {
        if (sid == _streamId) {
            return true;
        } else {
            return false;
        }
    }

    public void setAllPaused(boolean allPaused) {
        this._allPaused = allPaused;
    }

    public boolean isAllPaused() {
        return this._allPaused;
    }

    /**
     * Maps the state to its constant name for four of the states.
     */
    public String getLoginState() {
        String state = "";
        switch (_state) {
            case NO_LOGIN:
                state = "NO_LOGIN";
                break;
            case PENDING_LOGIN:
                state = "PENDING_LOGIN";
                break;
            case LOGGED_IN:
                state = "LOGGED_IN";
                break;
            case LOGIN_REJECTED:
                state = "LOGIN_REJECTED";
                break;
        }
        return state;
    }

    /**
     * Restores the full redirect budget, so the next sendLoginReqMsg asks for a ConnectionConfig
     * again when the limit is above 0.
     */
    public void clearNumRedirections() {
        this._numRedirections = 0;
    }

}
