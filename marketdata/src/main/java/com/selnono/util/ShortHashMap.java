package com.selnono.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chained hash map keyed by primitive short, so keys are never boxed. It has no locking. The table
 * length is kept a power of two so that a bit mask can pick the bucket.
 */
public class ShortHashMap {

	/**
	* The number of keyValue mappings contained in this ShortHashMap.
	*/
	protected int _size;

	/**
	* The table is resized when its size reaches this threshold. (The
	* value of this field is (capacity * loadFactor).)
	*/
	protected int _resizeTrigger;

	/**
	* The load factor for the hash ShortHashMap.
	*/
	protected float _loadFactor;

	/**
	* The head for a singly linked list for each table entry.
	*/
	protected Entry[] _table;

	/**
	* The default initial capacity - MUST be a power of two.
	*/
	static final int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	* The load factor used when none specified in constructor.
	*/
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	* Constructor for creating a new ShortHashMap with the default
	* initial capacity, default load factor, and initial size of 0.
	*/
	public ShortHashMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	/**
	* Constructor for creating a new ShortHashMap with the given
	* initial capacity, the default load factor, and initial size of 0.
	*/
	public ShortHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	* Constructor for creating a new ShortHashMap. Creates a table
	* the closest power of 2 that is greater than or equal to the
	* initialCapacity and initializes the load factor. The initial
	* size is zero.
	*
	* @exception IllegalArgumentException if the load factor is not
	*  positive or is NaN.
	*/
	public ShortHashMap(int initialCapacity, float loadFactor) {
		// Capacities of 2 or less become 2. With the default load factor the trigger is then
		// (int)(2 * 0.75) = 1, so the first put already doubles the table to 4.
		initialCapacity = (initialCapacity <= 2 ? 2 : initialCapacity);

		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		}

		this._loadFactor = loadFactor;

		int capacity = 1;

