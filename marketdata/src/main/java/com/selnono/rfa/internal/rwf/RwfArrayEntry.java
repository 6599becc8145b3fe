/*
 * An array entry whose payload buffer is the same object as its entry buffer.
 */
package com.selnono.rfa.internal.rwf;

public class RwfArrayEntry extends RwfEntry
{
	public RwfArrayEntry(OMMPoolInt pool)
	{
		super(pool);
		_entryBuffer = new RwfTypedBuffer();
		_entryPayloadBuffer = _entryBuffer;
	}
	
	public short getType()
	{
		return 263;
	}
	
	public boolean noDataAction()
	{
		return false;
	}
}
