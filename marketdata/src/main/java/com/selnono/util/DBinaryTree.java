/*
 * Keeps caller-supplied Node objects in key order in an unbalanced binary search tree, where each
 * node is itself the element and carries its own parent and child links. Membership is therefore
 * decided by which tree a node sits in, not by key. Insertion attaches the node as a leaf, with
 * equal keys going right, and removal of a node with two children splices in its in-order
 * successor. Every insert and remove updates the smallest and largest nodes and a count. In-order
 * walks climb parent links through each node's next and prev, and range views copy nodes into a
 * new tree because a node's links can place it in only one tree.
 */
package com.selnono.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 *  An unbalanced binary tree implementation of SortedSet, whose nodes keep links to their parents.
 */
public class DBinaryTree implements SortedSet {

  /**
   * The parentless node every search starts from; isEmpty tests this field rather than _count.
   */
  Node _root;
  /**
   * Smallest- and largest-keyed nodes, kept so first(), last() and out-of-range inserts need no
   * descent; null when the tree is empty.
   */
  Node _first;
  Node _last;

  /**
   * Raised by insertNodeAt and by the empty-tree branch of insertNode, lowered by removeNode;
   * size() returns it without a walk.
   */
  int _count;


  /**
   * Returns true if the node belongs to this tree.
   */
  boolean has(Node node) {
    // Climbs parent links to the top node and compares it with the root by identity, so a
    // different node with an equal key is not a member; costs one step per level.
    return node.oldestAncestor() == _root;
  }

  public boolean isEmpty() {
    return _root == null;
  }

  public int size() {
    return _count;
  }

  Node root() {
    return _root;
  }

  public Object first() {
    if (_first == null) {
      throw new NoSuchElementException();
    }
    return _first;
  }

  public Object last() {
    if (_last == null) {
      throw new NoSuchElementException();
    }
    return _last;
  }

  /**
   * An empty tree takes the node as root, first and last at once; otherwise findInsertionNode
   * picks the node it becomes a leaf under.
   */
  void insertNode(Node node) {
    if (_root == null) {
      _root = node;
      _first = node;
      _last = node;
      _count++;
    } else {
      insertNodeAt(node, findInsertionNode(node.key()));
    }
  }

  /**
   * Descends from atNode rather than from the root, going left only where a node's key exceeds
   * atNode's key, and attaches under the last node reached; insertNodeAt then picks the side by
   * key.
   */
  void insertNodeAtEqualNode(Node node, Node atNode) {
    Node parent = null;
    Node child = atNode;
    while (child != null) {
      parent = child;
      if (atNode.key() < child.key()) {
        child = child.leftChild();
      } else {
        child = child.rightChild();
      }
    }
    insertNodeAt(node, parent);
  }

  void insertNodeAt(Node node, Node atNode) {
    // Equal keys go right, so a new node lands after existing nodes with the same key in order;
    // first or last changes only when the new leaf hangs off the outer side of the current
    // extreme.
    if (node.key() < atNode.key()) {
      atNode.putLeftChild(node);
      if (atNode == _first) {
         _first = node;
        }
    } else {
      atNode.putRightChild(node);
      if (atNode == _last) {
        _last = node;
        }
    }
    _count++;
  }

  void removeNode(Node node) {
    // The replacement must be read before removeFromTree rewires the links; for a root with no
    // children it is null, which leaves the tree empty.
    if (node.isRoot()) {
      _root = node.removeReplacement();
    }
    // First and last move to the neighbour while the node's links still place it in order; after
    // removeFromTree next() and prev() would no longer find it.
    if (node == _first) {
      _first = node.next();
      }
    if (node == _last) {
      _last = node.prev();
      }
    node.removeFromTree();
    _count--;
  }

  /**
   * Removes node and every node before it, reading each predecessor before the current node is
   * unlinked.
   */
  void removeFromFirstToNode(Node node) {
    Node after = node.next();
    Node del = node;
    while(del != null) {
      Node before = del.prev();
      removeNode(del);
      if (del == _root) _root = after;
      del = before;
    }
  }

