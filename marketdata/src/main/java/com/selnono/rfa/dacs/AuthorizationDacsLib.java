/*
 * Drives a DACS library through one jDacsLibWrapper, whose FDacsCommand takes a command name plus
 * string parameters and returns a string array that starts with "SUCCESS" or an error. The run
 * loop reads the channel status, connects when it is due, drains the mailbox of logins and
 * logouts, turns the library's callbacks into events, then blocks in POLL. Every other command is
 * sent while holding the wrapper object's monitor, and the mailbox drain also holds the mailbox's
 * monitor. Events are gathered in a Vector and dispatched only after those monitors are released.
 * The static methods use the shared static wrapper, while the ...MC methods use the instance's own
 * wrapper.
 */
package com.selnono.rfa.dacs;

import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.HandleInt;

import java.util.Vector;

/**
 * Runs the DACS library for an authorization system. Its thread connects to the daemon (again
 * every dacs.retry-rate seconds while the connection is down), sends the logins and logouts the
 * agents post to the mailbox, and turns the daemon's answers into AuthorizationAgentEventMsg
 * events. The checks and lookups the agents make are answered on the caller's thread.
 * <p>
 * AuthorizationSystem uses the static methods, which work on one library for the whole process;
 * it stays after a shutdown, so lock work and lookups still answer (with the connection down).
 * Each AuthorizationMCSystem has its own library, used through the ...MC methods.
 */
public class AuthorizationDacsLib implements Runnable
{
    /**
     * Shared by every library built for AuthorizationSystem and used by all the static methods;
     * its monitor is also what serializes their commands.
     */
    private static final jDacsLibWrapper _staticWrapper = new jDacsLibWrapper();

    /**
     * First element of a result array when the library accepted the command; on failure that slot
     * holds an error word instead.
     */
    private static final String SUCCESS = "SUCCESS";
    /**
     * Fills the trailing parameter slots that the lookup commands expect.
     */
    private static final String LOOKUP_FILLER = "";

    /**
     * Its monitor guards every command sent to this library, so checks from callers' threads and
     * the run loop take turns; only POLL runs without it.
     */
    private final jDacsLibWrapper _wrapper;
    /**
     * Source of the queued logins and logouts, and the map from a login handle or a D handle back
     * to its AuthorizationHandleInfo.
     */
    private final AuthorizationMailBox _mailBox;
    /**
     * Built once and resent unchanged on each connect attempt; unset settings stay null in their
     * slots.
     */
    private final String[] _connectCommand;
    /**
     * Least time between two connect attempts, in milliseconds.
     */
    private final long _retryMillis;
    /**
     * Set, under the library lock, by doShutdown; the thread then ends and makes no new
     * connection.
     */
    private volatile boolean _shutdown = false;

    /**
     * Builds the process-wide library on the static wrapper and AuthorizationSystem's static
     * mailbox, so the static methods reach the same library this thread runs.
     */
    AuthorizationDacsLib(AuthorizationSystem authSystem) throws AuthorizationException
    {
        this(_staticWrapper, AuthorizationSystem._authMailBox,
             AuthorizationSystem.getProperty("dacs.daemon"),
             AuthorizationSystem.getProperty("dacs.daemon-path"),
             AuthorizationSystem.getProperty("dacs.daemon-startTimeout"),
             AuthorizationSystem.getProperty("dacs.forceUserNameLowerCase"),
             AuthorizationSystem.getProperty("dacs.usage-path"),
             AuthorizationSystem.getProperty("dacs.usage-size"),
             AuthorizationSystem.getProperty("dacs.retry-rate"));
    }

    /**
     * Gives each multi-system instance a fresh wrapper, so its library, connection and locking are
     * separate from the static one.
     */
    AuthorizationDacsLib(AuthorizationMCSystem authSystem) throws AuthorizationException
    {
        this(new jDacsLibWrapper(), authSystem._authMailBox,
             authSystem.getProperty("dacs.daemon"),
             authSystem.getProperty("dacs.daemon-path"),
             authSystem.getProperty("dacs.daemon-startTimeout"),
             authSystem.getProperty("dacs.forceUserNameLowerCase"),
             authSystem.getProperty("dacs.usage-path"),
             authSystem.getProperty("dacs.usage-size"),
             authSystem.getProperty("dacs.retry-rate"));
    }

