package com.selnono.rfa.internal.config;

/**
 * ConfigKeys tag each configuration value.
 */
abstract class ConfigKey {
    // name of the configuration variable
    private String _varName;
    
    // value used when no config provider supplies the variable
    protected String _defaultValue;
    
    /**
     * No validation here; the typed getters in AbstractRfaConfigDb parse and range-check
     * defaultValue.
     */
    protected ConfigKey(String varName, String defaultValue) {
        _varName = varName;
        _defaultValue = defaultValue;
    }

    public String varName() { return _varName; }
    public String defaultValue() { return _defaultValue; }
}
