/*
 * Caches priority objects in a weak map and looks them up by class and count through one shared
 * probe instance, returning the cached object when it is found and still reachable, otherwise
 * creating and caching a new one.
 */
package com.selnono.rfa.internal.rwf;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class RwfPriority extends OMMPriorityInt 
{
	static WeakHashMap< RwfPriority, WeakReference<RwfPriority> > Flyweights = new WeakHashMap< RwfPriority, WeakReference<RwfPriority> >();
	static RwfPriority LookupPriority = new RwfPriority((byte)0, 0);

	private RwfPriority(byte pc, int c)
	{
		_priorityClass = pc;
		_count = c;
	}

	public static synchronized RwfPriority createInternal(byte pc, int c)
	{
		RwfPriority returnValue = null;
		// The shared probe is changed in place for each lookup, which is why this method is
		// synchronized.
		LookupPriority._priorityClass = pc;
		LookupPriority._count = c;
		WeakReference<RwfPriority> ref = Flyweights.get(LookupPriority);
		if (ref != null)
		{
			returnValue = ref.get();
		}
		if (returnValue == null)
		{
			returnValue = new RwfPriority(pc, c);
			ref = new WeakReference<RwfPriority>(returnValue);
			Flyweights.put(returnValue, ref);
		}
		return returnValue;
	}


	public byte getPriorityClass()
	{
		return _priorityClass;
	}

	public int getCount()
	{
		return _count;
	}
}
