/*
 * Declares the message keys of the library as constants, each built from the same string that
 * names its entry in the SASS3JMessages resource bundle. The bundle is loaded once, when the class
 * initializes, and getBundle hands that one shared instance to the MsgKey base class.
 */
package com.selnono.sass3j;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

/**
 * This class contains a full list of all text keys for the SASS3J library.
 * Each key references a message entry in the properties file.
 *
 */
public class Sass3JKeys extends com.selnono.util.MsgKey {

	/**
	 * This must stay above Bundle, because static fields initialize in text order and Bundle reads
	 * this name.
	 */
	static String ResourceFile = "com.selnono.sass3j.SASS3JMessages";
	/**
	 * If the bundle cannot be found, ResourceBundle.getBundle throws MissingResourceException, and
	 * then the whole class fails to initialize.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle(ResourceFile);


	public final static MsgKey BUFFER_UNDERFLOW           = new Sass3JKeys("BUFFER_UNDERFLOW");
	public final static MsgKey ATTEMPTED_USE_UNINIT       = new Sass3JKeys("ATTEMPTED_USE_UNINIT");
	public final static MsgKey ALREADY_INIT               = new Sass3JKeys("ALREADY_INIT");
	public final static MsgKey INVALID_VERSION            = new Sass3JKeys("INVALID_VERSION");
	public final static MsgKey UNABLE_TO_LOAD             = new Sass3JKeys("UNABLE_TO_LOAD");
	public final static MsgKey RECEIVED_UNEXPECTED_MSGTYPE = new Sass3JKeys("RECEIVED_UNEXPECTED_MSGTYPE");

	public final static MsgKey CONNECTION_RESPONSE_TIMEOUT = new Sass3JKeys("CONNECTION_RESPONSE_TIMEOUT");
	public final static MsgKey CANNOT_SET_WITHOUT_CONNECTING = new Sass3JKeys("CANNOT_SET_WITHOUT_CONNECTING");
	public final static MsgKey RECEIVED_UNEXPECTED_NAK = new Sass3JKeys("RECEIVED_UNEXPECTED_NAK");
	public final static MsgKey RECEIVED_UNEXPECTED_CONNECTION_STATUS = new Sass3JKeys("RECEIVED_UNEXPECTED_CONNECTION_STATUS");
	public final static MsgKey ALREADY_CONNECTED          = new Sass3JKeys("ALREADY_CONNECTED");

	/**
	 * Private, so only the constants declared here can exist.
	 */
	private Sass3JKeys(String s) {
		super(s);
	}
	protected ResourceBundle getBundle() {
		return Bundle;
	}
}