		// Rounds up to a power of two, for example 20 becomes 32. hash() depends on this to use a
		// mask instead of a modulus.
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}

		_table = new Entry[capacity];

		_size = 0;

		// The result is truncated, for example (int)(16 * 0.75) = 12.
		_resizeTrigger = (int) (_table.length * loadFactor);
	}

	/**
	* Returns true if the specified key is in the table, false otherwise.
	*
	* @param key - a short.
	* @return <code>true</code> if the <code>key</code> exists in the
	*  map, <code>false</code> otherwise
	*/
	public boolean containsKey(final short key) {
		final int hash = hash(key);
		Entry entry = _table[hash];

		while (entry != null) {

			if (entry.key == key) {
				return true;
			}

			entry = entry.next;
		}

		return false;
	}

	/**
	* Returns an array of all the values contained in this hash map.
	*
	* @return An array of all the values in the hash map.
	*/
	public Object[] values() {
		// Sized by _size. The walk fills it in bucket order, not insertion order.
		Object[] values = new Object[_size];

		int index = 0;

		for (int i = 0; i < _table.length; i++) {
			Entry entry = _table[i];

			while (entry != null) {
				values[index++] = entry.value;

				entry = entry.next;
			}
		}

		return values;
	}

	/**
	* Returns the value for the key in the table. Returns null if no value
	* can be found for the key.
	*
	* @param key    - a short.
	* @return the found value, or <code>null</code> if no value was found.
	*/
	public Object get(final short key) {
		final int hash = hash(key);
		Entry entry = _table[hash];

		while (entry != null) {

			if (entry.key == key) {
				return entry.value;
			}

			entry = entry.next;
		}

		return null;
	}

	/**
	* Returns the keys of this map as an array.
	*
	* @return An array of all the keys in the hash map.
	*/
	public short[] keys() {
		// Same bucket order as values(), so keys()[i] pairs with values()[i] while the map is
		// unchanged.
		short[] keys = new short[_size];

		int index = 0;

		for (int i = 0; i < _table.length; i++) {
			Entry entry = _table[i];

			while (entry != null) {
				keys[index++] = entry.key;

				entry = entry.next;
			}
		}

		return keys;
	}

	/**
	* Puts the value into the table using the specified key. If the
	* value already exists, it is replaced by the new value and the old
	* value is returned.
	*
	* @param key     - a short.
	* @param value   the new value for the <code>key</code>.
	* @return the old value for this key, or null if there was no
	*         value for this key before.
	*/
	public Object put(final short key, Object value) {
		final int hash = hash(key);
		Entry entry = _table[hash];

		while (entry != null) {
			if (key == entry.key) {
				final Object oldValue = entry.value;

				entry.value = value;
				return oldValue;
			}

			entry = entry.next;
		}

		// Replacing an existing key above never resizes. A new key grows the table first once the
		// count would reach the trigger: with 16 buckets and a trigger of 12, adding the 12th key
		// moves the table to 32 buckets.
		if (_size + 1 >= _resizeTrigger) {
			resize(_table.length * 2);
		}

		// Recomputed because a resize changes the mask. Key 20 sits in bucket 4 of 16 but in
		// bucket 20 of 32.
		final int newHash = hash(key);

		entry = createEntry();
		// New entries go at the head of the chain, so inserting needs no walk.
		entry.next = _table[newHash];
		entry.key = key;
		entry.value = value;

		_table[newHash] = entry;

		_size++;
		return null;
	}

	/**
	 * Factory to generate new entries.
	 */
	Entry createEntry() {
		// Package-visible, so subclasses in this package can supply their own entries.
		return new Entry();
	}

	/**
	* Removes the value for the given key.
	*
	* @param key a short.
	* @return The old value for the key, or null if there was
	*         there was no matching value.
	*/
	public Object remove(final short key) {

		final int hash = hash(key);

		Entry entry = _table[hash];

		// A matching head is unlinked by moving the bucket pointer. Later entries need previous to
		// bypass them.
		if (entry != null && entry.key == key) {
			_table[hash] = entry.next;
			_size--;
			return entry.value;
		} else if (entry != null) {
			Entry previous = entry;
			entry = entry.next;

			while (entry != null) {
				if (entry.key == key) {
					previous.next = entry.next;
					_size--;
					return entry.value;
				} else {
					previous = entry;
					entry = entry.next;
				}
			}
		}

		return null;
	}

	int hash(Entry entry) {
		return hash(entry.key);
	}

	int hash(int key) {
		// Negative keys are sign-extended, and the mask still gives an index in range: -1 & 15 =
		// 15.
		return (key) & (_table.length - 1);
	}

	/**
	* Resize the table. This occurs when adding an entry will
	* reach the threshold.
	*/
	protected void resize(final int newCapacity) {
		final Entry[] oldTable = _table;
		// The new table must be installed before rehashing, since hash(entry) masks with the
		// current table length.
		_table = new Entry[newCapacity];

		for (int i = 0; i < oldTable.length; i++) {
			Entry entry = oldTable[i];

			while (entry != null) {
				final Entry next = entry.next;
				final int hash = hash(entry);

				// Each moved entry is pushed onto the head of its new bucket, so chain order may
				// reverse.
				final Entry head = _table[hash];
				_table[hash] = entry;
				entry.next = head;

				entry = next;
			}
		}

		_resizeTrigger = (int) (_table.length * _loadFactor);
	}

	/**
	* Returns true if some value in the table equals the given object.
	*
	* @param value The value to look for.
	* @return <code>true</code> if the hash map contains the
	*  value, <code>false</code> otherwise.
	*/
	public boolean containsValue(final Object value) {
		for (int index = 0; index < _table.length; index++) {
			Entry entry = _table[index];

			while (entry != null) {
				if (entry.value == null ? value == null : entry.value.equals(value)) {
					return true;
				}

				entry = entry.next;
			}
		}

		return false;
	}

	/**
	* Clears all the elements in the table.
	*/
	public void clear() {
		_size = 0;

		// The table keeps its current capacity and resize trigger.
		for (int index = 0; index < _table.length; index++) {
			_table[index] = null;
		}
	}

	/**
	* Returns the number of keyValue pairs in the table.
	*
	* @return the number of keyValue pairs.
	*/
	public int size() {
		return _size;
	}

	/**
	* Returns true if the table has no key-value mappings.
	*
	* @return <code>true</code> if the table is empty,
	*  <code>false</code> otherwise.
	*/
	public boolean isEmpty() {
		return _size == 0;
	}

	/**
	* A utility method which returns the first value in the table.
	* It could be used to allow this table to be used as a queue.
	*
	* @exception java.util.NoSuchElementException
	*             Thrown if the table has no elements.
	* @return The first value in the table.
	*/
	public Object first() {
		if (_size == 0) {
			throw new NoSuchElementException();
		}

		// Returns the head of the lowest non-empty bucket, which follows key hashes rather than
		// insertion order.
		for (int index = 0; index < _table.length; index++) {
			final Entry entry = _table[index];
			if (entry != null) {
				return entry.value;
			}
		}

		throw new NoSuchElementException();
	}


	public Iterator<?> iterator() {
		return new ShortHashMapIterator(this);
	}

	/**
	 * Inner class, so every entry also holds a reference to its map.
	 */
	class Entry {
		Entry next;
		short key;
		Object value;
	}

};
