package com.selnono.ssl;

import com.selnono.mainloop.MainLoop;
import com.selnono.ssl.java.JavaMLSapiSubscriber;
import com.selnono.ssl.java.JavaSapiSubscriber;

/**
 * Factory of SSL endpoints, trace flags and the names of event types, mount versions and info
 * codes.
 */
public final class SSL
{
	/**
	 * Trace flags of an SSL endpoint (mount option IpcTraceFlags); connections name them as
	 * "SSL.NAME" in ipcTraceFlagStrings.
	 */
	public static final int TRACE_MSG_IN = 1;
	public static final int TRACE_MSG_OUT = 2;
	public static final int TRACE_PING = 16;
	public static final int TRACE_DISPATCH = 32;
	public static final int TRACE_MSG_DATA = 64;

	private SSL()
	{
	}

	/**
	 * Creates a subscriber that runs its own main loop thread.
	 * @param jni whether the native implementation is asked for; none is available
	 * @throws SapiException when jni is true
	 */
	public static SapiSubscriber createSapiSubscriber(boolean jni) throws SapiException
	{
		if (jni)
			throw new SapiException(SSLMessageKey.CANNOT_LOAD_JSSL_JNI_LIBRARY.format());
		return new JavaMLSapiSubscriber();
	}

	/**
	 * Creates a subscriber that runs on the given main loop.
	 * @param jni whether the native implementation is asked for; none is available
	 * @throws SapiException when jni is true
	 */
	public static SapiSubscriber createSapiSubscriber(boolean jni, MainLoop mainloop)
			throws SapiException
	{
		if (jni)
			throw new SapiException(SSLMessageKey.CANNOT_LOAD_JSSL_JNI_LIBRARY.format());
		return new JavaSapiSubscriber(mainloop);
	}

	/**
	 * Name of an event type, or "" when the type has none.
	 */
	public static String eventTypeString(byte eventType)
	{
		switch (eventType)
		{
		case 0: return "ET_IMAGE";
		case 1: return "ET_UPDATE";
		case 2: return "ET_UNSOLICITED_IMAGE";
		case 3: return "ET_GROUP_CLOSED";
		case 4: return "ET_GROUP_CLOSED_RECOVER";
		case 5: return "ET_GROUP_INFO";
		case 6: return "ET_GROUP_OK";
		case 7: return "ET_GROUP_STALE";
		case 8: return "ET_ITEM_CLOSED";
		case 9: return "ET_ITEM_CLOSED_RECOVER";
		case 10: return "ET_ITEM_INFO";
		case 11: return "ET_ITEM_OK";
		case 12: return "ET_ITEM_STALE";
		case 13: return "ET_INSERT_ACK";
		case 14: return "ET_INSERT_NACK";
		case 17: return "ET_SESSION_ACCEPTED";
		case 18: return "ET_SESSION_DISCONNECTED";
		case 19: return "ET_SESSION_DISMOUNT";
		case 20: return "ET_SESSION_RECONNECTED";
		case 21: return "ET_SESSION_REJECTED";
		case 22: return "ET_SINK_MOUNT";
		case 24: return "ET_ACCESS_LOCK";
		case 25: return "ET_BROADCAST";
		case 26: return "ET_CLOSE";
		case 27: return "ET_CRITERIA_ACK";
		case 28: return "ET_CRITERIA_ADD_ITEMS";
		case 29: return "ET_CRITERIA_CLOSE";
		case 30: return "ET_CRITERIA_DELETE_ITEMS";
		case 31: return "ET_CRITERIA_OPEN";
		case 32: return "ET_CRITERIA_NAK";
		case 33: return "ET_GROUP_ID";
		case 34: return "ET_GROUP_MERGE";
		case 35: return "ET_OPEN";
		case 36: return "ET_INSERT";
		case 39: return "ET_PERMISSION_DATA";
		case 40: return "ET_PRIORITY";
		case 42: return "ET_RENAME";
		case 43: return "ET_SRC_IMAGE_REQ_THROTTLE";
		case 44: return "ET_LOAD";
		case 45: return "ET_SERVICE_INFO";
		case 46: return "ET_SRC_SERVER_MODE";
		case 48: return "ET_DISCARD";
		case 49: return "ET_CRITERIA_INFO";
		case 50: return "ET_DICTIONARY_REQUEST";
		case 51: return "ET_DICTIONARY";
		case 52: return "ET_DICTIONARY_ERROR";
		case 100: return "ET_SOURCE_TABLE_REQUEST";
		case 101: return "ET_SOURCE_TABLE";
		case 102: return "ET_PING_REQUEST";
		case 103: return "ET_PING";
		case 104: return "ET_SERVICE_UP";
		case 105: return "ET_SERVICE_DOWN";
		default: return "";
		}
	}

	/**
	 * Name of a sink mount version: 1 PT1, 2 PT4, 3 PT1BE, 4 automount.
	 */
	public static String mountVersionString(byte mountVersion)
	{
		switch (mountVersion)
		{
		case 1: return "PT1";
		case 2: return "PT4";
		case 3: return "PT1BE";
		case 4: return "AUTOMOUNT";
		default: return "Unknown mount version " + mountVersion;
		}
	}

	/**
	 * Text of an item status info code; code 0 carries no information.
	 */
	public static String infoCodeString(byte code)
	{
		switch (code)
		{
		case 0: return "";
		case 1:
		case 7: return "Preempted";
		case 2:
		case 8: return "No resources";
		case 3: return "No permission";
		default: return "Info code " + code;
		}
	}
}
