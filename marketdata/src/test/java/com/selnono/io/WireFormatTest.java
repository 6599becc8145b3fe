/*
 * Round-trip tests for the data writers and readers. writeAll writes plain, optimized,
 * reserved-bit and length-specified values in a fixed order, and readAll reads them back in the
 * same order. It asserts each value and that no bytes remain. The array pair and the buffer pair
 * are each run for two version pairs. A last test checks that a read past the end throws and
 * leaves the position where it was.
 */
package com.selnono.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnono.common.RwfDataConstants;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;

public class WireFormatTest
{
	/**
	 * 2^64 − 1 is the largest unsigned 64-bit value, too large for a long, so it goes through the
	 * BigInteger methods.
	 */
	private static final BigInteger MAX_UINT64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
	// one value for each width of the signed and unsigned length-specified forms
	private static final long[] SIGNED = { -1, -200, 100000, -2147483648L, -549755813888L, 140737488355327L,
			-36028797018963968L, Long.MAX_VALUE };
	/**
	 * In both arrays the n-th value needs n bytes in minimal signed or unsigned form. For example,
	 * -200 needs two signed bytes, and 0x100000000 is the smallest value needing five unsigned
	 * bytes.
	 */
	private static final long[] UNSIGNED = { 0xFF, 0x1234, 0xFFFFFF, 0xFFFFFFFFL, 0x100000000L, 0xFFFFFFFFFFFFL,
			0xFFFFFFFFFFFFFFL, Long.MAX_VALUE };

	/**
	 * readAll must mirror this order exactly, and its final available() check catches any byte
	 * written but not read.
	 */
	private static void writeAll(DataWriter w) throws Exception
	{
		w.writeBoolean(true);
		w.writeByte(-5);
		w.writeShort(-300);
		w.writeUShort(65000);
		w.writeInt(-70000);
		w.writeUInt(4000000000L);
		w.writeLong(Long.MIN_VALUE + 1);
		w.writeBigInteger(MAX_UINT64);
		w.writeDouble(2.5);
		w.writeBytes("abc");
		w.writeUInt32ob(0xFD);
		// 300 does not fit in one byte and 70000 does not fit in two, so one format is tested at
		// several sizes.
		w.writeUInt32ob(300);
		w.writeUInt32ob(70000);
		w.writeUShort16ob(0xFFFF);
		w.writeUShort15rb((short) 200);
		for (int v : new int[] { 63, 300, 0x4000, 1 << 29 })
			w.writeUInt30rb(v);
		w.writeUInt16ls(300, true);
		w.writeInt32ls(-8388608, true);
		w.writeUInt32ls(0x123456, true);
		for (long v : SIGNED)
			w.writeLong64ls(v, true);
		for (long v : UNSIGNED)
			w.writeULong64ls(v, true);
		// readAll reads this value back with the plain readLong64ls, so the two forms must agree
		// on the bytes for 40000.
		w.writeLong64lsBy2(40000, true);
		w.writeBigIntegerls(MAX_UINT64, true);
	}

	private static void readAll(DataReader r) throws Exception
	{
		assertTrue(r.readBoolean());
		assertEquals(-5, r.readByte());
		assertEquals(-300, r.readShort());
		assertEquals(65000, r.readUnsignedShort());
		assertEquals(-70000, r.readInt());
		assertEquals(4000000000L, r.readUnsignedInt());
		assertEquals(Long.MIN_VALUE + 1, r.readLong());
		assertEquals(MAX_UINT64, r.readBigInteger());
		assertEquals(2.5, r.readDouble(), 0);
		assertEquals("abc", r.readString(3));
		assertEquals(0xFD, r.readUInt32ob());
		assertEquals(300, r.readUInt32ob());
		assertEquals(70000, r.readUInt32ob());
		assertEquals(0xFFFF, r.readUShort16ob());
		assertEquals(200, r.readUShort15rb());
		for (int v : new int[] { 63, 300, 0x4000, 1 << 29 })
			assertEquals(v, r.readUInt30rb());
		assertEquals(300, r.readUInt16ls());
		assertEquals(-8388608, r.readInt32ls());
		assertEquals(0x123456, r.readUInt32ls());
		for (long v : SIGNED)
			assertEquals(v, r.readLong64ls());
		for (long v : UNSIGNED)
			assertEquals(v, r.readULong64ls());
		assertEquals(40000, r.readLong64ls());
		assertEquals(MAX_UINT64, r.readBigIntegerls());
		assertEquals(0, r.available());
	}

	/**
	 * Each writer and reader below is built with the same version pair, so both sides agree on the
	 * format.
	 */
	private static final byte[][] VERSIONS = { { 14, 1 },
			{ RwfDataConstants.MAJOR_VERSION_2, RwfDataConstants.MINOR_VERSION_2 } };

	@Test
	public void arrayWriterValuesReadBackThroughArrayReader() throws Exception
	{
		for (byte[] v : VERSIONS)
		{
			ArrayWriter w = DataFactory.createDataArrayWriter(256, v[0], v[1]);
			writeAll(w);
			DataArrayReader r = new DataArrayReader(v[0], v[1]);
			// the array is longer than the data: reads must stop at the limit
			r.setData(w.getData(), 0, w.position());
			// The reader keeps the major version it was constructed with.
			assertEquals(v[0], r.getMajorVersion());
			readAll(r);
			try
			{
				// One read past the limit must throw, and the position must stay at the limit,
				// which equals the writer's position.
				r.readByte();
				fail("read past the limit");
			}
			catch (OutOfBoundsException e)
			{
				assertEquals(w.position(), r.position());
			}
		}
	}

	@Test
	public void bufferWriterValuesReadBackThroughBufferReader() throws Exception
	{
		for (byte[] v : VERSIONS)
		{
			BufferWriter w = DataFactory.createDataBufferWriter(v[0], v[1]);
			w.setData(ByteBuffer.allocate(256));
			writeAll(w);
			// flip is called before the buffer is handed to the reader.
			w.flip();
			assertEquals(v[1], w.getMinorVersion());
			readAll(new DataBufferReader(DataFactory.createDataBufferReader(w.getBuffer(), v[0], v[1])));
		}
	}

	@Test
	public void readPastTheEndThrowsWithPositionKept() throws Exception
	{
		DataArrayReader r = new DataArrayReader(true);
		r.setData(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, 0, 7);
		try
		{
			// Seven bytes are one short of a long, so the read throws. Because the position is
			// kept, readInt then reads the first four bytes as 0x01020304, most significant first.
			r.readLong();
			fail("read past the end");
		}
		catch (OutOfBoundsException e)
		{
			assertEquals(0x01020304, r.readInt());
		}
	}
}
