package com.selnono.rfa.internal.session.omm;

public class OMMBatchSubHandleImpl extends OMMSubHandleImpl 
{
	/*  
	 * It is only use to keep the handle which was created from the request.
	 * It will hold the expected request count which need synchronous.
	 */

	private int _expectedStatusRespCount = 0;
	private Object _symbolListWatchEntry = null;
	
	public OMMBatchSubHandleImpl(short handleType) 
	{
		super(handleType);
	}

	/**
	 * Synchronized like the decrement, so increments and decrements from different threads never
	 * interleave.
	 */
	public synchronized int incrExpectedStatusResponseCount() 
	{
		return ++_expectedStatusRespCount;
	}

	/**
	 * Once the count drops to zero or below, the handle goes inactive. An attached symbol-list
	 * watch entry keeps it active instead.
	 */
	public synchronized int decrExpectedStatusResponseCount() 
	{
		_expectedStatusRespCount--;

		if (_expectedStatusRespCount <= 0) 
		{
			if (_symbolListWatchEntry != null) 
			{
				setInactive(false);
			}
			else 
			{
				setInactive(true);
			}
		}
		return _expectedStatusRespCount;
	}

	public void setSymbolListWatchEntry(Object entry) 
	{
		_symbolListWatchEntry = entry;
	}

	public Object getSymbolListWatchEntry()
	{
		return _symbolListWatchEntry;
	}
}
