package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.InterestSpec;

/**
 * An OMMConnectionIntSpec object represents an interest in
 * connection events.
 *
 * @see com.selnono.rfa.session.omm.OMMConnectionEvent
 */
public class OMMConnectionIntSpec implements InterestSpec
{
	/**
     * Returns the type of this interest specification.
	 * @see com.selnono.rfa.session.omm.OMMConnectionIntSpec
	 */
	public int getInterestSpecType()
	{
		// Type code 129 identifies connection event interests.
		return 129;
	}

	/** 
     * Creates and returns a copy of this object.
     * @return A complete copy of this object.
     */
	public Object clone()
	{
		// There is no state, so a fresh instance is a full copy.
		return new OMMConnectionIntSpec();
	}
}
