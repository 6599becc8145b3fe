package com.selnono.util;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chained hash map with String keys. Lookups can use a String or raw bytes from an array or a
 * DataReader. It has no locking, and the table length is a power of two.
 */
public class StringHashMap {

	/**
	* The number of keyValue mappings contained in this StringHashMap.
	*/
	protected int _size;

	/**
	* The table is resized when its size reaches this threshold. (The
	* value of this field is (capacity * loadFactor).)
	*/
	protected int _resizeTrigger;

	/**
	* The load factor for the hash map.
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
	* Constructor for creating a new StringHashMap with the default
	* initial capacity, default load factor, and initial size of 0.
	*/
	public StringHashMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	/**
	* Constructor for creating a new StringHashMap with the given
	* initial capacity, the default load factor, and initial size of 0.
	*/
	public StringHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	* Constructor for creating a new StringHashMap. Creates a table
	* the closest power of 2 that is greater than or equal to the
	* initialCapacity and initializes the load factor. The initial
	* size is zero.
	*
	* @exception IllegalArgumentException if the load factor is not
	*  positive or is NaN.
	*/
	public StringHashMap(int initialCapacity, float loadFactor) {
		// Capacities of 2 or less become 2, so the table always has at least two buckets.
		initialCapacity = (initialCapacity <= 2 ? 2 : initialCapacity);

		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		}

		this._loadFactor = loadFactor;

		int capacity = 1;

