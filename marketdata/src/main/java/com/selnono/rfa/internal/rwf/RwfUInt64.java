/*
 * Holds an unsigned integer for the RWF layer, either as a long or, after a BigInteger or
 * BigDecimal setter, as a BigInteger that every reader then prefers. The setters refuse negative
 * or out-of-range input with an OMMException, mark the value non-blank and reset the other form,
 * so readers see what the last setter stored. The inherited _b32Type flag, set through
 * setTo32TypeForDeprecation, decides the type code that getType reports and the width that encode
 * writes. It also decides whether the BigInteger and BigDecimal setters pass the value to
 * Rwf32Type.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;

/*package*/ class RwfUInt64 extends RwfData implements OMMNumericInt
{
    /**
     * Holds the value whenever _bigInteger is null.
     */
    long _longValue;
    /**
     * Non-null only after the 64-bit path of setBigDecimal or setBigInteger; every to* reader
     * checks it first, and clear and the other setters put it back to null.
     */
    BigInteger _bigInteger = null;

    public RwfUInt64(OMMPoolInt pool)
    {
        super(pool);
    }

    public int compareTo(Object obj)
    {
        // OMMNumeric operands compare as doubles, the boxed integral types and BigInteger compare
        // exactly as BigIntegers, and BigDecimal compares exactly through toBigDecimal. Any other
        // type, null included, throws ClassCastException. The blank state plays no part.
        if (obj instanceof OMMNumeric)
            return Double.compare(toDouble(), ((OMMNumeric)obj).toDouble());
        if (obj instanceof Byte)
            return toBigInteger().compareTo(BigInteger.valueOf(((Byte)obj).longValue()));
        if (obj instanceof Short)
            return toBigInteger().compareTo(BigInteger.valueOf(((Short)obj).longValue()));
        if (obj instanceof Integer)
            return toBigInteger().compareTo(BigInteger.valueOf(((Integer)obj).longValue()));
        if (obj instanceof Long)
            return toBigInteger().compareTo(BigInteger.valueOf(((Long)obj).longValue()));
        if (obj instanceof BigInteger)
            return toBigInteger().compareTo((BigInteger)obj);
        if (obj instanceof BigDecimal)
            return toBigDecimal().compareTo((BigDecimal)obj);
        throw new ClassCastException();
    }

    public boolean equals(Object obj)
    {
        // Only exact RwfUInt64 instances can be equal, and null is never equal.
        if (obj == null || obj.getClass() != RwfUInt64.class)
            return false;

        RwfUInt64 item = (RwfUInt64) obj;

        // Equality needs the same width flag, the same toLong value and the same blank state, so a
        // 32-bit and a 64-bit instance both holding 5 are not equal.
        if(item._b32Type != _b32Type)
            return false ;
        
        return (this.toLong() == item.toLong()) && (this._blank == item._blank);
    }

    public void clear()
    {
        this._longValue = 0;
        this._bigInteger = null;
        super.clear();
    }

    public short getType()
    {
        // 2 = 32-bit unsigned type, 4 = 64-bit unsigned type
        if (_b32Type)
            return 2;
        return 4;
    }

    @Override
	public int hashCode() {
        // Folds the high 32 bits of toLong into the low 32 bits; for example, 0x100000001 becomes
        // 0x100000000, which casts to 0. Because it uses the same toLong as equals, equal objects
        // hash alike.
        return (int)(toLong() ^ (toLong() >>> 32));
    }

    public void setString(String str)
    {
        // Null, empty and "+0" make the value blank with zero stored; the trim means " +0 " counts
        // too. A plain "0" is parsed normally and stays non-blank.
        if (str == null || str.length() == 0 || str.trim().equals("+0"))
        {
            setBlank();
            this._longValue = 0;
            this._bigInteger = null;
            return;
        }

        this._blank = false;

        // Parsing is left to ByteRoutines.toLong, and a negative result is refused because the
        // type is unsigned.
        long value = ByteRoutines.toLong(str);
        if (value < 0)
            throw new OMMException(OMMKeys.NEGATIVE_VALUE_NOT_SUPPORTED.format(value));
        this._longValue = value;
        this._bigInteger = null;
    }

    public void setDouble(double value)
    {
        // Accepts 0 through Long.MAX_VALUE, and the cast then truncates toward zero, so 3.9 stores
        // 3.
        if (value < (double) 0 || value > (double) Long.MAX_VALUE)
        {
            Object[] arguments = {"Double", new Double(value), new Integer(0), new Double(Long.MAX_VALUE)};
            throw new OMMException(OMMKeys.OUT_OF_RANGE.format(arguments));
        }

        this._blank = false;
        this._longValue = (long) value;
        this._bigInteger = null;
    }

    public void setDouble(double value, byte hint)
    {
        // The hint is ignored and the value is stored unscaled.
        setDouble(value);
    }

    public void setFloat(float value)
    {
        if (value < 0 || value > (float) Long.MAX_VALUE)
        {
            Object[] arguments = {"Float", new Float(value), new Integer(0), new Float(Long.MAX_VALUE)};
            throw new OMMException(OMMKeys.OUT_OF_RANGE.format(arguments));
        }

        this._blank = false;
        this._longValue = (long) value;
        this._bigInteger = null;
    }

    public void setFloat(float value, byte hint)
    {
        // As in setDouble(double, byte), the hint has no effect.
        setFloat(value);
    }

    public void setInt(int value)
    {
        if (value < 0)
            throw new OMMException(OMMKeys.NEGATIVE_VALUE_NOT_SUPPORTED.format(value));
        this._blank = false;
        this._longValue = value;
        this._bigInteger = null;
    }

    public void setLong(long value)
    {
        if (value < 0)
            throw new OMMException(OMMKeys.NEGATIVE_VALUE_NOT_SUPPORTED.format(value));
        this._blank = false;
        this._longValue = value;
        this._bigInteger = null;
    }

    public BigDecimal toBigDecimal()
    {
        return (_bigInteger == null) ? BigDecimal.valueOf(_longValue) : new BigDecimal(_bigInteger);
    }

    public BigInteger toBigInteger()
    {
        return (_bigInteger == null) ? BigInteger.valueOf(_longValue) : _bigInteger;
    }

    public double toDouble()
    {
        return (_bigInteger == null) ? _longValue : _bigInteger.doubleValue();
    }

    public float toFloat()
    {
        return (_bigInteger == null) ? _longValue : _bigInteger.floatValue();
    }

    public int toInt()
    {
        return (_bigInteger == null) ? (int)_longValue : _bigInteger.intValue();
    }

    public long toLong()
    {
        return (_bigInteger == null) ? _longValue : _bigInteger.longValue();

    }

    public String toString()
    {
        // A blank value prints as the empty string, while toLong and the other readers still
        // return the stored number.
        if (_blank)
            return "";
        return (_bigInteger == null) ? Long.toString(_longValue) : _bigInteger.toString();
    }

    public byte getHint()
    {
        return 14;
    }

    public int getIntValue()
    {
        return toInt();
    }

    public long getLongValue()
    {
        return toLong();
    }

    public void setInt(int value, byte hint)
    {
        // only hints 0, 14 and 22 are accepted
        switch (hint)
        {
            case 0:
            case 14:
            case 22:
                break;
            default:
                throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(hint));
        }
        // After the hint check the value is stored as given; unlike setIntValueHint, the hint does
        // not scale it.
        setInt(value);
    }

    public void setIntValueHint(int intValue, byte hint)
    {
        if (intValue < 0)
            throw new OMMException(OMMKeys.NEGATIVE_VALUE_NOT_SUPPORTED.format(intValue));
        this._blank = false;
        // Multiplies by the ExpFromHint entry for hint and casts the product to long; the sign
        // check is done on intValue before this scaling.
        this._longValue = (long) (intValue * RwfUtil.ExpFromHint[hint]);
        this._bigInteger = null;
    }

    public void setLong(long value, byte hint)
    {
        // only hints 0, 14 and 22 are accepted
        switch (hint)
        {
            case 0:
            case 14:
            case 22:
                break;
            default:
                throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(hint));
        }
        setLong(value);
    }

    public void setLongValueHint(long longValue, byte hint)
    {
        if (longValue < 0)
            throw new OMMException(OMMKeys.NEGATIVE_VALUE_NOT_SUPPORTED.format(longValue));
        this._blank = false;
        // Uses the same scaling as setIntValueHint, applied to a long input.
        this._longValue = (long) (longValue * RwfUtil.ExpFromHint[hint]);
        this._bigInteger = null;
    }

    public void setBigDecimal(BigDecimal value)
    {
        if (_b32Type)
        {
            // The 32-bit type passes the value to Rwf32Type and skips the 64-bit bounds below.
            Rwf32Type.setBigDecimalOnUInt32(value, this) ;
            return  ;
        }

        if (value.compareTo(RwfUtil.BIG_DECIMAL_ZERO) >= 0 &&
            value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_DECIMAL) <= 0)
        {
            this._blank = false;
            // toBigInteger drops any fraction, so 12.7 stores 12. _longValue is left unchanged,
            // but readers never see it because they check _bigInteger first.
            this._bigInteger = value.toBigInteger();
        }
        else
        {
            Object[] arguments = {"BigDecimal", value, new Integer(0), OMMNumeric.MAX_UINT64_VALUE_AS_BIG_DECIMAL};
            throw new OMMException(OMMKeys.OUT_OF_RANGE.format(arguments));
        }
    }

    public void setBigInteger(BigInteger value)
    {
        if (_b32Type)
        {
            Rwf32Type.setBigIntegerOnUInt32(value, this) ;
            return  ;
        }

        if (value.compareTo(BigInteger.ZERO) >= 0 &&
            value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER) <= 0)
        {
            this._blank = false;
            // Builds a new BigInteger from the byte form, so toBigInteger never hands back the
            // caller's own instance.
            this._bigInteger = new BigInteger(value.toByteArray());
        }
        else
        {
            Object[] arguments = {"BigInteger", value, new Integer(0), OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER};
            throw new OMMException(OMMKeys.OUT_OF_RANGE.format(arguments));
        }
    }

    public void encode(RwfEncoder encoder)
    {
        // The wire width follows _b32Type, matching getType, and a value set as a BigInteger is
        // written from it.
        if (_b32Type)
            encoder.encodeUInt32(toLong());
        else if (_bigInteger != null)
            encoder.encodeUInt64(_bigInteger);
        else
            encoder.encodeUInt64(this._longValue);
    }

    public String hintString()
    {
        return RwfUtil.realHintToString(getHint()) ;
    }

    public void setTo32TypeForDeprecation(short type)
    {
        // Type 2 selects the 32-bit form, and every other value selects the 64-bit form.
        if (type == 2)
            _b32Type = true ; 
        else
            _b32Type = false ;
    }
}
