package com.selnono.rfa.internal.config;

/**
 * Integer configuration key with an allowed range. A value outside the range is logged and
 * replaced by the default when it is read.
 */
public class IntegerConfigKey extends ConfigKey {
    // smallest and largest value accepted by checkRange
    protected int _minValue;
    protected int _maxValue;

    // set for keys read from the "_System" namespace; those log a repeated bad value only once
    private boolean _systemConfig;

    // the value last read (or rejected) for this key
    private int _lastValue;

    /**
     * Any int value is in range.
     */
    public IntegerConfigKey(String varName, int defaultValue) {
        this(varName, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, false);
    }

    public IntegerConfigKey(String varName, int defaultValue, int minValue, int maxValue) {
        this(varName, defaultValue, minValue, maxValue, false);
    }

    public IntegerConfigKey(String varName, int defaultValue, int minValue, int maxValue, boolean systemConfig) {
        super(varName, Integer.toString(defaultValue));
        _minValue = minValue;
        _maxValue = maxValue;
        _systemConfig = systemConfig;
        _lastValue = defaultValue;
    }

    /**
     * @return true when value lies in [min, max], bounds included
     */
    public boolean checkRange(int value) {
        return value >= _minValue && value <= _maxValue;
    }

    public boolean systemConfig() { return _systemConfig; }
    public int lastValue() { return _lastValue; }
    public void setLastValue(int value) { _lastValue = value; }
}
