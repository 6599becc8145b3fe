package com.selnono.rfa.internal.connection.sass3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.rfa.common.Context;
import com.selnono.rfa.config.ConfigDb;

/**
 * sass3j reads its settings by name through Sass3ConfigDbProxy from the connection's configuration.
 */
public class Sass3ConfigDbProxyTest
{
    private static final String CONN = "sass3ProxyTest::s3";

    @BeforeClass
    public static void initialize()
    {
        ConfigDb config = new ConfigDb();
        config.addVariable("sass3ProxyTest.Connections.s3.sass3JniConnectTimeout", "2");
        config.addVariable("sass3ProxyTest.Connections.s3.singletonSass3Adapter", "false");
        Context.initialize(config);
    }

    @AfterClass
    public static void uninitialize()
    {
        Context.uninitialize();
    }

    @Test
    public void readsTheNamesSass3jAsksFor()
    {
        // the names JniTibServiceTable's constructor reads; unset ones take the key's own default
        Sass3ConfigDbProxy proxy = new Sass3ConfigDbProxy();
        assertEquals(2, proxy.intVal(CONN, "sass3JniConnectTimeout", "60"));
        assertFalse(proxy.boolVal(CONN, "singletonSass3Adapter", "true"));
        assertEquals(10, proxy.intVal(CONN, "sass3JniInitializeTimeout", "0"));
        assertEquals(15000, proxy.intVal(CONN, "dictionaryTimeout", "0"));
        assertFalse(proxy.error());

        // a name that is no key, or a key of another kind, gives the caller's default and an error
        assertEquals(7, proxy.intVal(CONN, "noSuchKey", "7"));
        assertTrue(proxy.error());
        assertEquals("x", proxy.stringVal(CONN, "dictionaryTimeout", "x"));
        assertTrue(proxy.error());
    }
}
