/*
 * Growable LIFO stack of ints on an array: _count is the next free slot, push doubles the capacity
 * when the array is full (0 becomes 1, then 2, then 4), and pop and peek throw EmptyStackException
 * when the stack is empty.
 */
package com.selnono.util;

import java.util.EmptyStackException;

public final class IntStack implements Cloneable
{
	int[]	_list;
	int		_count;

	public IntStack(int capacity)
	{
		_list = new int[capacity];
	}

	public final void clear()
	{
		for (int idx = _list.length - 1; idx >= 0; --idx)
			_list[idx] = 0;
		_count = 0;
	}

	public final void push(int value)
	{
		if (_count == _list.length)
			resizeTo(_list.length == 0 ? 1 : _list.length * 2);
		_list[_count++] = value;
	}

	/**
	 * newLength must be at least the current length, or arraycopy throws; elements keep their
	 * slots.
	 */
	public final void resizeTo(int newLength)
	{
		int oldLength = _list.length;
		int[] newList = new int[newLength];

		System.arraycopy(_list, 0, newList, 0, oldLength);
		_list = newList;
	}

	public final int pop()
	{
		if (_count == 0) throw new java.util.EmptyStackException();
		return _list[--_count];
	}

	public final int peek()
	{
		if (_count == 0) throw new java.util.EmptyStackException();
		return _list[_count - 1];
	}

	public final int count()
	{
		return _count;
	}

	@Override
	public Object clone()
	{
		// The copy gets its own array, so pushes on one stack never show in the other.
		IntStack newStack = new IntStack(_list.length);

		System.arraycopy(_list, 0, newStack._list, 0, _list.length);
		newStack._count = _count;

		return newStack;
	}
}
