package com.selnono.util;

import com.selnono.io.ByteRoutines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
* A hashtable mapping byte arrays to arbitrary objects (as with java.util.Hashtable), where
* byte arrays can be specified with offset and length. Note: this class makes a protective
* copy of the subsequence array in the put method. Also, this implementation is NOT
* synchronized, unlike java.util.Hashtable, so it may be appropriate to synchronize external
* to instances of this class.
*/
public class ByteArrayHashMap {

  //-------------- inner class representing a table entry ----------------------//

  class Entry {
    /**
     * A private copy made by put, so later changes to the caller's array do not move the entry.
     */
    byte[] key;
    Object value;
    Entry next;
  }

  //------------- member variables --------------------------------------------//

  /** The table, storing buckets of Entry as linked lists. */
  protected Entry[] _table;

  /**
  * The number of key-value mappings currently stored.
  */
  protected int _size;

  /**
  * The next _size value at which to resize.
  */
  protected int _resizeTrigger;

  /**
  * The load factor.
  */
  protected float _loadFactor;

  /**
  * The default initial capacity (16).
  */
  static final int DEFAULT_INITIAL_CAPACITY = 16;

  /**
  * The default load factor (0.75).
  */
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  //------------- constructors ------------------------------------------------//

  /**
  * Constructs a new map with the default capacity (16) and the default load factor (0.75)
  * when _size exceeds the capacity of the map times the load factor.
  */
  public ByteArrayHashMap() {
    this(DEFAULT_INITIAL_CAPACITY);
  }

  /**
  * Constructs a new map with an initial capacity and the default load factor (0.75) when
  * _size exceeds the capacity of the map times the load factor.
  * @param initialCapacity The initial capacity
  */
  public ByteArrayHashMap(int initialCapacity) {
    this(initialCapacity, DEFAULT_LOAD_FACTOR);
  }
  
