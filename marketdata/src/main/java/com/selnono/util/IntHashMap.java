package com.selnono.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps <code>int</code> keys to objects. Keys are distributed across a hash table whose
 * length is a power of two.
 */
public class IntHashMap {

	/**
	 * Count of entries. put grows the table when this would reach _resizeTrigger.
	 */
	protected int _size;
	protected int _resizeTrigger;
	protected float _loadFactor;

	class Entry {
		int key;
		Object value;
		Entry next;

		Entry() {
			// Default constructor
		}
	}

	protected Entry[] _table;

	static final int DEFAULT_INITIAL_CAPACITY = 16;

	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * Creates a new map with default initial capacity, and load factor.
	 */
	public IntHashMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	/**
	 * Creates a new map with initial capacity of <code>initialCapacity</code> and the default
	 * load factor.
	 * 
	 * @param initialCapacity
	 *            the initial capacity for this map
	 */
	public IntHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Creates a new map with initial capacity of <code>initialCapacity</code> and load factor of
	 * <code>loadFactor</code>.
	 * 
	 * @param initialCapacity
	 *            initial capacity for this map
	 * @param loadFactor
	 *            the load factor for this hashmap
	 */
	public IntHashMap(int initialCapacity, float loadFactor) {
		// Capacities up to 2 become 2 and are then rounded up to a power of two, so 20 gives 32
		// and 16 stays 16.
		if(initialCapacity <= 2) {
			initialCapacity = 2;
		}
		// Must be positive
		if((loadFactor <= 0) || (Float.isNaN(loadFactor))) {
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		}

		// Round table length up to next power of two
		_loadFactor = loadFactor;
		int n = 1;
		while(n < initialCapacity) {
			n <<= 1;
		}
		_table = new Entry[n];
		_size = 0;
		// Fractional results truncate: 16 buckets at 0.75 give 12.
		_resizeTrigger = (int) (_table.length * loadFactor);
	}

	/**
	 * Returns <code>true</code> if there is an object with a key of <code>key</code> in this map.
	 * 
	 * @param key
	 *            key of object
	 * @return <code>true</code> if an object has a key of <code>key</code>, <code>false</code>
	 *         otherwise
	 */
	public boolean containsKey(int key) {
		// Negative keys still map into range because masking keeps the low bits: -1 with 16
		// buckets gives 15.
		int index = hash(key);
		Entry current = _table[index];
		while(current != null) {
			if(current.key == key) {
				return true;
			}
			current = current.next;
		}
		return false;
	}

	/**
	 * Returns an array of all of the values contained within this map.
	 * 
	 * @return An array of all of the values in this map.
	 */
	public Object[] values() {
		// Filled in bucket order, then in chain order within a bucket, not in insertion order.
		Object[] a = new Object[_size];
		int index = 0;
		for(int i = 0; i < _table.length; i++) {
			Entry current = _table[i];
			while(current != null) {
				a[index++] = current.value;
				current = current.next;
			}
		}
		return a;
	}

	/**
	 * Returns the object corresponding to <code>key</code> or <code>null</code>.
	 * 
	 * @param key
	 *            the key to search for
	 * @return object if present, or <code>null</code>
	 */
	public Object get(int key) {
		int index = hash(key);
		Entry current = _table[index];

		while(current != null) {
			if(current.key == key) {
				return current.value;
			}
			current = current.next;
		}
		return null;
	}

	/**
	 * Returns an array of the keys contained within this map.
	 * 
	 * @return An array of the keys contained within this map.
	 */
	public int[] keys() {
		// Same order as values(), so keys()[i] pairs with values()[i] while the map is unchanged.
		int[] a = new int[_size];
		int index = 0;
		for(int i = 0; i < _table.length; i++) {
			Entry current = _table[i];
			while(current != null) {
				a[index++] = current.key;
				current = current.next;
			}
		}
		return a;
	}

