/*
 * Walks the values of an IntHashMap bucket by bucket, following each bucket's chain before moving
 * to the next table index. A countdown of entries still to find decides when to stop, so the walk
 * never scans past the last entry.
 */
package com.selnono.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class IntHashMapIterator implements Iterator<Object> {
  
  IntHashMap _map;
  
  IntHashMap.Entry _nextEntry;
  IntHashMap.Entry _currentEntry;
  int _index = 0;
  /**
   * Entries not yet found; -1 means exhausted. With two entries it is 1 after the constructor, 0
   * once the second is found, and -1 after that one is returned.
   */
  int _remaining;

  IntHashMapIterator(IntHashMap map) {
    _map = map;
    _remaining = _map.size();
    _index = -1; // to start at 0 when we do findNext
    findNext();
  }
  
  public boolean hasNext() {
    return _remaining >= 0;
  }

  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Object next = _nextEntry.value;
    _currentEntry = _nextEntry;
    findNext();
    return next;
  }

  public void remove() {
    if (_currentEntry == null) {
      throw new IllegalStateException();
    }
    int keyToRemove = _currentEntry.key;
    _currentEntry = null;
    _map.remove(keyToRemove);
  }
  
  private void findNext() {
    if (_remaining == 0 ) {
      _remaining = -1;
      _nextEntry = null;
      return;
    }
    _remaining--;
    if (_nextEntry != null) {
      _nextEntry = _nextEntry.next;
    }
    while( _nextEntry == null ) {
      _nextEntry = _map._table[++_index];
    }
  }
  
}
