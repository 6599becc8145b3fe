package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMEntryPredicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wraps a container's iterator and returns only the entries the predicate accepts. The wrapped
 * iterator reuses its entry object, so each entry is valid only until the next call.
 */
class RwfPredicateIterator implements Iterator
{
    Iterator _iterator;
    OMMEntryPredicate _predicate;
    Object _next;

    RwfPredicateIterator(Iterator iterator, OMMEntryPredicate predicate)
    {
        _iterator = iterator;
        _predicate = predicate;
    }

    public boolean hasNext()
    {
        while (_next == null && _iterator.hasNext())
        {
            Object entry = _iterator.next();
            if (_predicate.test((OMMEntry) entry))
                _next = entry;
        }
        return _next != null;
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        Object entry = _next;
        _next = null;
        return entry;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
