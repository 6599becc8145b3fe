package com.selnono.rfa.internal.config;

/**
 * Floating-point configuration key; a value that does not parse reads as 0.0.
 */
public class FloatConfigKey extends ConfigKey {
    public FloatConfigKey(String varName, double defaultValue) {
        super(varName, String.valueOf(defaultValue));
    }
}
