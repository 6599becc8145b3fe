package com.selnono.rfa.example.utility;

/**
 * Turns a float into the whole-number mantissa of an OMM real value.
 */
public class Rounding
{
	/**
	 * Returns value scaled by the exponent of the hint and rounded to the nearest whole number.
	 * The hint is the exponent plus 14, as in OMMNumeric: 398.15f with hint 12 (exponent -2) gives
	 * 39815.
	 */
	public static int roundFloat2Int(float value, int hint)
	{
		return (int)Math.round(value * Math.pow(10, 14 - hint));
	}
}
