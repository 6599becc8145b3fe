/*
 * Holds message keys whose text comes from one resource bundle, loaded once when the class is
 * initialized. Each key is a CommonKey, and each CommonKey answers lookups with that shared
 * bundle. Callers such as ComponentName format a key with arguments to build exception text.
 */
package com.selnono.rfa.internal.common;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

public class CommonKeys
{
	public static final String PROPERTIES_FILE = "com.selnono.rfa.internal.common.CommonMessages";
	
	/**
	 * ResourceBundle.getBundle throws MissingResourceException if the named bundle can't be found,
	 * so a missing bundle makes the initialization of this class fail rather than yielding keys
	 * with no text.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle(PROPERTIES_FILE);

	protected static class CommonKey extends MsgKey
	{
		public CommonKey(String key)
		{
			super(key);
		}

		/**
		 * Each CommonKey resolves its text against the bundle shared by the whole class, so adding
		 * a key needs only a matching entry in that one bundle.
		 */
		protected ResourceBundle getBundle()
		{
			return Bundle;
		}
	} // class

	/**
	 * Each constant's string must match an entry in the bundle exactly; the constant's name and
	 * its key string are kept the same throughout.
	 */
	public static final MsgKey UNKNOWN_CLASS_TYPE = new CommonKey("UNKNOWN_CLASS_TYPE");

	public static final MsgKey UNEXPECTED_ES_TYPE = new CommonKey("UNEXPECTED_ES_TYPE");
	public static final MsgKey UNEXPECTED_REQMSG_TYPE = new CommonKey("UNEXPECTED_REQMSG_TYPE");
	public static final MsgKey UNEXPECTED_NODE_TYPE = new CommonKey("UNEXPECTED_NODE_TYPE");
	public static final MsgKey NODE_NAME_CANNOT_CONTAIN = new CommonKey("NODE_NAME_CANNOT_CONTAIN");
	public static final MsgKey INCONSISTENT_NODE = new CommonKey("INCONSISTENT_NODE");
	public static final MsgKey DUPLICATE_NODE = new CommonKey("DUPLICATE_NODE");
	public static final MsgKey NOT_A_MAP_SUBCLASS = new CommonKey("NOT_A_MAP_SUBCLASS");
	public static final MsgKey NO_FIELD_IN_CLASS = new CommonKey("NO_FIELD_IN_CLASS");
	public static final MsgKey INVALID_COMPONENT = new CommonKey("INVALID_COMPONENT");
	public static final MsgKey INDEX_OUT_OF_BOUNDS = new CommonKey("INDEX_OUT_OF_BOUNDS");
	public static final MsgKey NULL_NOTIFICATION_CLIENT = new CommonKey("NULL_NOTIFICATION_CLIENT");

	public static final MsgKey ALREADY_REGISTERED = new CommonKey("ALREADY_REGISTERED");
	public static final MsgKey SEND_SAME_MESSAGES = new CommonKey("SEND_SAME_MESSAGES");
	public static final MsgKey INVALID_HIGH_THRESHOLD = new CommonKey("INVALID_HIGH_THRESHOLD");
	public static final MsgKey INVALID_LOW_THRESHOLD = new CommonKey("INVALID_LOW_THRESHOLD");
	public static final MsgKey INVALID_LOW_HIGH_THRESHOLD = new CommonKey("INVALID_LOW_HIGH_THRESHOLD");
	public static final MsgKey INVALID_HIGH_THRESHOLD_NEGATIVE = new CommonKey("INVALID_HIGH_THRESHOLD_NEGATIVE");
	public static final MsgKey INVALID_LOW_THRESHOLD_NEGATIVE = new CommonKey("INVALID_LOW_THRESHOLD_NEGATIVE");
	public static final MsgKey INVALID_MAXIMUM_DEPTH_NEGATIVE = new CommonKey("INVALID_MAXIMUM_DEPTH_NEGATIVE");
}
