/*
 * Holds the message keys for version text, resolved against one properties bundle that is loaded
 * once when the class is initialized.
 */
package com.selnono.rfa.internal.common;

import com.selnono.util.MsgKey;

import java.util.Locale;
import java.util.ResourceBundle;

public class ContextKeys
{
	public static final String PROPERTIES_FILE = "com.selnono.rfa.internal.common.ContextMessages";
	
	/**
	 * Locale.ROOT with a properties-only control makes the lookup ignore the default locale and
	 * load only .properties files, not class-based bundles.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle(
			PROPERTIES_FILE, 
			Locale.ROOT, 
			ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

	protected static class ContextKey extends MsgKey
	{
		public ContextKey(String key)
		{
			super(key);
		}

		protected ResourceBundle getBundle()
		{
			return Bundle;
		}
	} // class

	public static final MsgKey RFA_VERSION = new ContextKey("RFA_VERSION");
	public static final MsgKey DACS_VERSION = new ContextKey("DACS_VERSION");
	public static final MsgKey ANSIPAGE_VERSION = new ContextKey("ANSIPAGE_VERSION");

}
