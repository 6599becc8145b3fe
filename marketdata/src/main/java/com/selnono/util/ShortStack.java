/*
 * A growable stack of short values held in an array, where _count is the next free slot and the
 * top sits at _count - 1. push doubles the array when full, pop and peek throw EmptyStackException
 * when empty, and clone copies the whole array and count.
 */
package com.selnono.util;

import java.util.EmptyStackException;

public final class ShortStack implements Cloneable {

	short[] _list;
	int _count;

	// constructors
	public ShortStack(int stackSize) {
		_list = new short[stackSize];
	}

	public final void clear() {
		for (int i = _list.length - 1; i >= 0; i--) {
			_list[i] = 0;
		}

		_count = 0;
	}

	public final void push(short item) {
		if (_count == _list.length) {
			// Doubles capacity when full, for example 8 to 16; an empty array grows to 1.
			resizeTo(_list.length == 0 ? 1 : _list.length * 2);
		}

		_list[_count++] = item;
	}

	/**
	 * size must be at least the current array length, because all oldSize slots are copied, not
	 * just the _count in use.
	 */
	public final void resizeTo(int size) {
		int oldSize = _list.length;

		short[] newList = new short[size];
		System.arraycopy(_list, 0, newList, 0, oldSize);
		_list = newList;
	}

	public final short pop() {
		if (_count == 0) {
			throw new EmptyStackException();
		}

		return _list[--_count];
	}

	public final short peek() {
		if (_count == 0) {
			throw new EmptyStackException();
		}

		return _list[_count - 1];
	}

	/**
	 * cnt counts down from the top: with three items, cnt 0 returns _list[2], cnt 2 returns
	 * _list[0], and cnt 3 throws.
	 */
	public final short peek(int cnt) {
		if (_count - cnt <= 0) {
			throw new EmptyStackException();
		}

		return _list[_count - 1 - cnt];
	}

	public final void convertState(short from, short to) {
		if (_count == 0) {
			throw new EmptyStackException();
		}

		if (_list[_count - 1] == from) {
			_list[_count - 1] = to;
		}
	}

	public final int count() {
		return _count;
	}

	@Override
	public Object clone() {
		ShortStack clonedStack = new ShortStack(_list.length);
		System.arraycopy(_list, 0, clonedStack._list, 0, this._list.length);
		clonedStack._count = this._count;
		return clonedStack;
	}
}
