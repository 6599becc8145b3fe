/*
 * FIFO queue held in a growable circular array, also usable as a List whose inherited iteration
 * goes through get and size. _begin is the head slot and _end the last filled slot, both -1 while
 * empty. enqueue writes just past _end, wrapping to slot 0, and doubles the array when it is full;
 * dequeue advances _begin.
 */
package com.selnono.util;

import java.util.AbstractList;

public final class RingQueue extends AbstractList<Object>
{
	Object[]	_list;
	int			_begin, _end;
	int			_count;

	static int	Size	= 4;

	public RingQueue()
	{
		super();
		clear();
	}

	@Override
	public final boolean add(Object element)
	{
		enqueue(element);
		return true;
	}

	public final void enqueue(Object o)
	{
		if (_begin == -1)
			_begin = 0;

		int available = available();

		// When the array is full, resize leaves the elements in order at slots 0 through old
		// length minus 1, so the new item goes right after them.
		if (available == 0)
		{
			resize(2 * _list.length);
			_end++;
			_list[_end] = o;
		}
		else if (_end == _list.length)
		{
			_end = 0;

			if (_end == _list.length)
				_end = 0;

			_list[_end] = o;
		}
		else
		{
			_end++;
			if (_end == _list.length)
				_end = 0;
			_list[_end] = o;
		}

		_count++;
	}

	@Override
	public final Object remove(int idx)
	{
		// Removing the head is a plain dequeue; any other index shifts the later elements back.
		if (idx == 0)
			return dequeue();

		Object result = get(idx);

		// Each later element moves one place toward the head, with indices taken modulo the array
		// length so the shift follows wraparound; then the freed last slot is cleared and _end
		// steps back.
		for (int i = idx; i < _count - 1; i++)
			_list[(_begin + i) % _list.length] = _list[(_begin + i + 1) % _list.length];

		_list[_end] = null; // free the slot for gc
		_end = (_end == 0) ? _list.length - 1 : _end - 1;
		_count--;

		return result;
	}

	public final Object dequeue()
	{
		if (count() == 0)
			return null;

		Object result = _list[_begin];

		_list[_begin] = null; // free the slot for gc
		_begin++;
		_count--;

		if (_count == 0)
		{
			_begin = -1;
			_end = -1;
		}
		else if (_begin == _list.length)
		{
			_begin = 0;
		}

		return result;
	}

	@Override
	public final void clear()
	{
		_list = new Object[Size];
		_begin = -1;
		_end = -1;
		_count = 0;
	}

	/**
	 * Doubles the array whatever n is, and expects it to be full. A wrapped queue is unrolled:
	 * with length 4, _begin 2 and _end 1, old slots 2-3 go to 0-1 and slots 0-1 go to 2-3, then
	 * _begin becomes 0 and _end becomes 3.
	 */
	public void resize(int n)
	{
		if (_begin == -1)
		{
			_list = new Object[_list.length * 2];
		}
		else if (_begin > _end)
		{
			Object[] temp = _list;

			_list = new Object[temp.length * 2];
			System.arraycopy(temp, _begin, _list, 0, temp.length - _begin);
			System.arraycopy(temp, 0, _list, temp.length - _begin, _end + 1);

			_begin = 0;
			_end = temp.length - 1;
		}
		else
		{
			Object[] temp = _list;

			_list = new Object[temp.length * 2];
			System.arraycopy(temp, _begin, _list, 0, temp.length - _begin);

			_begin = 0;
			_end = temp.length - 1;
		}
	}

	private int available()
	{
		return (_list.length - _count);
	}

	public int count()
	{
		return this._count;
	}

	public void dump()
	{
		System.out.println("begin: " + _begin);
		System.out.println("end: " + _end);
		System.out.println("count: " + _count);
		System.out.println("available: " + available());
		for (int i = 0; i < _list.length; i++)
			System.out.println(i + ": " + _list[i]);
		System.out.println();
	}

	@Override
	public Object get(int i)
	{
		// With length 4, _begin 2 and _end 0: i=1 gives index 3, which is read directly, and i=2
		// gives index 4, which maps to slot 0.
		int index = this._begin + i;

		// a wrapped queue holds its head part from _begin up to the end of the array
		if (index <= this._end || (this._begin > this._end && index < this._list.length))
		{
			return this._list[index];
		}
		else if (index - this._list.length > this._end)
		{
			throw new IndexOutOfBoundsException();
		}
		else
		{
			return this._list[index - this._list.length];
		}
	}

	@Override
	public int size()
	{
		return this._count;
	}
}
