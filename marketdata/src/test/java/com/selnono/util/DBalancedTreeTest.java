package com.selnono.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

public class DBalancedTreeTest
{
	static class Key extends DBalancedTree.Node
	{
		final long _key;

		Key(long key)
		{
			_key = key;
		}

		public long key()
		{
			return _key;
		}
	}

	/** Checks the order and that every subtree is balanced; returns the height. */
	private static int check(DBinaryTree.Node node)
	{
		if (node == null)
			return 0;
		int left = check(node.leftChild());
		int right = check(node.rightChild());
		assertTrue(Math.abs(left - right) <= 1);
		assertTrue(node.leftChild() == null || node.leftChild().key() <= node.key());
		assertTrue(node.rightChild() == null || node.rightChild().key() >= node.key());
		return 1 + Math.max(left, right);
	}

	@Test
	public void staysBalancedAndOrderedThroughAddsAndRemoves()
	{
		DBalancedTree tree = new DBalancedTree();
		Key[] keys = new Key[100];
		// due times mostly grow, as timers do; every tenth one is early
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = new Key(i % 10 == 0 ? i / 10 : i);
			tree.add(keys[i]);
		}
		assertTrue(check(tree.root()) <= 8);
		for (int i = 0; i < keys.length; i += 3)
			tree.remove(keys[i]);
		tree.remove(tree.first());
		assertEquals(99 - 34, tree.size());
		check(tree.root());
		long last = Long.MIN_VALUE;
		int n = 0;
		for (Iterator<?> it = tree.iterator(); it.hasNext(); n++)
		{
			long key = ((Key) it.next()).key();
			assertTrue(key >= last);
			last = key;
		}
		assertEquals(tree.size(), n);
		assertEquals(last, ((Key) tree.last()).key());
	}

	@Test(timeout = 10000)
	public void rangeSetsLeaveTheTreeWhole()
	{
		DBalancedTree tree = new DBalancedTree();
		Key[] keys = new Key[10];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = new Key(i);
			tree.add(keys[i]);
		}
		assertEquals(5, tree.headSet(keys[4]).size());
		assertEquals(3, tree.subSet(keys[3], keys[6]).size());
		assertEquals(4, tree.tailSet(keys[6]).size());
		assertEquals(10, tree.size());
		check(tree.root());
		int n = 0;
		for (Iterator<?> it = tree.iterator(); it.hasNext(); n++)
			assertEquals(n, ((Key) it.next()).key());
		assertEquals(10, n);
		assertEquals(0, ((Key) tree.first()).key());
		assertEquals(9, ((Key) tree.last()).key());
		assertTrue(tree.contains(keys[5]));
	}

	@Test(expected = NoSuchElementException.class)
	public void lastThrowsOnceTheOnlyNodeIsRemoved()
	{
		DBalancedTree tree = new DBalancedTree();
		Key key = new Key(5);
		tree.add(key);
		tree.remove(key);
		tree.last();
	}
}
