package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.omm.OMMMsg;

/**
 * A <em>OMMItemIntSpec</em> object represents an
 * interest for an item as specified by the OMMMsg provided.
 */
public class OMMItemIntSpec implements InterestSpec
{
	/**
     * Returns the type of this interest specification.
	 * @see com.selnono.rfa.session.omm.OMMItemIntSpec
	 */
	public int getInterestSpecType()
	{
		// Type code 125 identifies item interests.
		return 125;
	}

	/**
     * Allows to specify the message representing the item interest.
     * @param msg OMMMsg object.
     * @see com.selnono.rfa.omm.OMMMsg
     */
	public void setMsg (OMMMsg msg)
	{
		_msg = msg;
	}

	/**
     * Retrieve current OMMMsg assigned to this interest.
     * @return OMMMsg object assigned to this interest.
     * @see com.selnono.rfa.omm.OMMMsg
     */
	public OMMMsg getMsg()
	{
		return _msg;
	}

	/**
     * Creates and returns a copy of this object.
     * The OMMMsg is shared with the copy, not cloned.
     * @return A copy of this object.
     */
	public Object clone()
	{
		OMMItemIntSpec my = new OMMItemIntSpec();
		// Because the message is shared, setMsg on either spec afterwards affects only that spec.
		// Changes made inside the message affect both.
		my._msg = _msg;
		return my;
	}

	/**
	 * Null until setMsg is called.
	 */
	private OMMMsg _msg;
}
