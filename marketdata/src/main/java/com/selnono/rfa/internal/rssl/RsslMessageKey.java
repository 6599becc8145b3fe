/*
 * Defines the message keys for RSSL log text, and every key resolves against one shared resource
 * bundle loaded from a properties file. Callers such as RsslClientOptions.traceAllOptions format
 * these keys to produce log lines.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.util.MsgKey;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * MsgKey implementation for log messages.
 */
class RsslMessageKey extends MsgKey {
    static String PROPERTIES_FILE = "com.selnono.rfa.internal.rssl.RSSLMessages";
    /**
     * Locale.ROOT combined with the properties-only control loads just the base properties file,
     * with no locale variants or class-based bundles, once during class initialization. A missing
     * file throws MissingResourceException there.
     */
    static ResourceBundle Bundle = ResourceBundle.getBundle(PROPERTIES_FILE,
                                                            Locale.ROOT,
                                                            ResourceBundle.Control.getControl(
                                                                    ResourceBundle.Control.FORMAT_PROPERTIES));

    /** Private constructor */
    private RsslMessageKey(String key) { super(key); }

    /**
     * Every key returns the same static bundle, so each key string is looked up in that single
     * properties file.
     */
    @Override public ResourceBundle getBundle()
    {
        return Bundle;
    }

    public static final MsgKey RECONNECT_FIRED = new RsslMessageKey(
            "RECONNECT_FIRED");

    public static final MsgKey WILL_TRY_TO_RECONNECT = new RsslMessageKey(
    "WILL_TRY_TO_RECONNECT");

    public static final MsgKey OPTION_CHANGE = new RsslMessageKey("OPTION_CHANGE");

    /**
     * RsslClientOptions formats this key with an option name and its value to build each trace
     * line.
     */
    public static final MsgKey OPTION_VALUE = new RsslMessageKey("OPTION_VALUE");

    public static final MsgKey PING_STOPPED = new RsslMessageKey("PING_STOPPED");

    public static final MsgKey PING_STARTED = new RsslMessageKey("PING_STARTED");

    public static final MsgKey PING_SENT = new RsslMessageKey("PING_SENT");

    public static final MsgKey CONNECT_ATTEMPT = new RsslMessageKey(
            "CONNECT_ATTEMPT");

    public static final MsgKey NOT_CONNECTED_REASON = new RsslMessageKey(
    "NOT_CONNECTED_REASON");

    public static final MsgKey NOT_CONNECTED_TRACE_REASON = new RsslMessageKey(
    "NOT_CONNECTED_TRACE_REASON");

    public static final MsgKey TRANSPORT_CONNECTED = new RsslMessageKey(
    "TRANSPORT_CONNECTED");

    public static final MsgKey RSSL_CLIENT_MESSAGE = new RsslMessageKey(
    "RSSL_CLIENT_MESSAGE");

    public static final MsgKey RSSL_SERVER_MESSAGE = new RsslMessageKey(
    "RSSL_SERVER_MESSAGE");

    public static final MsgKey PUB_CLIENT_DISCONNECT = new RsslMessageKey(
    "PUB_CLIENT_DISCONNECT");

    public static final MsgKey PUB_CLIENT_CONNECTED = new RsslMessageKey(
    "PUB_CLIENT_CONNECTED");

    public static final MsgKey INVALID_PORT = new RsslMessageKey(
    "INVALID_PORT");
}
