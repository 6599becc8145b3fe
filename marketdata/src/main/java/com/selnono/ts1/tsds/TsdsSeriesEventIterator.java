package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Event;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
* An iterator over the events of a record, following their links from the first.
*/
public class TsdsSeriesEventIterator<E extends TS1Event> implements Iterator<TS1Event> {

  TsdsEvent _next;

  public TsdsSeriesEventIterator (TsdsEvent first) {
    _next = first;
  }

  public boolean hasNext() {
    return (_next != null);
  }

  public TS1Event next() {
    if (_next == null)
      throw new NoSuchElementException();
    TsdsEvent event = _next;
    _next = event.next;
    return (event);
  }

  public void remove() {
    throw new UnsupportedOperationException(TS1MessageKey.REMOVE_NOT_SUPPORTED.format());
  }
}
