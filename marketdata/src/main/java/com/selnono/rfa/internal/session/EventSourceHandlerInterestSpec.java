/*
 * Interest spec whose four flags, all false until set, record which kinds of session interest an
 * event source handler asks for; its type number is fixed and clone copies the flags.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.InterestSpec;

public class EventSourceHandlerInterestSpec
	implements InterestSpec
{
	protected boolean _licenseInterest;
	protected boolean _entlInterest;
	protected boolean _connInterest;
	protected boolean _svcInterest;

	public int getInterestSpecType()
	{
		// interest type of event source handler specs
		return 200;
	}

	public Object clone()
	{
		try
		{
			// Object.clone copies every field, the four flags included; null is returned only if
			// CloneNotSupportedException is thrown.
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			return null;
		}
	}

	public void setLicensingInterest(boolean val)
	{
		_licenseInterest = val;
	}

	public boolean getLicensingInterest()
	{
		return _licenseInterest;
	}

	public void setEntitlementsInterest(boolean val)
	{
		_entlInterest = val;
	}

	public boolean getEntitlementsInterest()
	{
		return _entlInterest;
	}

	public void setConnectionInterest(boolean val)
	{
		_connInterest = val;
	}

	public boolean getConnectionInterest()
	{
		return _connInterest;
	}

	public void setMarketDataSvcInterest(boolean val)
	{
		_svcInterest = val;
	}

	public boolean getMarketDataSvcInterest()
	{
		return _svcInterest;
	}
}
