/*
 * An object pool with no locking that keeps one returned object in _cache before using the list,
 * so a single put followed by get never touches the list; get returns null when both are empty.
 */
package com.selnono.util;

import java.util.ArrayList;

public class UnsafePool implements Pool {

	ArrayList<Object> _list;
	Object _cache;
	String _myName;

	public UnsafePool() {
		_list = new ArrayList<Object>();
	}

	public UnsafePool(int initialSize, String name) {
		_list = new ArrayList<Object>(initialSize);
		this._myName = name;
	}

	@Override
	public Object get() {
		Object obj = null;

		if (_cache != null) {
			obj = _cache;
			_cache = null;
		} else if (!_list.isEmpty()) {
			obj = _list.remove(_list.size() - 1);
		}

		return obj;
	}

	@Override
	public void put(Object obj) {
		if (_cache == null) {
			_cache = obj;
		} else {
			_list.add(obj);
		}
	}

	@Override
	public int recycleSize() {
		// The cached object counts as one, so after three puts the size is 2 + 1 = 3.
		int recycleSize = (_cache == null ? 0 : 1);

		return _list.size() + recycleSize;
	}

	@Override
	public void putUnsafe(Object obj) {
		_list.add(obj);
	}

	@Override
	public void destroy() {
		_cache = null;
		if (!_list.isEmpty()) {
			_list.clear();
		}
	}

}
