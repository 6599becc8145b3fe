/*
 * Starts a DacsDaemon on an ephemeral port that reads a temporary profile, and points
 * AuthorizationSystem at it through the "dacs.daemon" property. One system and one agent are then
 * shared by every test. Logins answer asynchronously: each test passes a Recorder as the client
 * and blocks in next() until the answer arrives, then checks the state and runs subscription
 * checks against the user's PEs. The last two tests use their own AuthorizationMCSystem,
 * configured from Properties, so the shared system is left alone.
 */
package com.selnono.rfa.dacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;

import dacsdaemon.DacsDaemon;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the stand-in entitlement daemon on a free loopback port.
 */
public class AuthorizationSystemTest
{
    /**
     * Set once in startDaemon and torn down in stopDaemon in the reverse order, because the agent
     * belongs to the system and the system talks to the daemon.
     */
    private static DacsDaemon _daemon;
    private static File _profile;
    private static AuthorizationSystem _system;
    private static AuthorizationAgent _agent;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        _profile = File.createTempFile("dacs-profile", ".txt");
        FileWriter writer = new FileWriter(_profile);
        // Two services with IDs 256 and 300; the one user in the profile holds PEs 62 and 63 on
        // IDN only.
        writer.write("service IDN 256\nservice NEWS 300\nuser alice IDN 62 63\n");
        writer.close();
        // Port 0 lets the daemon pick a free port, which getPort reads back for the property
        // below.
        _daemon = new DacsDaemon(0, _profile.getPath());
        _daemon.start();
        // The property has to be set before acquire so that the system connects to this daemon.
        AuthorizationSystem.setProperty("dacs.daemon", "127.0.0.1:" + _daemon.getPort());
        _system = AuthorizationSystem.acquire("DACS");
        _agent = _system.createAuthorizationAgent("test", false);
        assertNotNull(_agent);
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        _agent.destroy();
        _system.release();
        _daemon.close();
        _profile.delete();
    }

    static class Recorder implements Client
    {
        /**
         * Capacity 8 is far more than one login answer needs; add throws IllegalStateException if
         * the queue is ever full.
         */
        final BlockingQueue<AuthorizationAgentEventMsg> _events = new ArrayBlockingQueue<AuthorizationAgentEventMsg>(8);

        public void processEvent(Event event)
        {
            // The cast assumes only agent events reach a Recorder; any other event would throw
            // ClassCastException here.
            _events.add((AuthorizationAgentEventMsg)event);
        }

        AuthorizationAgentEventStatus next() throws InterruptedException
        {
            // Waits up to 10 seconds; a null result means no event arrived, and the test fails
            // with that message.
            AuthorizationAgentEventMsg event = _events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no login answer", event);
            return event.getStatus();
        }
    }

    /**
     * The app name is the same number as the IDN service ID in the profile; usage logging is
     * turned off for every request.
     */
    private static AuthorizationRequest request(String user)
    {
        StandardPrincipalIdentity principal = new StandardPrincipalIdentity();
        principal.setName(user);
        principal.setAppName("256");
        principal.setPosition("127.0.0.1/net");
        return new AuthorizationRequest(principal, AuthorizationUsageType.DONT_PERFORM_USAGE_LOGGING);
    }

    @Test
    public void knownUserLogsInAndUnknownUserIsDenied() throws Exception
    {
        Recorder known = new Recorder();
        // login returns a handle at once; the answer arrives later as an event to the client.
        Handle handle = _agent.login(null, request("alice"), known, null);
        AuthorizationAgentEventStatus status = known.next();
        assertSame(status.getStatusText(), AuthorizationAgentEventStatus.LOGGED_IN, status.getState());
        _agent.logout(handle);

        Recorder unknown = new Recorder();
        // A user who is not in the profile gets LOGGED_OUT with LOGIN_DENIED. The handle is still
        // accepted by the check below, which denies access.
        handle = _agent.login(null, request("mallory"), unknown, null);
        status = unknown.next();
        assertSame(AuthorizationAgentEventStatus.LOGGED_OUT, status.getState());
        assertSame(AuthorizationAgentEventStatus.LOGIN_DENIED, status.getStatusCode());
        AuthorizationCheckStatus check = new AuthorizationCheckStatus();
        // On a denied login, even a service-level check without a lock is refused.
        assertSame(AuthorizationCheckResult.ACCESS_DENIED,
                   _agent.checkSubscription(handle, AuthorizationUsageType.DONT_PERFORM_USAGE_LOGGING, check, "IDN"));
        _agent.logout(handle);
    }

    @Test
    public void checkSubscriptionFollowsTheUsersPEs() throws Exception
    {
        Recorder client = new Recorder();
        Handle handle = _agent.login(null, request("alice"), client, null);
        assertSame(AuthorizationAgentEventStatus.LOGGED_IN, client.next().getState());
        AuthorizationCheckStatus status = new AuthorizationCheckStatus();
        AuthorizationUsageType usage = AuthorizationUsageType.DONT_PERFORM_USAGE_LOGGING;

        // An OR lock over PEs 10 and 63: the user holds 63, so one match is enough to allow
        // access.
        byte[] anyOf = new AuthorizationLock(256, AuthorizationLock.OR, new long[] {10, 63}).getAuthorizationLock();
        assertSame(status.getStatusText(), AuthorizationCheckResult.ACCESS_ALLOWED,
                   _agent.checkSubscription(handle, usage, status, "IDN", "ITEM.A", anyOf));
        // An AND lock over 62 and 10: the user holds 62 but not 10, so access is denied. The state
        // stays LOGGED_IN, which shows the denial does not come from a logout.
        byte[] allOf = new AuthorizationLock(256, AuthorizationLock.AND, new long[] {62, 10}).getAuthorizationLock();
        assertSame(AuthorizationCheckResult.ACCESS_DENIED, _agent.checkSubscription(handle, usage, status, "IDN", "ITEM.B", allOf));
        assertSame(AuthorizationCheckStatus.LOGGED_IN, status.getState());
        // the user holds no PEs of the service NEWS
        assertSame(AuthorizationCheckResult.ACCESS_DENIED, _agent.checkSubscription(handle, usage, status, "NEWS"));

        // a combined lock needs both parts
        AuthorizationLockResult combined = AuthorizationLockUtility.combineLock(new AuthorizationLock(anyOf),
                                                                                new AuthorizationLock(256, AuthorizationLock.OR, new long[] {62}));
        // Combining an OR {10, 63} lock with an OR {62} lock for the same service gives two
        // groups, and both must pass. The user has 63 and 62, so the combined lock below allows
        // access.
        assertEquals(combined.getStatusText(), AuthorizationLockResult.SUCCESS, combined.getStatusCode());
        AuthorizationStructuredServiceIDLock[] groups =
            (AuthorizationStructuredServiceIDLock[])AuthorizationLockUtility.getStructuredServiceIDLock((AuthorizationLock)combined.getData()).getData();
        assertEquals(2, groups.length);
        assertEquals(2, groups[0].getPEList().length);
        assertEquals(62L, groups[1].getPEList()[0]);
        assertSame(AuthorizationCheckResult.ACCESS_ALLOWED,
                   _agent.checkSubscription(handle, usage, status, "IDN", "ITEM.C", ((AuthorizationLock)combined.getData()).getAuthorizationLock()));
        _agent.logout(handle);
    }

    @Test
    public void loginWithoutADaemonReportsTheSystemNotAvailable() throws Exception
    {
        // Binding port 0 and closing it at once gives a port number that no server is listening
        // on.
        ServerSocket unused = new ServerSocket(0);
        int deadPort = unused.getLocalPort();
        unused.close();
        Properties config = new Properties();
        config.setProperty("dacs.daemon", "127.0.0.1:" + deadPort);
        // Configured from its own Properties instead of the global property, so the shared system
        // still points at the running daemon.
        AuthorizationMCSystem system = new AuthorizationMCSystem().acquire(config);
        try
        {
            Recorder client = new Recorder();
            system.createAuthorizationAgent("test", false).login(null, request("alice"), client, null);
            // An unreachable daemon is reported through the client as an event status, not thrown
            // from login.
            assertSame(AuthorizationAgentEventStatus.AUTHORIZATION_SYSTEM_NOT_AVAILABLE, client.next().getStatusCode());
        }
        finally
        {
            system.release();
        }
    }

    @Test
    public void anMCSystemReleasedAndAcquiredAgainServesLogins() throws Exception
    {
        Properties config = new Properties();
        config.setProperty("dacs.daemon", "127.0.0.1:" + _daemon.getPort());
        // A separate MC system on the same daemon, so releasing it does not affect the shared
        // _system.
        AuthorizationMCSystem system = new AuthorizationMCSystem().acquire(config);
        AuthorizationAgent agent = system.createAuthorizationAgent("first", false);
        Recorder first = new Recorder();
        Handle handle = agent.login(null, request("alice"), first, null);
        assertSame(AuthorizationAgentEventStatus.LOGGED_IN, first.next().getState());
        // Released while a login is still active; the logout on the stale handle below must then
        // go through without an exception.
        system.release();
        // the agent was destroyed by the release
        agent.logout(handle);

        // The same instance is acquired again with the same config; the return value is not
        // needed, because the test goes on using system.
        system.acquire(config);
        try
        {
            Recorder again = new Recorder();
            system.createAuthorizationAgent("again", false).login(null, request("alice"), again, null);
            assertSame(AuthorizationAgentEventStatus.LOGGED_IN, again.next().getState());
        }
        finally
        {
            system.release();
        }
    }
}
