/*
 * Round-trips a TibMsg holding one field of each kind, nested messages included, through Pack and
 * UnPack and checks each type and value. It also checks the error codes for truncated, missing and
 * too-small inputs, both in the thrown TibException and in the message's status. Activate moves
 * both Append and Get into a named nested message, and Activate(null) returns to the top level.
 */
package com.selnono.tibmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class TibMsgTest
{
    /**
     * The buffer is sized by PackSize, and Pack has to report writing exactly that many bytes, so
     * a size mismatch fails here instead of leaving stray bytes.
     */
    private static byte[] pack(TibMsg msg) throws TibException
    {
	byte[] bytes = new byte[msg.PackSize()];
	assertEquals(bytes.length, msg.Pack(bytes));
	return bytes;
    }

    private static byte[] built() throws TibException
    {
	char[] text = new char[300];
	Arrays.fill(text, 'x');
	TibMsg msg = new TibMsg();
	msg.Append("NAME", "ABC");
	msg.Append("SEQ", 4, 7, false);
	// COUNT comes back with type 6 and is read through UnsignedData as 65535L, while SEQ comes
	// back with type 5.
	msg.Append("COUNT", 2, 65535, true);
	TibField price = new TibField("PRICE", new Double(12.5), Tib.HINT_DECIMAL_1_OBJ);
	price.SetMfeedFid(22);
	msg.Append(price);
	msg.Append(new TibField("FLAG", Boolean.TRUE));
	msg.Append("BLOB", new byte[] { 1, 2, 3 });
	msg.Append("LIST", new int[] { 4, 5, 6 });
	msg.Append("TEXT", new String(text));
	msg.Append("SUB", new TibMsg());
	// Once SUB is activated, INNER and DEEP are appended inside SUB, and after DEEP is activated
	// LEAF goes one level deeper. Activate(null) puts LAST back at the top level, which the field
	// walk in the unpack test confirms.
	msg.Activate("SUB");
	msg.Append("INNER", "in");
	msg.Append("DEEP", new TibMsg());
	msg.Activate("DEEP");
	msg.Append("LEAF", 1, 9, false);
	msg.Activate(null);
	msg.Append("LAST", "end");
	return pack(msg);
    }

    @Test
    public void packedFieldsUnpackWithTheirTypesAndValues() throws Exception
    {
	TibMsg msg = new TibMsg();
	msg.UnPack(built());

	assertEquals("ABC", msg.Get("NAME").StringData());
	TibField seq = msg.Get("SEQ");
	assertEquals(5, seq.Type());
	assertEquals(7, seq.IntData());
	TibField count = msg.Get("COUNT");
	assertEquals(6, count.Type());
	assertEquals(65535L, count.UnsignedData());
	TibField price = msg.Get("PRICE");
	assertEquals(12.5, price.DoubleData(), 0.0);
	assertEquals(Tib.HINT_DECIMAL_1, price.ByteHint());
	assertEquals(22, price.MfeedFid());
	assertEquals(Boolean.TRUE, msg.Get("FLAG").Data());
	assertArrayEquals(new byte[] { 1, 2, 3 }, ((TibOpaque) msg.Get("BLOB").Data()).contents);
	assertArrayEquals(new int[] { 4, 5, 6 }, (int[]) ((TibArray) msg.Get("LIST").Data()).contents);
	assertEquals(300, msg.Get("TEXT").StringData().length());

	TibMsg sub = (TibMsg) msg.Get("SUB").Data();
	assertEquals("in", sub.Get("INNER").StringData());
	assertEquals(9, ((TibMsg) sub.Get("DEEP").Data()).Get("LEAF").IntData());
	// Activate steers Get as well as Append, so INNER can be fetched by name once SUB is active.
	msg.Activate("SUB");
	assertEquals("in", msg.Get("INNER").StringData());
	msg.Activate(null);
	assertEquals("end", msg.Get("LAST").StringData());

	// The walk sees the top-level fields in order, the nested ones inside SUB only.
	StringBuffer names = new StringBuffer();
	TibField field = new TibField();
	for (field.First(msg); field.status == 0; field.Next())
	    names.append(field.Name()).append(' ');
	assertEquals("NAME SEQ COUNT PRICE FLAG BLOB LIST TEXT SUB LAST ", names.toString());
	// After the last top-level field the walk stops with status 11, not 0.
	assertEquals(11, field.status);
    }

    @Test
    public void badInputGivesTheCodesStatus() throws Exception
    {
	byte[] bytes = built();
	TibMsg msg = new TibMsg();
	try {
	    // Dropping the final byte gives error 2, and that code is also left in the message's
	    // status.
	    msg.UnPack(Arrays.copyOf(bytes, bytes.length - 1));
	    fail("truncated message unpacked");
	} catch (TibException e) {
	    assertEquals(2, e.error);
	    assertEquals(2, msg.status);
	}
	// A Marketfeed record whose closing FS is missing.
	try {
	    // A Marketfeed record with no closing FS fails with the same error 2 as a cut binary
	    // message.
	    msg.UnPack("\034316\037T1\035ABC\0361\03762".getBytes("ISO-8859-1"));
	    fail("truncated record unpacked");
	} catch (TibException e) {
	    assertEquals(2, e.error);
	}

	msg.UnPack(bytes);
	try {
	    msg.Get("NONE");
	    fail("missing field found");
	} catch (TibException e) {
	    assertEquals(9, e.error);
	    assertEquals(9, msg.status);
	}
	try {
	    // A buffer one byte shorter than PackSize is refused with error 3 instead of being filled
	    // partway.
	    msg.Pack(new byte[bytes.length - 1]);
	    fail("packed into a short buffer");
	} catch (TibException e) {
	    assertEquals(3, e.error);
	}
    }

    @Test
    public void valueRunningPastTheMessageFailsTheField() throws Exception
    {
	TibMsg msg = new TibMsg();
	msg.Append("NAME", "ABCDEF");
	byte[] bytes = pack(msg);
	// The message length now ends three bytes into the value.
	bytes[7] -= 3;
	// The message unpacks without error, but First returns 1 because the NAME value runs past the
	// shortened message length.
	msg.UnPack(bytes);
	TibField field = new TibField();
	assertEquals(1, field.First(msg));
    }

    /**
     * The timeout makes the test fail if the lookup loops forever instead of moving past the first
     * field.
     */
    @Test(timeout = 10000)
    public void xrepFieldAfterTheFirstIsFound() throws Exception
    {
	// Six header ints, then per field: hashed name, type 1 (int), value length, two ints, the
	// name's size and bytes, the value.
	ByteBuffer b = ByteBuffer.allocate(24 + 2 * 29);
	b.putInt(12345).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
	b.putInt('a').putInt(1).putInt(4).putInt(0).putInt(0).putInt(1).put((byte) 'A').putInt(5);
	b.putInt('b').putInt(1).putInt(4).putInt(0).putInt(0).putInt(1).put((byte) 'B').putInt(6);
	TibMsg msg = new TibMsg();
	msg.UnPack(b.array());
	// Finding B shows that the lookup moves past field A to the second field instead of stopping
	// at the first.
	assertEquals(6, msg.Get("B").IntData());
    }
}
