package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.session.omm.OMMItemCmd;

/**
 * An OMMItemCmd that carries the request message it belongs to.
 */
public class OMMItemCmdInternal extends OMMItemCmd
{
	/**
	 * Stays null until setCarrierMsg is called.
	 */
	RequestMessage _carrierMessage;

	protected void setCarrierMsg(RequestMessage carrierMessage)
	{
		_carrierMessage = carrierMessage;
	}

	public RequestMessage getCarrierMsg()
	{
		return _carrierMessage;
	}
}