    private AuthorizationDacsLib(jDacsLibWrapper wrapper, AuthorizationMailBox mailBox, String daemon,
                                 String daemonPath, String startTimeout, String forceLowerCase,
                                 String usagePath, String usageSize, String retryRate)
    {
        _wrapper = wrapper;
        _mailBox = mailBox;
        // with forceUserNameLowerCase set the library gets the usage settings too, so they need
        // values; these are the ones AuthorizationMCSystem gives unset settings
        if (forceLowerCase != null)
        {
            usagePath = (usagePath == null) ? "./" : usagePath;
            usageSize = (usageSize == null) ? "600" : usageSize;
        }
        // The parameter order is daemon, daemon path, start timeout, lower-case flag, usage path
        // and usage size; for example, with forceUserNameLowerCase unset, usage path and size go
        // in as given, which may be null.
        _connectCommand = new String[] {"CONNECT", daemon, daemonPath, startTimeout, forceLowerCase, usagePath, usageSize};
        // Seconds between connect attempts, with a default of 30 and a floor of 5; for example,
        // "2" becomes 5000 ms, "-10" becomes 5000 ms, and "abc" or an unset value keeps 30000 ms.
        long retry = 30;
        try
        {
            if (retryRate != null)
                retry = Math.max(5, Integer.parseInt(retryRate));
        }
        catch (NumberFormatException e)
        {
        }
        _retryMillis = retry * 1000;
    }

    /**
     * Runs until doShutdown sets the flag; each pass makes at most one connect attempt and sends
     * one POLL.
     */
    public void run()
    {
        // Starts at zero so the first DOWN status connects at once instead of waiting a whole
        // retry period.
        long nextConnect = 0;
        while (!_shutdown)
        {
            String status = cLibStatus(_wrapper);
            // Only DOWN starts a connect; PENDING means an attempt is already in progress, so the
            // loop just waits for its outcome.
            if (status.equals("DOWN") && System.currentTimeMillis() >= nextConnect)
            {
                synchronized (_wrapper)
                {
                    // The flag is checked again under the same monitor doShutdown holds while
                    // sending SHUTDOWN, so no CONNECT can follow the SHUTDOWN.
                    if (_shutdown)
                        break;
                    _wrapper.FDacsCommand(_connectCommand, null);
                }
                // Counted from after CONNECT returns; with the default, a connection that drops
                // again right away gets its next attempt about 30 seconds later.
                nextConnect = System.currentTimeMillis() + _retryMillis;
                // Reread so the mailbox is handled with the state the connect just produced, not
                // the stale DOWN.
                status = cLibStatus(_wrapper);
            }
            // Logins go out before the callbacks are collected, and both happen before the thread
            // blocks in POLL.
            handleMailBox(status);
            handleLibraryMessages();
            // waits for data from the daemon; not under the library lock, so checks go on meanwhile
            _wrapper.FDacsCommand(new String[] {"POLL"}, null);
        }
    }

    /**
     * Stops the thread and closes the connection to the daemon.
     */
    void doShutdown()
    {
        // Holding the monitor makes setting the flag and sending SHUTDOWN one step against the
        // check run makes before a CONNECT.
        synchronized (_wrapper)
        {
            _shutdown = true;
            _wrapper.FDacsCommand(new String[] {"SHUTDOWN"}, null);
        }
    }