  /**
   * Removes node and every node after it, reading each successor before the current node is
   * unlinked.
   */
  void removeFromNodeToLast(Node node) {
    Node before = node.prev();
    Node del = node;
    while(del != null) {
      Node after = del.next();
      removeNode(del);
      if (del == _root) _root = before;
      del = after;
    }
  }

  /**
   * Removes every node with this key, from the first of the run forwards, taking the successor
   * before each removal.
   */
  void removeAllEqualTo(int key) {
    Node node = findFirst(key);
    while (node != null && node.key() == key) {
      Node next = node.next();
      removeNode(node);
      if (node == _root) _root = next;
      node = next;
    }
  }

  /**
   * Removes the largest node keyed below key and all before it. Example: keys 1, 3, 5 with key 4
   * remove 1 and 3 and keep 5.
   */
  void removeAllBefore(int key) {
    Node node = findBefore(key);
    while (node != null) {
      Node next = node.prev();
      removeNode(node);
      if (node == _root) _root = next;
      node = next;
    }
  }

  /**
   * Removes the smallest node keyed above key and all after it. Example: keys 1, 3, 5 with key 2
   * remove 3 and 5 and keep 1.
   */
  void removeAllAfter(int key) {
    Node node = findAfter(key);
    while (node != null) {
      Node next = node.next();
      removeNode(node);
      if (node == _root) _root = next;
      node = next;
    }
  }

  /**
   * Similar to clear, but updates nodes in tree before reseting the tree.
   *
   * <em>Used only when implementing clear.</em>
   */
  void removeAll() {
    // Every node is unlinked before the fields are reset, so removed nodes carry no parent or
    // child links and can be added to another tree.
    if (isEmpty()) {
      return;
    }
    _root.pruneTree();
    _root = null;
    _first = null;
    _last = null;
    _count = 0;
  }

  void removeAllAndDestroy() {
    if (isEmpty()) {
      return;
    }
    _root.pruneTreeAndDestroy();
    _root = null;
    _first = null;
    _last = null;
    _count = 0;

  }

  /**
   * first() throws NoSuchElementException on an empty tree, so this method throws too instead of
   * returning an empty list.
   */
  List<Node> asList() {
    LinkedList<Node> list = new LinkedList<Node>();
    Node node = (Node) first();
    while(node != null) {
      list.add(node);
      node = node.next();
    }
    return list;
  }

  /**
   * Empty when no node has the key, because findFirst then returns null.
   */
  List<Node> listAllEqualTo(long key) {
    LinkedList<Node> list = new LinkedList<Node>();
    for (Node node = findFirst(key); node != null && node.key() == key; node = node.next()) {
      list.add(node);
    }
    return list;
  }

  List<Node> listAllLessThan(long key) {
    LinkedList<Node> list = new LinkedList<Node>();
    // An empty tree gives an empty list, since _first is then null.
    for (Node node = _first; node != null && node.key() < key; node = node.next()) {
      list.add(node);
    }
    return list;
  }

  List<Node> listAllGreaterThan(long key) {
    LinkedList<Node> list = new LinkedList<Node>();
    for (Node node = findAfter(key); node != null; node = node.next()) {
      list.add(node);
    }
    return list;
  }

  /**
   * Keys strictly between the bounds; when fromKey is at or above toKey the first candidate
   * already fails the upper bound and the list is empty.
   */
  List<Node> listAllBetween(long fromKey, long toKey) {
    LinkedList<Node> list = new LinkedList<Node>();
    for (Node node = findAfter(fromKey); node != null && node.key() < toKey; node = node.next()) {
      list.add(node);
    }
    return list;
  }

  /**
   * Finds any matching node by descent, then steps back while the predecessor has the same key;
   * each hasPrev and prev call climbs the tree again.
   */
  Node findFirst(long key) {
    Node one = findOne(key);
    if (one == null) return one;
    while (one.hasPrev() && one.prev().key() == key) {
      one = one.prev();
    }
    return one;
  }

  Node findLast(long key) {
    Node one = findOne(key);
    if (one == null) return one;
    while (one.hasNext() && one.next().key() == key) {
      one = one.next();
    }
    return one;
  }

