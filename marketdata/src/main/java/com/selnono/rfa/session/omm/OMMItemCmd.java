package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Token;
import com.selnono.rfa.omm.OMMMsg;

/**
 * OMMItemCmd defines a command submitted by a provider, carrying an OMMMsg
 * for the item stream identified by a Token.
 *
 * @see com.selnono.rfa.session.omm.OMMProvider#generateToken
 * @see com.selnono.rfa.session.omm.OMMCmd
 */
public class OMMItemCmd implements OMMCmd
{
    /**
     * Assign the Token of the item stream to which this command applies.
     * @param token The Token of the item stream.
     */
    public void setToken(Token token)
    {
        _token = token;
    }

    /**
     * Retrieve the Token of the item stream to which this command applies.
     * @return The Token of the item stream.
     */
    public Token getToken()
    {
        return _token;
    }

	/**
     * Assigns an OMMMsg as data to be sent on the item stream.
     * @param msg The data Payload that will be delivered by this object.
	 * @see com.selnono.rfa.omm.OMMMsg
     */
	public void setMsg (OMMMsg msg)
	{
		_msg = msg;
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
     * Returns the type of this command.
     * @return OMM_SOLICITED_ITEM_CMD.
     */
    @Override
	public int getCmdType()
	{
        return OMM_SOLICITED_ITEM_CMD;
	}

    /**
     * Both fields are null until set.
     */
    private Token  _token;
	private OMMMsg _msg;
}
