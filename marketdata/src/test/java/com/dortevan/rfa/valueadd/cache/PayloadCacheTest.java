/*
 * Tests a payload cache entry that is fed OMM market price messages and asked for its merged field
 * list. Each test creates a cache named "cacheTest". The first test binds a small dictionary read
 * from test resources, applies a refresh and then an update to one entry, and checks the retrieved
 * prices and field count. It then checks retrieval through a caller's cursor and the cache's entry
 * bookkeeping. The second test shows which reason codes come back when no dictionary is bound and
 * when the cache has been destroyed.
 */
package com.dortevan.rfa.valueadd.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMInstrument;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.dortevan.rfa.valueadd.util.ValueAddException;

import java.io.File;
import java.util.Iterator;

import org.junit.After;
import org.junit.Test;

/**
 * A market price refresh and an update applied to a payload cache entry, and the merged field
 * list retrieved from it.
 */
public class PayloadCacheTest
{
    /**
     * Supplies the message and the encoder that each message() call acquires.
     */
    private final OMMPool _pool = OMMPool.create();

    @After
    public void destroyCaches()
    {
        // Runs after each test, so caches made under the name "cacheTest" by one test do not carry
        // over into the next.
        PayloadCache.destroyAll();
    }

    private static FieldDictionary smallDictionary() throws Exception
    {
        // Loads the field definitions and then the enum tables into one dictionary, and calls
        // setIsComplete(true) only after both reads.
        FieldDictionary dict = FieldDictionary.create();
        FieldDictionary.readRDMFieldDictionary(dict, path("RDMFieldDictionary.small"));
        FieldDictionary.readEnumTypeDef(dict, path("enumtype.small"));
        dict.setIsComplete(true);
        return dict;
    }

    private static String path(String name) throws Exception
    {
        // toURI followed by new File decodes escaped characters such as %20, so the path can be
        // passed to the readers.
        return new File(FieldDictionary.class.getResource("/com/selnono/rfa/internal/dictionary/" + name).toURI()).getPath();
    }

    /** A market price message whose field list holds the given (fid, price in hundredths) pairs. */
    private OMMMsg message(byte msgType, long... fidsAndPrices)
    {
        OMMMsg msg = _pool.acquireMsg();
        msg.setMsgType(msgType);
        msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
        // Only a refresh gets indication flags and a stream state; an update gets a quote response
        // type instead.
        if (msgType == OMMMsg.MsgType.REFRESH_RESP)
        {
            msg.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE | OMMMsg.Indication.CLEAR_CACHE);
            msg.setState(OMMState.Stream.OPEN, OMMState.Data.OK, OMMState.Code.NONE, "");
        }
        else
            msg.setRespTypeNum(RDMInstrument.Update.QUOTE);
        OMMEncoder enc = _pool.acquireEncoder();
        // 500 is the encoder's buffer size for the whole encoded message.
        enc.initialize(OMMTypes.MSG, 500);
        enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
        enc.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short) 0, (short) 0, (short) 0);
        // The varargs are read in pairs: for example, (6, 10025) becomes fid 6 holding 10025 ×
        // 10^-2 = 100.25. An odd count would index past the end on the last pair.
        for (int i = 0; i < fidsAndPrices.length; i += 2)
        {
            enc.encodeFieldEntryInit((short) fidsAndPrices[i], OMMTypes.REAL);
            enc.encodeReal(fidsAndPrices[i + 1], OMMNumeric.EXPONENT_NEG2);
        }
        // Completes the field list that the message was opened with. getEncodedObject then yields
        // the finished message.
        enc.encodeAggregateComplete();
        return (OMMMsg) enc.getEncodedObject();
    }

    private static double price(OMMFieldList fl, int fid)
    {
        // Only use this for fids that are present: find returns null for an absent fid, and the
        // call would then fail.
        return ((OMMNumeric) fl.find((short) fid).getData(OMMTypes.REAL)).toDouble();
    }

    @Test
    public void retrievesRefreshWithUpdateApplied() throws Exception
    {
        PayloadCache cache = PayloadCache.create("cacheTest");
        cache.bindDictionary(smallDictionary(), "smallDict");
        PayloadEntry entry = PayloadEntry.create(cache, "ITEM.A");

        // TRDPRC_1 and BID, then TRDPRC_1 changes and BID_1 arrives
        entry.apply(message(OMMMsg.MsgType.REFRESH_RESP, 6, 10025, 22, 10000));
        // After this update, fid 6 changes from 100.25 to 101.25, fid 22 keeps the refresh's
        // 100.00, and fid 23 is added at 99.50. That makes three fields in total.
        entry.apply(message(OMMMsg.MsgType.UPDATE_RESP, 6, 10125, 23, 9950));

        // A null cursor returns the whole field list in one call.
        OMMFieldList fl = (OMMFieldList) entry.retrieve(null);
        assertEquals(101.25, price(fl, 6), 1e-9);
        assertEquals(100.00, price(fl, 22), 1e-9);
        assertEquals(99.50, price(fl, 23), 1e-9);
        int count = 0;
        // The update clause advances the iterator, so the loop counts each entry exactly once.
        for (Iterator it = fl.iterator(); it.hasNext(); it.next())
            count++;
        assertEquals(3, count);
        // Fid 7 was never sent in either message, so the merge must not invent it.
        assertNull(fl.find((short) 7));

        // a caller's cursor too small for the payload is not resized
        PayloadCursor cursor = PayloadCursor.create();
        // An 8-byte fragment is smaller than this payload, so retrieval must fail with
        // INSUFFICIENT_RESOURCE.
        cursor.fragmentSize(8);
        try
        {
            entry.retrieve(cursor);
            fail();
        }
        catch (ValueAddException e)
        {
            assertEquals(ValueAddException.ReasonCode.INSUFFICIENT_RESOURCE, e.reasonCode());
        }
        // A fragment size of 0 lets the same cursor retrieve the payload, and the cursor then
        // reports itself complete.
        cursor.fragmentSize(0);
        assertEquals(100.00, price((OMMFieldList) entry.retrieve(cursor), 22), 1e-9);
        assertEquals(true, cursor.isComplete());
        cursor.destroy();

        // The cache holds exactly this one entry, the same object the test created; clear empties
        // it.
        assertEquals(1, cache.entryCount());
        assertSame(entry, cache.entryList().get(0));
        cache.clear();
        assertEquals(0, cache.entryCount());
    }

    @Test
    public void entryFailsWithoutDictionaryAndAfterCacheDestroy() throws Exception
    {
        PayloadCache cache = PayloadCache.create("cacheTest");
        // No dictionary is bound to this cache, which is the condition both of the following
        // failures test.
        PayloadEntry entry = cache.createEntry("ITEM.A");
        try
        {
            entry.apply(message(OMMMsg.MsgType.REFRESH_RESP, 6, 10025));
            fail();
        }
        catch (ValueAddException e)
        {
            // Without a dictionary, applying even a valid refresh fails with the FAILED code.
            assertEquals(ValueAddException.ReasonCode.FAILED, e.reasonCode());
        }
        try
        {
            entry.retrieve(null);
            fail();
        }
        catch (ValueAddException e)
        {
            // Nothing was applied successfully, so retrieval reports MISSING_REQUIRED_FIELD.
            assertEquals(ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD, e.reasonCode());
        }

        // Once the cache is destroyed, the test expects it to refuse new entries with
        // MISSING_REQUIRED_FIELD.
        cache.destroy();
        try
        {
            cache.createEntry("ITEM.B");
            fail();
        }
        catch (ValueAddException e)
        {
            assertEquals(ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD, e.reasonCode());
        }
    }
}
