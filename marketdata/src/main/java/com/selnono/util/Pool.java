package com.selnono.util;

/**
 * A pool of reusable objects. get() returns null when the pool is empty.
 */
public interface Pool
{
	public Object get();

	public void put(Object obj);

	/**
	 * Adds the object without any locking the implementation would otherwise take.
	 */
	public void putUnsafe(Object obj);

	/**
	 * Returns the number of objects waiting in the pool.
	 */
	public int recycleSize();

	/**
	 * Drops every pooled object.
	 */
	public void destroy();
}