  /**
   * Descends until it reaches a node keyed below key whose successor is not, which is the largest
   * node below key, or null if none. Example: root 3 with children 1 and 5 and key 4: 3 is below 4
   * and its successor 5 is not, so 3 is returned at once.
   */
  Node findBefore(int key) {
    Node node = _root;
    while (node != null && (node.key() >= key || node.hasNext() && node.next().key() < key)) {
      if (node.key() < key) {
        node = node.rightChild();
      } else {
        node = node.leftChild();
      }
    }
    return node;
  }

  /**
   * Mirror of findBefore giving the smallest node keyed strictly above key. With root 3, children
   * 1 and 5 and key 4, 3 is not above 4 so the walk moves right to 5, whose predecessor 3 is not
   * above 4, so 5 is returned.
   */
  Node findAfter(long key) {
    Node node = _root;
    while (node != null && (node.key() <= key || node.hasPrev() && node.prev().key() > key)) {
      if (node.key() > key) {
        node = node.leftChild();
      } else {
        node = node.rightChild();
      }
    }
    return node;
  }

  /**
   * Largest node with key at most key; an exact match met during descent may be anywhere in a run
   * of equal keys, so it steps forward to the last of them.
   */
  Node findLastNotAfter(long key) {
    Node node = _root;
    while (node != null && (node.key() > key || node.hasNext() && node.next().key() <= key)) {
      if (node.key() == key) {
        while (node.hasNext() && node.next().key() == key) {
          node = node.next();
        }
        return node;
      }
      if (node.key() < key) {
        node = node.rightChild();
      } else {
        node = node.leftChild();
      }
    }
    return node;
  }

  /**
   * Smallest node with key at least key; on an exact match it steps back to the first of the equal
   * run.
   */
  Node findFirstNotBefore(long key) {
    Node node = _root;
    while (node != null && (node.key() < key || node.hasPrev() && node.prev().key() >= key)) {
      if (node.key() == key) {
        while (node.hasPrev() && node.prev().key() == key) {
          node = node.prev();
        }
        return node;
      }
      if (node.key() < key) {
        node = node.rightChild();
      } else {
        node = node.leftChild();
      }
    }
    return node;
  }

  /**
   * Returns the node the new key becomes a leaf under, or null for an empty tree. A key below the
   * first node goes under it, since the smallest node has no left child; likewise a key above the
   * last goes under the last. Otherwise the descent goes right on ties and stops at a node whose
   * needed child slot is empty.
   */
  Node findInsertionNode(long key) {
    Node node = null;
    Node child = _root;
    if (_first != null && key < _first.key()) return _first;
    if (_last != null && key > _last.key()) return _last;
    while (child != null) {
      node = child;
      if (key < child.key()) {
        child = child.leftChild();
      } else {
        child = child.rightChild();
      }
    }
    return node;
  }

  /**
   * Stops at the first node with an equal key that the descent meets, which may be any member of a
   * run of equal keys.
   */
  Node findOne(long key) {
    Node node = _root;
    while (node != null && node.key() != key) {
      if (key < node.key()) {
        node = node.leftChild();
      } else {
        node = node.rightChild();
      }
    }
    return node;
  }

  /**
   * A null comparator means the set is ordered by Node.compareTo, which compares keys.
   */
  public Comparator comparator() {
    return null;
  }

  /**
   * Only the bound node's key is read, so the bound need not be in this tree.
   */
  public SortedSet headSet(Object toElement) {
    Node node = (Node) toElement;
    SortedSet set = createSet();
    // Includes nodes whose key equals the bound's key, not just smaller ones. The set gets copies,
    // since a node's links hold it in this tree.
    for (Node each : listAllEqualTo(node.key())) set.add(each.copy());
    for (Node each : listAllLessThan(node.key())) set.add(each.copy());
    return set;
  }

