package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;

/**
 * Converts between text, floating values, big numbers and the 32-bit real form: an int _value plus
 * a byte _hint. As read and written below, hint 14 means no scaling. 14 minus n means n decimal
 * places and 14 plus n means n trailing zeroes. 22 to 30 mean a fraction over 2 to the power (hint
 * - 22), and 33, 34 and 35 mean Inf, -Inf and NaN.
 */
class Rwf32Type
{
	/**
	 * Integer.MIN_VALUE: once a '-' is seen the magnitude may reach 2147483648.
	 */
	private static final int _NEGATIVE_LIMIT = 0x80000000; 
    /**
     * -2147483647, the bound for unsigned or '+' input, since digits are accumulated as a negative
     * number.
     */
    private static final int _POSITIVE_LIMIT = 0x80000001; 
    /**
     * -214748364: an accumulator below this would overflow when multiplied by 10.
     */
    private static final int _MULT_LIMIT     = 0xf3333334; 

    // 7 trailing zeroes are counted before the saved value is scaled
    private static final byte _MAX_TRAIL_ZEROES = 7;
    // String forms of the special float values.
    private static final String infinity = "Inf";
    private static final String negInfinity = "-Inf";
    private static final String notANumber = "NaN";

    // A fresh formatter per call, with grouping off, for exception messages.
    static String formatForMessage( double value )
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        return nf.format(value);
    }

    public Rwf32Type() {
    }

    /**
     * Parses text such as "12.50", "-3", "1200", "1 1/2" or "Inf" into real. Digits are
     * accumulated negated so that Integer.MIN_VALUE fits, and the sign is applied at the end. Null
     * or empty text makes the real blank. Malformed text throws INVALID_INPUT_STR, and a whole
     * part beyond the int range throws OUT_OF_RANGE_INPUT.
     */
    public static void setStringOnReal32( String value, RwfReal64 real )
    {
        if (value != null && value.length() != 0) {
           char c;
           boolean changeSign = false;        /* True if user-specified sign is '-' */
           boolean sawDot    = false;         /* True if a decimal point detected */
           boolean sawSlash  = false;         /* True if a fraction-bar detected */
           boolean sawSign   = false;         /* True if a sign detected */
           boolean invalidInput = false;      /* True if an unexpected character was found */
           int zeroFlush = 0;                 /* Used for determining how many trailing
                                               * zeroes there are.
                                               */
    
           /*
            * When the first zero of a run of zeroes is detected,
            * saveDenom is set to the current value of the
            * accumulator. It is multiplied by 10 for every zero
            * beyond _MAX_TRAIL_ZEROES.
            */
           
           int saveDenom = 0;
           
           /*
            * Whenever a fraction bar is detected,
            * numerator is set to the positive equivalent
            * of the accumulator.
            */
           
           int numerator = 0;
           
           /*
            * The grand accumulator. Holds
            * numbers right of the decimal point as well as
            * numbers to the right of the denominator bar.
            */
           
           int accumulator = 0;
           
           /* Counts the digits to the right of the decimal point. */
           
           int hasDecimals = 0;
           
           /* This is the limit checked on each digit iteration.
            * It is changed when '-' is detected so that
            * -2147483648 is accepted.
            */
           
           int limit = _POSITIVE_LIMIT;
           
           int strIndex = 0;           /* String index */
           int endIndex;               /* Initialized below */
   
            real._blank = false;
            int val;
            
            // Trim whitespace and control characters from both ends, always keeping at least one
            // character, so endIndex never falls below strIndex.
            for ( strIndex = 0, endIndex = value.length() - 1 ; 
                  strIndex <  endIndex && (int) value.charAt(strIndex) <= (int) ' '; 
                  strIndex++ );

            for ( ; strIndex < endIndex && (int)value.charAt(endIndex) <= (int) ' '; 
                  endIndex-- );
            
            // A lone sign, dot or slash has no digits.
            if ( (endIndex - strIndex + 1) == 1 ) 
                if (value.charAt(strIndex) == '+' ||
                    value.charAt(strIndex) == '-' ||
                    value.charAt(strIndex) == '.' ||
                    value.charAt(strIndex) == '/' )
                {
                    Object args[] = { value };
                    throw new OMMException( OMMKeys.INVALID_INPUT_STR.format(args) );
                }
            if ( (endIndex - strIndex + 1) == 2 )
                if ( (value.charAt(strIndex) == '+' && value.charAt(strIndex+1) == '.') ||
                        (value.charAt(strIndex) == '-' && value.charAt(strIndex+1) == '.') )
                    {
                        Object args[] = { value };
                        throw new OMMException( OMMKeys.INVALID_INPUT_STR.format(args) );
                    }
                
            /* The following if block does not process values represented 
             * by +0, and returns the real blank.
             */ 
            if ( (endIndex - strIndex + 1) == 0 || ((endIndex - strIndex + 1) == 2 &&
                     value.charAt(strIndex) == '+' && value.charAt(strIndex+1) == '0'))
            {
                real._blank = true;
                real._hint = 0;
                real._value = 0;
                return;
            }

            real._blank = false;
            real._value = 0;
       
            for (;strIndex <= endIndex; strIndex++) {
               /*
                * First look for things in this simple processing
                * method that will handle most of the real numbers.
                */
               
               c = value.charAt(strIndex);
               
               if (c == '-') {
                   sawSign = changeSign = true;
                   
                   /*
                    * This allows the most negative number to be
                    * accepted:  -2147483648
                    */
                   
                   limit = _NEGATIVE_LIMIT;
                   
               } else if (c == '+') {
                   sawSign = true;
                   
               } else if (c == '.') {
                   if (sawDot) {
                        invalidInput = true;
                        break;
                    } else {
                        sawDot = true;
                    }
               } else if (c == '/') {
                   if (sawSlash) {
                        invalidInput = true;
                        break;
                    } else {
                       sawSlash = true;
                       // The whole part or numerator so far is kept positive here, and the
                       // denominator starts again in accumulator, negated. For "1 1/2":
                       // real._value -1, numerator 1, accumulator -2.
                       numerator = -accumulator;
                       accumulator = 0;
                   }
               } else if (c == ' ') {
                   if (sawSlash) {
                        invalidInput = true;
                        break;
                    } else {
                        // A space separates a whole number from a following fraction. The whole
                        // part is parked in real._value, still negated.
                        real._value = accumulator;
                        accumulator = 0;
                    }                  
               } else if (value.equalsIgnoreCase(infinity)) {
                   real._hint = 33;
                   real._blank = false;
                   real._value = 0;
                   return;
               } else if (value.equalsIgnoreCase(negInfinity)) {
                   real._hint = 34;
                   real._blank = false;
                   real._value = 0;
                   return;
               } else if (value.equalsIgnoreCase(notANumber)) {
                   real._hint = 35;
                   real._blank = false;
                   real._value = 0;
                   return;
               } else {
                   if ((val = Character.digit(c, 10 )) < 0) {
                       invalidInput = true;
                       break;
                   }
                   
                   // Trailing zero run: saveDenom keeps the accumulator from before the run, and
                   // after 7 zeroes each further zero scales saveDenom instead. "1200" gives
                   // saveDenom -12, zeroFlush 2. "100000000" gives saveDenom -10, zeroFlush 7. A
                   // non-zero digit ends the run.
                   if (val == 0) {
                       if (zeroFlush == 0) saveDenom = accumulator;
                       if (zeroFlush < _MAX_TRAIL_ZEROES) {
                             zeroFlush++;
                       } else
                             saveDenom *= 10;
                   } else {
                       zeroFlush = 0;
                   }
                                  
                   /*
                    * We now want to check before we shift accumulator and
                    * add in the value of that resultant digit, that the
                    * previous accumulator did not "wrap" to a negative
                    * value. Past the decimal point, an overflow ends parsing.
                    */
                   
                   if (accumulator < _MULT_LIMIT) {
                       if (!sawDot) {
                           Object args[] = { value };
                           throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT.format(args) );                       
                       }
                       // Decimal digits that no longer fit are dropped, truncating the value.
                       // hasDecimals counts only the digits kept.
                       break;
                   } else {
                       accumulator *= 10;
                       // After the shift, subtracting the digit must not pass limit. Unsigned,
                       // 2147483647 is accepted and 2147483648 throws, while "-2147483648" is
                       // accepted.
                       if (accumulator < limit + val) {
                          if (!sawDot) {
                              Object args[] = { value };
                              throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT.format(args) );                                              
                          }
                          break;
                       } else {
                          accumulator -= val;
                          if (sawDot) hasDecimals++;
                       }
                   }
                   
               }
            }  

            if (invalidInput) {
                Object args[] = { value };
                throw new OMMException( OMMKeys.INVALID_INPUT_STR.format(args) );                
            }
               
            /*
             * Parsing is now done, all that remains is mughing
             * around with assignments and numeric adjustments...
             */

            // A whole part parked at a space needs a fraction bar after it.
            if (!sawSlash && real._value != 0) {
                Object args[] = { value };
                throw new OMMException( OMMKeys.INVALID_INPUT_STR.format(args) );
            }

            if (sawDot) {
                // Decimal result: hint is 14 minus the decimal digits kept. "12.50" gives value
                // 1250, hint 12.
                real._value = accumulator;
                if (real._value == 0.0) {
                    real._hint = (byte)(13 - hasDecimals + 1);
                }
                else {
                    real._hint = (byte) (14 - hasDecimals);
                }
                
    
                // The accumulator is negated, so only an explicit '-' leaves it as is.
                if (!changeSign) {
                    real._value = -real._value;
                }
            } else if (! sawSlash) {
                real._value = accumulator;
                    if (strIndex != endIndex + 1) {
                        Object args[] = { value };
                        throw new OMMException( OMMKeys.INVALID_INPUT_STR.format(args) );                    
                    }
                if (!changeSign) {
                    saveDenom = -saveDenom;
                    real._value = -real._value;
                }
                
                // Plain zero has no run to fold and stays value 0, hint 14.
                if (real._value == 0 && saveDenom == 0) {
                    zeroFlush = 0;
                }
                // Trailing zeroes move into the hint. "1200" ends as value 12, hint 16.
                // "100000000" ends as value 10, hint 21, the highest hint this branch produces.
                real._hint = (byte) (14 + zeroFlush);

                if (zeroFlush > 0) {
                    real._value = saveDenom;
                }             
            } else { /* We saw a slash */
                byte shift;
                
                /* Switch on denominator */ 
                
                switch (-accumulator) {
                // Denominators 1 to 256 in powers of two only; hint is 22 plus the power.
                case 1:   shift = 0; real._hint = 22; break;
                case 2:   shift = 1; real._hint = 23; break;
                case 4:   shift = 2; real._hint = 24; break;
                case 8:   shift = 3; real._hint = 25; break;
                case 16:  shift = 4; real._hint = 26; break;
                case 32:  shift = 5; real._hint = 27; break;
                case 64:  shift = 6; real._hint = 28; break;
                case 128: shift = 7; real._hint = 29; break;
                case 256: shift = 8; real._hint = 30; break;
                
                default:
                    /* We accept only base 2 denominators... */
                    Object args[] = { new Integer(-accumulator), value };
                    throw new OMMException( OMMKeys.INVALID_DENOMINATOR.format( args ) );
                }
                
                // Checked before the shift so that scaling the whole part by the denominator
                // cannot overflow.
                if (real._value < (limit >> shift)) {
                    Object args[] = { value };
                    throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT.format(args) );                      
                }
                
                real._value <<= shift;
                
                // The whole part is now counted in 1/2^shift units and the numerator is added by
                // subtraction, both being negated. "1 1/2": -1 << 1 = -2, minus 1 gives -3, stored
                // as 3 with hint 23.
                if (real._value < limit + numerator) {
                    Object args[] = { value };
                    throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT.format(args) );                      
                }
                
                real._value -= numerator;
                if (! changeSign) {
                    real._value = -real._value;
                }
            } /* else: {slash ( '/' ) } */
        } else {
            // Null or empty input gives a blank real, not an error.
            real.setBlank();
            return;
        }  /* else {( *value != '\0' ) } */
    }
    
    /**
     * Returns a java String representation of a real
     * returns: java String represent of an RFA 'real'
     **/
    
    public static String toStringOnReal32(RwfReal64 real)
    {
        String resp;
        // Blank prints as an empty string and the special hints as their words, before any digits
        // are formatted.
        if (real._blank)
        {
            resp = "";
            return resp;
        }        
        else if ( real._hint >= 33 && real._hint <= 35 )
        {
            switch ( real._hint )
            {
                case 33:  resp = infinity; break;
                case 34: resp = negInfinity; break;
                default: resp = notANumber; break;
            }  
            return resp;
        }
        
        StringBuilder sbuf = real.acquireStringBuilder();
        sbuf.setLength(0);
 
        boolean isNegative = false;
        int digitsToBuf;
        int value = (int) real._value;
        // Work on the magnitude; the sign is written once, up front.
        if (real._value < 0)
        {
            sbuf.append("-");
            isNegative = true;
            value = (int) real._value*-1;
        }

        if ( real._hint >= 22 )
        {
            // Fraction hints: the high bits hold the whole part, the low shift bits the numerator.
            // Value 3 at hint 23 gives whole 1, numerator 1, printed as "1 1" followed by the
            // denominator text for shift 1.
            byte shift =  (byte)(real._hint -  22);
            int integer =  value >> shift;
            int numerator =  value & RwfUtil._rwf_numeratorMask[shift];
            if ( integer > 0 )
            {
                sbuf.append(integer);
                if ( numerator != 0 ) {
                    sbuf.append(' ');
                    sbuf.append(numerator);
                    sbuf.append( RwfUtil._rwf_denominator[shift] );
                }
            }
            else if ( numerator != 0) {
                sbuf.append(numerator);
                sbuf.append( RwfUtil._rwf_denominator[shift] );
            }
            else
                sbuf.append( '0' );
            resp = sbuf.toString();
        }
        else
        {
            byte decimalPlaces = (byte)(real._hint - 14);
            char buf[] = real.acquireCharBuffer();
         
            /* Note: whole numbers other than zero get their
            trailing zeroes appended.
            */
            if (decimalPlaces >= 0)
            {
                // Zero prints as "0" whatever the hint, with no trailing zeroes.
                if (real._value == 0)
                {
                    resp = "0";
                    return resp;
                }
                else if (value == real._value)
                { 
                    sbuf.setLength(0);
                }

                // Non-negative exponent: the digits, then hint - 14 zeroes. Value 12 at hint 16
                // gives "1200".
                sbuf.append(value);
                for ( ; decimalPlaces > 0; decimalPlaces--)
                {
                    sbuf.append('0');
                }
            }
            else
            {
                // Negative exponent: digits are first written right-aligned into buf, then copied
                // out with the point inserted. Value 1250 at hint 12 gives "12.50"; value 5 at
                // hint 11 gives "0.005".
                digitsToBuf = buf.length;

                /* Write decimal digits backwards */
                
                decimalPlaces *= -1;  
                do
                {
                    // rem first holds value / 10. The shifts below form rem * 10, leaving the last
                    // digit.
                    int rem = (int) (value * .1);
                    
                    /* remainder of value divided by 10 */
                    
                    rem = value - ((rem << 3) + (rem << 1));
                    value = (int) (value * .1);
                    digitsToBuf -= 1;
                    buf[digitsToBuf] = RwfUtil.digits[Math.abs(rem)];
                }
                while (value != 0);

                /* Write decimal digits forwards */

                int digitsInBuf = buf.length - digitsToBuf;
                int ptr = digitsToBuf;
                if (decimalPlaces >= digitsInBuf) {

                    /* Want to force in a "0." */

                    sbuf.append ('0');
                    sbuf.append ('.');
                } 
                else {
                    // Copy the digits before the point, leaving decimalPlaces digits for after it.
                    while (decimalPlaces < digitsInBuf--) {
                        sbuf.append (buf[ptr++]);
                    }
                    sbuf.append('.');
                    digitsInBuf++;              /* Adjust for the '.' */
                }

                /* Write 0s for values < 1 */

                if (decimalPlaces > digitsInBuf) {
                    for (; decimalPlaces-- > digitsInBuf; ) {
                        sbuf.append('0');
                    }
                }

                while (digitsInBuf-- > 0) {
                    sbuf.append( buf[ptr++] );
                }

            }
            resp = sbuf.toString();
        } /* else */
    
        return resp;
    }
    
    /**
     *  Sets the OMMReal to the specified double value for the given hint
     *  with the scaling factor set accordingly.
     * 
     *  @param value The double value to set OMMReal to
     *  @param hint The magnitute hint to apply to value
     *  @param real The real to set
     **/
    
    public static void setDoubleOnReal32(double value, byte hint, RwfReal64 real)
    {
        real._blank = false;

        // Hints 31, 32 and anything above 35 are rejected with OUT_OF_RANGE_HINT.
        if ((hint > 35) || (hint == 32)
            || (hint == 31))
        {
            Object args[] = { hint + "(" + RwfUtil.realHintToString(hint) + ")" };
            throw new OMMException( OMMKeys.OUT_OF_RANGE_HINT.format(args) );
        }
        
        // Special values ignore the given hint and take hints 35, 33 or 34 with value 0.
        if (value == Double.NaN || Double.isNaN(value) )
        {
            real._value = 0;
            real._hint = 35;
        }
        else if (value == Double.POSITIVE_INFINITY )
        {
            real._value = 0;
            real._hint = 33;
        }
        else if (value == Double.NEGATIVE_INFINITY )
        {
            real._value = 0;
            real._hint = 34;
        }
        else 
        {
            real._hint = hint;
            double temp2 = value;
            /* Actually set the value - make sure everything fits */
            temp2 *= RwfUtil.ExpToHint[hint];
            // The range is checked on the scaled double before the cast, since casting an
            // out-of-range double to int clamps rather than fails. The cast truncates toward zero.
            if ((temp2 > Integer.MAX_VALUE) || (temp2 < Integer.MIN_VALUE)) {
                Object args[] = { formatForMessage(value), hint + "(" + RwfUtil.realHintToString(hint) + ")" };
                throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT_HINT.format(args) );
            }
            real._value = (int) temp2;
        }
    }
    
    /**
     *  Sets the OMMReal to the specified float value for the given hint
     *  with the scaling factor set accordingly.
     * 
     *  @param value The float value to set OMMReal to
     *  @param hint The magnitute hint to apply to the value
     *  @param real The real to set
     **/
    
    public static void setFloatOnReal32(float value, byte hint, RwfReal64 real)
    {
        real._blank = false;

        if ((hint > 35) || (hint == 32)
            || (hint == 31))
        {
            Object args[] = { hint + "(" + RwfUtil.realHintToString(hint) + ")" };
            throw new OMMException( OMMKeys.OUT_OF_RANGE_HINT.format(args) );
        }        
        
        if (value == Float.NaN || Float.isNaN(value))
        {
            real._value = 0;
            real._hint = 35;
        }
        else if ( value == Float.POSITIVE_INFINITY )
        {
            real._value = 0;
            real._hint = 33;          
        }
        else if ( value == Float.NEGATIVE_INFINITY )
        {
            real._value = 0;
            real._hint = 34;
        }
        else {
            real._hint = hint;
            // Same rules as setDoubleOnReal32; the float is widened to double before scaling.
            double temp2 = value;
            /* Actually set the value - make sure everything fits */
            temp2 *= RwfUtil.ExpToHint[hint];
            if ( (temp2 > Integer.MAX_VALUE) || (temp2 < Integer.MIN_VALUE) ) {
                Object args[] = { formatForMessage(value), hint + "(" + RwfUtil.realHintToString(hint) + ")" };
                throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT_HINT.format(args) );
            }
                
            real._value = (int) temp2;
        }    
    }
    
    /**
     * Returns the OMMReal data as a double type
     *       
     * @return Data value as a double. 
     **/
    
    public static double toDoubleOnReal32( RwfReal64 real )
    {
        double resp;
 
        // A blank real reads as 0.0.
        if (real._blank)
        {
            resp = 0.0f;
            return resp;
        }
        else if ( real._hint >= 33 && real._hint <= 35 )
        {
            switch (real._hint)
            {
                case 33: resp = Double.POSITIVE_INFINITY; break;
                case 34: resp = Double.NEGATIVE_INFINITY; break;
                default: resp = Double.NaN; break;
            }
            return resp;
        }
        resp = real._value * RwfUtil.ExpFromHint[ real._hint ];
        return resp;
    }

    /**
     * Sets the OMMReal to the specified float value with the appropriate exponent derived from
     * the value of this float.
     * 
     * @param value The data to set the OMMReal to
     **/
    
    public static void setFloatOnReal32(float value, RwfReal64 real)
    {
        real._blank = false;
        double dValue = value;
        // Float.toString gives the shortest decimal form, so 0.1f has scale 1 and 0.25 scale 2. A
        // negative scale from exponent form is raised to 0.
        BigDecimal bigValue = new BigDecimal( Float.toString( value ) );
        if ( bigValue.scale() < 0 ) bigValue = bigValue.setScale( 0 );
               
        int bigValueScale = bigValue.scale();
        if ( bigValueScale > 14 || 
             bigValueScale < -7 ||
             bigValue.unscaledValue().bitLength() > 31) {
             Object args[] = { new Double( dValue ).toString(), "setFloat32(float)" };
             throw new OMMException(OMMKeys.DECIMAL_PLACES_OUT_OF_RANGE_ACTION.format( args ) );
        }
        
        real._hint = (byte)( 14 - bigValueScale );
        // intValue keeps only the low 32 bits of the unscaled value.
        real._value = bigValue.unscaledValue().intValue();
    }
    
    /**
     *  Sets the OMMReal to the specified long value for the given hint
     *  with the scaling factor set accordingly.
     *  
     *  @param value The long value to set OMMReal to
     *  @param hint The magnitute hint to apply to the value
     **/
    
    public static void setLongOnReal32(long value, byte hint, RwfReal64 real )
    {
        // Same hint rules as setDoubleOnReal32.
        if ((hint > 35) || (hint == 32)
            || (hint == 31))
        {
            Object args[] = { hint + "(" + RwfUtil.realHintToString(hint) + ")" };
            throw new OMMException( OMMKeys.OUT_OF_RANGE_HINT.format(args) );
        }
      
        real._blank = false;
        real._hint = hint;
        double temp2 = value * RwfUtil.ExpToHint[hint];
        if ((temp2 > Integer.MAX_VALUE) || (temp2 < Integer.MIN_VALUE)) {
            Object args[] = { Long.toString(value), hint + "(" + RwfUtil.realHintToString(hint) + ")" };
            throw new OMMException( OMMKeys.OUT_OF_RANGE_INPUT_HINT.format(args) );
        }
        real._value = (int) temp2;      
    }
    
    /**
     * Sets the OMMInt to a specified signed long value.
     * BigDecimal values are restricted to be in the range Integer.MIN_VALUE to
     * Integer.MAX_VALUE. Otherwise an OMMException is thrown.
     * 
     * @param value The size-restricted signed long to set OMMInt to
     **/
    public static void setBigDecimalOnInt32( BigDecimal value, RwfInt64 number )
    {
        // longValue drops any fraction (1.9 gives 1) and keeps only the low 64 bits. The last
        // comparison rejects large values whose low bits would otherwise fall in range.
        if ((value.longValue() >= Integer.MIN_VALUE) && 
            (value.longValue() <= Integer.MAX_VALUE) &&
            (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_DECIMAL)) < 0 &&
            (value.toBigInteger().bitLength() < 64)) {
            number._blank = false;
            number._longValue = (int)value.longValue();
        }
        else {
            Object args[] = {
                        "BigDecimal", 
                        value, 
                        new Integer(Integer.MIN_VALUE),
                        new Integer(Integer.MAX_VALUE) 
                    };
            
            throw new OMMException( OMMKeys.OUT_OF_RANGE.format( args ) );
        }
    }
    
    /**
     * Sets the OMMUInt to a specified unsigned long value.  
     * BigDecimal values are restricted to be in the range 0 to
     * 4294967295. Otherwise an OMMException is thrown.
     * 
     * @param value The size-restricted unsigned long to set OMMUInt to
     **/ 
    public static void setBigDecimalOnUInt32( BigDecimal value, RwfUInt64 number ) 
    {
        // 0 to 4294967295, held in the long field. Fraction and high bits are handled as in the
        // signed case.
        if ((value.longValue() >= 0L) && 
            (value.longValue() <= 4294967295L) &&
            (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_DECIMAL)) < 0 ) {
            number._blank = false;
            number._longValue = value.longValue();
        }
        else {
            Object args[] = {
                        "BigDecimal", 
                        value, 
                        new Integer(0),
                        new Long(4294967295L) 
                    };
            
            throw new OMMException( OMMKeys.OUT_OF_RANGE.format( args ) );
        }   
    }

    /**
     * Sets the OMMReal to a specified value.  
     * BigDecimal values are restricted to be in the range Integer.MIN_VALUE to
     * Integer.MAX_VALUE and the scale is restricted to at most 14. 
     * Otherwise an OMMException is thrown.
     * 
     * @param value The BigDecimal to set OMMReal to
     **/ 
    public static void setBigDecimalOnReal32( BigDecimal value, RwfReal64 number )
    {
        int  bigValueScale = value.scale();
        BigInteger bigIntValue = value.unscaledValue();
        long longValue = bigIntValue.longValue();
        // The unscaled digits must fit an int, and the scale becomes the hint. 12.50 is unscaled
        // 1250, scale 2, hint 12. 1.2E+3 is unscaled 12, scale -2, hint 16.
        if ((longValue >= Integer.MIN_VALUE) && 
                (longValue <= Integer.MAX_VALUE) &&
                (bigIntValue.bitLength() < 64) &&
                (longValue > 0 || 
                 bigIntValue.compareTo(RwfUtil.INTEGER_MAX_VALUE_AS_BIG_INTEGER) <= 0)) {
                // A scale above 14 would give a negative hint.
                if ( bigValueScale <= 14 && bigValueScale >= -_MAX_TRAIL_ZEROES ) {
                    number._blank = false;
                    number._value = (int)longValue; 
                    number._hint = (byte)(bigValueScale * (-1) + 14);
                }  
                else {
                    Object args[] = {
                            new Long( bigIntValue.longValue() ), 
                            new Integer( bigValueScale ),
                            new Integer( 14 ) 
                        };
                    throw new OMMException( OMMKeys.SCALE_OUT_OF_RANGE.format(args) ); 
                }
            }
        else {
            Object args[] = {
                    new Long( bigIntValue.longValue() ),
                    new Integer( bigValueScale ),
                    new Integer( Integer.MIN_VALUE ),
                    new Integer( Integer.MAX_VALUE ) 
            };
            throw new OMMException( OMMKeys.UNSCALED_VALUE_OUT_OF_RANGE.format(args) );  
        }  
    }
    
    /**
     * Sets the OMMInt to a specified signed long value.
     * BigInteger values are restricted to be in the range Integer.MIN_VALUE to
     * Integer.MAX_VALUE. Otherwise an OMMException is thrown.
     * 
     * @param value The size-restricted signed long to set OMMInt to
     **/
    public static void setBigIntegerOnInt32( BigInteger value, RwfInt64 number ) 
    {
        // longValue keeps only the low 64 bits, hence the comparison against the unsigned 64-bit
        // maximum.
        if ((value.longValue() >= Integer.MIN_VALUE) && 
            (value.longValue() <= Integer.MAX_VALUE) &&
                (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER)) < 0) {
            number._blank = false;
            number._longValue = value.intValue();
        }
        else {
            Object args[] = {
                    "BigInteger", 
                    value, 
                    new Integer(Integer.MIN_VALUE), 
                    new Integer(Integer.MAX_VALUE) 
                };
            throw new OMMException( OMMKeys.OUT_OF_RANGE.format( args ) );
        }
    }
    
    /**
     * Sets the OMMUInt to a specified unsigned long value.
     * BigInteger values are restricted to be in the range 0 to
     * 4294967295. Otherwise an OMMException is thrown.
     * 
     * @param value The size-restricted unsigned long to set OMMUInt to
     **/
    public static void setBigIntegerOnUInt32( BigInteger value, RwfUInt64 number ) 
    {
        // Same low-64-bit guard as the signed case; the range is 0 to 4294967295.
        if ((value.longValue() >= 0L) && 
            (value.longValue() <= 4294967295L) &&
                (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER)) < 0) {
            number._blank = false;
            number._longValue = value.longValue();
        }
        else {
            Object args[] = {
                    "BigInteger", 
                    value, 
                    new Integer(0), 
                new Long(4294967295L)
            };
            throw new OMMException( OMMKeys.OUT_OF_RANGE.format( args ) );
        }
    }
    
    /**
     * Sets the OMMReal to a specified BigInteger value.  
     * BigInteger values are restricted to be in the range Integer.MIN_VALUE 
     * to Integer.MAX_VALUE.
     * Otherwise an OMMException is thrown.
     * 
     * @param value The size-restricted BigInteger to set OMMReal to
     **/ 
    public static void setBigIntegerOnReal32( BigInteger value, RwfReal64 number )
    {
        // Range checks match setBigIntegerOnInt32 before storing through setInt.
        if ((value.longValue() >= Integer.MIN_VALUE) && 
            (value.longValue() <= Integer.MAX_VALUE) &&
            (value.compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER)) < 0) {
                 number.setInt( (int) value.longValue() );
            }
        else {
            Object args[] = {
                    "BigInteger", 
                    value, 
                    new Integer(Integer.MIN_VALUE), 
                    new Integer(Integer.MAX_VALUE) 
            };
            throw new OMMException( OMMKeys.OUT_OF_RANGE.format( args ) );
        }
    }
}
