package com.selnono.rfa.internal.config;

/**
 * String configuration key. The default may be null, in which case an unset variable reads as
 * null.
 */
public class StringConfigKey extends ConfigKey {
    public StringConfigKey(String varName, String defaultValue) {
        super(varName, defaultValue);
    }
}
