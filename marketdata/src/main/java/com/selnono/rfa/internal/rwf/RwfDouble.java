/*
 * Holds a real number as a Java double plus the blank flag inherited from RwfData, fills it from
 * strings, primitives and big numbers, and reads it back through Java narrowing conversions.
 * Setters clear the blank flag and store the converted value, while setString with null or empty
 * input marks the value blank and stores 0. Hint-taking setters either check the hint and store
 * the value unchanged, or scale the value by the RwfUtil.ExpFromHint factor. The getters for hint,
 * int value and long value throw, because no hint is stored.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Implementation of a RWF container for double/float.
 *
 *
 */
class RwfDouble
    extends RwfData
    implements OMMNumericInt
{
	/**
	 * Most negative finite double, used as the lower bound in the BigInteger and BigDecimal range
	 * checks and in their error messages.
	 */
	public static double MIN_DOUBLE = - Double.MAX_VALUE;

	double _doubleValue;


	/**
	 * Creates a double/real number with null value and the
	 * specfied OMMPoolInt pool.
	 *
	 * @param pool The pool for this OMMData.
	 */
	public RwfDouble(OMMPoolInt pool) {
        super(pool);
    }

	public void clear()
    {
        _doubleValue = 0L;
        super.clear();
	}

	/**
	 * Compares with any OMMNumeric by its double value, and with boxed Byte, Short, Integer and
	 * Long after converting them to double. BigInteger is compared through toBigInteger, which
	 * drops the fraction first, so 2.7 compared with 2 returns 0. Any other type throws
	 * ClassCastException.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof OMMNumeric)
			return Double.compare(_doubleValue, ((OMMNumeric) obj).toDouble());
		else
			if (obj instanceof Byte)
				return Double.compare(_doubleValue, ((Byte) obj).byteValue());
			else
				if (obj instanceof Short)
					return Double.compare(_doubleValue, ((Short) obj).shortValue());
				else
					if (obj instanceof Integer)
						return Double.compare(_doubleValue, ((Integer) obj).doubleValue());
					else
						if (obj instanceof Long)
							return Double.compare(_doubleValue, ((Long) obj).longValue());
						else
							if (obj instanceof BigInteger)
								return this.toBigInteger().compareTo((BigInteger) obj);
							else
								if (obj instanceof BigDecimal)
									return this.toBigDecimal().compareTo((BigDecimal) obj);
								else
									throw new ClassCastException();
	}

	/**
	 * Requires the exact class RwfDouble, so subclass instances are never equal, and matches both
	 * the value and the blank state.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != RwfDouble.class)
			return false;

 		RwfDouble tmp = (RwfDouble)obj;
		return (_doubleValue == tmp._doubleValue) && (_blank == tmp._blank);
	}

	public short getType() {
        return 6;
    }

    /**
     * Folds the 64-bit pattern of the double into 32 bits, the same way Double.hashCode does.
     */
    public int hashCode() {
        long bits = Double.doubleToLongBits(_doubleValue);
        return (int)(bits ^ (bits >>> 32));
    }

    public void setString(String value) {
        if ((value == null) || (value.length() == 0)) {
            setBlank();
            _doubleValue = 0;
            return;
        }
        _blank = false;
        // Throws a NumberFormatException if value is invalid
        _doubleValue = Double.parseDouble(value);
    }

    public void setDouble(double value) {
        _blank = false;
        _doubleValue = value;
    }

    /**
     * The hint plays no part; only the value is stored.
     */
    public void setDouble(double value, byte hint) {
        _blank = false;
        setDouble(value);
    }

    public void setFloat(float value) {
        _blank = false;
        _doubleValue = value;
    }

    public void setFloat(float value, byte hint) {
        setFloat(value);
    }

    public void setInt(int value) {
        _blank = false;
        _doubleValue = value;
    }

    public void setLong(long value) {
        _blank = false;
        _doubleValue = value;
    }

    public void setBigInteger(BigInteger value)
	{
        _blank = false;
    	// Rejects values outside the finite double range and any value at or above
    	// OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER with OUT_OF_RANGE, before the field is
    	// written.
    	if ((value.doubleValue() < MIN_DOUBLE)
    		|| (value.doubleValue() > Double.MAX_VALUE)
    		|| (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER) >= 0))
   			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(new Object[] {"BigInteger", value, new Double(MIN_DOUBLE), new Double(Double.MAX_VALUE)}));
    		
        _doubleValue = value.doubleValue();
    }

    public void setBigDecimal(BigDecimal value)
	{
        _blank = false;
    	// Applies the same bounds as setBigInteger, using the BigDecimal form of the unsigned
    	// 64-bit limit.
    	if ((value.doubleValue() < MIN_DOUBLE)
        		|| (value.doubleValue() > Double.MAX_VALUE)
        		|| (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_DECIMAL) >= 0))
       			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(new Object[] {"BigInteger", value, new Double(MIN_DOUBLE), new Double(Double.MAX_VALUE)}));
        		
        _doubleValue = value.doubleValue();
    }

	public BigDecimal toBigDecimal() {
        // new BigDecimal(double) keeps the exact binary expansion, so a stored 0.1 yields
        // 0.1000000000000000055511151231257827021181583404541015625.
        return new BigDecimal(_doubleValue);
    }

	/**
	 * Goes through toLong, so the fraction is cut toward zero and values beyond the long range
	 * saturate at Long.MIN_VALUE or Long.MAX_VALUE.
	 */
	public BigInteger toBigInteger() {
        return BigInteger.valueOf(toLong());
    }

	public double toDouble() {
        return _doubleValue;
    }

	public float toFloat() {
        return (float)_doubleValue;
    }

	/**
	 * Java narrowing cuts toward zero, maps NaN to 0 and saturates out-of-range values, so 3.9
	 * gives 3 and -3.9 gives -3.
	 */
	public int toInt() {
        return (int)_doubleValue;
    }

	public long toLong() {
        return (long)_doubleValue;
    }

	public String toString() {
        // A blank value prints as the empty string rather than "0.0".
        return (_blank == true? "": Double.toString(_doubleValue));
    }

    public byte getHint()
    {
        // Only a plain double is stored, with no hint or separate integer value, so these three
        // accessors always throw UNSUPPORTED_OPERATION.
        throw new OMMException(OMMKeys.UNSUPPORTED_OPERATION.format());
    }

    public int getIntValue()
    {
        throw new OMMException(OMMKeys.UNSUPPORTED_OPERATION.format());
    }

    public long getLongValue()
    {
        throw new OMMException(OMMKeys.UNSUPPORTED_OPERATION.format());
    }

    public void setInt(int val, byte hint)
    {
    	// Accepts only hints 0, 14 and 22, and any other hint throws OUT_OF_RANGE_HINT. An
    	// accepted hint does not change the stored value.
    	if((hint != 0) && (hint != 14) && (hint != 22))
    	{
    		throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(hint));
    	}
    	
        setInt(val);
    }

    public void setIntValueHint(int val, byte hint)
    {
        _blank = false;
        // The hint indexes RwfUtil.ExpFromHint directly with no range check, so an index outside
        // that array throws ArrayIndexOutOfBoundsException.
        _doubleValue = val*RwfUtil.ExpFromHint[hint - 0];
    }

    public void setLong(long val, byte hint)
    {
    	if((hint != 0) && (hint != 14) && (hint != 22))
    	{
    		throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(hint));
    	}
        setLong(val);
    }

    public void setLongValueHint(long val, byte hint)
    {
    	// Scales by the table factor for the hint. The truncated result must fit in an int even
    	// though the scaled value, fraction included, is stored as a double.
    	double scaled = (double)val*RwfUtil.ExpFromHint[hint - 0];
    	// val is reused for the truncated result, so a range error reports the scaled value, not
    	// the caller's argument.
    	val = (long)scaled;
    	if ((val > Integer.MAX_VALUE) || (val < Integer.MIN_VALUE))
    		throw new OMMException(OMMKeys.OUT_OF_RANGE.format(new Object[] {"Long", new Long(val), new Integer(Integer.MIN_VALUE), new Integer(Integer.MAX_VALUE)}));
        setDouble(scaled);
    }

	public void encode(RwfEncoder encoder) {
	    // Only the stored double reaches the encoder; the blank flag is not passed here.
	    encoder.encodeDouble(_doubleValue);
	}

	public String hintString() {
		return RwfUtil.realHintToString(getHint());
	}
}
