/*
 * Message keys whose text comes from one resource bundle, loaded once when the class initializes
 * and returned by getBundle for every key. The private constructor limits keys to the constants
 * declared here.
 */
package com.selnono.ts1.tsds;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

/**
 *  MsgKey is the key to a resource bundle for messages. 
 *  
 */ 
public class TS1MessageKey extends MsgKey {

	static String ResourceFile = "com.selnono.ts1.tsds.TS1Messages";
	/**
	 * ResourceBundle.getBundle throws MissingResourceException when no bundle matches, which makes
	 * class initialization fail and leaves every key unusable.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle(ResourceFile);

	private TS1MessageKey(String s) {
		super(s);
	}

	@Override
	public ResourceBundle getBundle() {
		return Bundle;
	}

	// A catalog of the message keys
	public final static MsgKey NO_DATA_CHRONOLOGICALLY = new TS1MessageKey("NO_DATA_CHRONOLOGICALLY");

	public final static MsgKey MARKET_HOLIDAY = new TS1MessageKey("MARKET_HOLIDAY");

	public final static MsgKey NO_TRADE_SUSPENDED = new TS1MessageKey("NO_TRADE_SUSPENDED");

	public final static MsgKey NONTRADING_DAY = new TS1MessageKey("NONTRADING_DAY");

	public final static MsgKey NOT_APPLICABLE = new TS1MessageKey("NOT_APPLICABLE");

	public final static MsgKey NOT_AVAILABLE = new TS1MessageKey("NOT_AVAILABLE");

	public final static MsgKey NO_VALID_DATA = new TS1MessageKey("NO_VALID_DATA");

	public final static MsgKey NO_ACTIVITY = new TS1MessageKey("NO_ACTIVITY");

	public final static MsgKey REMOVE_NOT_SUPPORTED = new TS1MessageKey("REMOVE_NOT_SUPPORTED");

	public final static MsgKey NO_VALID_VALUE = new TS1MessageKey("NO_VALID_VALUE");

	public final static MsgKey NOT_THE_SAME_NUMBER = new TS1MessageKey("NOT_THE_SAME_NUMBER");

	public final static MsgKey SHIFT_VALUE_TOO_LARGE = new TS1MessageKey("SHIFT_VALUE_TOO_LARGE");

}