		// Rounds up to a power of two, for example 20 becomes 32.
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
	* @exception NullPointerException If key is <code>null</code>.
	* @param key  A String key.
	* @return <code>true</code> if the <code>key</code> exists in the
	*  map, <code>false</code> otherwise
	*/
	public boolean containsKey(final String key) {
		final int hash = hash(key);
		Entry entry = _table[hash];

		while (entry != null) {

			if (entry.key.equals(key)) {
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
		// Sized by _size and filled in bucket order, not insertion order.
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
	* @exception NullPointerException If key is null.
	* @param key    A String key.
	* @return the found value, or <code>null</code> if no value was found.
	*/
	public Object get(final String key) {
		final int hash = hash(key);
		Entry entry = _table[hash];

		while (entry != null) {

			if (entry.key.equals(key)) {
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
	public String[] keys() {
		String[] keys = new String[_size];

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
	* @exception NullPointerException If key is <code>null</code>.
	* @param key     A new String.
	* @param value   the new value for the <code>key</code>.
	* @return the old value for this key, or null if there was no
	*         value for this key before.
	*/
	public Object put(final String key, Object value) {
		final int hash = hash(key);
		Entry entry = _table[hash];

		while (entry != null) {
			if (key.equals(entry.key)) {
				final Object oldValue = entry.value;

				entry.value = value;
				return oldValue;
			}

			entry = entry.next;
		}

		// Replacing a key above never resizes. A new key grows the table first: with 16 buckets
		// and a trigger of 12, the 12th key moves the table to 32 buckets.
		if (_size + 1 >= _resizeTrigger) {
			resize(_table.length * 2);
		}

		// Recomputed because a resize changes the mask.
		final int newHash = hash(key);

		entry = createEntry();
		entry.next = _table[newHash];
		entry.key = key;
		entry.value = value;

		_table[newHash] = entry;

		_size++;
		return null;
	}

	private Entry createEntry() {
		return new Entry();
	}

	/**
	* Removes the value for the given key.
	*
	* @exception NullPointerException If key is <code>null</code>.
	* @param key a String.
	* @return The old value for the key, or null if there was
	*         there was no matching value.
	*/
	public Object remove(final String key) {

		final int hash = hash(key);

		Entry entry = _table[hash];

		// A matching head is unlinked via the bucket pointer. Later entries need previous to
		// bypass them.
		if (entry != null && entry.key.equals(key)) {
			_table[hash] = entry.next;
			_size--;
			return entry.value;
		} else if (entry != null) {
			Entry previous = entry;
			entry = entry.next;

			while (entry != null) {
				if (entry.key.equals(key)) {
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

	int hash(String key) {
		// Sums the characters so that the byte-array and DataReader lookups pick the same bucket.
		int hashCode = 0;

		for (int i = 0; i < key.length(); i++) {
			hashCode += key.charAt(i);
		}

		return (hashCode) & (_table.length - 1);
	}

	/**
	* Resize the table. This occurs when adding an entry will
	* reach the threshold.
	*/
	protected void resize(final int newCapacity) {
		final Entry[] oldTable = _table;
		// Must be installed before the loop, since hash(entry) masks with the current table
		// length.
		_table = new Entry[newCapacity];

		for (int i = 0; i < oldTable.length; i++) {
			Entry entry = oldTable[i];

			while (entry != null) {
				final Entry next = entry.next;
				final int hash = hash(entry);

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

		for (int index = 0; index < _table.length; index++) {
			// The table keeps its current capacity and resize trigger.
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

		// Returns the head of the lowest non-empty bucket, not the oldest entry.
		for (int index = 0; index < _table.length; index++) {
			final Entry entry = _table[index];
			if (entry != null) {
				return entry.value;
			}
		}

		throw new NoSuchElementException();
	}


	public Iterator<?> iterator() {
		return new StringHashMapIterator(this);
	}


	public boolean containsKey(byte[] buff) {
		return containsKey(buff, 0, buff.length);
	}

	int hash(byte[] key, int offset, int len) {
		int hashCode = 0;

		// Sums the bytes as unsigned values, like the characters in hash(String). For example "ab"
		// sums to 97 + 98 = 195, which masks to 3 with 16 buckets.
		for (int i = 0; i < len; i++) {
			hashCode += key[offset + i] & 0xFF;
		}

		return (hashCode) & (_table.length - 1);
	}

	int hash(DataReader reader, int len) throws OutOfBoundsException {
		// Sums len bytes from the current position as unsigned values. It then rewinds so the
		// caller can read the same bytes again for comparison. If a read throws, the position is
		// not restored here.
		final int position = reader.position();
		int hash = 0;

		for (int i = 0; i < len; i++) {
			int b = reader.readUnsignedByte();

			hash += b;
		}

		reader.position(position);

		return (hash) & ((_table.length) - 1);
	}

	public boolean containsKey(byte[] buff, int offset, int len) {
		final int hash = hash(buff, offset, len);

		Entry entry = _table[hash];
		String key;
		while (entry != null) {
			key = entry.key;
			// The length check runs first, so byteStrEquals only runs for keys with exactly len
			// characters.
			if (key.length() == len && ByteRoutines.byteStrEquals(buff, offset, key)) {
				return true;
			}
			entry = entry.next;
		}

		return false;
	}

	public boolean containsKey(DataReader reader, int offset, int len) {
		// The caller's position is restored on every exit, including a read failure.
		final int position = reader.position();

		try {
			// The key bytes start at offset, which may differ from the current position.
			reader.position(offset);
			final int hash = hash(reader, len);

			Entry entry = _table[hash];
			String key;
			while (entry != null) {
				key = entry.key;
				if (key.length() == len && equals(reader, key)) {
					reader.position(position);
					return true;
				}

				// a failed comparison has consumed bytes; rewind for the next entry
				reader.position(offset);
				entry = entry.next;
			}

			reader.position(position);
			return false;
		} catch (OutOfBoundsException e) {
			// A failed rewind is ignored; the lookup reports false either way.
			try {
				reader.position(position);
			} catch (OutOfBoundsException ex) {
			}

			return false;
		}
	}


	public Object get(byte[] buff) {
		return get(buff, 0, buff.length);
	}

	public Object get(byte[] buff, int offset, int len) {
		final int hash = hash(buff, offset, len);

		Entry entry = _table[hash];
		String key;
		while (entry != null) {
			key = entry.key;
			if (key.length() == len && ByteRoutines.byteStrEquals(buff, offset, key)) {
				return entry.value;
			}
			entry = entry.next;
		}

		return null;
	}

	public Object get(DataReader reader) {
		// Uses every remaining byte from the current position as the key.
		return get(reader, reader.available());
	}

	public static boolean equals(DataReader reader, String other) throws OutOfBoundsException {
		// Reads one byte per character and stops at the first mismatch, leaving the reader just
		// past that byte. An empty string matches without reading anything.
		int cmp = 0;

		for (int i = 0; i < other.length(); i++) {
			int c = reader.readByte();

			if (c != other.charAt(i)) {
				break;
			}

			cmp++;
		}

		return cmp == other.length();
	}

	public Object get(DataReader reader, int len) {
		// The key bytes start at the current position, and that position is restored on every
		// exit.
		final int position = reader.position();

		try {
			final int hash = hash(reader, len);

			Entry entry = _table[hash];
			String key;
			while (entry != null) {
				key = entry.key;
				if (key.length() == len && equals(reader, key)) {
					reader.position(position);
					return entry.value;

				}
				// a failed comparison has consumed bytes; rewind for the next entry
				reader.position(position);
				entry = entry.next;
			}

			reader.position(position);
			return null;
		} catch (OutOfBoundsException e) {
			try {
				reader.position(position);
			} catch (OutOfBoundsException ex) {
			}

			return null;
		}
	}

	/**
	 * Inner class, so every entry also holds a reference to its map.
	 */
	class Entry {
		Entry next;
		String key;
		Object value;
	}

};
