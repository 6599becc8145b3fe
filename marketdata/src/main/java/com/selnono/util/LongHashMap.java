package com.selnono.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Map from primitive long keys to objects, using chained buckets. The table length is always a
 * power of two, which hash(long) relies on.
 */
public class LongHashMap
{
	protected int _size;
	protected int _resizeTrigger;
	protected float _loadFactor;

	protected Entry[] _table;

	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * Constructs an empty HashMap with a capacity of 16 and a default load factor of 0.75.
	 */
	public LongHashMap()
	{
		this(DEFAULT_INITIAL_CAPACITY);
	}

	/**
	 * Constructs a HashMap with the specified initial capacity and a default load factor of 0.75.
	 * 
	 * @param initialCapacity
	 */
	public LongHashMap(int initialCapacity)
	{
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs a HashMap with the specified initial capacity and load factor.
	 * 
	 * @param initialCapacity
	 */
	public LongHashMap(int initialCapacity, float loadFactor)
	{
		// Capacities of 2 or less become 2; larger ones round up to a power of two, e.g. 20
		// becomes 32.
		if (initialCapacity <= 2)
			initialCapacity = 2;

		if (loadFactor <= 0 || Float.isNaN(loadFactor))
		{
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		}

		_loadFactor = loadFactor;

		int capacity = 1;

		while (capacity < initialCapacity)
			capacity <<= 1;

		_table = new Entry[capacity];
		_size = 0;
		// With the defaults this is 16 * 0.75 = 12.
		_resizeTrigger = (int) (_table.length * loadFactor);
	}

	/**
	 * Returns true if this map contains a mapping for the specified key.
	 * 
	 * @param {@link long} key
	 * @return {@link boolean}
	 * 		true if this map contains a mapping for the specified key
	 */
	public boolean containsKey(long key)
	{
		int hash = hash(key);

		// A key mapped to null counts as present here, while get returns null for it just as for a
		// missing key.
		for (Entry entry = _table[hash]; entry != null; entry = entry.next)
		{
			if (entry.key == key)
				return true;
		}

		return false;
	}

	/**
	 * Returns all values in this map contained in an array.
	 * 
	 * @return {@link Object[]}
	 * 		The values in this map.
	 */
	public Object[] values()
	{
		// Order follows table slots and then chain order, not insertion order. keys() walks the
		// same way, so keys()[i] pairs with values()[i] while the map is unchanged.
		Object[] values = new Object[_size];

		int i = 0;

		for (int j = 0; j < _table.length; j++)
		{
			for (Entry entry = _table[j]; entry != null; entry = entry.next)
			{
				values[i++] = entry.value;
			}
		}

		return values;
	}

	/**
	 * Returns the value to which the specified key is mapped to, or null if this map contains no mapping for the key.
	 * 
	 * @param {@link long} key
	 * @return {@link Object}
	 * 		the value to which the specified key is mapped to, or null if this map contains no mapping for the key
	 */
	public Object get(long key)
	{
		int hash = hash(key);

		for (Entry entry = _table[hash]; entry != null; entry = entry.next)
		{
			if (entry.key == key)
				return entry.value;
		}

		return null;
	}

	/**
	 * Returns the keys stored in this map, contained in an array.
	 * 
	 * @return {@link long[]}
	 * 		The keys stored in this map.
	 */
	public long[] keys()
	{
		long[] keys = new long[_size];

		int i = 0;

		for (int j = 0; j < _table.length; j++)
		{
			for (Entry entry = _table[j]; entry != null; entry = entry.next)
			{
				keys[i++] = entry.key;
			}
		}

		return keys;
	}

	/**
	 * Associates the specified value with the specified key in this map.
	 * 
	 * @param {@link long} key
	 * @param {@link Object} value
	 * @return {@link Object}
	 * 		previous value associated with specified key, or null if there was no mapping for key.
	 */
	public Object put(long key, Object value)
	{
		int hash;
		Entry entry;

		hash = hash(key);

		// check to see if entry already exists
		for (entry = _table[hash]; entry != null; entry = entry.next)
		{
			if (key == entry.key)
			{
				Object oldValue = entry.value;
				entry.value = value;
				return oldValue;
			}
		}

		// Grows before inserting once size reaches trigger - 1. With trigger 12, adding the 12th
		// entry doubles 16 slots to 32.
		if (_size + 1 >= _resizeTrigger)
			resize(_table.length * 2);

		// The slot must be recomputed because a resize may have changed the table length.
		hash = hash(key);
		// Built through createEntry so a subclass can supply its own Entry.
		entry = createEntry();
		// New entries go to the head of their bucket.
		entry.next = _table[hash];
		entry.key = key;
		entry.value = value;
		_table[hash] = entry;
		_size++;

		return null;
	}

	/**
	 * Returns an Iterator for the values contained in this map.
	 * It is imperative that the items in this map not be altered while an Iterator is being navigated.
	 * Use one or the other.
	 * 
	 * @return {@link Iterator<?>}
	 * 		An Iterator for the values contained in this map.
	 */
	public Iterator<?> iterator()
	{
		return new LongHashMapIterator(this);
	}

	/**
	 * Factory method to create an Entry object
	 * 
	 * @return {@link Entry}
	 */
	Entry createEntry()
	{
		return new Entry();
	}

	/**
	 * Removes the mapping for the specified key from this map if present.
	 * 
	 * @return {@link Object}
	 * 		the value associated with specified key, or null if none found
	 */
	public Object remove(long key)
	{
		int hash = hash(key);
		Entry entry = _table[hash];

		if (entry == null)
			return null;

		// deal with first entry separately!
		if (entry.key == key)
		{
			_table[hash] = entry.next;
			_size--;
			return entry.value;
		}

		Entry prev = entry;

		for (entry = entry.next; entry != null; entry = entry.next)
		{
			if (entry.key == key)
			{
				prev.next = entry.next;
				_size--;
				return entry.value;
			}

			prev = entry;
		}

		return null;
	}

	/**
	 * Compute slot in _table[] given key
	 */
	int hash(Entry entry)
	{
		return hash(entry.key);
	}

	/*
	 * Compute slot in _table[] given key
	 */
	int hash(long key)
	{
		// Uses the low bits of the key. With 16 slots, key 37 goes to 37 & 15 = 5, and negative
		// keys still land in range. Keys that differ only above those bits share a bucket.
		return (int) (key & (_table.length - 1));
	}

	/**
	 * Increases the capacity of and internal structures of this map to accommodate the specified number of elements.
	 */
	protected void resize(int newSize)
	{
		// Entries are relinked, not copied, and each bucket's chain order is reversed. The table
		// only ever grows; clear keeps its length.
		Entry[] oldTable = _table;
		_table = new Entry[newSize];

		for (int j = 0; j < oldTable.length; j++)
		{
			for (Entry entry = oldTable[j], next; entry != null; entry = next)
			{
				next = entry.next;

				int newHash = hash(entry);

				Entry temp = _table[newHash];
				_table[newHash] = entry;
				entry.next = temp;
			}
		}

		_resizeTrigger = (int) (_table.length * _loadFactor);
	}

	/**
	 * Returns true if this map maps one or more keys to the specified value.
	 * 
	 * @param {@link Object} value
	 * @return {@link boolean}
	 * 		true if this map maps one or more keys to the specified value
	 */
	public boolean containsValue(Object value)
	{
		for (int i = 0; i < _table.length; i++)
		{
			for (Entry entry = _table[i]; entry != null; entry = entry.next)
			{
				if (entry.value == null ? value == null : entry.value.equals(value))
					return true;
			}
		}

		return false;
	}

	/**
	 * Removes all mappings from this map.
	 */
	public void clear()
	{
		_size = 0;
		for (int i = 0; i < _table.length; i++)
			_table[i] = null;
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 * 
	 * @return The number of key-value mappings in this map.
	 */
	public int size()
	{
		return _size;
	}

	/**
	 * Returns true if this map contains no key-value mappings.
	 * 
	 * @return {@link boolean}
	 * 		true if this map contains no key-value mappings
	 */
	public boolean isEmpty()
	{
		return _size == 0;
	}

	/**
	 * Convenience member method to retrieve the first value in the map. Behavior of the mapping is undefined if the
	 * mapping is modified mid-iteration.
	 * 
	 * @return {@link Object}
	 * 		The first value in the map.
	 * @throws NoSuchElementException if the map is empty.
	 */
	public Object first()
	{
		if (_size == 0)
			throw new NoSuchElementException();

		// Returns the head of the lowest non-empty slot, not the earliest inserted value.
		for (int i = 0; i < _table.length; i++)
		{
			Entry entry = _table[i];

			if (entry != null)
				return entry.value;
		}

		throw new NoSuchElementException();
	}

	/**
	 * 
	 * Defines a single key/value pair (and provides a mechanism to point to one link only within a "bucket")
	 */
	class Entry
	{
		/**
		 * Data field used to store the value
		 */
		Object value;

		/**
		 * Data field used to store the key
		 */
		long key;

		/**
		 * Entry to the next item in this "bucket" if we have a conflict
		 */
		Entry next;
	}
}
