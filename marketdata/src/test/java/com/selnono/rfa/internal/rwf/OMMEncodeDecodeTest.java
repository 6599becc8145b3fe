/*
 * Encodes messages and data with an OMMPool's encoder, decodes the bytes through the same pool,
 * and checks each value read back through the OMM interfaces. The shapes covered are a refresh
 * with a field list of seven types, a map of element lists, a series, arrays of times and
 * date-times, map keys re-encoded as 32-bit reals, and an unsigned value above the signed 64-bit
 * range. Further tests check that the encoder refuses calls out of order, and that reals, floats
 * and doubles set from fractions or hints keep their value. A last test checks that a pooled
 * message rebuilt from a shorter source reads only its own bytes.
 */
package com.selnono.rfa.internal.rwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnono.io.DataReader;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMDateTime;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/**
 * Data encoded with an OMMPool's encoder and decoded again reads back the same values through the
 * public OMM interfaces.
 */
public class OMMEncodeDecodeTest
{
    /**
     * JUnit creates a new instance for each test method, so every test gets a pool of its own.
     */
    private final OMMPool _pool = OMMPool.create();

    @Test
    public void refreshWithFieldListRoundTrips()
    {
        // Model type 6 and name type 1 are only written and then compared back after decoding.
        OMMMsg msg = _pool.acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
        msg.setMsgModelType((short) 6);
        msg.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE);
        msg.setRespTypeNum(OMMMsg.RespType.SOLICITED);
        msg.setState(OMMState.Stream.OPEN, OMMState.Data.OK, OMMState.Code.NONE, "All is well");
        msg.setAttribInfo("SVC", "ITEM.A", (short) 1);

        OMMEncoder enc = _pool.acquireEncoder();
        enc.initialize(OMMTypes.MSG, 1000);
        enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
        // With HAS_INFO set, dictionary id 1 and list number 78 are carried and must come back
        // from getDictId and getListNum.
        enc.encodeFieldListInit(OMMFieldList.HAS_INFO | OMMFieldList.HAS_STANDARD_DATA, (short) 1, (short) 78, (short) 0);
        enc.encodeFieldEntryInit((short) 6, OMMTypes.REAL);
        // 39815 with a negative-two exponent is 398.15, which the decode checks both as a double
        // and through its hint.
        enc.encodeReal(39815L, OMMNumeric.EXPONENT_NEG2);
        enc.encodeFieldEntryInit((short) 32, OMMTypes.UINT);
        enc.encodeUInt(8719016L);
        enc.encodeFieldEntryInit((short) 4, OMMTypes.ENUM);
        enc.encodeEnum(840);
        enc.encodeFieldEntryInit((short) 16, OMMTypes.DATE);
        enc.encodeDate(2005, 11, 16);
        enc.encodeFieldEntryInit((short) 18, OMMTypes.TIME);
        enc.encodeTime(23, 28, 34, 125);
        enc.encodeFieldEntryInit((short) 100, OMMTypes.BUFFER);
        enc.encodeBytes(new byte[] { 1, 2, 3 });
        enc.encodeFieldEntryInit((short) 3, OMMTypes.RMTES_STRING);
        enc.encodeRmtesString("GOOGLE INC");
        enc.encodeAggregateComplete();

        // acquireMsgFor decodes the encoded bytes into another pooled message; every check below
        // reads that decoded copy, not msg.
        OMMMsg decoded = _pool.acquireMsgFor(enc.getBytes());

        assertEquals(OMMMsg.MsgType.REFRESH_RESP, decoded.getMsgType());
        assertEquals(6, decoded.getMsgModelType());
        assertTrue(decoded.isSet(OMMMsg.Indication.REFRESH_COMPLETE));
        assertEquals(OMMState.Stream.OPEN, decoded.getState().getStreamState());
        assertEquals("All is well", decoded.getState().getText());
        OMMAttribInfo ai = decoded.getAttribInfo();
        assertEquals("ITEM.A", ai.getName());
        assertEquals(1, ai.getNameType());
        assertTrue(ai.has(OMMAttribInfo.HAS_NAME | OMMAttribInfo.HAS_NAME_TYPE));
        assertFalse(ai.has(OMMAttribInfo.HAS_FILTER | OMMAttribInfo.HAS_ID | OMMAttribInfo.HAS_ATTRIB));
        assertNull(ai.getAttrib());

