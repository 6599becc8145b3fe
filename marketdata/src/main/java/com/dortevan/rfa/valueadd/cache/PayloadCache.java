package com.dortevan.rfa.valueadd.cache;

import com.selnono.rfa.dictionary.FieldDictionary;
import com.dortevan.rfa.valueadd.util.ValueAddException;
import com.dortevan.rfa.valueadd.util.ValueAddListManager;

/**
 * A named cache of payload entries. Instances come from create and go back with destroy.
 */
public abstract class PayloadCache
{
	/**
	 * The maximum entry count is read from the configuration key
	 * ValueAdd/Cache/&lt;cacheName&gt;/maxItemCount.
	 */
	public static PayloadCache create( String cacheName)
	throws ValueAddException
	{
		return PayloadCacheImpl.create( cacheName);
	}

	/**
	 * Destroys every cache that is still active.
	 */
	public static void destroyAll()
	{
		PayloadCacheImpl.destroyAll();
	}

	public abstract void bindDictionary( FieldDictionary dictionary, String dictKey )
	throws ValueAddException;

	public abstract void bindSharedDictionary( String dictKey )
	throws ValueAddException;

	public abstract PayloadEntry createEntry( String entryName)
	throws ValueAddException;

	public abstract ValueAddListManager<PayloadEntry> entryList();

	public abstract long entryCount();

	public abstract void clear();

	public abstract String name();

	public abstract void destroy();
}
