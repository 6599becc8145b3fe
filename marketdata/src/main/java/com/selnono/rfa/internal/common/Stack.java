/*
 * A last-in-first-out stack backed by an ArrayList whose end is the top. On an empty stack, pop,
 * top and get return null rather than throwing.
 */
package com.selnono.rfa.internal.common;

import java.util.ArrayList;

/**
 * Simple stack storing objects.
 */

public final class Stack<E> implements Cloneable {

    ArrayList<E> _list;

    public Stack() {
        _list = new ArrayList<E>(2);
    }

    protected Stack(ArrayList<E> list) {
        _list = list;
    }

    public final void push(E val) {
        _list.add(val);
    }

    public final E pop() {
        if (_list.size() != 0) {
            return _list.remove(_list.size() - 1);
        } else {
            return null;
        }
    }

    public final E top() {
        if (_list.size() != 0) {
            return _list.get(_list.size() - 1);
        }
        return null;
    }

    /**
     * Index 0 is the bottom, the first element pushed. A bad index on a non-empty stack still
     * throws.
     */
    public final E get(int index) {
        if (_list.size() != 0) {
            return _list.get(index);
        }
        return null;
    }

    public final int count() {
        return _list.size();
    }

    public final void clear() {
        _list.clear();
    }

    /**
     * The clone gets a shallow copy of the list, so later pushes stay apart while the elements
     * themselves are shared.
     */
    public Object clone() {
        return new Stack<E>((ArrayList<E>) _list.clone());
    }

}
