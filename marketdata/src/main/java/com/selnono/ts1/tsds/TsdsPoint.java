package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Constants;
import com.selnono.ts1.TS1Point;

import java.text.DecimalFormat;

/**
 * TS repository implementation of point
 * <p>
 * data in the point can be accessed as a double value or a point value (scaled value)
 * <p>@see Point_data
 * @see TsdsSample
 */
public final class TsdsPoint implements TS1Point {
	Point_data 	data = new Point_data();
	short 		id;
	byte		qual;
	boolean 	isNull;
	int 		data_type;
	
	/**
	 * the fid/exch/calc index
	 * 
	 * @return fid
	 */
	@Override
	public short getFieldId() {
		return id;
	}

	/**
	 * the fid/exch/calc index.
	 * <p>
	 * shortcut to getFieldId()
	 */
	public short id() {
		return getFieldId();
	}

	/**
	 * the type of information contained in the point.
	 * 
	 * @return type
	 */
	@Override
	public int getDataType() {
		return data_type;
	}
	
	/**
	 * the type of information contained in the point.
	 * <p>
	 * shortcut to getDataType()
	 */
	public int dataType() {
		return getDataType();
	}
	
	/**
	 * gets value as a long.
	 *
	 * @return the value as a long.
	 */
	@Override
	public long getValue() {
		return data.val;
	}

	
	/**
	 * gets exponent of long value.
	 *
	 * @return exponent 
	 */
	@Override
	public byte getExponent() {
		return data.exp;
	}
		
	/**
	 * gets the divisor of the value.
	 *
	 * @return divisor
	 */
	@Override
	public short getDivisor() {
		return  data.div;
	}
	
	@Override
	public String getText() {
		// The text index is d_val negated and truncated: -3.0 gives 3 and -2.5 gives 2. Any
		// positive value or one below -9 maps to 9.
		int index =(int) -data.d_val;
		if ( index < 0 || index > 9 ) {
			index = 9;
		}
		return TS1Constants.NullText[index];
	}

	public String text() {
		return getText();
	}
	

	//accessors for values of the point
	@Override
	public double toDouble() {
		return data.d_val;
	}

	@Override
	public int toInt() {
		// Truncates toward zero. Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE,
		// and NaN gives 0.
		return (int)data.d_val;
	}
	
	/**
	 * true if the point holds a value.
	 */
	@Override
	public boolean isValid() {
		return !isNull;
	}

	/**
	 * true if the point holds a value.
	 * <p>
	 * shortcut to isValid()
	 */
	public boolean valid() {
		return isValid();
	}

	/**
	 * the representation of the value in a string.
	 */
	@Override
	public String toString() {
		String ret;
		// Type 1 prints at most five decimals with the locale's grouping, so 1234.567891 prints as
		// "1,234.56789" in an English locale. Type 0 prints the truncated int, and any other type
		// prints its text.
		if ( data_type == 1 ) {
			DecimalFormat df = new DecimalFormat();
	  		df.setMaximumFractionDigits( 5);
	  		ret = df.format( toDouble() );
		}
		else if ( data_type == 0 ) {
			ret = Integer.toString(toInt());
		}
		else {
			ret = getText();
		}
		return ret;
	}


}