  /**
  * Constructs a new map with an initial capacity and a load factor used when _size exceeds the
  * capacity of the map times the load factor. A load factor of 1.0 indicates a rehashing
  * (resizing table) when the number of entries equals the crrent capacity of the hashtable. 
  * A load factor of 0.5 indicates a rehashing when the number of entries equals one-half of the
  * current capacity of the hashtable.
  * @param initialCapacity The initial capacity
  * @param loadFactor The load factor; must be positive
  */
  public ByteArrayHashMap(int initialCapacity, float loadFactor) {
    super();
    if (initialCapacity <= 2) {
      initialCapacity = 2; // to avoid problems with resizing, require capacity of at least 2
    }
    // NaN needs its own test, since NaN <= 0 is false.
    if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
      throw new IllegalArgumentException("Illegal load factor: "+loadFactor);
    }
    _loadFactor = loadFactor;
    int capacity = 1;
    while (capacity < initialCapacity) {
      // Keeps the length a power of two so hash can mask with length - 1. For example, 20 becomes
      // 32.
      capacity = capacity << 1; // next power of 2, or the value itself if a power of 2
    }
    _table = new Entry[capacity];
    _size = 0;
    // Truncates toward zero. With 32 and 0.75 the trigger is 24; with 2 and 0.75 it is 1.
    _resizeTrigger = (int) (_table.length * loadFactor);
  }
  
  //------------- public methods ----------------------------------------------//

  /**
  * Indicates whether the subsequence bytes[offset..offset+length-1] is used as a key in this table.
  * @param bytes The byte array
  * @param offset The index of the subsequence start
  * @param length The length of the subsequence
  * @return True if the table contains the subsequence
  */
  public boolean containsKey(byte[] bytes, int offset, int length) {
    int hash = hash(bytes, offset, length);
    Entry entry = _table[hash];
    while (entry != null) {
      if (entry.key.length == length && ByteRoutines.equals(bytes, offset, entry.key)) {
        return true;
      }
      entry = entry.next;
    }
    return false;
  }

  /**
  * Indicates whether the byte array is used as a key in this table.
  * @param bytes The byte array
  * @return True if the table contains the byte array as a key
  */
  public boolean containsKey(byte[] bytes) {
    return containsKey(bytes, 0, bytes.length);
  }

  /**
  * Returns an Object[] consisting of all the values in this hashtable.
  * @return An array of values
  */
  public Object[] values() {
    // Values come out in bucket order, not insertion order. An empty map gives an empty array.
    Object[] results = new Object[_size];
    int n = 0;
    for (int i = 0; i < _table.length; i++) {
      Entry entry = _table[i];
      while (entry != null) {
        results[n++] = entry.value;
        entry = entry.next;
      }
    }
    return results;
  }

  /**
  * Returns the value (Object) to which the subsequence byte[offset..offset+length-1] is
  * mapped, or null if the key does not exist.
  * @param bytes The byte array
  * @param offset The index of the subsequence start
  * @param length The length of the subsequence
  * @return The value
  */
  public Object get(byte[] bytes, int offset, int length) {
    int hash = hash(bytes, offset, length);
    Entry entry = _table[hash];
    while (entry != null) {
      // get returns null both for an absent key and for a key mapped to null; containsKey tells
      // them apart.
      if (entry.key.length == length && ByteRoutines.equals(bytes, offset, entry.key)) {
        return entry.value;
      }
      entry = entry.next;
    }
    return null;
  }

  /**
  * Returns the value (Object) to which the byte array is mapped, or null if the key does
  * not exist.
  * @param bytes The byte array
  * @return The value
  */
  public Object get(byte[] bytes) {
    return get(bytes, 0, bytes.length);
  }

  /**
  * Returns a collection of all of the keys of this table.
  * @return The collection of keys
  */
  public Collection<byte[]> keys() {
    Collection<byte[]> keys = new ArrayList<byte[]>(_size);
    for (int i = 0; i < _table.length; i++) {
      Entry entry = _table[i];
      while (entry != null) {
        // These are the stored key arrays themselves. Changing one alters the key in place without
        // moving it to its new bucket.
        keys.add(entry.key);
        entry = entry.next;
      }
    }
    return keys;
  }

  /**
  * Return an iterator over this object's {@link Entry}s.
  * @return an iterator across {@link Entry}s
  * @see com.selnono.util.ByteArrayHashMapIterator
  */
  public Iterator iterator() {
    return (new ByteArrayHashMapIterator(this));
  }

  /**
  * Put the value for the subsequence byte[offset..offset+length-1].
  * @param bytes The byte array
  * @param offset The subsequence offset
  * @param length The subsequence length
  * @param value The value to put
  * @return The previous value if the byte array already mapped to a value
  */
  public Object put(byte[] bytes, int offset, int length, Object value) {
    int hash = hash(bytes, offset, length);
    Entry entry = _table[hash];
    while (entry != null) {
      if (entry.key.length == length && ByteRoutines.equals(bytes, offset, entry.key)) {
        // Replacing a value keeps the existing key array and does not change _size.
        Object old = entry.value;
        entry.value = value;
        return old;
      }
      entry = entry.next;
    }
    // Resizes when the new entry would bring _size up to the trigger. With 16 and 0.75, adding the
    // 12th key doubles the table to 32 with trigger 24.
    if (_size+1 >= _resizeTrigger) {
      resize(_table.length * 2);
    }
    // Recomputed because a resize changes the mask and so the bucket.
    hash = hash(bytes, offset, length);
    entry = createEntry();
    // New entries go to the head of their bucket.
    entry.next = _table[hash];
    entry.key =  new byte[length];
    System.arraycopy(bytes, offset, entry.key, 0, length);
    entry.value = value;
    _table[hash] = entry;
    _size++;
    return null;
  }

  /**
  * Put the value for the given byte array.
  * @param bytes The byte array
  * @param value The value
  * @return The previous value if the byte array already mapped to a value
  */
  public Object put(byte[] bytes, Object value) {
    return put(bytes, 0, bytes.length, value);
  }

  /**
  * Creates a new table entry.
  * @return An Entry instance
  */
  Entry createEntry() {
    return (new Entry());
  }

  /**
  * Remove a key-value mapping for the subsequence byte[offset..offset+length-1].
  * @param bytes The byte array
  * @param offset The subsequence offset
  * @param length The subsequence length
  * @return The previous value, or null if no associated key
  */
  public Object remove(byte[] bytes, int offset, int length) {
    int hash = hash(bytes, offset, length);
    Entry entry = _table[hash];
    if (entry == null) {
      return null;
    }
    else if (entry.key.length == length && ByteRoutines.equals(bytes, offset, entry.key)) {
      // The head entry has no predecessor, so the bucket slot itself is relinked.
      _table[hash] = entry.next;
      // Removal never shrinks the table.
      _size--;
      return entry.value;
    }
    Entry previous = entry;
    entry = entry.next;
    while (entry != null) {
      if (entry.key.length == length && ByteRoutines.equals(bytes, offset, entry.key)) {
        previous.next = entry.next;
        _size--;
        return entry.value;
      }
      previous = entry;
      entry = entry.next;
    }
    return null;
  }

  /**
  * Remove the key-value pair for the given byte array.
  * @param bytes The byte array
  * @return The previous value, or null if no associated key
  */
  public Object remove(byte[] bytes) {
    return remove(bytes, 0, bytes.length);
  }

  //------------- private methods ---------------------------------------------//

  /**
  * Computes a hash value for the subsequence bytes[offset..offset+length-1], modulo the size
  * of the hash table.
  * @param bytes The byte array
  * @param offset The subsequence offset
  * @param length The subsequence length
  */
  int hash(byte[] bytes, int offset, int length) {
    int result = 0;
    for (int i = 0; i < length;) {
      // The hash is the sum of signed bytes, so {1,2} and {2,1} share a bucket. The mask keeps
      // negative or overflowed sums in range: a sum of -1 in 16 buckets gives 15.
      result += bytes[offset + i++];
    }
    return (result & (_table.length-1));
  }

  /**
  * Computes a hash value for the entry's byte array, modulo the size of the hash table.
  * @param entry The entry whose byte array is hashed
  */
  int hash(Entry entry) {
    byte[] bytes = entry.key;
    return hash(bytes, 0, bytes.length);
  }

  /**
  * Computes a hash value for the given byte array, modulo the size of the hash table.
  * @param bytes The byte array
  */
  int hash(byte[] bytes) {
    // Must agree with hash(bytes, 0, bytes.length), or entries placed by one would not be found by
    // the other.
    int result = 0;
    for (int i = 0; i < bytes.length; i++) {
      result += bytes[i];
    }
    return (result & (_table.length-1));
  }

  /**
  * Resizes the table. All entries in the table are rehashed and moved to a new table.
  * @param newCapacity The new capacity
  */
  protected void resize(int newCapacity) {
    // Entries are relinked rather than copied, and order within a bucket may change. newCapacity
    // must stay a power of two for the mask to cover every bucket.
    Entry[] oldTable = _table;
    _table = new Entry[newCapacity];
    for (int i = 0; i < oldTable.length; i++) {
      Entry entry = oldTable[i];
      Entry nxt;
      while (entry != null) {
        nxt = entry.next;
        int hash = hash(entry);
        Entry bucket = _table[hash];
        _table[hash] = entry;
        entry.next = bucket;
        entry = nxt;
      }
    }
    // The trigger follows the new length; it does not change after insertions.
    _resizeTrigger = (int) (_table.length * _loadFactor);
  }

  //------------- other public methods ----------------------------------------//

  /**
  * Indicates whether this table contains the value.
  * @param value The value
  * @return True if this table contains the value
  */
  public boolean containsValue(Object value) {
    for (int i = 0; i < _table.length; i++) {
      Entry entry = _table[i];
      while (entry != null) {
        // Matches with the stored value's equals method.
        if (entry.value == null ? value == null : entry.value.equals(value)) {
          return true;
        }
        entry = entry.next;
      }
    }
    return false;
  }
  
  /**
  * Removes all entries from this table, clearing it as if it were never used.
  */
  public void clear() {
    // Capacity and trigger are kept, so a cleared map keeps its grown table.
    _size = 0;
    for (int i = 0; i < _table.length; i++) {
      _table[i] = null;
    }
  }
  
  /**
  * Returns the number of entries in this table.
  * @return The number of entries
  */
  public int size() {
    return _size;
  }

  /**
  * Returns true if this table is empty.
  * @return True if this table is empty
  */
  public boolean isEmpty() {
    return _size == 0;
  }
}
