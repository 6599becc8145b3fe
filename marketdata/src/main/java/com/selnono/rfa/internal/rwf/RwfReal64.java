/*
 * Holds an RWF real number as a long mantissa plus a byte hint, alongside a blank flag and an
 * inherited 32-bit mode flag. Hint 14 means a plain whole number, 14 minus n means n decimal
 * places and 14 plus n means n trailing zeroes. Hints 22 to 30 mean a fraction over a denominator
 * from 1 to 256, and hints 33, 34 and 35 mark infinity, negative infinity and NaN with a zero
 * mantissa. The setters parse strings, doubles, floats, longs and big numbers into that pair, and
 * toString, the to- methods and encode read it back. In 32-bit mode several setters and toString
 * hand their work to Rwf32Type.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;

class RwfReal64 extends RwfData implements OMMNumericInt
{
    /**
     * Mantissa whose meaning depends on _hint: a scaled decimal, a number before its trailing
     * zeroes, or whole part times denominator plus numerator.
     */
    long _value;
    byte _hint;

    private static final long _NEGATIVE_LIMIT = Long.MIN_VALUE;
    /**
     * setString builds its digits as a negative number, so positive input is bounded by
     * -Long.MAX_VALUE. A leading minus lowers the bound to Long.MIN_VALUE, whose magnitude no
     * positive long can hold.
     */
    private static final long _POSITIVE_LIMIT = -Long.MAX_VALUE;
    /**
     * An accumulated value below this would wrap when multiplied by 10, so the parser checks it
     * before multiplying.
     */
    private static final long _MULT_LIMIT = Long.MIN_VALUE / 10;
    /**
     * Caps the count of trailing zeroes folded into the hint, so a parsed whole number gets hint
     * 21 at most and any further zeroes stay in the mantissa.
     */
    private static final byte _MAX_TRAIL_ZEROES = 7;
    
  	private static final String infinity  = "Inf";
	private static final String negInfinity = "-Inf";
	private static final String notANumber = "NaN";

    public RwfReal64(OMMPoolInt pool)
    {
        super(pool);
    }

    @Override
    public void clear()
    {
        _value = (long) 0;
        _hint = (byte) 0;
        super.clear();
    }

    char[] _charBuffer;

    /**
     * Lazily creates one 64-char buffer per instance and reuses it on every toString call; 64
     * chars hold all digits of a long.
     */
    char[] acquireCharBuffer()
    {
        return _charBuffer = (_charBuffer == null) ? new char[64] : _charBuffer;
    }

    StringBuilder _stringBuilder;

    /**
     * Same lazy reuse for the builder that toString fills, so each toString call on this instance
     * writes into the same builder.
     */
    StringBuilder acquireStringBuilder()
    {
        return _stringBuilder = (_stringBuilder == null) ? new StringBuilder(128) : _stringBuilder;
    }

    @Override
    public short getType()
    {
    	// The type code is 7 in 32-bit mode and 8 otherwise; setTo32TypeForDeprecation picks
    	// between them.
    	if (_b32Type) return 7;
        return 8;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Requires the exact class, so subclasses never compare equal. It compares the stored
        // pair, so 1.0 (10, hint 13) and 1 (1, hint 14) are unequal, although compareTo returns 0
        // for them.
        if (obj == null || obj.getClass() != RwfReal64.class)
        {
            return false;
        }

        RwfReal64 rwfReal64 = (RwfReal64) obj;
        if (rwfReal64 != null)
        {
        	if (rwfReal64._b32Type != this._b32Type)
        	{
        		return false;
        	}
        	return ((_hint == rwfReal64._hint) && (_value == rwfReal64._value) && (_blank == rwfReal64._blank));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Blank values hash to 0; otherwise hint and mantissa are summed and cut to int. This
        // agrees with equals, because equal objects share both fields.
        if (_blank)
        {
            return 0;
        }
        else
        {
            return (int) (_hint + _value);
        }
    }
    
    @Override
    public int compareTo(Object data)
    {   
        if (data instanceof OMMNumeric)
        {   
            return Double.compare(this.toDouble(), ((OMMNumeric) data).toDouble());
        }

        if (data instanceof Byte)
        {
            return Double.compare(this.toDouble(), ((Byte) data).byteValue());
        }       

        if (data instanceof Short)
        {
            return Double.compare(this.toDouble(), ((Short) data).shortValue());
        }

        if (data instanceof Integer)
        {
            return Double.compare(this.toDouble(), ((Integer) data).intValue());
        }

        if (data instanceof Long)
        {
            return Double.compare(this.toDouble(), ((Long) data).longValue());
        }

        if (data instanceof BigInteger)
        {
            return this.toBigInteger().compareTo((BigInteger) data );
        }

        if (data instanceof BigDecimal)
        {
            return this.toBigDecimal().compareTo((BigDecimal)data);
        }

        throw new ClassCastException();
    }

    @Override
    public void setString(String str)
    {
    	// In 32-bit mode parsing goes to Rwf32Type and none of the code below runs.
    	if (_b32Type)
    	{
    		Rwf32Type.setStringOnReal32(str, this);
    		
    		return;
    	}
    	
        // Null and empty strings make the value blank instead of failing.
        if (str == null || str.length() == 0) 
        {
        	setBlank();
        	return;
        }

        _blank = false;
        
        // Trims characters up to and including space from both ends, but the begin < end guard
        // always keeps at least one character.
        int begin = 0;
        int end = str.length() - 1;
        while (begin < end && str.charAt(begin) <= ' ')
        {
            begin++;
        }

        while (begin < end && str.charAt(end) <= ' ')
        {
            end--;
        }

        int charsToRead = end - begin + 1;

        // A lone sign, point or slash has no digits and is rejected.
        if (charsToRead == 1 && 
                (str.charAt(begin) == '+'
                        || str.charAt(begin) == '-'
                        || str.charAt(begin) == '.'
                        || str.charAt(begin) == '/'))
        {
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(str));
        }
        if (charsToRead == 2 && 
                (((str.charAt(begin) == '+' && str.charAt(begin + 1) == '.')
                        || (str.charAt(begin) == '-' && str.charAt(begin + 1) == '.'))))
        {
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(str));
        }
        // Exactly "+0" after trimming is stored as blank, not as zero.
        if (charsToRead == 2 && str.charAt(begin) == '+' && str.charAt(begin + 1) == '0')
        {
            _blank = true;
            _hint = 0;
            _value = 0;
            return;
        }
        if (charsToRead == 0)
        {
            _blank = true;
            _hint = 0;
            _value = 0;
            return;
        }

        _blank = false;

        // Digits build up in value as a negative number: each step multiplies by 10 and subtracts
        // the digit, and the extra negative room lets Long.MIN_VALUE itself parse. For "12.5",
        // value goes -1, -12, -125, with decimals ending at 1.
        _value = (long) 0;
        boolean dot = false;
        boolean slash = false;
        // trailingZeroes counts the current run of zero digits, and storeValue keeps the value
        // from just before that run, so "1200" can be stored as 12 with the two zeroes carried in
        // the hint.
        byte trailingZeroes = 0;
        long storeValue = 0;
        boolean sign = false;
        boolean invalid = false;
        int numerator = 0;
        int denominator = 0;
        long value = 0;
        long limit = _POSITIVE_LIMIT;
        int decimals = 0;
        
        char ch;
        while (begin <= end)
        {
            ch = str.charAt(begin++);
            if (ch == '-')
            {
                sign = true;
                
                limit = Long.MIN_VALUE; // increase the limit to 1 bigger for minus values
            }
            else if (ch == '+')
            {
            }
            else if (ch == '.')
            {
                if (!dot)
                {
                    dot = true;
                }
                else
                {
                    invalid = true;
                    break;
                }
            }
            else if (ch == '/')
            {
                // At the fraction bar, the digits read so far become the positive numerator and
                // value restarts to collect the denominator.
                if (!slash)
                {
                    slash = true;
                    numerator = (int) -value;
                    value = 0;
                }
                else
                {
                    invalid = true;
                    break;
                }
            }
            else if (ch == ' ')
            {
                if (!slash)
                {
                    // whole-number part of a mixed fraction
                    _value = value;
                    value = 0;
                }
                else
                {
                    invalid = true;
                    break;
                }
            }
            else
            {
                // The special names are matched against the whole untrimmed string, ignoring case.
                // So "inf", "NAN" and "-Inf" match (for "-Inf" the minus has already set sign),
                // but a padded " Inf" falls through to the digit check and is invalid.
                if (str.equalsIgnoreCase(infinity))
                {
                	_blank = false;
                	_value = 0;
                	_hint = 33;                	
                	return;
                }
                else if (str.equalsIgnoreCase(negInfinity))
                {
                	_blank = false;
                	_value = 0;
                	_hint = 34;                	
                	return;
                }
                else if (str.equalsIgnoreCase(notANumber))
                {
                	_blank = false;
                	_value = 0;
                	_hint = 35;                	
                	return;
                }
                
                // Character.digit also accepts non-ASCII decimal digits; anything that is not a
                // digit, sign, point, slash or space makes the string invalid.
                int digit = Character.digit(ch, 10); 
                if (digit < 0)
                {
                    invalid = true;
                    break;
                }
                if (digit == 0)
                {
                    // On the first zero of a run, the value before it is saved. Up to seven zeroes
                    // are counted; after that the saved value is multiplied by 10, so the extra
                    // zeroes live in the mantissa.
                    if (trailingZeroes == 0)
                    {
                        storeValue = value;
                    }

                    if (trailingZeroes < _MAX_TRAIL_ZEROES)
                    {
                        trailingZeroes++;
                    }
                    else
                    {
                        storeValue *= 10;
                    }
                }
                else
                {
                    // Any non-zero digit ends the run, so only zeroes at the very end affect the
                    // hint.
                    trailingZeroes = 0;
                }
                
                // check OFLO
                if (value < _MULT_LIMIT)
                {
                    // Before the point, overflow is an error; after the point, the loop stops and
                    // the rest of the string is not read, so extra decimals are truncated.
                    if (!dot)
                    {
                        throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT.format(str));
                    }
                    break;
                }
                else
                {
                    value *= 10;
                    
                    // The digit is subtracted only if the result stays at or above limit. For
                    // positive input, a final 7 in "9223372036854775807" passes but an 8 there
                    // fails; after the point, a failing digit is dropped instead.
                    if (value >= limit + digit)
                    {
                        value -= digit;
                        if (dot)
                        {
                            decimals++;
                        }
                    }
                    else if (!dot)
                    {
                        throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT.format(str));
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        if (invalid)
        {
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(new Object [] { str }));
        }

        // A whole part parked at a space needs a fraction bar after it.
        if (!slash && _value != 0)
        {
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(new Object [] { str }));
        }

        if (dot)
        {
            // decimal point is present
            _value = value;
            // For a zero mantissa the hint is also 14 minus decimals, so "0.00" ends as 0 with
            // hint 12 and "12.5" ends as 125 with hint 13.
            if (_value == 0)
            {
                _hint = (byte) (13 - decimals + 1);
            }
            else
            {
                _hint = (byte) (14 - decimals);
            }

            // More than 14 decimals cannot be shown by a hint, so the extra digits are divided
            // away and hint 0 (14 places) is used; with 16 decimals the mantissa is divided by
            // 100.
            if (decimals > 14)
            {
                long mult = powerOf(10, decimals - 14);
                _value /= mult;
                _hint = 0;
            }

            // The mantissa was built negative, so positive input is negated back.
            if (!sign)
            {
                _value = -_value;
            }
        }
        else if (!slash)
        {
            // no decimal and no fraction
            _value = value;
            if (begin != end + 1)
            {
                throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(new Object [] { str }));
            }

            if (!sign)
            {
                storeValue = -storeValue;
                _value = -_value;
            }

            // A plain zero such as "00" keeps hint 14 instead of a trailing-zero hint.
            if (_value == 0 && storeValue == 0)
            {
                trailingZeroes = 0;
            }

            // set the hint
            _hint = (byte) (14 + trailingZeroes);
            // For "1200" the hint becomes 16 and the mantissa is replaced by the saved 12 once its
            // sign has been fixed.
            if (trailingZeroes > 0)
            {
                _value = storeValue;
            }
        }
        else
        {
            // has fraction
            denominator = (int) -value;
            // The denominator must be a power of two from 1 to 256, and the hint is 22 plus its
            // base-2 exponent, so 4 gives 24. Anything else, including an empty denominator as in
            // "3/", which gives 0, throws.
            switch (denominator)
            {
                case 1:
                    _hint = 22;
                    break;
                case 2:
                    _hint = 23;
                    break;
                case 4:
                    _hint = 24;
                    break;
                case 8:
                    _hint = 25;
                    break;
                case 16:
                    _hint = 26;
                    break;
                case 32:
                    _hint = 27;
                    break;
                case 64:
                    _hint = 28;
                    break;
                case 128:
                    _hint = 29;
                    break;
                case 256:
                    _hint = 30;
                    break;
                default:
                     throw new OMMException(OMMKeys.INVALID_DENOMINATOR.format(new Object[] { new Integer(denominator), str }));
            }

            // the denominator is a power of two, so scaling is a shift
            int shift = _hint - 22;

            // check OFLO
            if (_value < limit >> shift)
            {
                // A whole part below limit shifted right would pass the bound once shifted left,
                // so it is rejected here.
                throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT.format(new Object[] { str }));
            }

            // For "3 1/4", the whole part arrives as -3 and the numerator as 1. Shifting by 2
            // gives -12, subtracting the numerator gives -13, and the sign flip stores 13 with
            // hint 24, which is 13/4.
            _value <<= shift;

            // Adding the numerator must also keep the value at or above the bound.
            if (_value < limit + numerator)
            {
                throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT.format(new Object[] { str }));
            }

            _value -= numerator;

            if (!sign)
            {
                _value = -_value;
            }
        }
    }

    @Override
    public String toString()
    {
    	if (_b32Type)
    	{
    		return Rwf32Type.toStringOnReal32(this);
    	}
    		
        long intPart;
        long fractPart;

        // Blank renders as the empty string, the same input that setString turns into blank.
        if (_blank) return ""; 

    	switch (_hint) 
    	{
	    	case 33:
	    		return infinity;
	    	case 34:
	    		return negInfinity;
	    	case 35:
	    		return notANumber;
	    	default:
	    		break;
    	}
    	
        // Reuses the instance's builder; setting the length to 0 drops text left from the previous
        // call.
        StringBuilder builder = acquireStringBuilder();
        builder.setLength(0);
        
        long value = _value;
        long digitLong;
        // The sign is written first, and all later formatting works on the magnitude in value.
        if (_value < 0)
        {
            builder.append("-");
            value = -1 * _value;
        }

        byte decimals;
        // For fraction hints, intPart is the magnitude shifted right by (hint - 22) bits, so 13
        // with hint 24 gives 3. fractPart comes from the RwfUtil numerator mask for that shift and
        // is printed after a space, followed by the RwfUtil denominator text.
        if (_hint >= 22)
        {
            decimals = (byte) (_hint - 22);
            intPart = value >> decimals;
            fractPart = value & RwfUtil._rwf_numeratorMask[decimals];

            if (intPart > 0)
            {
                builder.append(intPart);

                if (fractPart != 0)
                {
                    // If fractional part exists append
                    // "space fractionalPart /denominator"
                    builder.append(' ');
                    builder.append(fractPart);
                    builder.append(RwfUtil._rwf_denominator[decimals]);
                }
            }
            else
            {
                // With no whole part, only the numerator and denominator text are written, and an
                // exact zero prints as "0".
                if (fractPart != 0)
                {
                    builder.append(fractPart);
                    builder.append(RwfUtil._rwf_denominator[decimals]);
                }
                else
                {
                    builder.append('0');
                }
            }

            return builder.toString();
        }

        // For decimal hints, decimals is the power of ten, negative when there are places after
        // the point.
        decimals = (byte) (_hint - 14);
        
        char[] b = acquireCharBuffer();
        
        // hint >= 14
        if (decimals >= 0)
        {
        	// Zero prints as "0" whatever its trailing-zero hint.
        	if (_value == 0)
        	{
        		return "0";
        	}
        	
            if (value == _value)
            {
                builder.setLength(0);
            }

            // A non-negative power appends that many zeroes, so 12 with hint 16 prints "1200".
            builder.append(value);
            while (decimals-- > 0)
            {
                builder.append('0');
            }

            return builder.toString();
        }

        // From here decimals counts places after the point.
        decimals *= -1;
        int i = b.length; // position in the char[]

        // Digits are written right to left into the char buffer. The two shifts compute digitLong
        // * 10, so the subtraction leaves the last digit of value.
        do
        {
            digitLong = value / 10;
            byte digit = (byte) (value - ((digitLong << 3) + (digitLong << 1)));

            b[--i] = RwfUtil.digits[digit];
            value = digitLong;
        }
        while (value != 0);

        // intPart now holds the number of digits written.
        intPart = b.length - i;

        // If there are no more digits than places, the output starts with "0.", so 5 with hint 12
        // becomes "0.05".
        if (decimals >= intPart)
        {
            // append minus, zero and decimal and fraction
            builder.append('0');
            builder.append('.');
        }
        else
        {
            // for the integer part
            while (decimals < intPart--)
            {
                builder.append(b[i++]);
            }

            // Digits beyond the number of places were written before the point, "12" for 125 with
            // hint 13. The increment leaves intPart equal to the digits still to print.
            builder.append('.');
            intPart++;
        }

        // for the fraction part
        if (decimals > intPart)
        {
            // Pads with zeroes between the point and the first digit when there are fewer digits
            // than places.
            while (decimals-- > intPart)
            {
                builder.append('0');
            }
        }

        // Writes the remaining intPart digits after the point.
        while (intPart-- > 0)
        {
            builder.append(b[i++]);
        }

        return builder.toString();
    }

    @Override
    public void setDouble(double value)
    {
        // Magnitudes outside the long range, including both infinities, are rejected. NaN passes
        // this check, and BigDecimal.valueOf then throws NumberFormatException.
        if (value > Long.MAX_VALUE || value < Long.MIN_VALUE)
            throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT.format(Rwf32Type.formatForMessage(value)));

        _blank = false;
        int decimals;
        BigDecimal bigDecimal;
        // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes unscaled 125, scale 1,
        // hint 13. A negative scale from exponent notation is first expanded to scale 0, which
        // keeps the hint at 14 or below.
        bigDecimal = BigDecimal.valueOf(value);
        if (bigDecimal.scale() < 0) bigDecimal = bigDecimal.setScale(0);
        decimals = bigDecimal.scale();
        if (decimals > 14 || decimals < -7)
            throw new OMMException(OMMKeys.DECIMAL_PLACES_OUT_OF_RANGE_ACTION.format(new Object[] { new Double(value), "setDouble(double, byte)" }));

        _hint = (byte) (14 - decimals);
        _value = bigDecimal.unscaledValue().longValue();
    }

    @Override
    public void setDouble(double value, byte hint)
    {
    	if (_b32Type)
    	{
    		Rwf32Type.setDoubleOnReal32(value, hint, this);
    		return;
    	}
    	
        // Hints 31 and 32 and anything above 35 are rejected before any state changes.
        if ((hint > 35 
        		|| hint == 31
        		|| hint == 32))
        {
        	throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Object[]{ hint + "(" + RwfUtil.realHintToString(hint) + ")" }));
        }

        _blank = false;
        
        // NaN and the infinities ignore the given hint and store the sentinel hints 35, 33 or 34
        // with a zero mantissa.
        if (value == Double.NaN || Double.isNaN(value))
        {
        	_value = 0;
        	_hint = 35;
        }
        else if (value == Double.POSITIVE_INFINITY)
        {
        	_value = 0;
        	_hint = 33;
        }	
        else if (value == Double.NEGATIVE_INFINITY)
        {
        	_value = 0;
        	_hint = 34;
        }	
        else
        {
        	_hint = hint;
	        
	        // Other values are scaled by the RwfUtil ExpToHint factor for the hint. The range
	        // check runs on the double product, and the long cast then drops any remaining
	        // fraction toward zero.
	        double mult = value * RwfUtil.ExpToHint[hint];                
	        
	        if (mult > Long.MAX_VALUE || mult < Long.MIN_VALUE)
	       	 throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT_HINT.format(new Object[] { Rwf32Type.formatForMessage(value), hint + "(" + RwfUtil.realHintToString(hint) + ")" }));
	        
	        _value = (long) mult;        
        }
    }

    @Override
    public double toDouble()
    {
        // Blank reads as 0.
        if (_blank)
            return 0;
        
        switch (_hint) 
        {
	    	case 33:	    	
	           return Double.POSITIVE_INFINITY;
	    	case 34:
	    	    return Double.NEGATIVE_INFINITY;
	    	case 35:
	    	    return Double.NaN;
	    	default:
	    		break;
    	}
        
        // Every other hint is converted through its RwfUtil ExpFromHint factor.
        return _value * RwfUtil.ExpFromHint[_hint];
    }

    @Override
    public void setFloat(float value, byte hint)
    {
    	if (_b32Type)
    	{
    		Rwf32Type.setFloatOnReal32(value, hint, this);
    		return;
    	}
    	
        // Mirrors setDouble(double, byte) for float input, with the same hint checks, sentinels
        // and range check.
        if ((hint > 35 
        		|| hint == 31
        		|| hint == 32))
        {
        	throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Object[]{ hint + "(" + RwfUtil.realHintToString(hint) + ")" }));
        }

        _blank = false;
        
        if (value == Float.NaN || Float.isNaN(value))
        {
        	_value = 0;
        	_hint = 35;
        }
        else if (value == Float.POSITIVE_INFINITY)
        {
        	_value = 0;
        	_hint = 33;
        }	
        else if (value == Float.NEGATIVE_INFINITY)
        {
        	_value = 0;
        	_hint = 34;
        }	
        else
        {
        	_hint = hint;
	        
	        double mult = value * RwfUtil.ExpToHint[hint];            
	        
	        if (mult > Long.MAX_VALUE || mult < Long.MIN_VALUE)
	        	throw new OMMException(OMMKeys.OUT_OF_RANGE_INPUT_HINT.format(new Object[] { Rwf32Type.formatForMessage(value), hint + "(" + RwfUtil.realHintToString(hint) + ")" }));
	        
	        _value = (long) mult;
        }
    }

    @Override
    public void setFloat(float value)
    {
    	if (_b32Type)
    	{
    		Rwf32Type.setFloatOnReal32(value, this);
    		return;
    	}
    	
        _blank = false;
        double tmpValue = value;
        int decimals;
        BigDecimal bigDecimal;

        // Float.toString gives the float's shortest decimal form, so 0.1f is read as 0.1 (mantissa
        // 1, hint 13) rather than the longer expansion of its widened double, which would exceed
        // 14 places.
        bigDecimal = new BigDecimal(Float.toString(value));
        if (bigDecimal.scale() < 0) bigDecimal = bigDecimal.setScale(0);
        
        if ((decimals = bigDecimal.scale()) > 14 || decimals < -7)
            throw new OMMException(OMMKeys.DECIMAL_PLACES_OUT_OF_RANGE_ACTION.format(new Object[] { new Double(tmpValue).toString(), "setFloat(float, byte)" }));
       
        _hint = (byte) (14 - decimals);
        _value = bigDecimal.unscaledValue().longValue();
    }

    @Override
    public float toFloat()
    {
    	if (_b32Type)
    	{
    		return (float) Rwf32Type.toDoubleOnReal32(this);
    	}
    		
        return (float) toDouble();
    }

    @Override
    public void setLong(long value)
    {
        // Stores the long as it is, with hint 14, meaning no scaling.
        _blank = false;
        _hint = 14;
        _value = value;
    }

    @Override
    public void setLong(long value, byte hint)
    {
    	if (_b32Type)
    	{
    		Rwf32Type.setLongOnReal32(value, hint, this);
    		return;
    	}
    		
        if ((hint > 35 
        		|| hint == 31
        		|| hint == 32))
        {
        	throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Object[]{ hint + "(" + RwfUtil.realHintToString(hint) + ")" }));
        }

        _blank = false;
        _hint = hint;
        // The value is multiplied by the hint's ExpToHint factor and cast back to long, so the
        // mantissa expresses value in units of that hint.
        _value = (long) (value * RwfUtil.ExpToHint[hint]);
    }

    /**
     * Assign the numeric values 'value' and
     * the hint 'hint' to this OMMNumeric object. Note that, no hint-conversion
     * is done with value. This new value-hint pair is used directly in this
     * object.
     * @param value The long value you want to set
     * @param hint  The hint to set
     */
    @Override
    public void setLongValueHint(long value, byte hint)
    {
        // Unlike the scaling setters, this check also rejects negative hints.
        if (hint < 0 || hint > 35 
        		|| hint == 31
        		|| hint == 32)
        {
        	throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Object[]{ hint + "(" + RwfUtil.realHintToString(hint) + ")" }));        	
        }
    	
        _blank = false;
        _value = value;
        _hint = hint;
    }

    /**
     * Get the long value or unscaled value of this OMMNumeric.
     */
    @Override
    public long getLongValue()
    {
        return _value;
    }

    @Override
    public long toLong()
    {
        return (long) toDouble();
    }

    @Override
    public void setInt(int value)
    {
        _blank = false;
        _hint = 14;
        _value = value;
    }

    @Override
    public void setInt(int value, byte hint)
    {
        setLong(value, hint);
    }

    /**
     * Assign the numeric values 'value' and
     * the hint 'hint' to this OMMNumeric object. Note that, no hint-conversion
     * is done with value. This new value-hint pair is used directly in this
     * object.
     * @param value The int value you want to set
     * @param hint The hint to set
     */
    @Override
    public void setIntValueHint(int value, byte hint)
    {
        if (hint < 0 || hint > 35 
        		|| hint == 31
        		|| hint == 32)        	
        {
        	throw new OMMException(OMMKeys.OUT_OF_RANGE_HINT.format(new Object[]{ hint + "(" + RwfUtil.realHintToString(hint) + ")" }));        	
        }
    	
        _blank = false;
        _value = value;
        _hint = hint;
    }

    /**
     * Get the int value or unscaled value of this OMMNumeric.
     * <p>
     * Note that, no hint conversion is done with the returned value.
     */
    @Override
    public int getIntValue()
    {
        // The cast keeps only the low 32 bits of the mantissa.
        return (int) _value;
    }

    /**
     * Get the hint value of this OMMNumeric.
     */
    @Override
    public byte getHint()
    {
        return _hint;
    }

    @Override
    public int toInt()
    {
        // Truncates the double value toward zero, as toLong does.
        return (int) toDouble();
    }

    @Override
    public void setBigDecimal(BigDecimal bigDecimal)
    {
    	if (_b32Type)
    	{
    		Rwf32Type.setBigDecimalOnReal32(bigDecimal, this);
    		return;
    	}
    		
        // The unscaled value must fit in a long, and the scale may not exceed 14. For example,
        // 12.50 becomes 1250 with hint 12, and 1.2E+3 (12, scale -2) gives hint 16.
        int scale = bigDecimal.scale();
        BigInteger unscaled = bigDecimal.unscaledValue();
        if (unscaled.compareTo(RwfUtil.LONG_MIN_VALUE_AS_BIG_INTEGER) < 0 
            || unscaled.compareTo(RwfUtil.LONG_MAX_VALUE_AS_BIG_INTEGER) > 0)
        {
            throw new OMMException(OMMKeys.UNSCALED_VALUE_OUT_OF_RANGE.format(new Object[] { new Long(unscaled.longValue()), new Integer(scale), new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE) }));
        }

        if (scale > 14)
        {
            throw new OMMException(OMMKeys.SCALE_OUT_OF_RANGE.format(new Object[] { new Long(unscaled.longValue()), new Integer(scale), new Integer(14) }));
        }
        _blank = false;
        _value = unscaled.longValue();
        _hint = (byte) (-scale + 14);
    }

    @Override
    public BigDecimal toBigDecimal()
    {
        if (_blank)
            return BigDecimal.valueOf((long)0);

        // Hints below 14 map back to scale 14 - hint, so 125 with hint 13 returns 12.5.
        if (_hint < 14)
        {
            int scale = 14 - _hint;
            return BigDecimal.valueOf(_value, scale);
        } 
        else if (_hint <= 22)
        {
            // Hints 14 to 22 multiply the mantissa by the ExpFromHint factor narrowed to long,
            // which gives a whole number.
            return BigDecimal.valueOf(_value * (long)RwfUtil.ExpFromHint[_hint]);
        }
        else
        {
            // For fraction hints the denominator is 2 to the power numBits, and 1/2^n has exactly
            // n decimal places. So after scaling by the RwfUtil fractionalMultiplier and shifting
            // right, numBits serves as the scale.
            int numBits = _hint - 22;
            return BigDecimal.valueOf((_value * RwfUtil.fractionalMultiplier[numBits]) >> numBits, numBits);
        }
    }

    /**
     * Assign 'bigInteger' to this OMMNumeric.
     * <p>
     * For RWF numeric data type, the highest precision available is a long.
     * A bigInteger outside the range of a long is rejected with an exception.
     */
    @Override
    public void setBigInteger(BigInteger bigInteger)
    {
    	if (_b32Type)
    	{
    		Rwf32Type.setBigIntegerOnReal32(bigInteger, this);
    		return;
    	}
    		
       
        // Values outside the long range are rejected; values in range are stored unscaled with
        // hint 14.
        if (bigInteger.compareTo(RwfUtil.LONG_MIN_VALUE_AS_BIG_INTEGER) < 0 
            || bigInteger.compareTo(RwfUtil.LONG_MAX_VALUE_AS_BIG_INTEGER) > 0)
        {
            throw new OMMException(OMMKeys.OUT_OF_RANGE.format(new Object[] { "BigInteger", bigInteger, new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE) }));
        }
        
        _blank = false;
        _hint = 14;
        _value = bigInteger.longValue();
    }

    @Override
    public BigInteger toBigInteger()
    {
        if (_blank)
            return BigInteger.valueOf((long)0);

        // Hints 14 to 21 give an exact integer product; other hints go through a double product
        // and truncate, which drops fractions.
        if (_hint >= 14 && _hint < 22)
        {
            return BigInteger.valueOf(_value * (long)RwfUtil.ExpFromHint[_hint]);
        }
        else
        {
            return BigInteger.valueOf((long) (_value * RwfUtil.ExpFromHint[_hint]));
        }
    }

    @Override
    public void encode(RwfEncoder dec)
    {
    	// In 32-bit mode the mantissa is narrowed to int for encodeReal32; the hint is written
    	// unchanged in both modes.
    	if (_b32Type)
    	{
    		dec.encodeReal32((int) _value, _hint);
    	}
    	else
    	{
    		dec.encodeReal64(_value, _hint);
    	}        
    }

    @Override
    public String hintString()
    {
        return RwfUtil.realHintToString(getHint());
    }
    
	@Override
	public void setTo32TypeForDeprecation(short dataType) 
	{
		// Only data type 7 selects 32-bit mode; any other value selects the 64-bit form, matching
		// getType's 7 and 8.
		if (dataType == 7)
		{
			_b32Type = true;
		}
		else
		{
			_b32Type = false;
		}
	}

    /**
     * Raises base to exp by repeated multiplication, for exp of at least 1; setString calls it
     * only with decimals above 14, so exp is at least 1 there.
     */
    private long powerOf(int base, int exp)
    {
        long result = base;
        for (int i = 1; i < exp; i++)
        {
            result *= base;
        }
        return result;
    }
}