    /**
     * Sends the posted logins and logouts in order. While the connection is PENDING a login
     * waits; when it is DOWN the login is answered with AUTHORIZATION_SYSTEM_NOT_AVAILABLE.
     */
    private void handleMailBox(String status)
    {
        // Events built under the mailbox monitor are held here and dispatched only after it is
        // released.
        Vector events = new Vector();
        // The monitor is held across each peek and the matching remove, so the message looked at
        // is the one taken off.
        synchronized (_mailBox)
        {
            AuthorizationIPCMessage message;
            // Peeks first so that a login can be left at the head of the queue while the
            // connection is PENDING.
            while ((message = _mailBox.peekMessage()) != null)
            {
                // Logouts are sent in any connection state; one whose D handle is still -1 never
                // reached the library and is just dropped.
                if (message.getType() == AuthorizationIPCMessage.DO_LOGOUT)
                {
                    _mailBox.removeMessage();
                    if (message.getDHandle() != -1)
                        command(_wrapper, new String[] {"LOGOUT_USER", String.valueOf(message.getDHandle())}, null);
                    continue;
                }
                // Stops at the first login, leaving it and everything behind it queued, later
                // logouts included, so the order is kept for the next pass.
                if (status.equals("PENDING"))
                    break;
                _mailBox.removeMessage();
                // A login whose handle has no entry in the mailbox anymore is removed without any
                // event.
                AuthorizationHandleInfo handleInfo = _mailBox.getAuthorizationHandleInfoByRHandle(message.getRHandle());
                if (handleInfo == null)
                    continue;
                // Any status other than UP and PENDING, such as DOWN, answers the login at once
                // instead of holding it.
                if (!status.equals("UP"))
                {
                    events.add(event(handleInfo, AuthorizationAgentEventStatus.AUTHORIZATION_SYSTEM_NOT_AVAILABLE,
                                     "Authorization system not available: connection to the DACS daemon is down"));
                    continue;
                }
                PrincipalIdentity principal = ((AuthorizationRequest)message.getRHandle().getInterestSpec()).getPrincipalIdentity();
                // Only a StandardPrincipalIdentity carries the application name, position and user
                // name that LOGIN_USER needs.
                if (!(principal instanceof StandardPrincipalIdentity))
                {
                    events.add(event(handleInfo, AuthorizationAgentEventStatus.LOGIN_DENIED, "Login denied: not a standard principal identity"));
                    continue;
                }
                StandardPrincipalIdentity user = (StandardPrincipalIdentity)principal;
                // The parameters are application name, position and user name, followed by an
                // empty string.
                String[] result = command(_wrapper, new String[] {"LOGIN_USER", user.getAppName(), user.getPosition(), user.getName(), ""}, null);
                // On SUCCESS, result[1] is the library's user handle, and storing it lets
                // handleLibraryMessages find this handle by D handle; no event goes out now,
                // because LOGGED_IN waits for the library's callback.
                if (result[0].equals(SUCCESS))
                {
                    handleInfo.setDHandle(Long.parseLong(result[1]));
                }
                else
                {
                    // On failure, result[1] holds the text and result[3] the numeric error; DOWN,
                    // PENDING and SEND_FAILURE become AUTHORIZATION_SYSTEM_NOT_AVAILABLE, and any
                    // other code becomes LOGIN_DENIED.
                    int error = Integer.parseInt(result[3]);
                    boolean down = (error == DACS_ERROR_TYPE.DACS_CLIENT_DOWN || error == DACS_ERROR_TYPE.DACS_CLIENT_PENDING
                                    || error == DACS_ERROR_TYPE.DACS_CLIENT_SEND_FAILURE);
                    events.add(event(handleInfo, down ? AuthorizationAgentEventStatus.AUTHORIZATION_SYSTEM_NOT_AVAILABLE
                                                      : AuthorizationAgentEventStatus.LOGIN_DENIED, result[1]));
                }
            }
        }
        // Dispatched after the mailbox monitor is released, so a client calling back into an agent
        // can post to the mailbox again.
        dispatch(events);
    }

