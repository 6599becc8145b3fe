package com.selnono.ts1;

/**
 * One value of a sample: the value of one fact (fid) at the sample's date.
 * <p>
 * A valid point holds a scaled value (getValue, getExponent, getDivisor) that toDouble gives as a
 * double; a point that is not valid holds the text of why it has no value (getText).
 */
public interface TS1Point {

	/**
	 * the fid of the fact this point belongs to.
	 */
	public short getFieldId();

	/**
	 * the type of the value: 0 an integer, 1 a decimal value, any other a text.
	 */
	public int getDataType();

	/**
	 * the unscaled value.
	 */
	public long getValue();

	/**
	 * the power of ten the unscaled value is multiplied by.
	 */
	public byte getExponent();

	/**
	 * the divisor the unscaled value is divided by.
	 */
	public short getDivisor();

	/**
	 * the text of a point without a value.
	 */
	public String getText();

	public double toDouble();

	public int toInt();

	/**
	 * true if the point holds a value.
	 */
	public boolean isValid();
}
