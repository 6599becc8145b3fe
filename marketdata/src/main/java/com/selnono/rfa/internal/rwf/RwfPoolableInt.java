package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMPool;

/**
 * RwfPoolableInt is the interface that is implemented by all objects that exist
 * in one of our pools.
 */
interface RwfPoolableInt {
	/**
	 * Called before an object is reused, so it must reset all of its state.
	 */
	public void clear();

	/**
	 * Pool key for the object kind, for example 262 for map entries and 270 for messages.
	 */
	public short getType();

	public OMMPool getPool();

	public void setPool(OMMPoolInt pool);
	
	public byte getMajorVersion();

	public byte getMinorVersion();

	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion);

	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
			RwfTypedBuffer tBuffer) throws OutOfBoundsException;
}
