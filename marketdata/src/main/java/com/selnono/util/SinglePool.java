/*
 * An object pool over a list that hands back the most recently returned object first, or null when
 * empty; get and put lock on the list, while putUnsafe, recycleSize and destroy do not.
 */
package com.selnono.util;

import java.util.ArrayList;

public class SinglePool implements Pool {

	protected ArrayList<Object> _list;
	String _myName;

	public SinglePool() {
		_list = new ArrayList<Object>();
	}

	public SinglePool(int initialSize) {
		_list = new ArrayList<Object>(initialSize);
	}

	public SinglePool(int initialSize, String name) {
		_list = new ArrayList<Object>(initialSize);
		this._myName = name;
	}

	@Override
	public Object get() {
		Object obj = null;

		// The outer check skips locking when nothing is pooled; it repeats inside the lock because
		// another thread may take the last object in between.
		if (!_list.isEmpty()) {
			synchronized (_list) {
				if (!_list.isEmpty()) {
					obj = _list.remove(_list.size() - 1);
				}
			}
		}

		return obj;
	}

	@Override
	public void put(Object obj) {
		synchronized (_list) {
			_list.add(obj);
		}
	}

	@Override
	public int recycleSize() {
		return _list.size();
	}

	@Override
	public void putUnsafe(Object obj) {
		_list.add(obj);
	}

	@Override
	public void destroy() {
		if (!_list.isEmpty()) {
			_list.clear();
		}
	}
}
