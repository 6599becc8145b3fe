/*
 * Keeps a circular, doubly linked list whose nodes are the elements themselves: each element must
 * implement Link, and a sentinel Adapter header closes the ring, so the head is the header's next
 * and the tail its previous. add links at the tail, remove(Link) unlinks a node in constant time,
 * and Iter follows links while tracking its position as an index against _size.
 */
package com.selnono.rfa.internal.common;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class DList extends AbstractSequentialList<Object> {
    
	public static interface Link { 	
		public void setPrevious(Link previous);
		public void setNext(Link next);
		public Link next();
		public Link previous();
		public Object object();		
	};
	
    /**
     * Ready-made Link whose payload defaults to the node itself through the instance initializer;
     * setObject replaces the payload that the iterator hands out.
     */
    public static class Adapter implements Link {
    	
	    Link _previous = null;
	    Link _next = null;
	    Object _object;
	    
	    { _object = this; } 
	    public void setObject(Object obj) { _object = obj; }
	    public Link previous() { return _previous; }
	    public Link next() { return _next; }
	    public void setNext(Link next) { _next = next; }
	    public void setPrevious(Link prev) { _previous = prev; }
	    public Object object() { return _object; }
    }


    int _size = 0;
    Adapter _header = new Adapter();

    public DList() {}
    public DList(Collection<Object> c) { this(); addAll(c); }
    public ListIterator<Object> listIterator(int index) { return new Iter(this, index); }
    public Object get(int index)
    {
	if (index >= _size)
	    throw new IndexOutOfBoundsException("Index: "+index);

	Link nextElement = _header.next();
	for (int i = 0; i < index; i++)
	    nextElement = nextElement.next();

	// Returns the Link node itself, whereas the iterator returns each node's object().
	return nextElement;
    }

    public int size() { return _size; }
    public boolean add(Object obj)
    {
	Link newElement = (Link)obj;
	// An empty list's header still has null links, so the first element is wired to the header on
	// both sides rather than through the tail branch.
	if (_size == 0) {
	    _header.setPrevious(newElement);
	    _header.setNext(newElement);
	    newElement.setNext(_header);
	    newElement.setPrevious(_header);
	} else {
	    newElement.setPrevious(_header.previous());
	    newElement.setNext(_header);
	    _header.previous().setNext(newElement);
	    _header.setPrevious(newElement);
	}
	_size++;
	    
	return true;
    }

    /**
     * Unlinks in constant time and clears the node's links; a node whose previous link is null
     * returns false and leaves _size unchanged.
     */
    public boolean remove(Link value)
    {
	if (value.previous() != null) {
	    value.previous().setNext(value.next());
	    if (value.next() != null) {
		value.next().setPrevious(value.previous());
		value.setNext(null);
		value.setPrevious(null);

		_size--;
		return true;
	    } 
	}

	return false;
    }

    class Iter implements ListIterator<Object> {
	    
    	private Link lastReturned = null;
    	private Link next;
	    private int nextIndex;
	    private DList _list = null;

		Iter(DList list, int index)
		{
			_list = list;
			if (index < 0 || index > _list._size) {
			    String detail = CommonKeys.INDEX_OUT_OF_BOUNDS.format(index, _list._size);
			    throw new IndexOutOfBoundsException(detail);
			}
		
			// Walks forward from the head for interior positions; for size 3 and index 3, next
			// starts at the header with nextIndex 3 and the loop does not run.
			if (index < _list._size) {
			    next = _list._header.next();
				for (nextIndex = 0; nextIndex < index; nextIndex++)
				    next = next.next();
			} else {
			    next = _list._header;
				for (nextIndex = _list._size; nextIndex > index;
				     nextIndex--)
				    next = next.previous();
			}
		}
		
		public boolean hasNext()
		{
			return (nextIndex < _list._size);
		}
		
		public Object next()
		{
			if (nextIndex == _list._size)
				throw new NoSuchElementException();
			
			lastReturned = next;
			next = next.next();
			nextIndex++;
			return lastReturned.object();
		}
		
		public boolean hasPrevious()
		{
			return (nextIndex != 0);
		}
		
		public Object previous()
		{
			if (nextIndex == 0)
				throw new NoSuchElementException();
			
			lastReturned = next = next.previous();
			nextIndex--;
			return lastReturned.object();
		}
		
		public int nextIndex()
		{
			return nextIndex;
		}
		
		public int previousIndex()
		{
			return nextIndex-1;
		}
		
		public void remove()
		{
			// Read first because remove clears lastReturned's links.
			Link following = lastReturned.next();
			try {
				_list.remove(lastReturned);
			} catch (NoSuchElementException exc) {
				throw new IllegalStateException();
			}
			
			// After previous(), next is the removed node and moves to its successor; after next(),
			// the cursor is already past it, so only the index drops.
			if (next == lastReturned)
				next = following;
			else
				nextIndex--;
			
			lastReturned = null;
		}
		
		public void set(Object o)
		{
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Right after next() or previous(), the element is linked in just before the cursor's next node.
		 * Otherwise it is appended at the tail.
		 */
		public void add(Object o)
		{
		    Link element = (Link)o;
		    if (lastReturned != null) {
				Link newElement = next;
				Link before = next.previous();
				
				element.setNext(newElement);
				before.setNext(element);
				element.setPrevious(before);
				newElement.setPrevious(element);
				
				lastReturned = null;
				nextIndex++;
				// Counts the node here because this path skips DList.add.
				_size++;
		    } else
		    	_list.add(o);
		}
    }	
}
