package com.selnono.sass3j.jni.adapter;

import java.lang.reflect.Method;

import com.selnono.sass3j.ConfigDb;
import com.selnono.sass3j.Logger;
import com.selnono.sass3j.Sass3JKeys;
import com.selnono.sass3j.jni.message.JMessage;
import com.selnono.sass3j.jni.message.JMessageConverter;

/**
 * Sass3J JNI adapter.
 * 
 */
public abstract class JSass3Adapter
    implements Logger, ConfigDb
{
    /**
     * Zero means not initialized. initialize sets the handle, shutdown sets it back to zero, and
     * every public call checks it first.
     */
    protected int             _nativeAdapterHandle;

    protected ByteArrayDeserializer _bad                   = new ByteArrayDeserializer();
    /**
     * One serializer is reused by every put. put is synchronized so that concurrent calls cannot
     * overwrite each other's bytes.
     */
    protected ByteArraySerializer   _bas                   = new ByteArraySerializer(new byte[1000]);

    
    /**
     * Static, so the library is loaded once per JVM. It is set only after both loading and the
     * version check succeed, so after a failure the next constructor tries again.
     */
    protected static boolean  _jniInitialized               = false;
    /**
     * Refers to the adapter that last called initialize. shutdown does not clear it.
     */
    protected static JSass3Adapter _currentAdapter;
    
    /**
     * JSass3Adapter constructor.
     */
    public JSass3Adapter()
    {
        _nativeAdapterHandle = 0;

        // This runs before any subclass field is assigned, so a load failure stops construction of
        // the whole object.
        if (JSass3Adapter._jniInitialized == false)
            initializeJni();

    }

    
    
    /**
     * Shuts down the native Sass3 adapter.
     */
    public synchronized void shutdown()
    {
        if (_nativeAdapterHandle == 0)
        {
            String msg = Sass3JKeys.ATTEMPTED_USE_UNINIT.format();
            throw new RuntimeException(msg);
        }

        // The handle is cleared only after shutdownC returns. If shutdownC throws, the adapter
        // still counts as initialized.
        shutdownC(_nativeAdapterHandle);
        _nativeAdapterHandle = 0;
    }

    /**
     * Initializes the native Sass3J adapter.
     * 
     * @param initializeStr
     *          Initialization string.
     * @param sessionMode
     *          Session mode.
     */
    public synchronized void initialize(String initializeStr, int sessionMode)
    {
        if (_nativeAdapterHandle != 0)
        {
            String msg = Sass3JKeys.ALREADY_INIT.format("JSass3Adapter.initialize()");
            throw new RuntimeException(msg);
        }
        // Set before initializeC, so getCurrentAdapter already returns this adapter while the
        // native call runs.
        JSass3Adapter._currentAdapter = this;
        _nativeAdapterHandle = initializeC(initializeStr, sessionMode);
    }

    /**
     * Puts a message to the native Sass3J adapter for transmission over the
     * real time wire protocol.
     * @param msg
     *          The message to be serialized and sent over the wire.
     * @return A unique ID associated with the message buffer being put.
     */
    public synchronized int put(JMessage msg)
    {
        // When not initialized, nothing is serialized or sent and the message's request handle is
        // left unchanged. The return value of 0 is the only signal.
        if( _nativeAdapterHandle == 0 )
            return 0;

        _bas.reset();
        JMessageConverter.serialize(msg,_bas);
        int reqid = putC(_nativeAdapterHandle,_bas.buffer(),_bas.length());
        msg.setRequestHandle(reqid);
        return reqid;
    }

    /**
     * Log a message from the native Sass3J adapter.
     * 
     * @param prefix
     *          The prefix to be output along with the logged message.
     * @param level
     *          The log level for the message being logged.
     * @param msg
     *          The message to be logged.
     */
    public abstract void log(String prefix, int level, String msg);

    /**
     * Process raw deserialized messages from the native Sass3J adapter
     * being dispatched over the real time wire protocol.
     * 
     * @param buffer
     *          The buffer containing the raw response messages.
     * @param rmcnt
     *          The number of raw response messages in the buffer.
     */
    public abstract void processRawMessages(byte[] buffer, int rmcnt);

    /**
     * Gets the current Sass3 adapter.
     * @return The current Sass3 adapter.
     */
    public static JSass3Adapter getCurrentAdapter()
    {
       return JSass3Adapter._currentAdapter;           
    }

    /** @memo Initializes the native Sass3J adapter. */
    protected native int initializeC(Object initializeObj, int sessionMode);

    /** @memo Sends a raw message buffer over the wire. */
    protected native int putC(int nAdapterHandle, byte[] buf, int length);

    /** @memo Shuts down the native Sass3J adapter. */
    protected native void shutdownC(int nAdapterHandle);

    /** @memo Gets the major version number for the native Sass3J adapter. */
    protected native String getSass3jMajorVersion();
    /** @memo Gets the minor version number for the native Sass3J adapter. */
    protected native String getSass3jMinorVersion();
    /** @memo Gets the frozen node name for the native Sass3J adapter. */
    protected native String getSass3jFrozenNode();

    /** @memo Major Version Number */
    public static final String SASS3J_MAJOR_VERSION =
        "1";
    /** @memo Minor Version Number */
    public static final String SASS3J_MINOR_VERSION =
        "1";
    /** @memo Frozen Node Name */
    public static final String SASS3J_FROZEN_NODE =
        "5.0.F7";

    /** @memo Release Version */
    public static final int ReleaseVersion = 507;

    /**
     * Initializes JNI to the native Sass3J adapter.
     * 
     * @exception RuntimeException
     *              if the library can't be found or if it can be loaded but has
     *              an invalid version.
     */
    protected void initializeJni()
    {
        String libName = "sass3j";

        try
        {
            // The native methods below cannot be called until this succeeds. A missing library or
            // native symbol raises an Error, which the catch below handles.
            System.loadLibrary(libName);

            String major = getSass3jMajorVersion();
            String minor = getSass3jMinorVersion();
            String frozenNode = getSass3jFrozenNode();

            // Only major and minor must match; the frozen node is reported but not compared. This
            // RuntimeException is not an Error, so it skips the catch below and leaves
            // _jniInitialized false.
            if (!major.equals(SASS3J_MAJOR_VERSION) || !minor.equals(SASS3J_MINOR_VERSION) )
            {
                Object[] args =
                { major, minor, frozenNode };
                String msg = Sass3JKeys.INVALID_VERSION.format(args);
                throw new RuntimeException(msg);
            }
        }
        catch (Error error)
        {
            String msg = Sass3JKeys.UNABLE_TO_LOAD.format();

            try
            {
                // Adds the platform file name for libName, for example libsass3j.so on Linux or
                // sass3j.dll on Windows. If the lookup fails, the message is sent without the
                // name.
                Class systemclass = (Class.forName("java.lang.System"));
                Method mapLibMeth = systemclass.getDeclaredMethod(
                    "mapLibraryName", new Class[] { (Class.forName("java.lang.String")) });

                Object libobject = mapLibMeth.invoke(null,
                    new Object[] { libName });

                msg += "'" + (String) (libobject) + "',";
            }
            catch (Exception except)
            {
                // Library file name unavailable; report without it
            }

            String props = (String) (System.getProperties().get(
                "java.library.path"));

            // The message ends with the search path, so the report shows where the library was
            // looked for.
            msg += error.getMessage() + "\njava.library.path=" + props;

            System.err.print(msg);
            throw new RuntimeException(msg);
        }
        JSass3Adapter._jniInitialized = true;
    }
}