    /**
     * Turns the library's callbacks into events: a login success into LOGGED_IN, a relogin
     * success into LOGGED_IN with DO_REPERMISSION, a login failure into LOGIN_DENIED and a relogin
     * failure or forced logout into LOGOUT_FORCED.
     */
    private void handleLibraryMessages()
    {
        // The answer is one flat array of records: a success record takes two slots (tag and D
        // handle), and a failure or forced logout takes five, with its text third. For example,
        // {"LOGIN_SUCCESS","7","FORCE_LOGOUT","9","text","x","y"} gives two events and stops when
        // i reaches 7.
        String[] result = command(_wrapper, new String[] {"GET_MESSAGES"}, null);
        Vector events = new Vector();
        int i = 0;
        // A record needs at least its tag and D handle; a null tag or too short a tail ends the
        // scan.
        while (result != null && i + 1 < result.length && result[i] != null)
        {
            String tag = result[i];
            // D handles are the ones handleMailBox stored after a successful LOGIN_USER.
            AuthorizationHandleInfo handleInfo = _mailBox.getAuthorizationHandleInfoByDHandle(Long.parseLong(result[i + 1]));
            if (tag.equals("LOGIN_SUCCESS") || tag.equals("RELOGIN_SUCCESS"))
            {
                // The index advances before the null check, so a record for an unknown handle is
                // skipped without losing alignment with the records that follow.
                i += 2;
                if (handleInfo == null)
                    continue;
                handleInfo.setLoggedIn(true);
                events.add(new AuthorizationAgentEventMsg(handleInfo.getRHandle(),
                           new AuthorizationAgentEventStatus(AuthorizationAgentEventStatus.LOGGED_IN,
                                                             tag.equals("LOGIN_SUCCESS") ? AuthorizationAgentEventStatus.NONE
                                                                                         : AuthorizationAgentEventStatus.DO_REPERMISSION,
                                                             "Login successful")));
            }
            else if (tag.equals("LOGIN_FAILURE") || tag.equals("RELOGIN_FAILURE") || tag.equals("FORCE_LOGOUT"))
            {
                // The text is read before the index moves past this five-slot record.
                String text = result[i + 2];
                i += 5;
                if (handleInfo == null)
                    continue;
                handleInfo.setLoggedIn(false);
                // LOGIN_FAILURE maps to LOGIN_DENIED, while RELOGIN_FAILURE and FORCE_LOGOUT map
                // to LOGOUT_FORCED, all in the LOGGED_OUT state.
                events.add(event(handleInfo, tag.equals("LOGIN_FAILURE") ? AuthorizationAgentEventStatus.LOGIN_DENIED
                                                                         : AuthorizationAgentEventStatus.LOGOUT_FORCED, text));
            }
            else
            {
                // NO_MESSAGES, NO_CONNECTION
                break;
            }
        }
        dispatch(events);
    }

    /**
     * Builds every event except a login success: the state is always LOGGED_OUT and only the code
     * and text vary.
     */
    private static AuthorizationAgentEventMsg event(AuthorizationHandleInfo handleInfo,
                                                    AuthorizationAgentEventStatus.StatusCode code, String text)
    {
        return new AuthorizationAgentEventMsg(handleInfo.getRHandle(),
                   new AuthorizationAgentEventStatus(AuthorizationAgentEventStatus.LOGGED_OUT, code, text));
    }

    /**
     * Sent outside every lock, since a client may call the agent from processEvent.
     */
    private static void dispatch(Vector events)
    {
        // Events are sent in the order they were gathered.
        for (int i = 0; i < events.size(); i++)
        {
            AuthorizationAgentEventMsg event = (AuthorizationAgentEventMsg)events.get(i);
            // An event whose handle no longer has a client is dropped instead of dispatched.
            if (event.getHandleInt().getClient() != null)
                event.dispatch();
        }
    }

    /**
     * Every command except CONNECT, SHUTDOWN and POLL in the run loop and doShutdown goes through
     * here; the lock bytes, when there are any, are passed to the library as they are.
     */
    private static String[] command(jDacsLibWrapper wrapper, String[] parameters, byte[] lock)
    {
        synchronized (wrapper)
        {
            return wrapper.FDacsCommand(parameters, lock);
        }
    }

