package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Handle;

/**
 * OMMInactiveClientSessionCmd defines a command that refuses or closes the
 * client session represented by a Handle.
 *
 * @see com.selnono.rfa.session.omm.OMMActiveClientSessionEvent
 * @see com.selnono.rfa.session.omm.OMMCmd
 */
public class OMMInactiveClientSessionCmd implements OMMCmd
{
    /**
     * Assign the Handle of the client session to which this command applies.
     * @param handle The client session Handle.
     */
    public void setClientSessionHandle(Handle handle)
    {
        _clientSessionHandle = handle;
    }

    /**
     * Retrieve the Handle of the client session to which this command applies.
     * @return The client session Handle.
     */
    public Handle getClientSessionHandle()
    {
        return _clientSessionHandle;
    }

 	/**
     * Returns the type of this command.
     * @return OMM_INACTIVE_CLIENT_SESSION_CMD.
     */
    @Override
	public int getCmdType()
	{
        return OMM_INACTIVE_CLIENT_SESSION_CMD;
	}

    /**
     * Null until set.
     */
    private Handle _clientSessionHandle;
}
