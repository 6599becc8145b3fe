/*
 * JUnit tests that check how decoded field entries cache their primitive values. Each test encodes
 * a field list with an OMMEncoder from a fresh pool, closes it, and takes the encoded
 * RwfFieldList. It walks the list with an iterator and reads the RwfPrimitiveCacheTypedBuffer
 * behind each entry, whose per-type fields stay null until getData is called with that type. The
 * iterator hands back one reused entry and buffer, so a field filled for one entry stays set while
 * later entries are read. Copies, nested lists and recycled lists are checked the same way, along
 * with the pool counts after release.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMDateTime;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.util.Pool;

import java.util.Iterator;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class RwfPrimitiveCacheTest extends TestCase
{
	/**
	 * Static, so every call to suite() adds this class's tests to this same suite object before
	 * returning it.
	 */
	static TestSuite _suite = new TestSuite("RwfPrimitiveCache Test");
	
	public static Test suite()
	{
		_suite.addTestSuite(RwfPrimitiveCacheTest.class);
		return _suite;
	}
	
	public static void main(String[] args)
	{
		// Runs the suite in the JUnit text runner, which prints results to standard output.
		TestRunner.run(suite());
	}

	/**
	 * Traces one UInt entry and one Real32 entry through the cache. Slots stay null until a typed
	 * getData call, which fills only the matching slot. The second entry reuses the same buffer,
	 * with the earlier slot still set.
	 */
	public void testPrimitiveEntries()
	{
		// A fresh pool per test keeps the recycle counts checked at the end limited to objects
		// that this test released.
		OMMPoolInt ommPool = (OMMPoolInt)OMMPool.create(); 
				
		OMMEncoder encoder =  ommPool.acquireEncoder();
		// 132 is the data type later passed for a nested field list entry and the index of the
		// pool that receives released field lists, so it makes a field list the top-level
		// container here.
		encoder.initialize((short)132, 100);

		encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);
		
		// Field id 0 with data type 2: the entry later reports getDataType 2, and
		// getData((short)2) yields an RwfUInt64 holding 10.
		encoder.encodeFieldEntryInit((short)0, (short)2);
		encoder.encodeUInt(10L);
		
		encoder.encodeFieldEntryInit((short)1, (short)7);
		// Value 20 with hint 14 is read back as an RwfReal64 whose getLongValue is 20 and getHint
		// is 14, cached in the _real32 field.
		encoder.encodeReal32(20, (byte)14);
		
		// Ends the field list opened above; each test completes its outermost list before calling
		// acquireEncodedObject.
		encoder.encodeAggregateComplete();
		
		RwfFieldList rwfFieldList = (RwfFieldList)encoder.acquireEncodedObject();
		
		Iterator it = rwfFieldList.iterator();
		RwfFieldEntry fieldEntry = (RwfFieldEntry)it.next();
		
		assertEquals(0, fieldEntry.getFieldId());
			
		// Before any typed read both slots are null, and the buffer refers back to the pool that
		// created the list.
		RwfPrimitiveCacheTypedBuffer buffer = (RwfPrimitiveCacheTypedBuffer)fieldEntry._entryPayloadBuffer;
		assertNull(buffer._uint32);
		assertNull(buffer._real32);
		assertEquals(ommPool, buffer._pool);
		
		// An untyped getData before any typed call reports type 0, so the entry's real type shows
		// only after a typed getData.
		assertEquals((short)0, fieldEntry.getData().getType());
		
		// Decoding as type 2 creates the RwfUInt64 and stores it in _uint32; the untyped getData
		// and getDataType then return that object and 2.
		RwfUInt64 uint = (RwfUInt64)fieldEntry.getData((short)2);

		assertEquals(uint, (RwfUInt64)fieldEntry.getData());
		assertEquals((short)2, fieldEntry.getDataType());

		assertEquals(10L, uint.getLongValue());
		
		// Only the slot for the requested type is filled; _real32 stays null.
		assertNotNull(buffer._uint32);
		assertNull(buffer._real32);
		
		assertEquals(uint, buffer._uint32);
		
		// the iterator reuses the same entry object
		RwfFieldEntry nextEntry = (RwfFieldEntry)it.next();
		// The entry is the same object, so its payload buffer below is the same too, and _uint32
		// keeps the object filled for entry 0 rather than being cleared on advance.
		assertEquals(fieldEntry, nextEntry);
		assertEquals(1, nextEntry.getFieldId());
			
		RwfPrimitiveCacheTypedBuffer nextBuffer = (RwfPrimitiveCacheTypedBuffer)nextEntry._entryPayloadBuffer;
		assertEquals(buffer, nextBuffer);
		assertNotNull(nextBuffer._uint32);
		assertNull(nextBuffer._real32);
		assertEquals(ommPool, nextBuffer._pool);
		
		RwfReal64 real = (RwfReal64)nextEntry.getData((short)7);
		// A second getData with the same type returns an object equal to the first, which the
		// checks below show is the one stored in _real32.
		assertEquals(real, (RwfReal64)nextEntry.getData((short)7));
		assertEquals((short)7, nextEntry.getDataType());
		
		assertEquals(20L, real.getLongValue());
		assertEquals((byte)14, real.getHint());
		
		assertNotNull(nextBuffer._uint32);
		assertNotNull(nextBuffer._real32);
		
		assertEquals(real, nextBuffer._real32);
		
		ommPool.release(rwfFieldList);
		
	}
	
	/**
	 * Checks a byte buffer entry and a time entry, then copies the list with acquireCopy and shows
	 * that the copy's entries have their own cache buffer, which starts empty.
	 */
	public void testPrimitiveEntriesThenAcquire()
	{
		OMMPoolInt ommPool = (OMMPoolInt)OMMPool.create(); 
		
		OMMEncoder encoder =  ommPool.acquireEncoder();
		encoder.initialize((short)132, 100);

		encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);

		encoder.encodeFieldEntryInit((short)0, (short)16);
		// Three bytes 0, 1, 2 under data type 16, read back through the _buffer slot as an
		// OMMDataBuffer.
		encoder.encodeBytes(new byte[] { 0, 1, 2 });
		
		encoder.encodeFieldEntryInit((short)1, (short)10);
		// Hour 1, minute 1, second 50, millisecond 500 under data type 10, cached in the _time
		// slot.
		encoder.encodeTime(1, 1, 50, 500);

		encoder.encodeAggregateComplete();		
		RwfFieldList rwfFieldList = (RwfFieldList)encoder.acquireEncodedObject();
		
		Iterator it = rwfFieldList.iterator();
		RwfFieldEntry fieldEntry = (RwfFieldEntry)it.next();
		
		assertEquals(0, fieldEntry.getFieldId());
			
		RwfPrimitiveCacheTypedBuffer buffer = (RwfPrimitiveCacheTypedBuffer)fieldEntry._entryPayloadBuffer;
		assertNull(buffer._buffer);
		assertNull(buffer._time);
		
		OMMDataBuffer dataBuffer = (OMMDataBuffer)fieldEntry.getData((short)16);
		byte[] byteArr = dataBuffer.getBytes();
		assertEquals(3, byteArr.length);
		assertEquals(0, byteArr[0]);
		assertEquals(1, byteArr[1]);
		assertEquals(2, byteArr[2]);
		
		assertEquals(dataBuffer, buffer._buffer);
		assertNotNull(buffer._buffer);
		assertNull(buffer._time);
		
		fieldEntry = (RwfFieldEntry)it.next();
		
		OMMDateTime datetime = (OMMDateTime)fieldEntry.getData((short)10);
		assertEquals(1, datetime.getHour());
		assertEquals(1, datetime.getMinute());
		assertEquals(50, datetime.getSecond());
		assertEquals(500, datetime.getMillisecond());

		// Both slots are now set on the one shared buffer: _buffer from entry 0 and _time from
		// entry 1.
		assertNotNull(buffer._buffer);
		assertNotNull(buffer._time);
		
		// The copy is walked with its own iterator, and its second entry is a different object
		// from the original's.
		RwfFieldList fieldListCopy = (RwfFieldList)ommPool.acquireCopy(rwfFieldList);
		
		Iterator copyIt = fieldListCopy.iterator();
		assertNotSame(it, copyIt); // a new iterator is returned by RwfFieldList.iterator
		copyIt.next();
		
		RwfFieldEntry copyEntry = (RwfFieldEntry)copyIt.next();
		
		assertNotSame(fieldEntry, copyEntry);
		
		// The copy's buffer starts with both slots null even though the original's are set, so
		// cached values are not carried into the copy.
		buffer = (RwfPrimitiveCacheTypedBuffer)copyEntry._entryPayloadBuffer;
		assertNull(buffer._buffer);
		assertNull(buffer._time);

		assertNotSame(fieldEntry, copyEntry);
		
		// Decoding the copy's time entry fills only _time. _buffer stays null because the copy's
		// byte entry was passed over with next() and never decoded.
		copyEntry.getData((short)10);
		assertNull(buffer._buffer);
		assertNotNull(buffer._time);

		ommPool.release(rwfFieldList);
		ommPool.release(fieldListCopy);

		// Releasing the original and the copy leaves two recycled objects in the pool at index
		// 132.
		assertEquals(2, ((RwfPool)ommPool)._pool[132].recycleSize());
		
		// The pool at index 257 exists but stays empty, and get() returns null, so releasing the
		// lists put nothing in it.
		Pool pool = ((RwfPool)ommPool)._pool[257];
		assertNotNull(pool);
		assertEquals(0, pool.recycleSize());
		assertNull(pool.get());
		
		// The same holds for index 10, the number used above for the time type: the cached time
		// objects were not handed back to that pool on release.
		pool = ((RwfPool)ommPool)._pool[10];
		assertNotNull(pool);
		assertEquals(0, pool.recycleSize());
		assertNull(pool.get());
		
		
	}
	
	/**
	 * Adds a nested field list entry and checks that it gets its own cache buffer. It then
	 * releases the outer list and encodes a second list that reuses the recycled object.
	 */
	public void testPrimitiveAndAggregateEntriesThenFieldListAgain()
	{
		OMMPoolInt ommPool = (OMMPoolInt)OMMPool.create(); 
		OMMEncoder encoder =  ommPool.acquireEncoder();

		encoder.initialize((short)132, 100);
		encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);
		
		encoder.encodeFieldEntryInit((short)0, (short)16);
		encoder.encodeBytes(new byte[] { 0, 1, 2 });
		
		encoder.encodeFieldEntryInit((short)1, (short)10);
		encoder.encodeTime(1, 1, 50, 500);
		
		// Data type 132 makes entry 2 a nested field list. The second encodeFieldListInit opens
		// it, the next completion closes it, and the one after closes the outer list, so the two
		// completions must stay in that order.
		encoder.encodeFieldEntryInit((short)2, (short)132);
		encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);

			encoder.encodeFieldEntryInit((short)0, (short)17);
			encoder.encodeString("TEST", (short)17);
		encoder.encodeAggregateComplete();
	
		encoder.encodeAggregateComplete();

		RwfFieldList fieldList = (RwfFieldList)encoder.acquireEncodedObject();
		
		// The nested list counts as one entry, giving 3 at the top level.
		assertEquals(3, fieldList.getCount());

		Iterator fieldEntryIt = fieldList.iterator();
			// Entry 0 is skipped without decoding and entry 1 is decoded as time. So on the shared
			// buffer _time is set and _buffer is still null when entry 2 is reached.
			fieldEntryIt.next();
			((RwfFieldEntry)fieldEntryIt.next()).getData((short)10);
		RwfFieldEntry fieldEntry = (RwfFieldEntry)fieldEntryIt.next();  
		
		RwfPrimitiveCacheTypedBuffer buffer = (RwfPrimitiveCacheTypedBuffer)fieldEntry._entryPayloadBuffer;
		assertNull(buffer._buffer);
		assertNotNull(buffer._time);
		
		// getData((short)132) returns the nested list as an RwfFieldList holding its single entry.
		RwfFieldList nestedList = (RwfFieldList)fieldEntry.getData((short)132);
		assertEquals(1, nestedList.getCount());
		fieldEntry = (RwfFieldEntry)nestedList.iterator().next();

		RwfPrimitiveCacheTypedBuffer localBuffer = (RwfPrimitiveCacheTypedBuffer)fieldEntry._entryPayloadBuffer;

		// Entries of the nested list use a different cache buffer from the outer entries, with
		// both slots empty.
		assertNotSame(buffer, localBuffer);

		assertNull(localBuffer._buffer);
		assertNull(localBuffer._time);

		// The type 17 string reads back as an OMMDataBuffer with text TEST and type 17 and is
		// cached in _ascii of the nested buffer. The outer buffer's _buffer is still null.
		OMMDataBuffer dataBuffer = ((OMMDataBuffer)fieldEntry.getData((short)17));
		assertEquals("TEST", dataBuffer.toString());
		assertEquals((short)17, dataBuffer.getType());
		
		assertNotNull(localBuffer._ascii);
		assertNull(buffer._buffer);

		ommPool.release(fieldList);
		
		// After the outer list is released, the pool at index 132 holds one recycled object.
		assertEquals(1, ((RwfPool)ommPool)._pool[132].recycleSize());
		
		//second payload round
		encoder.initialize((short)132, 100);
		// Second round: encoding again with the same encoder yields the recycled list object,
		// equal to the one released above.
		encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);

		encoder.encodeFieldEntryInit((short)0, (short)16);
		encoder.encodeBytes(new byte[] { 0, 1, 2 });
		
		encoder.encodeFieldEntryInit((short)1, (short)10);
		encoder.encodeTime(1, 1, 50, 500);
		encoder.encodeAggregateComplete();
		
		RwfFieldList fieldList2 = (RwfFieldList)encoder.acquireEncodedObject();
		assertEquals(fieldList, fieldList2);
		
		fieldList = fieldList2;
		
		fieldEntry = (RwfFieldEntry)fieldList2.iterator().next();
		
		buffer = (RwfPrimitiveCacheTypedBuffer)fieldEntry._entryPayloadBuffer;
		
		// The recycled list keeps its cache. _time is still set from the first round's time
		// decode, and _buffer is null because no byte entry was ever decoded on it.
		assertNull(buffer._buffer);
		assertNotNull(buffer._time);
		
		// Decoding the byte entry now fills _buffer alongside the leftover _time.
		fieldEntry.getData((short)16);
		
		assertNotNull(buffer._buffer);
		assertNotNull(buffer._time);

		ommPool.release(fieldList);
		// Releasing again puts the same object back, so the count stays at 1 instead of growing.
		assertEquals(1, ((RwfPool)ommPool)._pool[132].recycleSize());
		
	}

