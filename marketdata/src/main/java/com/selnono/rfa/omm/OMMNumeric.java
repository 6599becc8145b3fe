package com.selnono.rfa.omm;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The OMMNumeric represents the OMM Numeric type for encoding and decoding
 * numbers of varying precision and magnitude.
 * <p>
 * A Numeric consists of two bit-fields, Hint and Value. A Hint value is
 * either an exponent or a fixed divisor. The Numeric Value is encoded as a
 * whole number.
 * <p>
 */
public interface OMMNumeric extends Comparable<Object>, OMMData
{
    /** The largest value of an UInt32 as a long. */
    static public long MAX_UINT32_VALUE = 4294967295L;
    
    /** The largest unsigned 64-bit integer value in a BigInteger format. */
    static public BigInteger MAX_UINT64_VALUE_AS_BIG_INTEGER =
            new BigInteger( 1, new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF} );

    /** The largest unsigned 64-bit integer value in a BigDecimal format. */
    static public BigDecimal MAX_UINT64_VALUE_AS_BIG_DECIMAL =
            new BigDecimal(MAX_UINT64_VALUE_AS_BIG_INTEGER);
    
    /** The largest value of an unsigned integer in a BigInteger format. */
    static public BigInteger MAX_UINT_VALUE_AS_BIG_INTEGER = MAX_UINT64_VALUE_AS_BIG_INTEGER;
    
    /** The largest value of an unsigned integer in a BigDecimal format. */
    static public BigDecimal MAX_UINT_VALUE_AS_BIG_DECIMAL = MAX_UINT64_VALUE_AS_BIG_DECIMAL;
    
    /** Exponent hints. */
    byte EXPONENT_NEG14 = 0x00;
    /**
     * An exponent hint equals the exponent plus 14, so EXPONENT_0 is 0x0E and EXPONENT_POS7 the
     * highest at 0x15. The value 12345 with EXPONENT_NEG2 (0x0C) reads as 123.45.
     */
    byte EXPONENT_NEG13 = 0x01;
    byte EXPONENT_NEG12 = 0x02;
    byte EXPONENT_NEG11 = 0x03;
    byte EXPONENT_NEG10 = 0x04;
    byte EXPONENT_NEG9  = 0x05;
    byte EXPONENT_NEG8  = 0x06;
    byte EXPONENT_NEG7  = 0x07;
    byte EXPONENT_NEG6  = 0x08;
    byte EXPONENT_NEG5  = 0x09;
    byte EXPONENT_NEG4  = 0x0A;
    byte EXPONENT_NEG3  = 0x0B;
    byte EXPONENT_NEG2  = 0x0C;
    byte EXPONENT_NEG1  = 0x0D;
    byte EXPONENT_0     = 0x0E;
    byte EXPONENT_POS1  = 0x0F;
    byte EXPONENT_POS2  = 0x10;
    byte EXPONENT_POS3  = 0x11;
    byte EXPONENT_POS4  = 0x12;
    byte EXPONENT_POS5  = 0x13;
    byte EXPONENT_POS6  = 0x14;
    byte EXPONENT_POS7  = 0x15;

    /** Divisor hints. */
    byte DIVISOR_1      = 0x16;
    /**
     * Divisor hints continue right after the exponents: divisor = 2^(hint - 0x16). DIVISOR_8 is
     * 0x16 + 3 = 0x19, and the value 5 with DIVISOR_4 reads as 1.25.
     */
    byte DIVISOR_2      = 0x17;
    byte DIVISOR_4      = 0x18;
    byte DIVISOR_8      = 0x19;
    byte DIVISOR_16     = 0x1A;
    byte DIVISOR_32     = 0x1B;
    byte DIVISOR_64     = 0x1C;
    byte DIVISOR_128    = 0x1D;
    byte DIVISOR_256    = 0x1E;

    /** The largest hint value. */
    byte MAX_HINT       = 0x1E;

    /** Special hint values. */
    byte BLANK_REAL     = 0x20;
    /**
     * The special values start above MAX_HINT (0x1E), leaving 0x1F unassigned. A hint above
     * MAX_HINT is one of these or no defined hint at all.
     */
    byte INFINITY       = 0x21;
    byte NEG_INFINITY   = 0x22;
    byte NOT_A_NUMBER   = 0x23;

    /** Generates a printable string representation of this object.
     *
     * @return a printable representation of the contained value.
     */
    public String toString();
    
    /**
     * The getLongValue method returns an OMMNumeric value as an (unscaled) long.
     * @return an (unscaled) long representation of this numeric.
     */
    public long getLongValue();
    
    /**
     * The <code>getIntValue</code> method returns an OMMNumeric value as an
     * (unscaled) int.
     * 
     * @return an (unscaled) integer representation of this numeric.
     */
    public int getIntValue();
    
    /**
     * Returns the Hint of this OMMNumeric.
     * 
     * @return The Hint of this OMMNumeric.  
     */
    public byte getHint();
    
    /**
     * Returns a String representation of the Hint.
     *
     * @return String version of this Hint.
     */
    public String hintString();

    /**
     * Used to convert an OMMNumeric to a floating point value according to the hint.
     *
     * @return float value as modified by the hint.
     */
    public float toFloat();

    /**
     * Used to convert an OMMNumeric to a double value according to the hint.
     *
     * @return double value as modified by the hint.
     */
    public double toDouble();
    
    /**
     * Used to convert an OMMNumeric to a long value according to the hint.
     *
     * @return long value as modified by the hint.
     */
    public long toLong();
    
    /**
     * Used to convert an OMMNumeric to an integer value according to the hint.
     *
     * @return int value as modified by the hint.
     */
    public int toInt();

    /**
     * Used to convert an OMMNumeric to a BigDecimal value according to the hint.
     *
     * @return BigDecimal value as modified by the hint.
     */
    public BigDecimal toBigDecimal();

    /**
     * Used to convert an OMMNumeric to a BigInteger value according to the hint.
     *
     * @return BigInteger value as modified by the hint.
     */
    public BigInteger toBigInteger();

    /**
     * This method will compare an OMMNumeric to another object
     * 
     * @param obj Object to use for comparison
     * 
     * @return int result of the comparison.
     */
    public int compareTo(Object obj);

    /**
     * This method compares the current object.
     * 
     * @param obj Object to use for comparison
     * 
     * @return true if objects are equal otherwise false
     */
    public boolean equals(Object obj);
}
