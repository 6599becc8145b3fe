/*
 * Holds one signed long value plus the blank flag and the 32-bit mode flag _b32Type inherited from
 * RwfData. setTo32TypeForDeprecation sets that mode. The mode changes the type code getType
 * returns, sends BigInteger and BigDecimal input to Rwf32Type, makes equals treat the two modes as
 * different, and makes encode write an int instead of a long. Setters from floating or
 * arbitrary-precision types check the long range first and throw OMMException with the
 * OUT_OF_RANGE message. Setters that succeed clear the blank flag, and readers convert the long by
 * range-checked or plain casts.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;

class RwfInt64 extends RwfData implements OMMNumericInt
{
	long _longValue;
	
	public RwfInt64(final OMMPoolInt pool)
	{
		super(pool);
	}

	// Compares by sign, so that large differences do not overflow an int.
	private static int compareLongs(long left, long right)
	{
		return (left < right) ? -1 : ((left == right) ? 0 : 1);
	}

	public int compareTo(Object o)
	{
		if (o instanceof OMMNumeric)
		{
			// Both sides are compared as doubles, so this branch works at double precision rather
			// than exact long precision.
			return Double.compare(_longValue, ((OMMNumeric)o).toDouble());
		}
		else if (o instanceof Byte)
		{
			return compareLongs(_longValue, ((Byte) o).byteValue());
		}
		else if (o instanceof Short)
		{
			return compareLongs(_longValue, ((Short) o).shortValue());
		}
		else if (o instanceof Integer)
		{
			return compareLongs(_longValue, ((Integer) o).intValue());
		}
		else if (o instanceof Long)
		{
			return compareLongs(_longValue, ((Long) o).longValue());
		}
		else if (o instanceof BigInteger)
		{
			// Compared exactly through BigInteger, with no rounding.
			return this.toBigInteger().compareTo((BigInteger) o);
		}
		else if (o instanceof BigDecimal)
		{
			return this.toBigDecimal().compareTo(((BigDecimal) o));
		}
		else
		{
			throw new ClassCastException();
		}
	}

	public boolean equals(Object o)
	{

		// Determine types.
		if (o == null || o.getClass() != RwfInt64.class)
			return false;
		RwfInt64 i = (RwfInt64) o;
		// Items with equal values but different 32-bit modes are unequal.
		if (i._b32Type != _b32Type) {
			return false;
		}
		return _longValue == i._longValue && _blank == i._blank;
	}

	public void clear()
	{
		_longValue = 0;
		super.clear();
	}

	public short getType()
	{
		if (_b32Type) {
			return 1;
		}
		else {
			return 3;
		}
	}

	public int hashCode()
	{
		// Folds the high half of the long into the low half. The blank flag and the 32-bit mode
		// take no part.
		return (int) (_longValue ^ (_longValue >>> 32));
	}

	public void setString(String string)
	{
		// Null, empty, or "+0" after trimming all make the item blank with value zero. Any other
		// text is parsed by ByteRoutines.toLong.
		if (string == null || string.length() == 0 || string.trim().equals("+0"))
		{
			setBlank();
			_longValue = 0;
		}
		else
		{
			_blank = false;
			_longValue = ByteRoutines.toLong(string);
		}
	}

	public void setDouble(double value)
	{
		if (value < Long.MIN_VALUE || value > Long.MAX_VALUE)
		{
			Object[] args = new Object[] { "Double", new Double(value), new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE) };
			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
		}
		else
		{
			_blank = false;
			// The cast truncates toward zero, so -2.9 is stored as -2.
			_longValue = (long) value;
		}
	}

	public void setDouble(double value, byte hint)
	{
		setDouble(value);
	}

	public void setFloat(float value)
	{
		// The same range check as setDouble, done on the float.
		if (value < Long.MIN_VALUE || value > Long.MAX_VALUE)
		{
			Object[] args = new Object[] { "Float", new Float(value), new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE) };
			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
		}
		else
		{
			_blank = false;
			_longValue = (long) value;
		}
	}

	public void setFloat(float value, byte hint)
	{
		setFloat(value);
	}

	public void setInt(int value)
	{
		_blank = false;
		_longValue = (long) value;
	}

	public void setLong(long value)
	{
		_blank = false;
		_longValue = value;
	}

	public void setBigInteger(BigInteger value)
	{
		// In 32-bit mode the range handling is left to Rwf32Type, which receives this item.
		if (_b32Type) {
			Rwf32Type.setBigIntegerOnInt32(value, this);
		}
		else {
			// The bounds are inclusive, so exactly Long.MIN_VALUE and Long.MAX_VALUE are accepted.
			if (value.compareTo(RwfUtil.LONG_MIN_VALUE_AS_BIG_INTEGER) < 0 || 
				value.compareTo(RwfUtil.LONG_MAX_VALUE_AS_BIG_INTEGER) > 0)
			{
				Object[] args = new Object[] { "BigInteger", value, new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE) };
				throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
			}
			else
			{
				_blank = false;
				_longValue = value.longValue();
			}
		}
	}

	public void setBigDecimal(BigDecimal value)
	{
		if (_b32Type) {
			Rwf32Type.setBigDecimalOnInt32(value, this);
		}
		else {
			if (value.compareTo(RwfUtil.LONG_MIN_VALUE_AS_BIG_DECIMAL) < 0 ||
				value.compareTo(RwfUtil.LONG_MAX_VALUE_AS_BIG_DECIMAL) > 0) 
			{
				Object[] args = new Object[] { "BigDecimal", value, new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE) };
				throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
			}
			else
			{
				_blank = false;
				// longValue drops the fraction toward zero, so 12.9 is stored as 12.
				_longValue = value.longValue();
			}
		}		
	}

	public BigDecimal toBigDecimal()
	{
		return BigDecimal.valueOf(_longValue);
	}

	public BigInteger toBigInteger()
	{
		return BigInteger.valueOf(_longValue);
	}

	public double toDouble()
	{
		return _longValue;
	}

	public float toFloat()
	{
		// Widening to float rounds large longs to the nearest float.
		return _longValue;
	}

	public int toInt()
	{
		// Unlike getIntValue, this throws for values outside the int range instead of cutting
		// them.
		if (_longValue > Integer.MAX_VALUE || _longValue < Integer.MIN_VALUE)
		{
			Object[] args = new Object[] { "Long", new Long(_longValue), new Integer(Integer.MIN_VALUE), new Integer(Integer.MAX_VALUE) };
			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
		}
		else
		{
			return (int) _longValue;
		}
	}

	public long toLong()
	{
		return _longValue;
	}

	public String toString()
	{
		if (_blank)
			return "";
		return Long.toString(_longValue);
	}

	public byte getHint()
	{
		// Always hint 14, whatever value is stored.
		return 14;
	}

	public int getIntValue()
	{
		// The plain cast keeps only the low 32 bits, so 4294967301 (2^32 + 5) gives 5.
		return (int) toLong();
	}

	public long getLongValue()
	{
		return toLong();
	}

	/**
	 * Fixed point value is stored w/o truncation or rounding.
	 */
	public void setInt(int value, byte hint)
	{
		// Only hints 0, 14 and 22 pass, and an accepted hint does not scale the value.
		if (hint != 0 && hint != 14 && hint != 22)
			throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Byte(hint)));
		else
		{
			setInt(value);
		}
	}

	public void setIntValueHint(int value, byte hint)
	{
		_blank = false;
		// The product is cast to long, so any fraction is dropped and no range check applies. A
		// hint outside RwfUtil.ExpFromHint throws ArrayIndexOutOfBoundsException.
		_longValue = (long) (value * RwfUtil.ExpFromHint[hint]);
	}

	public void setLong(long value, byte hint)
	{
		if (hint != 0 && hint != 14 && hint != 22)
			throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Byte(hint)));
		else
		{
			setLong(value);
		}
	}

	public void setLongValueHint(long value, byte hint)
	{
		_blank = false;
		_longValue = (long) (value * RwfUtil.ExpFromHint[hint]);
	}

	public void encode(RwfEncoder encoder)
	{
		if (_b32Type) {
			// In 32-bit mode only the low 32 bits of the value are written.
			encoder.encodeInt32((int)_longValue);
		}
		else {
			encoder.encodeInt64(_longValue);
		}
	}

	public String hintString()
	{
		return RwfUtil.realHintToString(getHint());
	}

	public void setTo32TypeForDeprecation(short dataType) {
		// Only code 1, the same code getType returns in 32-bit mode, turns the mode on. Any other
		// code turns it off.
		if (dataType == 1)
			_b32Type = true;
		else
			_b32Type = false;
	}
}
