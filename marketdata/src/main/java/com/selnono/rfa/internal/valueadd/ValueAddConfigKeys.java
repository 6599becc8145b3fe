package com.selnono.rfa.internal.valueadd;

import com.selnono.rfa.internal.config.IntegerConfigKey;

/**
 * Configuration keys for ValueAdd specific settings.
 */
public class ValueAddConfigKeys {
	/**
	 * Integer setting looked up by the name "maxItemCount"; 0 is passed to the key as its default.
	 */
	public static final IntegerConfigKey maxItemCount = new IntegerConfigKey(
			"maxItemCount", 0);
}
