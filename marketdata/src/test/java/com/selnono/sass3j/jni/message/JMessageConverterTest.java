/*
 * Checks that JMessageConverter.serialize writes each request as a four-int header followed by
 * that message's own fields in a fixed order. Each check copies the serializer's output into a
 * ByteArrayDeserializer and reads the values back one at a time. A single serializer is reused
 * across messages, so bytes left over from an earlier, longer message would trip the end check.
 * The tests also cover a payload bigger than the serializer's starting array and a buffer that
 * runs out partway through a string.
 */
package com.selnono.sass3j.jni.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.selnono.sass3j.jni.adapter.ByteArrayDeserializer;
import com.selnono.sass3j.jni.adapter.ByteArraySerializer;

public class JMessageConverterTest {

	/**
	 * Resetting first matters because the caller reuses the serializer, so without it each message
	 * would be written after the previous one. Only length() bytes are copied, because buffer() is
	 * the whole backing array and starts at 1000 bytes whatever was written.
	 */
	private static ByteArrayDeserializer serialize(JMessage msg, ByteArraySerializer bas) {
		bas.reset();
		JMessageConverter.serialize(msg, bas);
		byte[] bytes = new byte[bas.length()];
		System.arraycopy(bas.buffer(), 0, bytes, 0, bas.length());
		ByteArrayDeserializer bad = new ByteArrayDeserializer();
		bad.init(bytes);
		return bad;
	}

	/**
	 * Every message here expects its header as type, connection handle, a third int that is always
	 * 0, and closure, in that order.
	 */
	private static void assertHeader(ByteArrayDeserializer bad, int type, int connectionHandle, int closure) {
		assertEquals(type, bad.readInt());
		assertEquals(connectionHandle, bad.readInt());
		// No message in these tests sets anything that changes this slot, so each one is expected
		// to carry 0 here.
		assertEquals(0, bad.readInt());
		assertEquals(closure, bad.readInt());
	}

