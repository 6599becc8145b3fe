/*
 * Checks that the example consumer reaches a provider listening with tunnelingType http through a
 * minimal CONNECT proxy that runs on a daemon thread. The proxy accepts a single connection,
 * answers its CONNECT and relays both ways. It splits the provider's first reply into small
 * pieces, so the consumer has to put a response together from several reads. While the items flow,
 * the test polls the platform MBean server for a client-session bean and checks it sits under the
 * provider connection. The Context holds only the tunnelTest configuration and is uninitialized in
 * finally.
 */
package com.selnono.rfa.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;

import javax.management.ObjectName;

import org.junit.Test;

import com.selnono.rfa.common.Context;
import com.selnono.rfa.config.ConfigDb;

/**
 * The example's consumer reaches its provider, which listens with tunnelingType http, through a
 * CONNECT proxy written here.
 */
public class TunnelThroughProxyTest
{
    /**
     * The proxy hands on the provider's POST response a few bytes at a time. While the client
     * session lives its MBean stands under the provider connection with subtype=ClientSession.
     */
    @Test(timeout = 60000)
    public void consumerReceivesTheItemThroughAProxy() throws Exception
    {
        // Listens on loopback with a backlog of 1; try-with-resources closes it when the test
        // ends, even if the proxy thread is still waiting in accept.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // A daemon thread, so a proxy still blocked in accept or in a relay does not keep the
            // JVM running.
            Thread proxyThread = new Thread(() -> relay(proxy), "connect-proxy");
            proxyThread.setDaemon(true);
            proxyThread.start();
            ConfigDb config = new ConfigDb();
            // Both connections are switched to http tunnelling, but only the consumer's is routed
            // through the proxy at the port chosen above.
            ProviderConsumerExample.configure(config, "tunnelTest", ProviderConsumerExample.freePort());
            config.addVariable("tunnelTest.Connections.ProvConn.tunnelingType", "http");
            config.addVariable("tunnelTest.Connections.ConsConn.tunnelingType", "http");
            config.addVariable("tunnelTest.Connections.ConsConn.tunnelingHTTPproxy", "true");
            config.addVariable("tunnelTest.Connections.ConsConn.tunnelingHTTPproxyHostName", "127.0.0.1");
            config.addVariable("tunnelTest.Connections.ConsConn.tunnelingHTTPproxyPort", String.valueOf(proxy.getLocalPort()));
            assertTrue(Context.initialize(config));
            try
            {
                String dict = new File(getClass().getResource("/com/selnono/rfa/internal/dictionary/").toURI()).getPath();
                ProviderConsumerExample.Provider provider = new ProviderConsumerExample.Provider("tunnelTest::ProvSession",
                        dict + "/RDMFieldDictionary.small", dict + "/enumtype.small", false);
                ProviderConsumerExample.Consumer consumer = new ProviderConsumerExample.Consumer("tunnelTest::ConsSession", false);
                provider.start();
                consumer.start();
                // Matches any MBean in the com.selnono.rfa domain whose subtype key is
                // ClientSession.
                ObjectName clientSessions = new ObjectName("com.selnono.rfa:subtype=ClientSession,*");
                Set<ObjectName> beans = Collections.emptySet();
                long end = System.currentTimeMillis() + 15000;
                while (!consumer.isDone() && System.currentTimeMillis() < end)
                {
                    provider.getQueue().dispatch(10);
                    consumer.getQueue().dispatch(10);
                    // Queried on each pass until something is found, because the bean exists only
                    // while the client session lives; the first non-empty set is the one asserted
                    // on.
                    if (beans.isEmpty())
                        beans = ManagementFactory.getPlatformMBeanServer().queryNames(clientSessions, null);
                }
                assertTrue(consumer._received.toString(), consumer._received.contains("MsgType.REFRESH_RESP ITEM.A OPEN OK"));
                assertEquals("102.25", consumer._fields.get("TRDPRC_1"));
                assertEquals(beans.toString(), 1, beans.size());
                // The bean's name begins with the provider connection's type and name, which shows
                // the client session is registered under ProvConn.
                assertTrue(beans.iterator().next().toString().startsWith("com.selnono.rfa:type=Connection,name=\"tunnelTest::ProvConn"));
                consumer.cleanup();
                provider.cleanup();
            }
            finally
            {
                Context.uninitialize();
            }
        }
    }

    /**
     * Answers one CONNECT request, then relays both ways; the first read from the provider goes
     * on in pieces of 3 bytes.
     */
    static void relay(ServerSocket listener)
    {
        // Accepts only one client, so this proxy serves a single tunnel.
        try (Socket client = listener.accept())
        {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // Reads one byte at a time up to the blank line that ends the headers, and stops early
            // at end of stream.
            String request = "";
            int c;
            while (!request.endsWith("\r\n\r\n") && (c = in.read()) >= 0)
                request += (char) c;
            String[] target = request.split(" ")[1].split(":");
            try (Socket provider = new Socket(target[0], Integer.parseInt(target[1])))
            {
                // The 200 is sent only after the connection to the provider is open.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                // Copies from client to provider on its own thread; the exception thrown when
                // either side closes ends that copy.
                Thread up = new Thread(() -> {
                    try
                    {
                        in.transferTo(provider.getOutputStream());
                    }
                    catch (Exception e)
                    {
                    }
                });
                up.setDaemon(true);
                up.start();
                InputStream down = provider.getInputStream();
                byte[] first = new byte[4096];
                // The first read of up to 4096 bytes goes out in 3-byte pieces, each flushed and
                // followed by a 5 ms pause; n = 10 goes out as 3, 3, 3, 1. With n = -1 the loop
                // does not run.
                int n = down.read(first);
                for (int i = 0; i < n; i += 3)
                {
                    out.write(first, i, Math.min(3, n - i));
                    out.flush();
                    Thread.sleep(5);
                }
                // Everything after the first read is copied unchanged until the provider closes.
                down.transferTo(out);
            }
        }
        catch (Exception e)
        {
        }
    }
}