    /**
     * A failed command leaves its text in errorText[0] and returns null.
     */
    private static String[] commandOrError(jDacsLibWrapper wrapper, String[] parameters, byte[] lock, String[] errorText)
    {
        // No answer and a non-SUCCESS answer are treated alike; the library's own text is used
        // when the result has a second element.
        String[] result = command(wrapper, parameters, lock);
        if (result == null || !result[0].equals(SUCCESS))
        {
            errorText[0] = (result != null && result.length > 1) ? result[1] : "Access Denied: no answer from the DACS library";
            return null;
        }
        return result;
    }

    // ---- checks and lookups; each static method has an ...MC twin on the system's own library

    static String _GetVersion()
    {
        // Returns the first element of the VERSION answer.
        return command(_staticWrapper, new String[] {"VERSION"}, null)[0];
    }

    static String _GetCLibStatus()
    {
        return cLibStatus(_staticWrapper);
    }

    String _GetCLibStatusMC()
    {
        return cLibStatus(_wrapper);
    }

    /**
     * Reports DOWN when the library gives no answer; otherwise it returns the library's first
     * element as is, for example UP or PENDING.
     */
    private static String cLibStatus(jDacsLibWrapper wrapper)
    {
        String[] result = command(wrapper, new String[] {"GET_CHANNEL_STATUS"}, null);
        return (result == null) ? "DOWN" : result[0];
    }

    static AuthorizationCheckResult _VerifyGeneric(long dHandle, AuthorizationAgent.AuthorizationCheckType checkType,
                                                   AuthorizationUsageType usageType, AuthorizationRequestType requestType,
                                                   String[] errorText, boolean clientSide, String serviceName,
                                                   String itemName, byte[] lock)
    {
        return verifyGeneric(_staticWrapper, dHandle, checkType, usageType, requestType, errorText, clientSide, serviceName, itemName, lock);
    }

    AuthorizationCheckResult _VerifyGenericMC(long dHandle, AuthorizationAgent.AuthorizationCheckType checkType,
                                              AuthorizationUsageType usageType, AuthorizationRequestType requestType,
                                              String[] errorText, boolean clientSide, String serviceName,
                                              String itemName, byte[] lock)
    {
        return verifyGeneric(_wrapper, dHandle, checkType, usageType, requestType, errorText, clientSide, serviceName, itemName, lock);
    }

