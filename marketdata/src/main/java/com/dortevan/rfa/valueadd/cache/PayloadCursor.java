package com.dortevan.rfa.valueadd.cache;

/**
 * Keeps the position of a retrieval from a PayloadEntry that is read in fragments.
 */
public abstract class PayloadCursor
{
	public static PayloadCursor create()
	{
		return PayloadCursorImpl.create();
	}

	public abstract boolean isComplete();

	/**
	 * 0 retrieves the whole payload at once.
	 */
	public abstract void fragmentSize( int val);

	public abstract int fragmentSize();

	public abstract void clear();

	public abstract void destroy();
}
