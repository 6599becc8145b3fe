/*
 * Declares the setters through which an OMMNumeric value is filled from a string, a primitive or a
 * big number. The type also extends RwfPoolableInt, so the same setters serve the pooled numeric
 * values.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMNumeric;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Internal view of OMMNumeric that adds the setters the decoder and the pooled numeric types use.
 */
public interface OMMNumericInt extends OMMNumeric, RwfPoolableInt
{
    public void setString(String value);
    public void setDouble(double value);
    /**
     * The overloads that take a byte receive a hint along with the value.
     */
    public void setDouble(double value, byte hint);
    public void setFloat(float value);
    public void setFloat(float value, byte hint);
    public void setLong(long value);
    public void setLong(long value, byte hint);
    /**
     * These take the same value and hint pair as the byte overloads, under their own names.
     */
    public void setLongValueHint(long value, byte hint);
    public void setInt(int value);
    public void setInt(int value, byte hint);
    public void setIntValueHint(int value, byte hint);
    public void setBigDecimal(BigDecimal value);
    public void setBigInteger(BigInteger value);
}
