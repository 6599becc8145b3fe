/*
 * Keeps pooled objects on a lock-free last-in, first-out stack: put pushes and get pops by
 * retrying compareAndSet on the shared head until no other thread changed it in between, and get
 * returns null when the pool is empty.
 */
package com.selnono.util;

import java.util.concurrent.atomic.AtomicReference;

/** Java object pool backed by a lock-free stack. */

public class CASPool implements Pool {

  static class Node {
    Object item;
    Node next;
    public Node (Object i) {item = i;}
  }

  AtomicReference<Node> head = new AtomicReference<Node>();

  public void put (Object o) {
    Node p = new Node(o);
    Node h;
    do {
      h = head.get();
      p.next = h;
    } while (!head.compareAndSet(h, p));
  }

  public Object get () {
    Node h, n;
    do {
      h = head.get();
      if (h == null) return null;
      n = h.next;
    } while (!head.compareAndSet(h, n));
    return h.item;
  }

  public int recycleSize () {
    throw new UnsupportedOperationException();
  }

  public void putUnsafe (Object o) {}

  public void destroy () {
    head.set(null);
  }
}
