package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.omm.OMMMsg;

/**
 * OMMHandleItemCmd defines a submitted command carrying an OMMMsg
 * for the item represented by a Handle.
 *
 * @see com.selnono.rfa.common.Handle
 * @see com.selnono.rfa.session.omm.OMMCmd
 */
public class OMMHandleItemCmd implements OMMCmd
{
    /**
     * Assign the Handle object that represent the interest to which this command applies.
     * @param handle The registration to which this object will be assigned.
     */
    public void setHandle(Handle handle)
    {
        // Not validated, so a null handle is stored as given.
        _handle = handle;
    }

    /**
     * Retrieve the Handle to which the data contained by this object
     * is applied.
     * @return The registration Handle to which this object is assigned.
     */
    public Handle getHandle()
    {
        return(_handle);
    }


	/**
     * Assigns an OMMMsg as data to be sent to the position
     * represented by the Handle.
     * @param msg The data Payload that will be delivered by this object.
	 * @see com.selnono.rfa.omm.OMMMsg
     */
	public void setMsg (OMMMsg msg)
	{
		// Not validated, so a null message is stored as given.
		_msg = msg;
	}

 	/**
     * Returns the type of this command.
     * @return OMM_HANDLE_ITEM_CMD.
     */
    @Override
	public int getCmdType()
	{
        // Always 3. This class has no other command type.
        return OMM_HANDLE_ITEM_CMD;
	}

	/**
     * Retrieve the data Payload being assign to this object.
     * @return The data Payload assigned to this object.
     */
	public OMMMsg getMsg()
	{
		return _msg;
	}    

    /**
     * Both fields are null until set.
     */
    private Handle    _handle;
	private OMMMsg _msg;
}