  /**
   * Only the keys of the two bound nodes are read. When fromKey is not below toKey nothing is
   * added: the equal-key loop is skipped and listAllBetween finds no node under toKey.
   */
  public SortedSet subSet(Object fromElement, Object toElement) {
    Node fromNode = (Node) fromElement;
    Node toNode = (Node) toElement;
    SortedSet set = createSet();
    // The from key is included and the to key is excluded.
    if (fromNode.key() < toNode.key()) {
      for (Node each : listAllEqualTo(fromNode.key())) set.add(each.copy());
    }
    for (Node each : listAllBetween(fromNode.key(), toNode.key())) set.add(each.copy());
    return set;
  }

  /**
   * Copies of nodes keyed at or above the bound's key.
   */
  public SortedSet tailSet(Object fromElement) {
    Node node = (Node) fromElement;
    SortedSet set = createSet();
    for (Node each : listAllEqualTo(node.key())) set.add(each.copy());
    for (Node each : listAllGreaterThan(node.key())) set.add(each.copy());
    return set;
  }

  /**
   * Returns a new empty set of the same class as the current set.<P>
   *
   * By default, this returns a DBinaryTree.
   */
  SortedSet<Node> createSet() {
    return new DBinaryTree();
  }

  /**
   * The node itself is linked in, not a copy, and an equal key is kept alongside the others, so
   * true is returned for every call.
   */
  public boolean add(Object element) {
    insertNode((Node) element);
    return true;
  }

