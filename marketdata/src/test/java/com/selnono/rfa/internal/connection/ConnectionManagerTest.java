/*
 * Checks that ConnectionManager.acquire builds the connection class named by a connection's
 * configured connectionType. It also checks that a consumer connection applies its throttle
 * settings and reports the login names it was given. It checks registering an extra factory, and
 * the errors for an unknown or missing type. All connections are described once in a ConfigDb
 * under one namespace, and the context is initialized for the whole class. Each test releases
 * every connection it acquires.
 */
package com.selnono.rfa.internal.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.rfa.common.Context;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.connection.rsslnip.RSSLNonInteractiveProvClientConnection;
import com.selnono.rfa.internal.connection.rsslp.RSSLChannelSessionServer;
import com.selnono.rfa.internal.connection.throttle.ThrottleCountEventQueue;
import com.selnono.rfa.internal.connection.throttle.ThrottleTimerEventQueue;
import com.selnono.rfa.internal.session.omm.LoginAttribInfoCache;
import com.selnono.rfa.internal.session.omm.OMMLoginPrincipal;

/**
 * ConnectionManager builds the connection class that a connection's configured type names, and
 * the consumer connection throttles its requests as configured.
 */
public class ConnectionManagerTest
{
    /**
     * Namespace of every connection in this class; acquire turns a short name into
     * "connectionManagerTest::name".
     */
    private static final String NS = "connectionManagerTest";

    @BeforeClass
    public static void initialize()
    {
        ConfigDb config = new ConfigDb();
        // nothing listens on port 1, so the connections that connect are refused at once
        config.addVariable(NS + ".Connections.cons.connectionType", "RSSL");
        config.addVariable(NS + ".Connections.cons.serverList", "127.0.0.1");
        config.addVariable(NS + ".Connections.cons.portNumber", "1");
        // A batch count of 15 with a maximum of 10: the test expects the batch count lowered to 9.
        config.addVariable(NS + ".Connections.cons.throttleMaxCount", "10");
        config.addVariable(NS + ".Connections.cons.throttleBatchCount", "15");
        // Written in lower case, yet it must give the same RSSL consumer class as "RSSL".
        config.addVariable(NS + ".Connections.consTimer.connectionType", "rssl");
        config.addVariable(NS + ".Connections.consTimer.serverList", "127.0.0.1");
        config.addVariable(NS + ".Connections.consTimer.portNumber", "1");
        config.addVariable(NS + ".Connections.consTimer.throttleType", "timer");
        config.addVariable(NS + ".Connections.consTimer.throttleTimerInterval", "20");
        config.addVariable(NS + ".Connections.consTimer.throttleRequestsPerInterval", "3");
        // The provider connection gets no server or port, unlike the connecting types.
        config.addVariable(NS + ".Connections.prov.connectionType", "RSSL_PROV");
        config.addVariable(NS + ".Connections.niprov.connectionType", "RSSL_NIPROV");
        config.addVariable(NS + ".Connections.niprov.serverList", "127.0.0.1");
        config.addVariable(NS + ".Connections.niprov.portNumber", "1");
        // No factory exists for this type, so acquiring "odd" must fail.
        config.addVariable(NS + ".Connections.odd.connectionType", "RSSL_ODD");
        // Only resolves after addedFactoryIsFoundWhateverTheCaseOfItsName registers a factory for
        // "MyRssl".
        config.addVariable(NS + ".Connections.added.connectionType", "MyRssl");
        config.addVariable(NS + ".Connections.added.serverList", "127.0.0.1");
        config.addVariable(NS + ".Connections.added.portNumber", "1");
        // Initialized once for all tests; the context stays up until uninitialize runs after the
        // last test.
        Context.initialize(config);
    }

    @AfterClass
    public static void uninitialize()
    {
        Context.uninitialize();
    }

    private static ConnectionImpl acquire(String name) throws InstantiationException
    {
        // Only the component name is given; the principal and the other arguments are null.
        return ConnectionManager.acquire(new ComponentName(NS + "::" + name), null, null, null, null);
    }

    @Test(timeout = 60000)
    public void createsTheClassOfTheConfiguredType() throws Exception
    {
        Object[][] cases = {
            { "cons", RSSLConnection.class },
            { "prov", RSSLChannelSessionServer.class },
            { "niprov", RSSLNonInteractiveProvClientConnection.class } };
        for (Object[] c : cases)
        {
            ConnectionImpl conn = acquire((String)c[0]);
            try
            {
                assertEquals(c[1], conn.getClass());
            }
            finally
            {
                // Released in finally, so a failed class check still frees the connection before
                // the next case.
                conn.release();
            }
        }
    }

    @Test(timeout = 60000)
    public void consumerThrottlesAsConfigured() throws Exception
    {
        ConnectionImpl conn = acquire("cons");
        try
        {
            // Reads the subscription handler's throttle queue directly; the default throttle type
            // gives a count queue.
            ThrottleCountEventQueue count = (ThrottleCountEventQueue)conn._subHandler.throttleQueue();
            assertEquals(10, count.getMaxCount());
            // a batch count not below the maximum is lowered to the maximum less one
            assertEquals(9, count.getFlushBatchCount());
        }
        finally
        {
            conn.release();
        }
        conn = acquire("consTimer");
        try
        {
            // throttleType "timer" gives a timer queue with interval 20 and 3 requests per
            // interval, as configured.
            ThrottleTimerEventQueue timer = (ThrottleTimerEventQueue)conn._subHandler.throttleQueue();
            assertEquals(20, timer.getTimerInterval());
            assertEquals(3, timer.getRequestPerInterval());
        }
        finally
        {
            conn.release();
        }
    }

    @Test(timeout = 60000)
    public void addedFactoryIsFoundWhateverTheCaseOfItsName() throws Exception
    {
        // Maps the type name to RSSLConnection's class name; the type is looked up by name.
        ConnectionManager.addConnectionFactory("MyRssl", RSSLConnection.class.getName());
        ConnectionImpl conn = acquire("added");
        try
        {
            assertEquals(RSSLConnection.class, conn.getClass());
        }
        finally
        {
            conn.release();
        }
    }

    @Test(timeout = 60000)
    public void consumerReportsTheLoginNames() throws Exception
    {
        LoginAttribInfoCache login = new LoginAttribInfoCache();
        login.set_userName("user");
        login.set_appId("256");
        // The login principal carries the user name and application id that the connection must
        // report.
        ConnectionImpl conn = ConnectionManager.acquire(new ComponentName(NS + "::cons"),
                new OMMLoginPrincipal(login), null, null, null);
        try
        {
            assertEquals("user", ((RSSLConnection)conn).getUserName());
            assertEquals("256", ((RSSLConnection)conn).getAppId());
        }
        finally
        {
            conn.release();
        }
    }

    @Test
    public void unknownOrMissingTypeFails()
    {
        try
        {
            acquire("odd");
            fail();
        }
        catch (InstantiationException e)
        {
            // The message shows the configured type lower-cased and names the component it was
            // configured for.
            assertEquals("Invalid connectionType \"rssl_odd \" defined for " + NS + "::odd", e.getMessage());
        }
        try
        {
            acquire("unconfigured");
            fail();
        }
        catch (InstantiationException e)
        {
            // With no connection type configured at all, the message ends by saying it is not
            // defined for the component.
            assertTrue(e.getMessage(), e.getMessage().endsWith(" not defined for " + NS + "::unconfigured"));
        }
    }
}
