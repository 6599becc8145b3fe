package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.internal.session.ClientSessionHandle;

/**
 * A <em>OMMClientSessionIntSpec</em> object represents an interest in 
 * <em>OMMActiveClientSessionEvent</em> and <em>OMMInactiveClientSessionEvent</em>
 * associated to a client session. 
 */
public class OMMClientSessionIntSpec implements InterestSpec
{
	/**
    * Returns the type of this interest specification.
	* @see com.selnono.rfa.session.omm.OMMClientSessionIntSpec
	*/
	public int getInterestSpecType()
	{
		// Type code 127 identifies client session interests.
		return 127;
	}

	/**
    * Sets the ClientSessionHandle that defines the client session for which
    * the interest is expressed.
    * @param handle - The client session Handle.
    * @see com.selnono.rfa.session.omm.OMMActiveClientSessionEvent
    * @see com.selnono.rfa.session.omm.OMMInactiveClientSessionEvent
    * @see com.selnono.rfa.common.Handle
    */
	public void setClientSessionHandle (Handle handle)
	{
		// The cast accepts only a ClientSessionHandle or null. Any other Handle throws
		// ClassCastException and leaves the field unchanged.
		_csHandle = (ClientSessionHandle)handle;
	}

	/**
    * Retrieve the ClientSessionHandle that defines the client session for which
    * the interest is expressed.
    * @return - The ClientSessionHandle associated to the <em>OMMClientSessionIntSpec</em>
    * @see com.selnono.rfa.session.omm.OMMActiveClientSessionEvent
    * @see com.selnono.rfa.session.omm.OMMInactiveClientSessionEvent
    * @see com.selnono.rfa.common.Handle
    */
	public Handle getClientSessionHandle()
	{
		return _csHandle;
	}    

	/**
    * Creates and returns a copy of this object.
    *
    * @return A complete copy of this object.
    */
	public Object clone()
	{
	    OMMClientSessionIntSpec my = new OMMClientSessionIntSpec();

		// The handle reference is shared with the copy, not duplicated.
		my._csHandle = _csHandle;

	    return my;
	}

	/**
	 * Package-private, so classes in this package can read the handle without the getter.
	 */
	ClientSessionHandle _csHandle;
}