  /**
   * Since add returns true for every element, this returns true exactly when the collection is
   * non-empty.
   */
  public boolean addAll(Collection collection) {
    boolean result = false;
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      Object element = i.next();
      result |= add(element);
    }
    return result;
  }

  public void clear() {
    removeAll();
  }

  public boolean contains(Object element) {
    return has((Node) element);
  }

  /**
   * Checks every element even after a miss; an empty collection gives true.
   */
  public boolean containsAll(Collection collection) {
    boolean contains = true;
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      Object element = i.next();
      contains &= contains(element);
    }
    return contains;
  }

  public Iterator iterator() {
    return new Iter();
  }

  /**
   * The element must be a node of this tree, since removeNode reads and rewires its links
   * directly; true is returned in every case.
   */
  public boolean remove(Object element) {
    removeNode((Node) element);
    return true;
  }

  public boolean removeAll(Collection collection) {
    boolean result = false;
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      Object element = i.next();
      result |= remove(element);
    }
    return result;
  }

  /**
   * Walks from the first node and reads the successor before any removal, so the walk continues
   * past unlinked nodes; a node stays only if collection.contains reports it.
   */
  public boolean retainAll(Collection collection) {
    boolean result = false;
    Node current = _first;
    Object object = null;
    while (current != null) {
      Node next = current.next();
      if (!collection.contains(current)) {
        result = true;
        removeNode(current);
      }
      current = next;
    }
    return result;
  }

  /**
   * Returns an array.<P>
   *
   * All objects are <code>Nodes</code>, but the array is declared to be of <code>Object</code>.
   */
  public Object[] toArray() {
    // Passing a zero-length-safe Node[] of exact size makes the returned array's runtime type
    // Node[].
    return toArray(new Node[_count]);
  }

  /**
   * Returns an array.<P>
   *
   * All objects are <code>Nodes</code>, but the array is declared to be of <code>Object</code>.
   */
  public Object[] toArray(Object[] result) {
    // A long enough array is filled in place and slots past _count are left as they were; a
    // shorter one is replaced by a new Node[], so the caller's array type is not kept then.
    if (result.length < _count) {
      result = new Node[_count];
    }
    Iterator iterator = iterator();
    for (int i = 0; i < _count; i++) {
      Object element = iterator.next();
      result[i] = element;
    }
    return result;
  }

  /**
   * In-order iterator that reads the successor before handing out each node, so removing that node
   * through remove() does not break the walk.
   */
  class Iter implements Iterator<Object> {
    Node _currentNode = null;
    Node _nextNode;

    Iter() {
      _nextNode = _first;
    }

    public boolean hasNext() {
      return _nextNode != null;
    }

    public Object next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      _currentNode = _nextNode;
      _nextNode = _currentNode.next();
      return _currentNode;
    }

    public void remove() {
      if (_currentNode == null) {
        throw new IllegalStateException();
      }
      removeNode(_currentNode);
      // Cleared so that a second remove without a call to next in between throws
      // IllegalStateException.
      _currentNode = null;
    }
  }



  /**
   * Node in a Doubly-Linked Tree.<P>
   */
  public static abstract class Node implements Comparable<Object>, Cloneable {
    /**
     * These three links are the node's whole tree membership, and putLeftChild, putRightChild and
     * putParent keep the parent and child sides matching when they change.
     */
    Node _leftChild;
    Node _rightChild;
    Node _parent;

    /**
     * The only ordering value; several nodes may share a key.
     */
    abstract public long key();

    boolean hasLeftChild() {
      return _leftChild != null;
    }

    boolean hasRightChild() {
      return _rightChild != null;
    }

    Node leftChild() {
      return _leftChild;
    }

    Node rightChild() {
      return _rightChild;
    }

    Node parent() {
      return _parent;
    }

    boolean isRoot() {
      return _parent == null;
    }

    boolean isLeaf() {
      return _leftChild == null && _rightChild == null;
    }

    /**
     * A parentless node with no children reports false, even when it is the only node of a tree.
     */
    boolean isInTree() {
      return !isRoot() || !isLeaf();
    }

    boolean hasTwoChildren() {
      return _leftChild != null && _rightChild != null;
    }

    boolean isLeftChild() {
      return !isRoot() && _parent._leftChild == this;
    }

    /**
     * Drops only this node's own links; nodes pointing here are not updated, which is why the
     * prune walks empty children before their parent.
     */
    void empty() {
      _parent = null;
      _rightChild = null;
      _leftChild = null;
    }

    /**
     * Returns true if there's a next node.
     *
     * @returns true if there's a next node
     */
    boolean hasNext() {
      return next() != null;
    }

    /**
     * Returns the next node.
     *
     * @returns next node, or null if none.
     */
    Node next() {
      // With a right child the successor is the leftmost node of the right subtree. Otherwise the
      // climb stops at the first node on the path that is a left child and returns its parent, or
      // null past the root. Example: 5 with left child 3 and 3 with right child 4: from 4, 3 is a
      // left child, so 5 is returned.
      if (hasRightChild()) {
        return minRight();
      } else {
        Node child = this;
        Node parent = _parent;
        while (!isRoot() && !isLeftChild()) {
          child = parent;
          parent = parent.parent();
          if (parent == null || child.isLeftChild()) {
            break;
          }
        }
        return parent;
      }
    }

    /**
     * Returns true if there's a previous node.
     *
     * @returns true if there's a previous node
     */
    boolean hasPrev() {
      return prev() != null;
    }

    /**
     * Returns the prev node.
     *
     * @returns prev node, or null if none.
     */
    Node prev() {
      // Mirror of next: the rightmost node of the left subtree, else the parent of the first node
      // on the path that is a right child. Example: from 3 in the tree above, there is no left
      // child and 3 is the left child of root 5, so the climb ends at null.
      if (hasLeftChild()) {
        return maxLeft();
      } else {
        Node child = this;
        Node parent = _parent;
        while (!isRoot() && _parent.rightChild() != this) {
          child = parent;
          parent = parent.parent();
          if (parent == null || !child.isLeftChild()) {
            break;
          }
        }
        return parent;
      }
    }

    /**
     * Recursive, so the stack depth equals the node's depth, which in an unbalanced tree can reach
     * the tree's size.
     */
    Node oldestAncestor() {
      if (isRoot()) {
        return this;
      } else {
        return _parent.oldestAncestor();
      }
    }

    int depth() {
      if (isRoot()) {
        return 0;
      }
      return 1 + _parent.depth();
    }

    /**
     * Compares keys only, so two distinct nodes with the same key compare as equal.
     */
    public int compareTo(Object object) {
      long other = ((Node) object).key();
      return key() < other ? -1 : (key() == other ? 0 : 1);
    }

    /**
     * Puts a replacement in this node's slot. With at most one child, that child or null moves up.
     * With two, the successor, which has no left child, hands its right child to its own parent
     * and then adopts both of this node's children. The parent's matching slot, or root status,
     * goes to the replacement last.
     */
    void removeFromTree() {
      Node replacement;
      if (!hasRightChild()) {
        replacement = _leftChild;
        _leftChild = null;
      } else if (!hasLeftChild()) {
        replacement = _rightChild;
        _rightChild = null;
      } else {
        replacement = next();
        // The successor is either the right child itself or a left descendant inside the right
        // subtree, so this selects the slot it is leaving.
        if (replacement.isLeftChild()) {
          replacement.parent().putLeftChild(replacement.rightChild());
        } else {
          replacement.parent().putRightChild(replacement.rightChild());
        }
        replacement.putLeftChild(_leftChild);
        replacement.putRightChild(_rightChild);
      }
      if (isRoot()) {
        if (replacement != null) {
          replacement.putParent(null);
        }
      } else if (isLeftChild()) {
        _parent.putLeftChild(replacement);
      } else {
        _parent.putRightChild(replacement);
      }
    }

    void pruneTreeAndDestroy() {
      if (hasLeftChild()) {
        leftChild().pruneTreeAndDestroy();
      }
      if (hasRightChild()) {
        rightChild().pruneTreeAndDestroy();
      }
      empty();
    }

    /**
     * Post-order walk: children empty themselves, clearing their parent links, before this node
     * drops its child links.
     */
    void pruneTree() {
      if (hasLeftChild()) {
        leftChild().pruneTree();
      }
      if (hasRightChild()) {
        rightChild().pruneTree();
      }
      empty();
    }

    /**
     * Returns the node that will replace this node in a removal.
     * If this node has no children, this method returns null.
     * If this node has only one child, this method returns that child.
     * @returns node node that replaces it
     */
    Node removeReplacement() {
      // Chooses the same node removeFromTree will, without changing any link, so removeNode can
      // update the root first.
      Node replacement;
      if (!hasRightChild()) {
        replacement = _leftChild;
      } else if (!hasLeftChild()) {
        replacement = _rightChild;
      } else {
        // If we get here, _leftChild and _rightChild are not null.
        replacement = next();
      }
      return replacement;
    }

    /**
     * Returns the node that has the maximum value in the left subtree.<P>
     *
     * This methods assumed the left subtree exists.
     */
    Node maxLeft() {
      Node node = _leftChild;
      while (node.hasRightChild()) {
        node = node.rightChild();
      }
      return node;
    }

    /**
     * Returns the node that has the minimum value in the right subtree.<P>
     *
     * This methods assumed the right subtree exists.
     */
    Node minRight() {
      Node node = _rightChild;
      while (node.hasLeftChild()) {
        node = node.leftChild();
      }
      return node;
    }

    /**
     * Returns a shallow copy of this node with no links, which can join another tree while this
     * node stays in its own.
     */
    Node copy() {
      // Node implements Cloneable, so clone does not fail here; the checked exception is only
      // rethrown as an error.
      try {
        Node copy = (Node) clone();
        copy.empty();
        return copy;
      } catch (CloneNotSupportedException e) {
        throw new InternalError(e.toString());
      }
    }

    /**
     * The old left child gets a null parent first so it no longer points here; the new child's
     * putParent then unhooks it from any former parent.
     */
    void putLeftChild(Node left) {
      if (hasLeftChild()) {
        _leftChild.putParent(null);
      }
      _leftChild = left;
      if (left != null) {
        left.putParent(this);
      }
    }

    void putRightChild(Node right) {
      if (hasRightChild()) {
        _rightChild.putParent(null);
      }
      _rightChild = right;
      if (right != null) {
        right.putParent(this);
      }
    }

    /**
     * A non-null parent first clears this node's slot in its current parent; passing null only
     * drops the upward link and leaves that slot to the caller.
     */
    void putParent(Node parent) {
      if (parent != null) {
        if (!isRoot()) {
          if (isLeftChild()) {
            _parent.putLeftChild(null);
          } else {
            _parent.putRightChild(null);
          }
        }
      }
      _parent = parent;
    }
  }
}
