package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.internal.session.ClientSessionHandle;
import com.selnono.rfa.omm.OMMMsg;

/**
* An OMMClientSessionItemIntSpec object represents an interest for an item
* associated to a client session. 
*/
public class OMMClientSessionItemIntSpec implements InterestSpec
{
	/**
	* Returns the type of this interest specification.
	*/
	public int getInterestSpecType()
	{
		// Type code 130 identifies client session item interests.
		return 130;
	}

	/**
	* Assigns the OMM message for this interest.
	*
	* @param msg The OMM message for this interest.
	* @see com.selnono.rfa.omm.OMMMsg
	*/
   public void setMsg (OMMMsg msg)
	{
		_msg = msg;
	}

	/**
	* Retrieve current OMMMsg assigned to this interest.
	* @return OMMMsg object assigned to this client session interest. 
	* @see com.selnono.rfa.omm.OMMMsg
	*/
	public OMMMsg getMsg()
	{
		return _msg;
	}
	
	/**
	* Sets the ClientSessionHandle that defines the client session for which
	* the interest is expressed.
	* @param handle The ClientSessionHandle to which this object will be assigned. 
	* @see com.selnono.rfa.session.omm.OMMActiveClientSessionEvent
	* @see com.selnono.rfa.session.omm.OMMInactiveClientSessionEvent
	* @see com.selnono.rfa.common.Handle
	*/
	public void setClientSessionHandle (Handle handle)
	{
		// Although the field is typed Handle, the cast still throws ClassCastException for
		// anything but a ClientSessionHandle or null.
		_csHandle = (ClientSessionHandle)handle;
	}

	/**
	* Retrieve the ClientSessionHandle associated to Client Session Item.
	* @return - The ClientSessionHandle associated to this interest.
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
		OMMClientSessionItemIntSpec my = new OMMClientSessionItemIntSpec();

		// The message and handle are shared, so changes made to the message through either spec
		// show in both.
		my._msg = _msg;
		my._csHandle = _csHandle;

		return my;
	}

	private OMMMsg _msg;
	/**
	 * Package-private and typed Handle, but the setter only stores ClientSessionHandle values.
	 */
	Handle _csHandle;
}
