/*
 * Pools cache buffers and hands out, and removes, the first one whose length covers the request.
 */
package com.dortevan.rfa.valueadd.cache;

import com.selnono.util.SinglePool;
import com.dortevan.rssl.transport.CacheBuffer;

 public class CacheBufferPool extends SinglePool
 {

	 public CacheBufferPool()
	 {
		
	 }
	 public Object get(int length)
	 {
		 CacheBuffer cb;
		 // Unlocked early exit; the list is checked again under its lock because another thread
		 // may empty it in between.
		 if (_list.isEmpty() ) return null;
		 
		 synchronized (_list)
		 {
			 if (_list.isEmpty() ) return null;
			 
			 for(int index=0; index<_list.size() ; index++)
			 {
				 cb = (CacheBuffer)_list.get(index);
				 if (cb._length >= length)
				 {
					 return _list.remove(index);
				 }
			 }
		 }
		 return null;
	 }
 }
