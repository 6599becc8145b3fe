package com.selnono.rfa.internal.config;

/**
 * String configuration key without a default: reading an unset variable raises
 * NoSuchFieldException naming the variable.
 */
public class StringConfigKeyNoDefault extends ConfigKey {
    public StringConfigKeyNoDefault(String varName) {
        super(varName, null);
    }
}