/**
 * Encodes 32 entries: ids 0 to 15 and ids 16 to 31 cover the same 16 data types with different
 * values. The loop decodes only ids 16 to 31. For each it checks the value in that type's slot and
 * that the untyped getData afterwards returns the very object just decoded.
 */
public void testCachedPrimitiveState()
{
	OMMPoolInt ommPool = (OMMPoolInt)OMMPool.create(); 
	OMMEncoder encoder =  ommPool.acquireEncoder();
			
	encoder.initialize((short)132, 500);	
	encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);
			
	encoder.encodeFieldEntryInit((short)0, (short)16);
	encoder.encodeBytes(new byte[] { 0, 1, 2 });
					
	encoder.encodeFieldEntryInit((short)1, (short)10);
	encoder.encodeTime(1, 1, 50, 500);
					
	encoder.encodeFieldEntryInit((short)2, (short)7);
	encoder.encodeReal32(120, (byte)12);
		
	encoder.encodeFieldEntryInit((short)3, (short)8);
	// Data type 8 takes encodeReal and is read from _real64, while type 7 above takes encodeReal32
	// and is read from _real32.
	encoder.encodeReal(120L, (byte)12);
		
	encoder.encodeFieldEntryInit((short)4, (short)14);
	encoder.encodeEnum(45);

	encoder.encodeFieldEntryInit((short)5, (short)18);
	// Strings map by data type: 18 to _utf8, 17 to _ascii, and the RMTES string of type 19 to
	// _rmtes.
	encoder.encodeString("Abc", (short)18);

	encoder.encodeFieldEntryInit((short)6, (short)17);
	encoder.encodeString("Abcde", (short)17);
			
	encoder.encodeFieldEntryInit((short)7, (short)19);
	encoder.encodeRmtesString("HGT");

	encoder.encodeFieldEntryInit((short)8, (short)9);
	encoder.encodeDate(2007, 2, 14);

	encoder.encodeFieldEntryInit((short)9, (short)11);
	encoder.encodeDateTime(2008, 2, 18, 13, 45, 59, 0);

	encoder.encodeFieldEntryInit((short)10, (short)2);
	// Types 2 and 4 are both written with encodeUInt but read from _uint32 and _uint64. Types 1
	// and 3, written with encodeInt, go to _int32 and _int64.
	encoder.encodeUInt(45L);

	encoder.encodeFieldEntryInit((short)11, (short)4);
	encoder.encodeUInt(45L);

	encoder.encodeFieldEntryInit((short)12, (short)1);
	encoder.encodeInt(45L);

	encoder.encodeFieldEntryInit((short)13, (short)3);
	encoder.encodeInt(45L);

	encoder.encodeFieldEntryInit((short)14, (short)5);
	encoder.encodeFloat(45f);

	encoder.encodeFieldEntryInit((short)15, (short)6);
	encoder.encodeDouble(78.0);
	
	encoder.encodeFieldEntryInit((short)16, (short)16);
	encoder.encodeBytes(new byte[] { 0, 1, 4 , 5});
	
	encoder.encodeFieldEntryInit((short)17, (short)10);
	encoder.encodeTime(1, 1, 45, 500);
					
	encoder.encodeFieldEntryInit((short)18, (short)7);
	encoder.encodeReal32(121, (byte)12);
		
	encoder.encodeFieldEntryInit((short)19, (short)8);
	encoder.encodeReal(121L, (byte)12);
		
	encoder.encodeFieldEntryInit((short)20, (short)14);
	encoder.encodeEnum(46);

	encoder.encodeFieldEntryInit((short)21, (short)18);
	encoder.encodeString("Abcd", (short)18);

	encoder.encodeFieldEntryInit((short)22, (short)17);
	encoder.encodeString("Abcdef", (short)17);
			
	encoder.encodeFieldEntryInit((short)23, (short)19);
	encoder.encodeRmtesString("HGTH");

	encoder.encodeFieldEntryInit((short)24, (short)9);
	encoder.encodeDate(2008, 2, 4);

	encoder.encodeFieldEntryInit((short)25, (short)11);
	encoder.encodeDateTime(2007, 3, 8, 11, 7, 12, 2);

	encoder.encodeFieldEntryInit((short)26, (short)2);
	encoder.encodeUInt(46L);

	encoder.encodeFieldEntryInit((short)27, (short)4);
	encoder.encodeUInt(46L);

	encoder.encodeFieldEntryInit((short)28, (short)1);
	encoder.encodeInt(46L);

	encoder.encodeFieldEntryInit((short)29, (short)3);
	encoder.encodeInt(46L);

	encoder.encodeFieldEntryInit((short)30, (short)5);
	encoder.encodeFloat(46f);

	encoder.encodeFieldEntryInit((short)31, (short)6);
	encoder.encodeDouble(46.0);

	
	encoder.encodeAggregateComplete();
	
	RwfFieldList fieldList = (RwfFieldList)encoder.acquireEncodedObject();
	// Ids 0 to 15 have no case, so they are passed without a getData call and their values are
	// never put in a slot.
	for (Iterator it = fieldList.iterator(); it.hasNext(); )
	{
		RwfFieldEntry entry = (RwfFieldEntry)it.next();
		switch (entry.getFieldId())
		{
			case 16: //BUFFER
				OMMData data = entry.getData((short)16);
				assertFalse(data.isBlank());		
				// ByteRoutines.equals is given offset 0 and the expected bytes 0, 1, 4, 5, which
				// are the values of id 16 and not of id 0.
				assertTrue(ByteRoutines.equals(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._buffer.getBytes(), 0, new byte[] { 0, 1, 4 , 5}));
				// Identity check: the untyped getData hands back the object the typed call just
				// cached, not a new decode.
				assertTrue(data == entry.getData());
				break;
			
			case 17: //TIME
				data = entry.getData((short)10);
				assertFalse(data.isBlank());		
				RwfTime time = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._time;
				assertTrue(time.getHour() == 1);
				assertTrue(time.getMinute() == 1);
				assertTrue(time.getSecond() == 45);
				assertTrue(time.getMillisecond() == 500);
				assertTrue(data == entry.getData());
				break;

			case 18: //REAL32
				data = entry.getData((short)7);
				assertFalse(data.isBlank());
				// The Real32 slot is typed RwfReal64, so both real kinds are checked through the
				// same _value and _hint fields: 121 and 12.
				RwfReal64 real = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._real32;
				assertTrue(real._value == 121);
				assertTrue(real._hint == 12);
				assertTrue(data == entry.getData());	
				break;
			case 19: //REAL64
				data = entry.getData((short)8);
				assertFalse(data.isBlank());
				real = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._real64;
				assertTrue(real._value == 121);
				assertTrue(real._hint == 12);
				assertTrue(data == entry.getData());
				break;
		
			case 20: //ENUM
				data = entry.getData((short)14);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._enum._enumValue == 46);
				assertTrue(data == entry.getData());
				break;
				
			case 21: //UTF8
				data = entry.getData((short)18);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._utf8.toString().equals("Abcd"));
				assertTrue(data == entry.getData());
				break;
				
			case 22: //ASCII
				data = entry.getData((short)17);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._ascii.toString().equals("Abcdef"));
				assertTrue(data == entry.getData());
				break;
				
			case 23: //RMTES
				data = entry.getData((short)19);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._rmtes.toString().equals("HGTH"));
				assertTrue(data == entry.getData());
				break;
	
			case 24: //DATE
				data = entry.getData((short)9);
				assertFalse(data.isBlank());
				RwfDate date = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._date;
				assertTrue(date.getYear() == 2008);
				assertTrue(date.getMonth() == 2);
				assertTrue(date.getDate() == 4);				
				assertTrue(data == entry.getData());	
				break;
			case 25: //DATETIME
				data = entry.getData((short)11);
				assertFalse(data.isBlank());
				
				RwfDateTime dateTime = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._dateTime;
				assertTrue(dateTime.getYear() == 2007);
				assertTrue(dateTime.getMonth() == 3);
				assertTrue(dateTime.getDate() == 8);
				assertTrue(dateTime.getHour() == 11);
				assertTrue(dateTime.getMinute() == 7);
				assertTrue(dateTime.getSecond() == 12);
				assertTrue(dateTime.getMillisecond() == 2);			
				assertTrue(data == entry.getData());
				break;
				
			case 26: //UINT
				data = entry.getData((short)2);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._uint32._longValue == 46);
				assertTrue(data == entry.getData());
				break;
			case 27: //UINT64
				data = entry.getData((short)4);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._uint64._longValue == 46);
				assertTrue(data == entry.getData());
				break;
				
			case 28: //INT
				data = entry.getData((short)1);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._int32._longValue == 46);
				assertTrue(data == entry.getData());
				break;
			case 29: //INT64
				data = entry.getData((short)3);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._int64._longValue == 46);
				assertTrue(data == entry.getData());
				break;
				
			case 30: //FLOAT
				data = entry.getData((short)5);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._float._floatValue == 46f);
				assertTrue(data == entry.getData());
				break;
			case 31: //DOUBLE
				data = entry.getData((short)6);
				assertFalse(data.isBlank());
				// The int 46 is widened to double for the comparison, and 46.0 is exactly
				// representable, so == holds.
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._double._doubleValue == 46);
				assertTrue(data == entry.getData());
				break;
				
		}
	}
}