        // The cast follows the payload type given to encodeMsgInit, and getDataType confirms it is
        // a field list.
        OMMFieldList fl = (OMMFieldList) decoded.getPayload();
        assertEquals(OMMTypes.FIELD_LIST, decoded.getDataType());
        assertEquals(1, fl.getDictId());
        assertEquals(78, fl.getListNum());

        // find looks an entry up by field id regardless of its position, and getData is told which
        // type to decode the entry as.
        OMMNumeric real = (OMMNumeric) fl.find((short) 6).getData(OMMTypes.REAL);
        assertEquals(398.15, real.toDouble(), 1e-9);
        assertEquals(OMMNumeric.EXPONENT_NEG2, real.getHint());
        assertEquals(8719016L, ((OMMNumeric) fl.find((short) 32).getData(OMMTypes.UINT)).toLong());
        assertEquals(840, ((OMMEnum) fl.find((short) 4).getData(OMMTypes.ENUM)).getValue());
        OMMDateTime date = (OMMDateTime) fl.find((short) 16).getData(OMMTypes.DATE);
        assertEquals(2005, date.getYear());
        assertEquals(11, date.getMonth());
        assertEquals(16, date.getDate());
        OMMDateTime time = (OMMDateTime) fl.find((short) 18).getData(OMMTypes.TIME);
        assertEquals(23, time.getHour());
        assertEquals(28, time.getMinute());
        assertEquals(34, time.getSecond());
        assertEquals(125, time.getMillisecond());
        OMMDataBuffer buffer = (OMMDataBuffer) fl.find((short) 100).getData(OMMTypes.BUFFER);
        assertArrayEquals(new byte[] { 1, 2, 3 }, buffer.getBytes());
        assertEquals("GOOGLE INC", fl.find((short) 3).getData(OMMTypes.RMTES_STRING).toString());
        // A field id that was never encoded gives null rather than an exception.
        assertNull(fl.find((short) 999));

