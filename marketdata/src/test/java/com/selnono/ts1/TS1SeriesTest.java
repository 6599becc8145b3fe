/*
 * Builds TSDS records by hand and decodes them through TS1Series. Each record is a 12-byte header,
 * a directory of lettered items, then data rows of a date int followed by one marked cell per
 * column. Decoding the primary record makes the series name a second ric, and decoding that record
 * extends the sample sequence. The secondary's points are scaled by the primary's facts. The tests
 * also check repeat and null cells, the split event, refusal of a cut or wrong-version record, and
 * how long names are shortened into a ric.
 */
package com.selnono.ts1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.junit.Test;

import com.selnono.ts1.tsds.TsdsException;

/**
 * Builds TSDS records in the layout com.selnono.ts1.tsds.Tsds documents and decodes them through
 * TS1Series.
 */
public class TS1SeriesTest {

	/** a record: header, directory of the given letter items, then the data bytes */
	static byte[] record(int physObs, int logObs, int columns, Map<Character, byte[]> items, byte[] data) throws IOException {
		// The directory is a short 0, then an int bitmask with bit (letter - 'A') set for each
		// item, then each body with a short length in front. With items F and S, for example, bits
		// 5 and 18 are set.
		ByteArrayOutputStream dir = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(dir);
		int dirAZ = 0;
		// A TreeMap iterates its keys in letter order, so the bodies written below follow the
		// bitmask's bit order; a map with another order would misalign them.
		for (char name : items.keySet())
			dirAZ |= 1 << (name - 'A');
		d.writeShort(0);
		d.writeInt(dirAZ);
		for (byte[] body : items.values()) {
			d.writeShort(body.length);
			d.write(body);
		}
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rec);
		// The header is two bytes of 1, then five shorts: total length, physical count, logical
		// count, columns and directory size. That is 2 + 10 = 12 bytes, and 12 is added to the
		// length.
		r.writeByte(1);
		r.writeByte(1);
		r.writeShort(12 + dir.size() + data.length);
		r.writeShort(physObs);
		r.writeShort(logObs);
		r.writeShort(columns);
		r.writeShort(dir.size());
		r.write(dir.toByteArray());
		r.write(data);
		return rec.toByteArray();
	}

	/**
	 * Arguments come in threes, fid then exponent then divisor, and the leading count byte is the
	 * number of triples. Each fact is written with a short fid, a byte exponent, a short divisor
	 * and two fixed ints.
	 */
	static byte[] facts(int... fidExpDiv) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(fidExpDiv.length / 3);
		for (int i = 0; i < fidExpDiv.length; i += 3) {
			d.writeShort(fidExpDiv[i]);
			d.writeByte(fidExpDiv[i + 1]);
			d.writeShort(fidExpDiv[i + 2]);
			d.writeInt(0);
			d.writeInt(100000);
		}
		return out.toByteArray();
	}

	/** data cells: Integer values are written as ints, Byte values as single bytes */
	static byte[] bytes(Object... cells) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// A cell that is neither a Byte nor an Integer fails on the cast, so callers have to box
		// numbers as one of the two.
		for (Object cell : cells) {
			if (cell instanceof Byte)
				d.writeByte((Byte) cell);
			else
				d.writeInt((Integer) cell);
		}
		return out.toByteArray();
	}

	/**
	 * Each cell starts with a marker byte: VALUE is followed by an int, REPEAT by a count byte,
	 * and END closes a column. nul sets the top bit and adds a reason number to it.
	 */
	static final Byte VALUE = 0x00, REPEAT = 0x01, END = (byte) 0xff;
	static Byte nul(int reason) {
		return (byte) (0x80 + reason);
	}
	static Byte n(int count) {
		return (byte) count;
	}

	static byte[] primary() throws IOException {
		Map<Character, byte[]> items = new TreeMap<Character, byte[]>();
		// The facts give fid 3 exponent -2 and fid 10 exponent 0, each with divisor 1, so the cell
		// 12345 decodes as 12345 × 10^-2 = 123.45.
		items.put('F', facts(3, -2, 1, 10, 0, 1));
		items.put('S', "dIBM.ND".getBytes("ISO-8859-1"));
		items.put('X', "1".getBytes("ISO-8859-1"));
		items.put('T', bytes((byte) 0, (byte) 2));
		items.put('V', bytes(20240105, (byte) 'S', (byte) 4, (byte) '2', (byte) ':', (byte) '1', (byte) 0));
		// Row 1 has a value in both columns. In row 2 column 0 repeats for a count of 1 and column
		// 1 is null with reason 4. In row 3 only END follows, for column 1.
		byte[] data = bytes(
			20240102, VALUE, 12345, VALUE, 1000,
			20240103, REPEAT, n(1), nul(4),
			20240104, END);
		return record(3, 5, 2, items, data);
	}

	static byte[] secondary() throws IOException {
		Map<Character, byte[]> items = new TreeMap<Character, byte[]>();
		items.put('A', "dIBM.ND".getBytes("ISO-8859-1"));
		// The secondary has no facts item of its own, so -50 is scaled by the primary's exponent
		// -2 to give -0.5. Its null reason 1 reads back as "No data (chronologically)".
		byte[] data = bytes(
			20240105, VALUE, 12500, VALUE, 1500,
			20240108, VALUE, -50, nul(1));
		return record(2, 2, 2, items, data);
	}

	static void assertDate(int year, int month, int day, Calendar date) {
		assertEquals(year, date.get(Calendar.YEAR));
		assertEquals(month, date.get(Calendar.MONTH) + 1);
		assertEquals(day, date.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void recordsDecodeToDatesAndPoints() throws Exception {
		// For a daily series the primary ric is the name between 'd' and 'D', and that ric is
		// passed to decode as the record's name.
		TS1Series series = TS1Series.createSeries("IBM.N", TS1Constants.DAILY);
		assertEquals("dIBM.ND", series.getPrimaryRic());
		series.decode(series.getPrimaryRic(), primary());
		assertArrayEquals(new String[] { "dIBM.ND", "dIBM.ND1" }, series.getRics());
		assertArrayEquals(new int[] { 3, 2 }, series.getSampleCounts());
		series.decode("dIBM.ND1", secondary());

		assertEquals(5, series.getNumberOfSamples());
		assertEquals(2, series.getFactCount());
		assertEquals(10, series.getFact(1));

		Iterator<TS1Sample> it = series.sampleIterator();
		TS1Sample s = it.next();
		assertDate(2024, 1, 2, s.getDate());
		TS1Point[] p = s.getPoints();
		assertEquals(3, p[0].getFieldId());
		assertEquals(123.45, p[0].toDouble(), 1e-9);
		assertEquals(12345, p[0].getValue());
		assertEquals(-2, p[0].getExponent());
		assertEquals(1, p[0].getDataType());
		assertEquals(1000, p[1].toInt());
		assertEquals(0, p[1].getDataType());

		s = it.next(); // column 0 repeats, column 1 has no value (non-trading day)
		assertDate(2024, 1, 3, s.getDate());
		assertEquals(123.45, s.getPoints()[0].toDouble(), 1e-9);
		assertFalse(s.getPoints()[1].isValid());
		assertEquals("Non-trading day", s.getPoints()[1].getText());

		// The repeat count carries column 0 into this third row too, and column 1 has ended with
		// END, so it reads as "Not available".
		s = it.next(); // the repeat holds once more, column 1 has ended
		assertDate(2024, 1, 4, s.getDate());
		assertEquals(123.45, s.getPoints()[0].toDouble(), 1e-9);
		assertEquals("Not available", s.getPoints()[1].getText());

		s = it.next(); // the secondary, with the primary's facts
		assertDate(2024, 1, 5, s.getDate());
		assertEquals(3, s.getPoints()[0].getFieldId());
		assertEquals(125.0, s.getPoints()[0].toDouble(), 1e-9);
		assertEquals(1500, s.getPoints()[1].toInt());

		s = it.next();
		assertDate(2024, 1, 8, s.getDate());
		assertEquals(-0.5, s.getPoints()[0].toDouble(), 1e-9);
		assertEquals("No data (chronologically)", s.getPoints()[1].getText());
		assertFalse(it.hasNext());

		// random access lands in the secondary, decoded afresh
		assertDate(2024, 1, 8, series.getSample(4).getDate());
		assertEquals(123.45, series.getSample(2).getPoints()[0].toDouble(), 1e-9);

		// The V item yields exactly one event, of type 'S' and dated 20240105, and its text is
		// what toString returns.
		Iterator<TS1Event> events = series.eventIterator();
		TS1Event e = events.next();
		assertEquals('S', e.getType());
		assertDate(2024, 1, 5, e.getDate());
		assertEquals("Split: 2:1", e.toString());
		assertFalse(events.hasNext());
		assertEquals(1, series.getEventList().size());
	}

	@Test
	public void badRecordsAreRefused() throws Exception {
		byte[] good = primary();
		// A record one byte short of its stated length is refused with code 1.
		byte[] cut = new byte[good.length - 1];
		System.arraycopy(good, 0, cut, 0, cut.length);
		try {
			TS1Series.createSeries("IBM.N", TS1Constants.DAILY).decode("dIBM.ND", cut);
			fail("a cut record decoded");
		} catch (TsdsException expected) {
			assertEquals(1, expected.code());
		}

		byte[] wrongVersion = good.clone();
		// Changing the first header byte to 2 is also refused with code 1, before any data is
		// read.
		wrongVersion[0] = 2;
		try {
			TS1Series.createSeries("IBM.N", TS1Constants.DAILY).decode("dIBM.ND", wrongVersion);
			fail("a record of another version decoded");
		} catch (TsdsException expected) {
			assertEquals(1, expected.code());
		}

		// a data cell of unknown kind: the samples before it decode, it does not
		Map<Character, byte[]> items = new TreeMap<Character, byte[]>();
		items.put('F', facts(3, 0, 1));
		TS1Series series = TS1Series.createSeries("IBM.N", TS1Constants.DAILY);
		// The second row's cell marker 0x42 matches none of the marker kinds. The first sample
		// still decodes, and the failure appears only when the iterator reaches that row, as a
		// NoSuchElementException.
		series.decode("dIBM.ND", record(2, 2, 1, items, bytes(20240102, VALUE, 7, 20240103, (byte) 0x42)));
		Iterator<TS1Sample> it = series.sampleIterator();
		assertEquals(7, it.next().getPoints()[0].toInt());
		try {
			it.next();
			fail("an unknown cell decoded");
		} catch (NoSuchElementException expected) {
			assertTrue(expected.getMessage().contains("3/"));
		}
	}

	@Test
	public void longNamesAreCompressedIntoTheRic() {
		// The two 16-character names differ only in their last letter. Each becomes a 16-character
		// ric made of 'd', 14 characters and 'W', and the two rics stay different.
		String ric1 = TS1Series.createSeries("ABCDEFGHIJKLMNOP", TS1Constants.WEEKLY).getPrimaryRic();
		String ric2 = TS1Series.createSeries("ABCDEFGHIJKLMNOQ", TS1Constants.WEEKLY).getPrimaryRic();
		assertEquals(16, ric1.length()); // 'd', 14 characters, 'W'
		assertTrue(ric1.startsWith("dABCDEFGHIJK"));
		assertTrue(ric1.endsWith("W"));
		assertNotEquals(ric1, ric2);
	}
}
