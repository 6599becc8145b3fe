package com.selnono.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

public class HashMapIteratorTest
{
	private static final int N = 40; // enough for collisions and two resizes

	/** Iterates it, checking no value comes twice, and returns the values seen. */
	private static Set<Object> visit(Iterator<?> it)
	{
		Set<Object> seen = new HashSet<Object>();
		while (it.hasNext())
			assertTrue(seen.add(it.next()));
		return seen;
	}

	/** One map filled with the values 0..N-1. */
	abstract static class Filled
	{
		abstract Iterator<?> iterator();

		/** Removes value 1 through the map. */
		abstract void removeOne();
	}

	/**
	 * Every third value is removed through the iterator, then value 1 through the map; a new
	 * iterator must see exactly the rest.
	 */
	private static void check(Filled map)
	{
		Iterator<?> first = map.iterator();
		Set<Object> expected = new HashSet<Object>();
		int count = 0;
		while (first.hasNext())
		{
			Integer v = (Integer) first.next();
			assertTrue(expected.add(v));
			if (count++ % 3 == 0 && v != 1)
			{
				first.remove();
				expected.remove(v);
			}
		}
		assertEquals(N, count);
		map.removeOne();
		expected.remove(1);
		assertEquals(expected, visit(map.iterator()));
	}

	@Test
	public void iteratorsVisitEveryEntryOnceAlsoAfterRemovals()
	{
		final ByteArrayHashMap bytes = new ByteArrayHashMap();
		final LongHashMap longs = new LongHashMap();
		final ShortHashMap shorts = new ShortHashMap();
		final StringHashMap strings = new StringHashMap();
		for (int i = 0; i < N; i++)
		{
			bytes.put(new byte[] { (byte) i, (byte) (i * 7) }, i);
			longs.put(i * 0x100000000L, i);
			shorts.put((short) (i * 16), i);
			strings.put("k" + i, i);
		}
		check(new Filled() {
			Iterator<?> iterator() { return bytes.iterator(); }
			void removeOne() { bytes.remove(new byte[] { 1, 7 }); }
		});
		check(new Filled() {
			Iterator<?> iterator() { return longs.iterator(); }
			void removeOne() { longs.remove(0x100000000L); }
		});
		check(new Filled() {
			Iterator<?> iterator() { return shorts.iterator(); }
			void removeOne() { shorts.remove((short) 16); }
		});
		check(new Filled() {
			Iterator<?> iterator() { return strings.iterator(); }
			void removeOne() { strings.remove("k1"); }
		});
	}

	@Test
	public void stringKeysAreFoundByTheirBytes()
	{
		StringHashMap strings = new StringHashMap();
		strings.put("ab", 1);
		assertEquals(1, strings.get(new byte[] { 'a', 'b' }));
	}
}
