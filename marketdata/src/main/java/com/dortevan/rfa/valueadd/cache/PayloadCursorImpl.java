/*
 * Wraps a native cursor handle with a fragment size and a completion flag. create reuses an object
 * from userCursorPool when one is there, always makes a fresh native cursor and lists it as
 * active; destroy frees the native cursor, resets the fields and returns the object to that pool.
 * internalCreate makes untracked cursors for the cache's own pools. The static block ensures the
 * native library is loaded before any native cursor call.
 */
package com.dortevan.rfa.valueadd.cache;

import com.selnono.util.SinglePool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

 class PayloadCursorImpl extends PayloadCursor
{
	static SinglePool	 userCursorPool = new SinglePool();
	static List<PayloadCursorImpl> _activeUserCursorList = Collections.synchronizedList(new ArrayList<PayloadCursorImpl>());
	static int DEFAULT_FRAGMENT_SIZE= 6*1024;// 6K
	long cursor_cPtr;
	int fragmentSize=DEFAULT_FRAGMENT_SIZE;
	public boolean _isComplete=false;
	int upaDataLength;

	public static PayloadCursor create()
	{
		PayloadCursorImpl impl_;

		impl_ = (PayloadCursorImpl)userCursorPool.get();

		if (impl_==null)
		{
			impl_ = new PayloadCursorImpl();
		}
		impl_.cursor_cPtr = impl_.upaCreateCursor();
		_activeUserCursorList.add(impl_);
		return impl_;
	}
	static
	{
		PayloadCacheImpl.initializeCache();
	}

	public static PayloadCursorImpl internalCreate()
	{
		PayloadCursorImpl cursor;
		cursor = new PayloadCursorImpl();
		cursor.cursor_cPtr = cursor.upaCreateCursor();
		return cursor;
	}

	protected PayloadCursorImpl()
	{
		fragmentSize = DEFAULT_FRAGMENT_SIZE;
	}

	public void destroy()
	{
		// A zero handle means already destroyed, so a second destroy does nothing.
		if ( cursor_cPtr == 0) return;

		upaDestroyCursor(cursor_cPtr);
		cursor_cPtr = 0l;
		reset();

		_activeUserCursorList.remove(this);
		userCursorPool.put(this);
	}

	public void clear()
	{
		if ( cursor_cPtr == 0) return;

		_isComplete = false;
		upaClearCursor(cursor_cPtr);
	}

	/**
	 * Unlike clear, restores the default fragment size and makes no native call.
	 */
	void reset()
	{
		_isComplete = false;
		fragmentSize = DEFAULT_FRAGMENT_SIZE;
	}

	 public boolean isComplete()
	{
		return _isComplete;
	}

	 public void fragmentSize( int val)
	{
		fragmentSize = val;
		_isComplete = false;
	}

	 public int fragmentSize()
	{
		return fragmentSize;
	}

	 public void setDataLength( int length)
	{
		upaDataLength = length;
	}

	 public void setComplete(boolean value)
	{
		_isComplete = value;
	}

	public native long upaCreateCursor();
	public native void upaDestroyCursor(long cursorPtr);
	public native void upaClearCursor( long cursorPtr);
}