        // the entries come back in the order they were encoded
        short[] order = { 6, 32, 4, 16, 18, 100, 3 };
        int i = 0;
        // Each id is compared in encoding order, and the count check after the loop rejects extra
        // or missing entries.
        for (Iterator<?> it = fl.iterator(); it.hasNext(); i++)
            assertEquals(order[i], ((OMMFieldEntry) it.next()).getFieldId());
        assertEquals(order.length, i);
    }

    @Test
    public void mapOfElementListsAndSeriesRoundTrip()
    {
        OMMEncoder enc = _pool.acquireEncoder();
        // encodeTwoKeyMap both encodes the map and decodes it from the encoder's bytes.
        OMMMap map = encodeTwoKeyMap(enc);
        assertEquals(OMMTypes.ASCII_STRING, map.getKeyDataType());
        assertEquals(OMMTypes.ELEMENT_LIST, map.getDataType());
        assertTrue(map.has(OMMMap.HAS_TOTAL_COUNT_HINT));
        // The hint of 2 is present only because HAS_TOTAL_COUNT_HINT was passed to encodeMapInit,
        // while getCount counts the entries actually decoded.
        assertEquals(2, map.getTotalCountHint());
        assertEquals(2, map.getCount());
        String[] keys = { "KEY1", "KEY2" };
        byte[] actions = { OMMMapEntry.Action.ADD, OMMMapEntry.Action.UPDATE };
        String[] names = { "one", "two" };
        int i = 0;
        for (Iterator<?> it = map.iterator(); it.hasNext(); i++)
        {
            OMMMapEntry entry = (OMMMapEntry) it.next();
            assertEquals(keys[i], entry.getKey().toString());
            assertEquals(actions[i], entry.getAction());
            OMMElementList el = (OMMElementList) entry.getData();
            assertEquals(2, el.getCount());
            assertEquals(names[i], el.find("Name").getData().toString());
            // Entry i was encoded with count i + 1, so KEY1 holds 1 and KEY2 holds 2.
            assertEquals(i + 1, ((OMMNumeric) el.find("Count").getData()).toLong());
            assertNull(el.find("Missing"));
        }
        assertEquals(2, i);

        enc.initialize(OMMTypes.SERIES, 1000);
        // Series flags of 0 set no optional parts, which the has check below relies on.
        enc.encodeSeriesInit(0, OMMTypes.ELEMENT_LIST, 0);
        enc.encodeSeriesEntryInit();
        encodeElementList(enc, "first", 7L);
        enc.encodeSeriesEntryInit();
        encodeElementList(enc, "second", 8L);
        enc.encodeAggregateComplete();

        // Only the first entry's name and the second entry's count are read, and hasNext must be
        // false after two entries.
        OMMSeries series = (OMMSeries) _pool.acquireDataFor(OMMTypes.SERIES, enc.getBytes());
        assertEquals(OMMTypes.ELEMENT_LIST, series.getDataType());
        assertEquals(2, series.getCount());
        assertFalse(series.has(OMMSeries.HAS_SUMMARY_DATA | OMMSeries.HAS_DATA_DEFINITIONS));
        Iterator<?> it = series.iterator();
        OMMElementList first = (OMMElementList) ((OMMEntry) it.next()).getData();
        assertEquals("first", first.find("Name").getData().toString());
        OMMElementList second = (OMMElementList) ((OMMEntry) it.next()).getData();
        assertEquals(8L, ((OMMNumeric) second.find("Count").getData()).toLong());
        assertFalse(it.hasNext());
    }

    @Test
    public void fixedWidthTimeAndDateTimeArraysRoundTrip()
    {
        OMMEncoder enc = _pool.acquireEncoder();
        enc.initialize(OMMTypes.ARRAY, 100);
        // The second argument is 5 here and 9 for the date-time array below; only the second entry
        // is checked, so its fields show whether the first was stepped over correctly.
        enc.encodeArrayInit(OMMTypes.TIME, 5);
        enc.encodeArrayEntryInit();
        // The last two arguments are zero in both entries and are not checked after decoding.
        enc.encodeTime(10, 20, 30, 400, 0, 0);
        enc.encodeArrayEntryInit();
        enc.encodeTime(11, 21, 31, 401, 0, 0);
        enc.encodeAggregateComplete();

        Iterator<?> it = ((OMMArray) _pool.acquireDataFor(OMMTypes.ARRAY, enc.getBytes())).iterator();
        it.next();
        OMMDateTime time = (OMMDateTime) ((OMMEntry) it.next()).getData();
        assertEquals(11, time.getHour());
        assertEquals(31, time.getSecond());
        assertEquals(401, time.getMillisecond());

        enc.initialize(OMMTypes.ARRAY, 100);
        enc.encodeArrayInit(OMMTypes.DATETIME, 9);
        enc.encodeArrayEntryInit();
        enc.encodeDateTime(2020, 1, 2, 10, 20, 30, 400, 0, 0);
        enc.encodeArrayEntryInit();
        enc.encodeDateTime(2021, 3, 4, 11, 21, 31, 401, 0, 0);
        enc.encodeAggregateComplete();

        it = ((OMMArray) _pool.acquireDataFor(OMMTypes.ARRAY, enc.getBytes())).iterator();
        it.next();
        OMMDateTime dateTime = (OMMDateTime) ((OMMEntry) it.next()).getData();
        assertEquals(2021, dateTime.getYear());
        assertEquals(4, dateTime.getDate());
        assertEquals(401, dateTime.getMillisecond());
    }

    @Test
    public void floatKeyReplacingIntoA32BitRealKeepsItsValue()
    {
        // The source map's keys are the strings KEY1 and KEY2, which are the keys newKeys is
        // filled with.
        OMMMap map = encodeTwoKeyMap(_pool.acquireEncoder());

        Map<String, Object> newKeys = new HashMap<String, Object>();
        newKeys.put("KEY1", 1.5f);
        // 16777217 is 2^24 + 1, which a float cannot hold exactly (it would become 16777216), so
        // it comes back whole only if it is never narrowed through float; 1.5f is exact.
        newKeys.put("KEY2", 16777217);
        OMMEncoder enc2 = _pool.acquireEncoder();
        enc2.initialize(OMMTypes.MAP, 1000);
        // Each entry of map is written again with its key replaced by the value stored under the
        // old key's string, encoded as REAL32, and the assertions below check that its element
        // list data is kept.
        enc2.encodeMapReplaceKeys(map, newKeys, OMMTypes.REAL32);

        Iterator<?> it = ((OMMMap) _pool.acquireDataFor(OMMTypes.MAP, enc2.getBytes())).iterator();
        OMMMapEntry entry = (OMMMapEntry) it.next();
        assertEquals(1.5, ((OMMNumeric) entry.getKey()).toDouble(), 1e-9);
        assertEquals("one", ((OMMElementList) entry.getData()).find("Name").getData().toString());
        assertEquals(16777217L, ((OMMNumeric) ((OMMMapEntry) it.next()).getKey()).toLong());
    }

    private OMMMap encodeTwoKeyMap(OMMEncoder enc)
    {
        enc.initialize(OMMTypes.MAP, 1000);
        // The flag makes the encoder write the total count hint of 2 that the map test reads back.
        enc.encodeMapInit(OMMMap.HAS_TOTAL_COUNT_HINT, OMMTypes.ASCII_STRING, OMMTypes.ELEMENT_LIST, 2, (short) 0);
        enc.encodeMapEntryInit(0, OMMMapEntry.Action.ADD, null);
        enc.encodeString("KEY1", OMMTypes.ASCII_STRING);
        encodeElementList(enc, "one", 1L);
        enc.encodeMapEntryInit(0, OMMMapEntry.Action.UPDATE, null);
        enc.encodeString("KEY2", OMMTypes.ASCII_STRING);
        encodeElementList(enc, "two", 2L);
        enc.encodeAggregateComplete();
        // Callers get the decoded map rather than the encoder, which is free to be re-initialized
        // afterwards.
        return (OMMMap) _pool.acquireDataFor(OMMTypes.MAP, enc.getBytes());
    }

    private static void encodeElementList(OMMEncoder enc, String name, long count)
    {
        // Opens an element list inside whatever entry the caller has initialized; the closing
        // encodeAggregateComplete ends only this list, so the caller still closes its own
        // container.
        enc.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short) 0, (short) 0);
        enc.encodeElementEntryInit("Name", OMMTypes.ASCII_STRING);
        enc.encodeString(name, OMMTypes.ASCII_STRING);
        enc.encodeElementEntryInit("Count", OMMTypes.UINT);
        enc.encodeUInt(count);
        enc.encodeAggregateComplete();
    }

    @Test
    public void encoderRejectsCallsOutOfOrder()
    {
        OMMEncoder enc = _pool.acquireEncoder();
        // Initializing with FIELD_LIST makes the field list the outermost container, with no
        // message around it.
        enc.initialize(OMMTypes.FIELD_LIST, 100);
        enc.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short) 0, (short) 0, (short) 0);
        try
        {
            // a value needs its entry first
            enc.encodeUInt(1L);
            fail("OMMException expected");
        }
        catch (OMMException expected)
        {
        }
        try
        {
            // an unfinished list has no encoded object
            enc.getEncodedObject();
            fail("OMMException expected");
        }
        catch (OMMException expected)
        {
        }
    }

    @Test
    public void uintAboveLongMaxDecodesAndEncodesWhole()
    {
        // 2^64 - 1 is the largest unsigned 64-bit value; it is above Long.MAX_VALUE, so it needs
        // BigInteger.
        BigInteger max = new BigInteger("18446744073709551615");
        OMMEncoder enc = _pool.acquireEncoder();
        enc.initialize(OMMTypes.FIELD_LIST, 100);
        enc.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short) 0, (short) 0, (short) 0);
        enc.encodeFieldEntryInit((short) 1, OMMTypes.UINT);
        // A second field follows so the same iterator can be advanced after the first value has
        // been re-encoded.
        enc.encodeUInt(max);
        enc.encodeFieldEntryInit((short) 2, OMMTypes.UINT);
        enc.encodeUInt(5L);
        enc.encodeAggregateComplete();
        OMMFieldList fl = (OMMFieldList) _pool.acquireDataFor(OMMTypes.FIELD_LIST, enc.getBytes());
        Iterator<?> it = fl.iterator();
        OMMNumeric first = (OMMNumeric) ((OMMFieldEntry) it.next()).getData(OMMTypes.UINT);
        assertEquals(max, first.toBigInteger());

        // the decoded value is encoded again as it stands
        OMMEncoder copy = _pool.acquireEncoder();
        copy.initialize(OMMTypes.FIELD_LIST, 100);
        copy.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short) 0, (short) 0, (short) 0);
        copy.encodeFieldEntryInit((short) 1, OMMTypes.UINT);
        // encodeData writes the decoded value as given; it is used before the iterator advances,
        // because the next field is decoded into the same object.
        copy.encodeData(first);
        copy.encodeAggregateComplete();
        OMMFieldList copied = (OMMFieldList) _pool.acquireDataFor(OMMTypes.FIELD_LIST, copy.getBytes());
        assertEquals(max, ((OMMNumeric) copied.find((short) 1).getData(OMMTypes.UINT)).toBigInteger());

        // the next field is decoded into the same cached value
        assertEquals(5L, ((OMMNumeric) ((OMMFieldEntry) it.next()).getData(OMMTypes.UINT)).toLong());
    }

    @Test
    public void realSetFromAFractionKeepsItsValue()
    {
        // The pool is cast to OMMPoolInt because the package's value classes take that type in
        // their constructors.
        RwfReal64 real = new RwfReal64((OMMPoolInt) _pool);
        real.setDouble(0.5);
        // 0.5 and 0.25 are exact in binary, so a tolerance of zero requires exact round trips
        // through setDouble and setFloat.
        assertEquals(0.5, real.toDouble(), 0);
        real.setFloat(0.25f);
        assertEquals(0.25, real.toDouble(), 0);
    }

    @Test
    public void floatAndDoubleSetFromAValueAndAFractionHintKeepTheFraction()
    {
        RwfFloat value = new RwfFloat((OMMPoolInt) _pool);
        // 1234 with hint 12 must read back as 12.34 whether set as an int or a long; the float
        // check allows 1e-5 and the double check 1e-9.
        value.setIntValueHint(1234, (byte) 12);
        assertEquals(12.34, value.toDouble(), 1e-5);
        value.setLongValueHint(1234L, (byte) 12);
        assertEquals(12.34, value.toDouble(), 1e-5);
        RwfDouble doubleValue = new RwfDouble((OMMPoolInt) _pool);
        doubleValue.setIntValueHint(1234, (byte) 12);
        assertEquals(12.34, doubleValue.toDouble(), 1e-9);
        doubleValue.setLongValueHint(1234L, (byte) 12);
        assertEquals(12.34, doubleValue.toDouble(), 1e-9);
    }

    @Test
    public void messageCopiedFromASourceAfterALongerOneDecodesItsOwnBytes()
    {
        RwfPool pool = (RwfPool) _pool;
        // The longer request is copied and released first, so the pool holds a larger array for
        // the shorter copy to reuse.
        byte[] longer = encodeRequest("A.MUCH.LONGER.ITEM.NAME");
        byte[] shorter = encodeRequest("B");
        // releasing the first copy returns its array to the pool, and the second copy reuses it
        pool.releaseMsg(pool.acquireReadOnlyMsgFromSource(pool.acquireArrayReader(longer), false));
        DataReader source = pool.acquireArrayReader(shorter);
        OMMMsg msg = pool.acquireReadOnlyMsgFromSource(source, false);
        // The name must be B alone, with no leftover bytes from the longer name in the reused
        // array.
        assertEquals("B", msg.getAttribInfo().getName());
        // The source reader must still report all of its bytes available after the message is
        // taken from it.
        assertEquals(shorter.length, source.available());
    }

    private byte[] encodeRequest(String name)
    {
        // Builds a request with attribute info and no payload, and returns the bytes of the whole
        // encoded message.
        OMMMsg msg = _pool.acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.REQUEST);
        msg.setMsgModelType((short) 6);
        msg.setAttribInfo("SVC", name, (short) 1);
        OMMEncoder enc = _pool.acquireEncoder();
        enc.initialize(OMMTypes.MSG, 1000);
        enc.encodeMsg(msg);
        return enc.getBytes();
    }
}
