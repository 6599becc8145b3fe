/*
 * Decodes a Marketfeed record against field and enum dictionary files from the test resources, and
 * checks that the dictionary still works after being packed into a TibMsg, removed and unpacked.
 * The dictionary is static, shared state, so each test begins by removing any loaded copy and ends
 * by removing its own. That leaves every test starting with no dictionary loaded.
 */
package com.selnono.tibmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TibMfeedMsgTest
{
    /* <FS>316<US>T1<GS>ABC.X, then <RS>fid<US>value fields, FID 999 unknown, ending in <FS>. */
    private static final String RECORD = "\034316\037T1\035ABC.X"
	+ "\03622\03712 3/8\03615\0373\0363\037ACME CORP\036999\037skip"
	+ "\036-1\037ABC.X\0361\03762\034";

    private static String path(String name) throws Exception
    {
	// The resource is turned into a file-system path because ReadMfeedDictionary takes file paths,
	// not streams.
	return new File(TibMfeedMsgTest.class.getResource(name).toURI()).getPath();
    }

    @Before
    public void load() throws Exception
    {
	TibMsg.RemoveMfeedDictionary();
	TibMsg.ReadMfeedDictionary(path("test.fids"), path("test.enums"));
    }

    @After
    public void unload()
    {
	TibMsg.RemoveMfeedDictionary();
    }

    private static void checkRecord() throws Exception
    {
	TibMsg msg = new TibMsg();
	msg.UnPack(RECORD.getBytes("ISO-8859-1"));

	StringBuffer names = new StringBuffer();
	TibField field = new TibField();
	// The walk goes on while status is 0. FID 999 is missing from the expected names, which shows
	// that a field the dictionary lacks is skipped, not reported.
	for (field.First(msg); field.status == 0; field.Next())
	    names.append(field.Name()).append(' ');
	assertEquals("BID CURRENCY DSPLY_NAME X_RIC_NAME PROD_PERM ", names.toString());

	TibField bid = msg.Get("BID");
	// The value "12 3/8" reads as 12 + 3/8 = 12.375, and it carries the eighths denominator hint.
	assertEquals(12.375, bid.DoubleData(), 0.0);
	assertEquals(Tib.HINT_DENOM_8, bid.ByteHint());
	assertEquals(22, bid.MfeedFid());
	assertEquals("ACME CORP", msg.Get("DSPLY_NAME").StringData());
	assertEquals(62, msg.Get("PROD_PERM").IntData());
	TibField ric = msg.Get("X_RIC_NAME");
	assertEquals("ABC.X", ric.StringData());
	assertEquals("RIC NAME", ric.LongName());
	assertEquals(20, ric.ExpandedSize());
	assertEquals(12, msg.Get("DSPLY_NAME").ExpandedSize());

	TibField currency = msg.Get("CURRENCY");
	assertEquals("3", currency.StringData());
	assertEquals(261, currency.IntHint());
	assertEquals(5, currency.ExpandedSize());
	// With enum expansion turned on, the same CURRENCY field reads as its enum text rather than
	// the raw "3".
	msg.SetEnumExpansion(true);
	assertEquals("EUR", msg.Get("CURRENCY").StringData());
    }

    @Test
    public void recordDecodesAgainstDictionaryFiles() throws Exception
    {
	checkRecord();
	assertEquals(30, TibMfeedDict.Fid2Mfeed(22).rippleInd);
    }

    @Test
    public void packedDictionaryLoadsAgain() throws Exception
    {
	try {
	    // The dictionary is already loaded by @Before, so a second load is refused with error 13.
	    TibMsg.ReadMfeedDictionary(path("test.fids"), path("test.enums"));
	    fail("second dictionary loaded");
	} catch (TibException e) {
	    assertEquals(13, e.error);
	}

	TibMsg dict = new TibMsg();
	TibMsg.PackMfeedDictionary2(dict);
	byte[] bytes = new byte[dict.PackSize()];
	dict.Pack(bytes);
	// Removing the file-loaded dictionary before unpacking means checkRecord can pass only through
	// the dictionary rebuilt from the packed bytes.
	TibMsg.RemoveMfeedDictionary();

	TibMsg received = new TibMsg();
	received.UnPack(bytes);
	TibMsg.UnPackMfeedDictionary2(received);
	checkRecord();
    }
}
