/*
 * Loads a SASS data dictionary from a test resource, with cfile_path pointing at the resource's
 * directory. One test packs the dictionary into a TibMsg, removes it and installs it again from
 * the unpacked message. The other checks that a value cut short in a message fails its field. The
 * dictionary is global, so @After removes it after each test.
 */
package com.selnono.tibmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class TibSassMsgTest
{
    @After
    public void unload()
    {
	TibSassMsg.RemoveDataDictionary();
    }

    @Test
    public void dictionaryMessageLoadsTheDictionary() throws Exception
    {
	File file = new File(TibSassMsgTest.class.getResource("test.sass").toURI());
	TibMsgEnv env = new TibMsgEnv();
	env.setEnv("cfile_path", file.getParent());
	assertEquals(0, TibSassMsg.ReadDataDictionary(file.getName(), env));
	TibMsg dict = new TibMsg();
	assertEquals(0, TibSassMsg.PackDataDictionary(dict));
	byte[] bytes = new byte[dict.PackSize()];
	dict.Pack(bytes);
	// The loaded dictionary is removed before unpacking so that the checks below see only the copy
	// rebuilt from the packed message.
	TibSassMsg.RemoveDataDictionary();

	TibMsg received = new TibMsg();
	received.UnPack(bytes);
	TibMsg.UnPackDataDictionary(received);
	assertEquals(22, TibMsg.GetDataDictMaxFid());
	TibSassDict bid = TibSassDict.Fid2Dict(22);
	assertEquals("BID", bid.fname);
	assertEquals(8, bid.ftype);
	assertEquals(4, bid.fsize);
	assertTrue(TibSassDict.Fid2Dict(3).partial);
    }

    @Test
    public void rformValueCutShortFailsTheField() throws Exception
    {
	File file = new File(TibSassMsgTest.class.getResource("test.sass").toURI());
	TibMsgEnv env = new TibMsgEnv();
	env.setEnv("cfile_path", file.getParent());
	assertEquals(0, TibSassMsg.ReadDataDictionary(file.getName(), env));
	// BID (fid 22) takes 4 bytes in this width, but only 2 follow.
	TibMsg msg = new TibMsg();
	msg.UnPack(new byte[] { 0x7e, 0x7e, 0, 22, 0x41, 0x20 });
	TibField field = new TibField();
	// The dictionary loads with code 0, yet First returns 11 for the short BID value instead of
	// reading past the six given bytes.
	assertEquals(11, field.First(msg));
    }
}
