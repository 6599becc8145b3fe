package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.InterestSpec;

/**
 * An OMMErrorIntSpec object represents an interest in error events.
 * <p>
 * The OMMErrorIntSpec has no attributes.
 */
public class OMMErrorIntSpec implements InterestSpec
{
	/**
     * Returns the type of this interest specification.
	 * @see com.selnono.rfa.session.omm.OMMErrorIntSpec
	 */
	public int getInterestSpecType()
	{
		return 124;
	}

	/** 
     * Creates and returns a copy of this object.
     * @return A complete copy of this object.
     */
	public Object clone()
	{
		// There is no state, so a new instance is a full copy.
		return new OMMErrorIntSpec();
	}
}
