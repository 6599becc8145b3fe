/*
 * Stores one float value plus the blank flag kept by RwfData, turning the input of each numeric
 * setter into that float and producing each reader's result from it by Java casts. Setters whose
 * input can exceed the float range check it first and throw OMMException with the OUT_OF_RANGE
 * message, built from the source type name, the value and the two float limits. Each setter that
 * succeeds clears the blank flag. Scaling by hint goes through RwfUtil.ExpFromHint, while the hint
 * getters are not supported and throw. encode hands the stored float to RwfEncoder.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;

class RwfFloat extends RwfData implements OMMNumericInt 
{
	/**
	 * The most negative finite float. Float.MIN_VALUE is the smallest positive float, so it cannot
	 * serve as the lower bound of the range checks.
	 */
	public static float MIN_FLOAT = -Float.MAX_VALUE;
	float _floatValue;
	
	public RwfFloat(final OMMPoolInt pool)
	{
		super(pool);
	}

	public void clear()
	{
		_floatValue = 0;
		super.clear();
	}
	
	public int compareTo(Object o) 
	{
		if (o instanceof OMMNumeric) 
		{
			// The other value's double is narrowed to float before comparing, so both sides are
			// compared at float precision.
			return Float.compare(_floatValue, (float) ((OMMNumeric)o).toDouble());
		}			
		else if (o instanceof Byte) 
		{
			return Float.compare(_floatValue, ((Byte) o).byteValue());
		}
		else if (o instanceof Short) 
		{
			return Float.compare(_floatValue, ((Short) o).shortValue());
		}
		else if (o instanceof Integer) 
		{
			return Float.compare(_floatValue, ((Integer) o).floatValue());
		}
		else if (o instanceof Long) 
		{
			return Float.compare(_floatValue, ((Long) o).longValue());
		}
		else if (o instanceof BigInteger) 	
		{
			// The float is first truncated toward zero through toBigInteger, so 2.7 compares as 2.
			return this.toBigInteger().compareTo((BigInteger) o);
		}
		else if (o instanceof BigDecimal) 	
		{
			return this.toBigDecimal().compareTo(((BigDecimal) o));
		}
		else 
		{
			// Any other argument type is rejected, as Comparable allows.
			throw new ClassCastException();
		}
	}

	public boolean equals(Object o) 
	{
		// Determine types.
		if (o == null || o.getClass() != RwfFloat.class)
			return false;

		RwfFloat d = (RwfFloat) o;
		// Both the value and the blank flag must agree. The exact class test above rejects
		// subclasses as well as every other numeric type.
		return (_floatValue == d._floatValue && _blank == d._blank);
	}

	public short getType() 
	{
		return 5;
	}
	
	public int hashCode() 
	{
		// Folds the bits of the value, widened to double, into an int. The blank flag takes no
		// part, so a blank item and a set zero hash alike.
		long d = Double.doubleToLongBits(_floatValue);
		return (int) (d ^ (d >>> 32));
	}

	public void setString(String value) 
	{
		// Null or empty text makes the item blank and resets the value to zero. Other text goes to
		// Float.parseFloat, which throws NumberFormatException when it cannot parse it.
		if (value == null || value.length() == 0) 
		{
			setBlank();
			_floatValue = 0;
		} 
		else 
		{
			_blank = false;
			_floatValue = Float.parseFloat(value);
		}
	}

	public void setDouble(double value) 
	{
		// Checks against the finite float limits before narrowing. For example, 1e39 throws, while
		// 1e38 is stored as the nearest float.
		if ((value > Float.MAX_VALUE) || (value < MIN_FLOAT))
		{
			Object[] args = new Object[] { "Double", new Double(value),
											new Float(MIN_FLOAT), new Float(Float.MAX_VALUE) };
			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
		} 
		else 
		{
			_blank = false;
			_floatValue = (float) value;
		}
	}

	public void setDouble(double value, byte hint) 
	{
		// The hint is ignored and the value is stored unscaled.
		setDouble(value);
	}

	public void setFloat(float value)
	{
		_blank = false;
		_floatValue = value;
	}

	public void setFloat(float value, byte hint)
	{
		setFloat(value);
	}

	public void setInt(int value)
	{
		_blank = false;
		// Narrowing rounds ints beyond 2^24, so 16777217 is stored as 16777216.
		_floatValue = (float) value;
	}

	public void setLong(long value)
	{
		_blank = false;
		_floatValue = (float) value;
	}

	public void setBigInteger(BigInteger value) 
	{
		// Besides the float limits, any value at or above
		// OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER is rejected.
		if (value.floatValue() < MIN_FLOAT || value.floatValue() > Float.MAX_VALUE ||
			value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER) >= 0) 
		{
			Object[] args = new Object[] { "BigInteger", value,
											new Float(MIN_FLOAT), new Float(Float.MAX_VALUE) };
			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
		}
		else 
		{
			_blank = false;
			_floatValue = value.floatValue();
		}
	}

	public void setBigDecimal(BigDecimal value) 
	{
		if (value.floatValue() < MIN_FLOAT || value.floatValue() > Float.MAX_VALUE || 
			value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_DECIMAL) >= 0) 
		{
			Object[] args = new Object[] { "BigDecimal", value,
											new Float(MIN_FLOAT), new Float(Float.MAX_VALUE) };
			throw new OMMException(OMMKeys.OUT_OF_RANGE.format(args));
		} 
		else 
		{
			_blank = false;
			_floatValue = value.floatValue();
		}
	}
	
	public BigDecimal toBigDecimal()
	{
		// Built from the float widened to double, so it carries the exact binary value: 0.1f
		// becomes 0.100000001490116119384765625.
		return new BigDecimal(_floatValue);
	}
	
	public BigInteger toBigInteger()
	{
		// Goes through toLong, so the fraction is dropped toward zero.
		return BigInteger.valueOf(toLong());
	}
	
	public double toDouble() 
	{
		return _floatValue;
	}

	public float toFloat() 
	{
		return _floatValue;
	}

	public int toInt() 
	{
		return (int) _floatValue;
	}

	public long toLong() 
	{
		// The cast truncates toward zero and clamps values outside the long range to
		// Long.MIN_VALUE or Long.MAX_VALUE.
		return (long) _floatValue;
	}

	public String toString()
	{
		// A blank item prints as an empty string, whatever value is stored.
		if (_blank)
			return "";
		return Float.toString(_floatValue);
	}

	public byte getHint() 
	{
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

	public void setInt(int value, byte hint) 
	{
		// Only hints 0, 14 and 22 are accepted, and an accepted hint does not scale the value.
		if (hint != 0 && hint != 14 && hint != 22)
			throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(hint));
		else 
		{
			setInt(value);
		}
	}

	public void setIntValueHint(int value, byte hint)
	{
		_blank = false;
		// The product keeps its fraction, so 1234 with hint 12 is stored as 12.34. A hint outside
		// the table throws ArrayIndexOutOfBoundsException.
		_floatValue = (float) (value * RwfUtil.ExpFromHint[hint]);
	}

	public void setLong(long value, byte hint)
	{
		if (hint != 0 && hint != 14 && hint != 22)
			throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(hint));
		else 
		{
			setLong(value);
		}
	}

	/**
	 * Unlike setIntValueHint, this path gets the range check in setDouble, so an out-of-range
	 * product throws OMMException.
	 */
	public void setLongValueHint(long value, byte hint) 
	{
		// The scaled product keeps its fraction and is stored through setDouble.
		setDouble(value * RwfUtil.ExpFromHint[hint]);
	}

	public void encode(RwfEncoder encoder)
	{
		// The blank flag is not consulted, so a blank item is written as its stored value.
		encoder.encodeFloat(_floatValue);
	}

	public String hintString() 
	{
		// getHint always throws in this class, so this call throws too.
		return RwfUtil.realHintToString(getHint());
	}
}