    /**
     * The item name (the agents' uuid) and lock are checked as the library's verify commands
     * do; an empty item name with no lock checks the service alone. A snapshot request is logged
     * as a snapshot, and a check that is not client side clears the library's snapshot flag.
     */
    private static AuthorizationCheckResult verifyGeneric(jDacsLibWrapper wrapper, long dHandle,
                                                          AuthorizationAgent.AuthorizationCheckType checkType,
                                                          AuthorizationUsageType usageType, AuthorizationRequestType requestType,
                                                          String[] errorText, boolean clientSide, String serviceName,
                                                          String itemName, byte[] lock)
    {
        // For example, a publication check for D handle 42, with no usage type, a non-snapshot
        // request and clientSide true, sends {"VERIFY_PUBLICATION", service, item, "42", "0", "0",
        // "1"}.
        String[] parameters = {(checkType == AuthorizationAgent.PUBLICATION) ? "VERIFY_PUBLICATION" : "VERIFY_SUBSCRIPTION",
                               serviceName, itemName, String.valueOf(dHandle),
                               String.valueOf((usageType == null) ? 0 : usageType._logOption),
                               (requestType == AuthorizationRequestType.SNAPSHOT_REQUEST_LOGGING) ? "1" : "0",
                               clientSide ? "1" : "0"};
        // Any failure, including no answer, becomes ACCESS_DENIED, with the reason left in
        // errorText[0].
        return (commandOrError(wrapper, parameters, lock, errorText) == null)
            ? AuthorizationCheckResult.ACCESS_DENIED : AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * Returns 0 on failure, with the reason in errorText[0].
     */
    static int _LookupServiceID(String serviceName, String[] errorText)
    {
        return lookupServiceID(_staticWrapper, serviceName, errorText);
    }

    int _LookupServiceIDMC(String serviceName, String[] errorText)
    {
        return lookupServiceID(_wrapper, serviceName, errorText);
    }

    private static int lookupServiceID(jDacsLibWrapper wrapper, String serviceName, String[] errorText)
    {
        String[] result = commandOrError(wrapper, new String[] {"LOOKUP_SERVICE_ID", serviceName}, null, errorText);
        // The ID is the second element of a SUCCESS answer.
        return (result == null) ? 0 : Integer.parseInt(result[1]);
    }

    /**
     * Returns null on failure, with the reason in errorText[0].
     */
    static String _LookupServiceName(int serviceID, String[] errorText)
    {
        return lookupServiceName(_staticWrapper, serviceID, errorText);
    }

    String _LookupServiceNameMC(int serviceID, String[] errorText)
    {
        return lookupServiceName(_wrapper, serviceID, errorText);
    }

    private static String lookupServiceName(jDacsLibWrapper wrapper, int serviceID, String[] errorText)
    {
        String[] result = commandOrError(wrapper, new String[] {"LOOKUP_SERVICE_NAME", String.valueOf(serviceID)}, null, errorText);
        // The name is the second element of a SUCCESS answer.
        return (result == null) ? null : result[1];
    }

    /**
     * type 'C' asks for the subscription PEs, 'P' the publication PEs and 'D' the on-demand PEs;
     * each PE in the range goes into vPEList as a Long.
     */
    static AuthorizationCheckResult _LookupPEList(char type, long dHandle, int serviceID, String range,
                                                  Vector vPEList, String[] errorText)
    {
        return lookupPEList(_staticWrapper, type, dHandle, serviceID, range, vPEList, errorText);
    }

    AuthorizationCheckResult _LookupPEListMC(char type, long dHandle, int serviceID, String range,
                                             Vector vPEList, String[] errorText)
    {
        return lookupPEList(_wrapper, type, dHandle, serviceID, range, vPEList, errorText);
    }

    private static AuthorizationCheckResult lookupPEList(jDacsLibWrapper wrapper, char type, long dHandle, int serviceID,
                                                         String range, Vector vPEList, String[] errorText)
    {
        // Any type other than 'P' or 'D' falls back to the subscription list, so 'C' is not
        // checked for.
        String command = (type == 'P') ? "LOOKUP_USER_PUBLICATION_PE_LIST"
                       : ((type == 'D') ? "LOOKUP_USER_DOD_PE_LIST" : "LOOKUP_USER_PE_LIST");
        String[] result = commandOrError(wrapper, new String[] {command, String.valueOf(serviceID), range,
                                                                String.valueOf(dHandle), LOOKUP_FILLER}, null, errorText);
        if (result == null)
            return AuthorizationCheckResult.ACCESS_DENIED;
        // Every element after SUCCESS is parsed as a long; for example, {"SUCCESS","3","17"}
        // appends 3 and 17 and leaves the earlier entries of vPEList in place.
        for (int i = 1; i < result.length; i++)
            vPEList.add(Long.valueOf(result[i]));
        return AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * The item list comes back as one string; it is added when not empty.
     */
    static AuthorizationCheckResult _LookupSubscriptionList(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupString(_staticWrapper, "LOOKUP_USER_SUBSCRIPTION_LIST", dHandle, serviceID, vList, errorText);
    }

    AuthorizationCheckResult _LookupSubscriptionListMC(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupString(_wrapper, "LOOKUP_USER_SUBSCRIPTION_LIST", dHandle, serviceID, vList, errorText);
    }

    static AuthorizationCheckResult _LookupPublicationList(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupString(_staticWrapper, "LOOKUP_USER_PUBLICATION_LIST", dHandle, serviceID, vList, errorText);
    }

    AuthorizationCheckResult _LookupPublicationListMC(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupString(_wrapper, "LOOKUP_USER_PUBLICATION_LIST", dHandle, serviceID, vList, errorText);
    }

    private static AuthorizationCheckResult lookupString(jDacsLibWrapper wrapper, String command, long dHandle, int serviceID,
                                                         Vector vList, String[] errorText)
    {
        String[] result = commandOrError(wrapper, new String[] {command, String.valueOf(serviceID), String.valueOf(dHandle),
                                                                LOOKUP_FILLER}, null, errorText);
        if (result == null)
            return AuthorizationCheckResult.ACCESS_DENIED;
        // Only the first string after SUCCESS is used, and an empty one leaves vList unchanged.
        if (result.length > 1 && result[1].length() > 0)
            vList.add(result[1]);
        return AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * Each sub service goes into vList as a DACS_SUBSERVICE_ELEMENT.
     */
    static AuthorizationCheckResult _LookupUserSubServiceList(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupSubServices(_staticWrapper, "LOOKUP_USER_SUBSERVICE_LIST", dHandle, serviceID, vList, errorText);
    }

    AuthorizationCheckResult _LookupUserSubServiceListMC(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupSubServices(_wrapper, "LOOKUP_USER_SUBSERVICE_LIST", dHandle, serviceID, vList, errorText);
    }

    static AuthorizationCheckResult _LookupUserOdSubServiceList(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupSubServices(_staticWrapper, "LOOKUP_USER_OD_SUBSERVICE_LIST", dHandle, serviceID, vList, errorText);
    }

    AuthorizationCheckResult _LookupUserOdSubServiceListMC(long dHandle, int serviceID, Vector vList, String[] errorText)
    {
        return lookupSubServices(_wrapper, "LOOKUP_USER_OD_SUBSERVICE_LIST", dHandle, serviceID, vList, errorText);
    }

    private static AuthorizationCheckResult lookupSubServices(jDacsLibWrapper wrapper, String command, long dHandle,
                                                              int serviceID, Vector vList, String[] errorText)
    {
        // The parameters are service ID, D handle and a filler; the answer comes back as pairs of
        // sub service name and a one-character flag.
        String[] result = commandOrError(wrapper, new String[] {command, String.valueOf(serviceID), String.valueOf(dHandle),
                                                                LOOKUP_FILLER}, null, errorText);
        if (result == null)
            return AuthorizationCheckResult.ACCESS_DENIED;
        // an empty list comes back as SUCCESS and one empty value
        for (int i = 1; i + 1 < result.length; i += 2)
            vList.add(new DACS_SUBSERVICE_ELEMENT(result[i], result[i + 1].charAt(0)));
        return AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * Each mapping goes into vList as a DACS_PE_SUBSERVICE_ELEMENT.
     */
    static AuthorizationCheckResult _LookupPe2SubServiceList(int serviceID, Vector vList, String[] errorText)
    {
        return lookupPe2SubServices(_staticWrapper, serviceID, vList, errorText);
    }

    AuthorizationCheckResult _LookupPe2SubServiceListMC(int serviceID, Vector vList, String[] errorText)
    {
        return lookupPe2SubServices(_wrapper, serviceID, vList, errorText);
    }

    private static AuthorizationCheckResult lookupPe2SubServices(jDacsLibWrapper wrapper, int serviceID, Vector vList,
                                                                 String[] errorText)
    {
        String[] result = commandOrError(wrapper, new String[] {"LOOKUP_PE_SUBSERVICE_LIST", String.valueOf(serviceID),
                                                                LOOKUP_FILLER, LOOKUP_FILLER}, null, errorText);
        if (result == null)
            return AuthorizationCheckResult.ACCESS_DENIED;
        // Records come in fours: PE, two one-character values and the joined names. A nine-element
        // answer gives two elements, and a trailing group with fewer than four values is ignored.
        for (int i = 1; i + 3 < result.length; i += 4)
        {
            // the names are joined by the char 0xFFFF
            String names = result[i + 3];
            // An empty string is not split, because splitting it would give one empty name instead
            // of none.
            vList.add(new DACS_PE_SUBSERVICE_ELEMENT(Long.parseLong(result[i]), result[i + 1].charAt(0), result[i + 2].charAt(0),
                                                     (names.length() == 0) ? new String[0] : names.split("\uFFFF")));
        }
        return AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    static AuthorizationCheckResult _GetPermissionVariable(long dHandle, String name, String[] content)
    {
        return getPermissionVariable(_staticWrapper, dHandle, name, content);
    }

    AuthorizationCheckResult _GetPermissionVariableMC(long dHandle, String name, String[] content)
    {
        return getPermissionVariable(_wrapper, dHandle, name, content);
    }

    private static AuthorizationCheckResult getPermissionVariable(jDacsLibWrapper wrapper, long dHandle, String name,
                                                                  String[] content)
    {
        // Unlike the other lookups, this one leaves no error text; content[0] is written only on
        // SUCCESS.
        String[] result = command(wrapper, new String[] {"GET_PERMISSION_VARIABLE", String.valueOf(dHandle), name}, null);
        if (!result[0].equals(SUCCESS))
            return AuthorizationCheckResult.ACCESS_DENIED;
        content[0] = result[1];
        return AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * 0 while the checksum is not known, which callers take as no connection.
     */
    static long _GetAuthorizationDictionaryChecksum()
    {
        return dictionaryChecksum(_staticWrapper);
    }

    long _GetAuthorizationDictionaryChecksumMC()
    {
        return dictionaryChecksum(_wrapper);
    }

    private static long dictionaryChecksum(jDacsLibWrapper wrapper)
    {
        String[] result = command(wrapper, new String[] {"GET_DICTIONARY_CHECKSUM"}, null);
        // Any answer other than SUCCESS yields 0.
        return result[0].equals(SUCCESS) ? Long.parseLong(result[1]) : 0;
    }

    /**
     * Each service goes into vAttributeList as a String[] of vendor, service ID, service name,
     * QoS and service type.
     */
    static AuthorizationCheckResult _GetServiceAttributes(Vector vAttributeList, String[] errorText)
    {
        return getServiceAttributes(_staticWrapper, vAttributeList, errorText);
    }

    AuthorizationCheckResult _GetServiceAttributesMC(Vector vAttributeList, String[] errorText)
    {
        return getServiceAttributes(_wrapper, vAttributeList, errorText);
    }

    private static AuthorizationCheckResult getServiceAttributes(jDacsLibWrapper wrapper, Vector vAttributeList,
                                                                 String[] errorText)
    {
        String[] result = commandOrError(wrapper, new String[] {"GET_SERVICE_ATTRIBUTES"}, null, errorText);
        if (result == null)
            return AuthorizationCheckResult.ACCESS_DENIED;
        // Records come in fives, in the order stated above; a trailing group with fewer than five
        // values is ignored.
        for (int i = 1; i + 4 < result.length; i += 5)
            vAttributeList.add(new String[] {result[i], result[i + 1], result[i + 2], result[i + 3], result[i + 4]});
        return AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * Returns the lock that needs both, or null with the reason in errorText[0].
     */
    static byte[] _CombineDacsLock(byte[] lock1, byte[] lock2, String[] errorText)
    {
        return combineDacsLock(_staticWrapper, lock1, lock2, errorText);
    }

    byte[] _CombineDacsLockMC(byte[] lock1, byte[] lock2, String[] errorText)
    {
        return combineDacsLock(_wrapper, lock1, lock2, errorText);
    }

    private static byte[] combineDacsLock(jDacsLibWrapper wrapper, byte[] lock1, byte[] lock2, String[] errorText)
    {
        // The two locks are sent as one buffer, lock1 first, and their lengths go in the
        // parameters so the library can split them again.
        byte[] locks = new byte[lock1.length + lock2.length];
        System.arraycopy(lock1, 0, locks, 0, lock1.length);
        System.arraycopy(lock2, 0, locks, lock1.length, lock2.length);
        String[] result = commandOrError(wrapper, new String[] {"COMBINE_LOCK", String.valueOf(lock1.length),
                                                                String.valueOf(lock2.length)}, locks, errorText);
        if (result == null)
            return null;
        // the combined lock comes back as lowercase hex, high nibble first
        byte[] combined = new byte[result[1].length() / 2];
        for (int i = 0; i < combined.length; i++)
            combined[i] = (byte)Integer.parseInt(result[1].substring(2 * i, 2 * i + 2), 16);
        return combined;
    }
}
