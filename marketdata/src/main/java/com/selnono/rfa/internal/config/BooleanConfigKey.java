package com.selnono.rfa.internal.config;

/**
 * Boolean configuration key; the value reads as true only for the text "true".
 */
public class BooleanConfigKey extends ConfigKey {
    public BooleanConfigKey(String varName, boolean defaultValue) {
        super(varName, String.valueOf(defaultValue));
    }
}
