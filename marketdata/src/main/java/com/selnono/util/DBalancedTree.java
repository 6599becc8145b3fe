package com.selnono.util;

import java.util.SortedSet;

/**
 * A DBinaryTree that keeps itself height-balanced (AVL): after every insertion and removal the
 * nodes from the change up to the root are rotated until the heights of any node's two subtrees
 * differ by at most one. Rotations keep the key order, so first, last, next and prev are
 * unchanged. Elements must be DBalancedTree.Node objects.
 */
public class DBalancedTree extends DBinaryTree {

  void insertNode(DBinaryTree.Node node) {
    // A new node always goes in as a leaf.
    ((Node) node)._height = 1;
    super.insertNode(node);
    rebalance(node.parent());
  }

  void removeNode(DBinaryTree.Node node) {
    // The lowest node whose subtree changes shape: where the successor is taken from when it
    // replaces a node with two children, otherwise the removed node's parent.
    DBinaryTree.Node changed = node.parent();
    if (node.hasTwoChildren()) {
      DBinaryTree.Node successor = node.next();
      changed = successor.parent() == node ? successor : successor.parent();
    }
    super.removeNode(node);
    rebalance(changed);
  }

  SortedSet<DBinaryTree.Node> createSet() {
    return new DBalancedTree();
  }

  private void rebalance(DBinaryTree.Node from) {
    for (Node node = (Node) from; node != null; node = (Node) node.parent()) {
      node.updateHeight();
      int balance = node.balance();
      if (balance > 1) {
        if (((Node) node.leftChild()).balance() < 0) {
          rotateLeft((Node) node.leftChild());
        }
        node = rotateRight(node);
      } else if (balance < -1) {
        if (((Node) node.rightChild()).balance() > 0) {
          rotateRight((Node) node.rightChild());
        }
        node = rotateLeft(node);
      }
    }
  }

  /**
   * Lifts the right child of node into its place; that child's left subtree moves under node.
   * Returns the lifted child.
   */
  private Node rotateLeft(Node node) {
    Node parent = (Node) node.parent();
    boolean wasLeftChild = node.isLeftChild();
    Node lifted = (Node) node.rightChild();
    node.putRightChild(lifted.leftChild());
    lifted.putLeftChild(node);
    reattach(lifted, parent, wasLeftChild);
    node.updateHeight();
    lifted.updateHeight();
    return lifted;
  }

  /**
   * Lifts the left child of node into its place; that child's right subtree moves under node.
   * Returns the lifted child.
   */
  private Node rotateRight(Node node) {
    Node parent = (Node) node.parent();
    boolean wasLeftChild = node.isLeftChild();
    Node lifted = (Node) node.leftChild();
    node.putLeftChild(lifted.rightChild());
    lifted.putRightChild(node);
    reattach(lifted, parent, wasLeftChild);
    node.updateHeight();
    lifted.updateHeight();
    return lifted;
  }

  private void reattach(Node lifted, Node parent, boolean asLeftChild) {
    if (parent == null) {
      _root = lifted;
    } else if (asLeftChild) {
      parent.putLeftChild(lifted);
    } else {
      parent.putRightChild(lifted);
    }
  }

  /**
   * Node of a DBalancedTree; it keeps the height of its subtree.
   */
  public static abstract class Node extends DBinaryTree.Node {
    int _height = 1;

    static int height(DBinaryTree.Node node) {
      return node == null ? 0 : ((Node) node)._height;
    }

    void updateHeight() {
      _height = 1 + Math.max(height(leftChild()), height(rightChild()));
    }

    /**
     * Height of the left subtree less that of the right one.
     */
    int balance() {
      return height(leftChild()) - height(rightChild());
    }
  }
}