/**
 * The same 32 entries, but ids 0 to 15 are blank. Each numeric blank shares its data type, and so
 * its cache slot on the reused buffer, with a non-blank entry 16 ids later. For example, ids 2 and
 * 18 both use type 7 and _real32.
 */
public void testCachedPrimitiveStateEncodeBlank()
{
	OMMPoolInt ommPool = (OMMPoolInt)OMMPool.create(); 
	OMMEncoder encoder =  ommPool.acquireEncoder();
			
	encoder.initialize((short)132, 500);	
	encoder.encodeFieldListInit(8, (short)0, (short)0, (short)0);
			
	encoder.encodeFieldEntryInit((short)0, (short)16);
	// encodeBlank writes an entry with no value for the data type given in the
	// encodeFieldEntryInit just before it.
	encoder.encodeBlank();
					
	encoder.encodeFieldEntryInit((short)1, (short)10);
	encoder.encodeBlank();
					
	encoder.encodeFieldEntryInit((short)2, (short)7);
	encoder.encodeBlank();
		
	encoder.encodeFieldEntryInit((short)3, (short)8);
	encoder.encodeBlank();
		
	encoder.encodeFieldEntryInit((short)4, (short)14);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)5, (short)18);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)6, (short)17);
	encoder.encodeBlank();
			
	encoder.encodeFieldEntryInit((short)7, (short)19);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)8, (short)9);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)9, (short)11);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)10, (short)2);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)11, (short)4);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)12, (short)1);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)13, (short)3);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)14, (short)5);
	encoder.encodeBlank();

	encoder.encodeFieldEntryInit((short)15, (short)6);
	encoder.encodeBlank();
	
	encoder.encodeFieldEntryInit((short)16, (short)16);
	encoder.encodeBytes(new byte[] { 0, 1, 4 , 5});
	
	encoder.encodeFieldEntryInit((short)17, (short)10);
	encoder.encodeTime(1, 1, 45, 500);
					
	encoder.encodeFieldEntryInit((short)18, (short)7);
	encoder.encodeReal32(121, (byte)12);
		
	encoder.encodeFieldEntryInit((short)19, (short)8);
	encoder.encodeReal(121L, (byte)12);
		
	encoder.encodeFieldEntryInit((short)20, (short)14);
	encoder.encodeEnum(46);

	encoder.encodeFieldEntryInit((short)21, (short)18);
	encoder.encodeString("Abcd", (short)18);

	encoder.encodeFieldEntryInit((short)22, (short)17);
	encoder.encodeString("Abcdef", (short)17);
			
	encoder.encodeFieldEntryInit((short)23, (short)19);
	encoder.encodeRmtesString("HGTH");

	encoder.encodeFieldEntryInit((short)24, (short)9);
	encoder.encodeDate(2008, 2, 4);

	encoder.encodeFieldEntryInit((short)25, (short)11);
	encoder.encodeDateTime(2007, 3, 8, 11, 7, 12, 2);

	encoder.encodeFieldEntryInit((short)26, (short)2);
	encoder.encodeUInt(46L);

	encoder.encodeFieldEntryInit((short)27, (short)4);
	encoder.encodeUInt(46L);

	encoder.encodeFieldEntryInit((short)28, (short)1);
	encoder.encodeInt(46L);

	encoder.encodeFieldEntryInit((short)29, (short)3);
	encoder.encodeInt(46L);

	encoder.encodeFieldEntryInit((short)30, (short)5);
	encoder.encodeFloat(46f);

	encoder.encodeFieldEntryInit((short)31, (short)6);
	encoder.encodeDouble(46.0);

	
	encoder.encodeAggregateComplete();
	
	RwfFieldList fieldList = (RwfFieldList)encoder.acquireEncodedObject();
	// Blank ids 0, 1 and 4 to 9 have no case and are skipped, so only the numeric blanks and ids
	// 16 to 31 are checked.
	for (Iterator it = fieldList.iterator(); it.hasNext(); )
	{
		RwfFieldEntry entry = (RwfFieldEntry)it.next();
		switch (entry.getFieldId())
		{
			case 2: //REAL32
				OMMData data = entry.getData((short)7);
				assertTrue(data.isBlank());
				// A blank real reads back with isBlank true and an empty toString from its slot,
				// and the untyped getData still returns that same object.
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._real32.toString().equals(""));
				assertTrue(data == entry.getData());	
				break;
			case 3: //REAL64
				data = entry.getData((short)8);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._real64.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
			case 10: //UINT 
				data = entry.getData((short)2);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._uint32.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
			case 11: //UINT64
				data = entry.getData((short)4);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._uint64.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
			case 12: //INT
				data = entry.getData((short)1);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._int32.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
			case 13: //INT64
				data = entry.getData((short)3);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._int64.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
			case 14: //FLOAT 
				data = entry.getData((short)5);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._float.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
			case 15: //DOUBLE
				data = entry.getData((short)6);
				assertTrue(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._double.toString().equals(""));
				assertTrue(data == entry.getData());
				break;
				

			case 16: //BUFFER
				data = entry.getData((short)16);
				assertFalse(data.isBlank());		
				assertTrue(ByteRoutines.equals(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._buffer.getBytes(), 0, new byte[] { 0, 1, 4 , 5}));
				assertTrue(data == entry.getData());
				break;
			
			case 17: //TIME
				data = entry.getData((short)10);
				assertFalse(data.isBlank());		
				RwfTime time = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._time;
				assertTrue(time.getHour() == 1);
				assertTrue(time.getMinute() == 1);
				assertTrue(time.getSecond() == 45);
				assertTrue(time.getMillisecond() == 500);
				assertTrue(data == entry.getData());
				break;

			// Id 18 reaches the _real32 slot that id 2 left blank. The slot now reports not blank,
			// with 121 and hint 12, so a blank decode does not stick to the slot.
			case 18: //REAL32
				data = entry.getData((short)7);
				assertFalse(data.isBlank());
				RwfReal64 real = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._real32;
				assertTrue(real._value == 121);
				assertTrue(real._hint == 12);
				assertTrue(data == entry.getData());	
				break;
			case 19: //REAL64
				data = entry.getData((short)8);
				assertFalse(data.isBlank());
				real = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._real64;
				assertTrue(real._value == 121);
				assertTrue(real._hint == 12);
				assertTrue(data == entry.getData());
				break;
		
			case 20: //ENUM
				data = entry.getData((short)14);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._enum._enumValue == 46);
				assertTrue(data == entry.getData());
				break;
				
			case 21: //UTF8
				data = entry.getData((short)18);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._utf8.toString().equals("Abcd"));
				assertTrue(data == entry.getData());
				break;
				
			case 22: //ASCII
				data = entry.getData((short)17);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._ascii.toString().equals("Abcdef"));
				assertTrue(data == entry.getData());
				break;
				
			case 23: //RMTES
				data = entry.getData((short)19);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._rmtes.toString().equals("HGTH"));
				assertTrue(data == entry.getData());
				break;
	
			case 24: //DATE
				data = entry.getData((short)9);
				assertFalse(data.isBlank());
				RwfDate date = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._date;
				assertTrue(date.getYear() == 2008);
				assertTrue(date.getMonth() == 2);
				assertTrue(date.getDate() == 4);				
				assertTrue(data == entry.getData());	
				break;
			case 25: //DATETIME
				data = entry.getData((short)11);
				assertFalse(data.isBlank());
				
				RwfDateTime dateTime = ((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._dateTime;
				assertTrue(dateTime.getYear() == 2007);
				assertTrue(dateTime.getMonth() == 3);
				assertTrue(dateTime.getDate() == 8);
				assertTrue(dateTime.getHour() == 11);
				assertTrue(dateTime.getMinute() == 7);
				assertTrue(dateTime.getSecond() == 12);
				assertTrue(dateTime.getMillisecond() == 2);			
				assertTrue(data == entry.getData());
				break;
				
			// Likewise, id 26 reads 46 from the _uint32 slot that id 10 left blank.
			case 26: //UINT
				data = entry.getData((short)2);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._uint32._longValue == 46);
				assertTrue(data == entry.getData());
				break;
			case 27: //UINT64
				data = entry.getData((short)4);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._uint64._longValue == 46);
				assertTrue(data == entry.getData());
				break;
				
			case 28: //INT
				data = entry.getData((short)1);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._int32._longValue == 46);
				assertTrue(data == entry.getData());
				break;
			case 29: //INT64
				data = entry.getData((short)3);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._int64._longValue == 46);
				assertTrue(data == entry.getData());
				break;
				
			case 30: //FLOAT
				data = entry.getData((short)5);
				assertFalse(data.isBlank());
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._float._floatValue == 46f);
				assertTrue(data == entry.getData());
				break;
			case 31: //DOUBLE
				data = entry.getData((short)6);
				assertFalse(data.isBlank());
				// Id 31 reuses the _double slot that blank id 15 filled; the int 46 is widened to
				// double for the comparison.
				assertTrue(((RwfPrimitiveCacheTypedBuffer)entry._entryPayloadBuffer)._double._doubleValue == 46);
				assertTrue(data == entry.getData());
				break;
				
		}
	}
}

}
