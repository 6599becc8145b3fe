/*
 * Checks that configuration settings reach ContextImpl.configDb() lookups from three sources: a
 * ConfigDb given to Context.initialize, a file read by XFileConfigLoader, and Java Preferences
 * read by the no-argument Context.initialize. Every test starts and ends with the context fully
 * uninitialized. Each then reads values through the port and host helpers. Keys are written as
 * namespace.Path.instance.name and looked up by a "namespace::instance" component name. The lookup
 * falls back to _Default instances and the _Default namespace, then to the key's own default.
 */
package com.selnono.rfa.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.rfa.common.Context;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;

/**
 * A setting made the way a user makes it (a ConfigDb given to Context.initialize, a file read by
 * XFileConfigLoader, Java Preferences) reaches the lookup that the library's components do.
 */
public class ConfigLookupTest
{
    /**
     * Default 14002, valid range 0 to 65535; a stored value outside the range gives the default.
     */
    static final IntegerConfigKey PORT = new IntegerConfigKey("portNumber", 14002, 0, 65535);
    static final StringConfigKey HOST = new StringConfigKey("hostName", "localhost");
    /**
     * Has no default, so an unset value makes the lookup throw NoSuchFieldException.
     */
    static final StringConfigKeyNoDefault LIST = new StringConfigKeyNoDefault("connectionList");

    @BeforeClass
    public static void keepPreferencesInTemp()
    {
        // Only takes effect if no Preferences were used before in this JVM.
        String tmp = System.getProperty("java.io.tmpdir");
        // Keeps the Preferences store used by the test under the temporary directory instead of
        // the user's own store.
        System.setProperty("java.util.prefs.userRoot", new File(tmp, "cfgtest-user").getPath());
        System.setProperty("java.util.prefs.systemRoot", new File(tmp, "cfgtest-system").getPath());
    }

    @Before
    @After
    public void uninitialize()
    {
        // Context counts initializations, so it is uninitialized once per count until none remain,
        // whatever a failed test left behind.
        while (Context.getInitializedCount() > 0)
            Context.uninitialize();
    }

    private static int port(String connection)
    {
        // Looks up PORT for the connection named "namespace::instance", or plain "instance", under
        // the Connections path.
        return ContextImpl.configDb().variable(new ComponentName(connection), ComponentPath.CONNECTIONS, PORT);
    }

    private static String host(String connection)
    {
        return ContextImpl.configDb().variable(new ComponentName(connection), ComponentPath.CONNECTIONS, HOST);
    }

    @Test
    public void configDbGivenToContextResolvesNamespaceAndDefaults() throws Exception
    {
        ConfigDb db = new ConfigDb();
        db.addVariable("myNS.Connections.C1.portNumber", "14010");
        db.addVariable("myNS.Connections._Default.portNumber", "14020");
        db.addVariable("_Default.Connections.C3.portNumber", "14030");
        db.addVariable("myNS.Connections.C4.portNumber", "70000");
        db.addVariable("myNS.Sessions.S1.connectionList", "C1,C4");
        assertTrue(Context.initialize(db));

        // Exact namespace and instance match: 14010.
        assertEquals(14010, port("myNS::C1"));
        // the namespace's _Default instance comes before the _Default namespace
        assertEquals(14020, port("myNS::C3"));
        // otherNS has no C3 entry and no _Default instance, so the _Default namespace's C3 value
        // 14030 is used.
        assertEquals(14030, port("otherNS::C3"));
        // A name with no namespace also resolves through the _Default namespace.
        assertEquals(14030, port("C3"));
        // unset, and out of the key's range: the key's default
        assertEquals(14002, port("otherNS::C9"));
        // myNS::C4 is set to 70000, above 65535, so the default 14002 is returned.
        assertEquals(14002, port("myNS::C4"));

        ComponentName s1 = new ComponentName("myNS::S1");
        assertEquals("C1,C4", ContextImpl.configDb().variable(s1, ComponentPath.SESSIONS, LIST));
        try
        {
            // S2 has no entry and LIST has no default; the exception message is the key name.
            ContextImpl.configDb().variable(new ComponentName("myNS::S2"), ComponentPath.SESSIONS, LIST);
            fail("a key without default must not be found");
        }
        catch (NoSuchFieldException e)
        {
            assertEquals("connectionList", e.getMessage());
        }
    }

    @Test
    public void fileReadByXFileConfigLoader() throws Exception
    {
        File file = File.createTempFile("rfa", ".cfg");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // Lines starting with "#" or "!" are comments, so C2 stays unset. A trailing backslash
        // continues the value on the next line, and the test expects its leading blanks dropped,
        // giving "filehost".
        out.write(("# myNS.Connections.C2.portNumber = 1\n"
                + "myNS.Connections.C1.portNumber = 14011\n"
                + "! hosts of every namespace\n"
                + "_Default.Connections._Default.hostName = \\\n"
                + "        filehost\n").getBytes("ISO-8859-1"));
        out.close();
        assertTrue(Context.initialize(XFileConfigLoader.createFromFile(file.getPath())));

        assertEquals(14011, port("myNS::C1"));
        assertEquals(14002, port("myNS::C2"));
        // Comes from the _Default namespace and _Default instance, since myNS has no hostName of
        // its own.
        assertEquals("filehost", host("myNS::C1"));

        try
        {
            XFileConfigLoader.createFromFile(file.getPath() + ".missing");
            fail("a missing file must not load");
        }
        catch (IOException e)
        {
            // The IOException message names the path that could not be read.
            assertTrue(e.getMessage(), e.getMessage().contains(file.getPath() + ".missing"));
        }
    }

    @Test
    public void javaPreferencesReadByContextInitialize() throws Exception
    {
        // The node under com/selnono/rfa is taken as namespace cfgTestNS, and child nodes
        // Connections/C1 hold instance keys.
        Preferences ns = Preferences.userRoot().node("com/selnono/rfa/cfgTestNS");
        try
        {
            ns.node("Connections/C1").put("portNumber", "14012");
            ns.node("Connections/_Default").put("hostName", "prefhost");
            // The no-argument initialize reads the Preferences written just above.
            assertTrue(Context.initialize());

            assertEquals(14012, port("cfgTestNS::C1"));
            assertEquals("prefhost", host("cfgTestNS::C1"));
            assertEquals(14002, port("cfgTestNS::C2"));
        }
        finally
        {
            // Removes the test's nodes even when an assertion fails, so later runs start without
            // them.
            ns.removeNode();
        }
    }
}