	/**
	 * Maps <code>value</code> to <code>key</code> in this IntHashMap. Two different integers that map to the same
	 * hash-code will be inserted into the same bucket, and inner iteration over a bucket will
	 * be required to discern which value a certain integer maps to.
	 * 
	 * @param key
	 *            a hash key
	 * @param value
	 *            the object to write into the array
	 * @return prior object that the key was mapped to.
	 */
	public Object put(int key, Object value) {
		int index = hash(key);
		Entry current = _table[index];

		// See if we already have a key.
		while(current != null) {
			if(key == current.key) {
				// Replacing an existing key leaves the size alone and never triggers a resize.
				Object oldValue = current.value;
				current.value = value;
				return oldValue;
			}
			current = current.next;
		}
		// Make sure we have room. This is checked BEFORE adding, not after.
		if(_size + 1 >= _resizeTrigger) {
			// Growth happens before the new entry is added. With 16 buckets and a trigger of 12,
			// the put that would bring the size to 12 first doubles the table to 32.
			resize(_table.length * 2);
		}
		// Array may be a different size now. Recalculate position.
		index = hash(key);
		Entry entry = createEntry();
		// New entries go to the head of their bucket chain.
		entry.next = _table[index];
		entry.key = key;
		entry.value = value;
		_table[index] = entry;
		_size += 1;
		return null;
	}

	// Create entries, so subclasses can create their own.
	Entry createEntry() {
		// Subclasses may return their own Entry subtype.
		return new Entry();
	}
	
	/**
	 * @param key
	 *            key to remove
	 * @return object if removed, or null
	 */
	public Object remove(int key) {
		int index = hash(key);
		Entry entry = _table[index];
		// The head of a chain has no predecessor link to fix, so it is handled before the walk.
		if((entry != null) && (entry.key == key)) {
			_table[index] = entry.next;
			_size -= 1;
			return entry.value;
		}
		if(entry != null) {
			Entry lastEntry = entry;
			entry = entry.next;
			while(entry != null) {
				if(entry.key == key) {
					lastEntry.next = entry.next;
					_size -= 1;
					return entry.value;
				}
				lastEntry = entry;
				entry = entry.next;
			}
		}
		return null;
	}

	// Return the (hashtable) index where the Entry should go
	int hash(Entry entry) {
		return hash(entry.key);
	}

	// Return the (hashtable) index where an key should go
	int hash(int intKey) {
		// The array length is a power of 2, so masking selects the bucket
		return intKey & (_table.length - 1);
	}

	// Resize the internal array and rehash every entry into it.
	protected void resize(int capacity) {
		Entry[] oldTable = _table;
		_table = new Entry[capacity];

		// Now reinsert any old keys we have.
		for(int i = 0; i < oldTable.length; i++) {
			Entry curEntry = oldTable[i];
			// Iterate through bucket
			while(curEntry != null) {
				// The old chain link is saved before curEntry is relinked into its new bucket.
				// Entries are moved, not copied, and those sharing a new bucket end up in reverse
				// order.
				Entry nextEntry = curEntry.next;
				int index = hash(curEntry);
				// Prepend to the new bucket.
				Entry collision = _table[index];
				_table[index] = curEntry;
				curEntry.next = collision;
				curEntry = nextEntry;
			}
		}

		// The table only grows; remove and clear never shrink it.
		_resizeTrigger = (int) (_table.length * _loadFactor);
	}

	/**
	 * @return <code>true</code> if there is at least one instance of <code>object</code> that is
	 *         referenced by a key in this map.
	 */
	public boolean containsValue(Object value) {
		for(int i = 0; i < _table.length; i++) {
			Entry current = _table[i];
			while(current != null) {
				// Values are compared by calling equals on the stored value; a stored null matches
				// only a null argument.
				if(current.value == null ? value == null : current.value.equals(value)) {
					return true;
				}
				current = current.next;
			}
		}
		return false;
	}

	public void clear() {
		// Keeps the current table length and resize threshold.
		_size = 0;
		for(int i = 0; i < _table.length; i++) {
			_table[i] = null;
		}
	}

	/**
	 * @return number of elements in the map.
	 */
	public int size() {
		return _size;
	}

	/**
	 * @return <code>true</code> if the map is empty.
	 */
	public boolean isEmpty() {
		return _size == 0;
	}

	public Object first() {
		if(_size == 0) {
			throw new NoSuchElementException();
		}
		// Gives the head of the lowest-index non-empty bucket. That depends on key bits and on
		// insertion order within the bucket, not on which entry came first overall.
		for(int i = 0; i < _table.length; i++) {
			Entry entry = _table[i];
			if(entry !=null) return entry.value;
		}
		throw new NoSuchElementException();
	}

	public Iterator iterator() {
		return new IntHashMapIterator(this);
	}
}
