/*
 * A three-valued connection setting; each constant carries a fixed integer that getConnectStatus()
 * returns.
 */
package com.selnono.rfa.internal.common;

public enum MultipleConnectionFlag
{
    NO_CONFIG(0),
    YES(1),
    NO(2);

	MultipleConnectionFlag(int connectFlag)
	{
		this.connectFlag =  connectFlag;
	}
	
	private int connectFlag;
	
	public int getConnectStatus()
	{
		return connectFlag;
	}
}
