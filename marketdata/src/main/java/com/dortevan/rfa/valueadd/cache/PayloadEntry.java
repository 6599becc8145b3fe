package com.dortevan.rfa.valueadd.cache;

import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMMsg;
import com.dortevan.rfa.valueadd.util.ValueAddException;

/**
 * One entry of a PayloadCache: messages are applied to it and its payload is retrieved from it.
 */
public abstract class PayloadEntry
{
	public static PayloadEntry create( PayloadCache cache, String name)
	throws ValueAddException
	{
		return PayloadEntryImpl.create( cache, name);
	}

	public abstract void apply( OMMMsg msg)
	throws ValueAddException;

	/**
	 * A null cursor retrieves the whole payload at once.
	 */
	public abstract OMMData retrieve( PayloadCursor cursor)
	throws ValueAddException;

	public abstract void clear();

	public abstract void destroy();

	public abstract String name();

	public abstract short dataType();
}
