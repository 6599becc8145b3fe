package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMNumeric;

class RwfEnum extends RwfData implements OMMEnum {
    static final long MAX_VALUE = 65535L;
    int _enumValue;

    public RwfEnum(OMMPoolInt pool) {
	super(pool);
    }

    public void clear() {
	_enumValue = 0;
	super.clear();
    }

    public String toString() {
	return Integer.toString(this._enumValue);
    }

    /**
     * Returns the difference of the values; an Integer or a Long, whose difference may overflow,
     * gives only its sign. An OMMNumeric difference is truncated, so enum 3 against 2.5 gives
     * (int) 0.5 = 0, which counts as equal. Any other type throws ClassCastException.
     */
    public int compareTo(Object obj) {
	if (obj instanceof OMMEnum)
	    return _enumValue - ((OMMEnum) obj).getValue();
	if (obj instanceof OMMNumeric)
	    return (int) (_enumValue - ((OMMNumeric) obj).toDouble());
	if (obj instanceof Byte)
	    return _enumValue - ((Byte) obj).byteValue();
	if (obj instanceof Short)
	    return _enumValue - ((Short) obj).shortValue();
	if (obj instanceof Integer)
	    return Integer.compare(_enumValue, ((Integer) obj).intValue());
	if (obj instanceof Long) {
	    return Long.compare(_enumValue, ((Long) obj).longValue());
	}
	throw new ClassCastException();
    }

    /**
     * Only an OMMEnum can be equal, so compareTo may return 0 where equals returns false.
     */
    public boolean equals(Object obj) {
	if (obj instanceof OMMEnum)
	    return _enumValue == ((OMMEnum) obj).getValue();
	return false;
    }

    public int hashCode() {
	return _enumValue;
    }

    public int getValue() {
	return this._enumValue;
    }

    /**
     * Setting a value always marks the data as not blank.
     */
    public void setValue(int value) {
	_blank = false;
	_enumValue = value;
    }

    public short getType() {
	return 14;
    }

    public void encode(RwfEncoder encoder) {
	encoder.encodeEnum(_enumValue);
    }
}
