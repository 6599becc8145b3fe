package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.InterestSpec;

/**
 * An OMMListenerIntSpec object represents an interest associated to
 * a named listener.
 */
public class OMMListenerIntSpec implements InterestSpec
{
	/**
     * Returns the type of this interest specification.
	 * @see com.selnono.rfa.session.omm.OMMListenerIntSpec
	 */
	public int getInterestSpecType()
	{
		// Type code 128 identifies listener interests.
		return 128;
	}

	/**
     * Retrieve the name of the listener targeted by this object.
     * @return listenerName identifies the listener.
     */
	public String getListenerName()
	{
		return _listenerName;
	}

	/**
     * Assigns the name of the listener targeted by this object.
     * @param name The string that define the name of the listener.
     */
	public void setListenerName (String name)
	{
		_listenerName = name;
	}

	/**
	 * Creates and returns a complete copy of this object.
	 * @return A complete copy of this object.
	 */
	public Object clone()
	{
        OMMListenerIntSpec my = new OMMListenerIntSpec();
		// Strings are immutable, so sharing the reference is a complete copy.
		my._listenerName = _listenerName;
		return my;
	}

    /**
     * Null until setListenerName is called. The setter accepts null as well.
     */
    private String _listenerName;
}