	/**
	 * The test passes only when the deserializer throws on reading one more int. fail raises an
	 * AssertionError, which is an Error rather than a RuntimeException, so the catch does not
	 * swallow it.
	 */
	private static void assertAtEnd(ByteArrayDeserializer bad) {
		try {
			bad.readInt();
			fail("bytes left after the message");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void eachRequestReadsBackFieldByField() {
		// one serializer for all, as the adapter uses it
		ByteArraySerializer bas = new ByteArraySerializer(new byte[1000]);

		// The connection request goes out as service, network and daemon, then the separate-update
		// flag as int 1 or 0 with its three strings, then the separate-publish flag with its three
		// strings, then the instance.
		JConnectionRequestMessage conn = new JConnectionRequestMessage();
		conn.setService("7500");
		conn.setNetwork(";239.1.1.1");
		conn.setDaemon("tcp:7500");
		conn.setUseSeparateUpdateSession(true);
		conn.setUpdateService("7501");
		conn.setUpdateNetwork("");
		conn.setUpdateDaemon("tcp:7501");
		conn.setUseSeparatePublishSession(false);
		// A character outside ASCII in the instance checks that strings come back intact, not only
		// plain ASCII ones.
		conn.setInstance("conn\u00e9");
		conn.setConnectionHandle(0);
		conn.setClosure(1);
		ByteArrayDeserializer bad = serialize(conn, bas);
		assertHeader(bad, 0, 0, 1);
		assertEquals("7500", bad.readString());
		assertEquals(";239.1.1.1", bad.readString());
		assertEquals("tcp:7500", bad.readString());
		assertEquals(1, bad.readInt());
		assertEquals("7501", bad.readString());
		assertEquals("", bad.readString());
		assertEquals("tcp:7501", bad.readString());
		assertEquals(0, bad.readInt());
		assertEquals("", bad.readString()); // publish session never set: null strings go as empty
		assertEquals("", bad.readString());
		assertEquals("", bad.readString());
		assertEquals("conn\u00e9", bad.readString());
		assertAtEnd(bad);

		// The termination request carries only a header, and its unset closure reads back as 0.
		JConnectionTerminationRequestMessage end = new JConnectionTerminationRequestMessage();
		end.setConnectionHandle(9);
		bad = serialize(end, bas);
		assertHeader(bad, 1, 9, 0);
		assertAtEnd(bad);

		JItemSubscriptionRequestMessage sub = new JItemSubscriptionRequestMessage();
		sub.setSubject("IBM.N");
		sub.setSnapshot(true);
		sub.setTimeout(30);
		sub.setConnectionHandle(9);
		sub.setClosure(2);
		bad = serialize(sub, bas);
		assertHeader(bad, 2, 9, 2);
		assertEquals("IBM.N", bad.readString());
		assertEquals(1, bad.readInt());
		assertEquals(30, bad.readInt());
		assertAtEnd(bad);

		JItemCloseRequestMessage close = new JItemCloseRequestMessage();
		close.setConnectionHandle(9);
		close.setOriginalRequestHandle(44);
		bad = serialize(close, bas);
		assertHeader(bad, 3, 9, 0);
		assertEquals(44, bad.readInt());
		assertAtEnd(bad);

		// The publication request writes its ints and strings first and then two length-prefixed
		// buffers, data followed by entitlement data.
		JItemPublicationRequestMessage pub = new JItemPublicationRequestMessage();
		pub.setMsgType(3);
		pub.setRecStatus(-1);
		pub.setSubject("PUB.X");
		pub.setDataStatusStr("OK");
		pub.setGroupId(5);
		pub.setPublisherId(6);
		pub.setData(new byte[] { 1, 2, 3, 4 });
		pub.setDataLen(3); // only the first dataLen bytes go
		// A null entitlement array with length 0 still writes a buffer, and it reads back as an
		// empty array rather than being left out.
		pub.setEntitlementData(null);
		pub.setEntitlementDataLen(0);
		pub.setConnectionHandle(9);
		bad = serialize(pub, bas);
		assertHeader(bad, 4, 9, 0);
		assertEquals(3, bad.readInt());
		assertEquals(-1, bad.readInt());
		assertEquals("PUB.X", bad.readString());
		assertEquals("OK", bad.readString());
		assertEquals(5, bad.readInt());
		assertEquals(6, bad.readInt());
		assertArrayEquals(new byte[] { 1, 2, 3 }, bad.readBuffer());
		assertArrayEquals(new byte[0], bad.readBuffer());
		assertAtEnd(bad);

		JItemContributionRequestMessage cont = new JItemContributionRequestMessage();
		cont.setSubject("CONT.X");
		cont.setData(new byte[] { 7, 8 });
		cont.setDataLen(2);
		cont.setConnectionHandle(9);
		cont.setClosure(3);
		bad = serialize(cont, bas);
		assertHeader(bad, 5, 9, 3);
		assertEquals("CONT.X", bad.readString());
		assertArrayEquals(new byte[] { 7, 8 }, bad.readBuffer());
		assertAtEnd(bad);

		JDataDictionaryRequestMessage dict = new JDataDictionaryRequestMessage();
		dict.setDictionaryType(2);
		dict.setTimeout(15);
		// The boolean goes out as an int, so false reads back as 0, the same way true became 1 for
		// the connection flags.
		dict.setDictionarySass3(false);
		dict.setConnectionHandle(9);
		dict.setClosure(4);
		bad = serialize(dict, bas);
		assertHeader(bad, 6, 9, 4);
		assertEquals(2, bad.readInt());
		assertEquals(15, bad.readInt());
		assertEquals(0, bad.readInt());
		assertAtEnd(bad);
	}

	@Test
	public void dataLargerThanTheAdaptersBufferIsWrittenWhole() {
		// the adapter starts with 1000 bytes; a bigger contribution must not be cut or fail
		ByteArraySerializer bas = new ByteArraySerializer(new byte[1000]);
		// The data is 500 bytes longer than the serializer's starting array, and (byte) i wraps
		// every 256 values, so a copy that drops or shifts a block shows up as a mismatch.
		byte[] data = new byte[1500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		JItemContributionRequestMessage cont = new JItemContributionRequestMessage();
		cont.setSubject("BIG");
		cont.setData(data);
		cont.setDataLen(data.length);
		ByteArrayDeserializer bad = serialize(cont, bas);
		// Handle and closure are never set here, so both read back as their default 0.
		assertHeader(bad, 5, 0, 0);
		assertEquals("BIG", bad.readString());
		assertArrayEquals(data, bad.readBuffer());
	}

	@Test
	public void aTruncatedMessageUnderflows() {
		JItemSubscriptionRequestMessage sub = new JItemSubscriptionRequestMessage();
		sub.setSubject("IBM.N");
		ByteArraySerializer bas = new ByteArraySerializer(new byte[1000]);
		JMessageConverter.serialize(sub, bas);
		// The 8 removed bytes are the two trailing ints, snapshot and timeout, and the other 3
		// come off the end of the subject. The header and the subject's length still read, but the
		// subject's bytes run past the end.
		byte[] cut = new byte[bas.length() - 3 - 8]; // the subject loses its last 3 bytes
		System.arraycopy(bas.buffer(), 0, cut, 0, cut.length);
		ByteArrayDeserializer bad = new ByteArrayDeserializer();
		bad.init(cut);
		assertHeader(bad, 2, 0, 0);
		try {
			bad.readString();
			fail("read past the end");
		} catch (RuntimeException expected) {
			// The test checks the start of the exception message, so the underflow has to come
			// from the deserializer's own bounds check.
			assertEquals(true, expected.getMessage().startsWith("Buffer underflow"));
		}
	}
}
