package com.selnono.sass3j.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selnono.sass3j.ConfigDb;
import com.selnono.sass3j.ConnectionClientEx;
import com.selnono.sass3j.Logger;
import com.selnono.sass3j.ServiceTable;
import com.selnono.sass3j.SubscriptionClient;
import com.selnono.sass3j.jni.adapter.ByteArrayDeserializer;
import com.selnono.sass3j.jni.adapter.ByteArraySerializer;
import com.selnono.sass3j.jni.adapter.JSass3PushAdapter;
import com.selnono.sass3j.jni.adapter.JSass3PushAdapterClient;
import com.selnono.sass3j.jni.message.JMessage;
import com.selnono.sass3j.jni.message.JMessageConverter;

/**
 * Drives JniTibServiceTable through the adapter's native entry point (processRawMessages) with
 * records in the router's layout; the native library is never loaded.
 */
public class JniTibServiceTableTest {

	/** Stands in for the native side: records each request and answers from another thread. */
	static class NativeSide extends JSass3PushAdapter {
		static void setLoaded(boolean loaded) {
			// Marks JNI as loaded without loading any library.
			_jniInitialized = loaded;
		}

		/**
		 * Serialized requests in the order put received them; index 0 is the connection request in
		 * every test that connects.
		 */
		final List<byte[]> requests = new ArrayList<byte[]>();
		/**
		 * Handles start at 100, so the connection request, sent first, gets 100, the connection
		 * handle every test record carries.
		 */
		int nextHandle = 100;
		/** the record to push back when a connection request arrives (after the caller waits) */
		byte[] connectionAnswer;
		/** push the answer back before put returns */
		boolean answerAtOnce;

		NativeSide(JSass3PushAdapterClient client) {
			super(null, null, client);
		}

		public synchronized int put(JMessage msg) {
			// The bytes are copied out to exactly bas.length(), so closureOf reads just what the
			// table sent.
			ByteArraySerializer bas = new ByteArraySerializer(new byte[100]);
			JMessageConverter.serialize(msg, bas);
			byte[] bytes = new byte[bas.length()];
			System.arraycopy(bas.buffer(), 0, bytes, 0, bytes.length);
			requests.add(bytes);
			if (bytes[3] == 0 && connectionAnswer != null && answerAtOnce) {
				processRawMessages(connectionAnswer, 1);
			} else if (bytes[3] == 0 && connectionAnswer != null) {
				// The final local keeps the record set when this request came, even if the test
				// replaces connectionAnswer later.
				final byte[] answer = connectionAnswer;
				new Thread() {
					public void run() {
						try {
							// The 100 ms sleep lets connect reach its wait before the answer
							// arrives.
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						processRawMessages(answer, 1);
					}
				}.start();
			}
			int handle = nextHandle++;
			msg.setRequestHandle(handle);
			return handle;
		}

		/** the closure of the n-th request */
		int closureOf(int n) {
			// Skips three ints and returns the fourth, the slot where record writes the closure,
			// so a test can answer with the closure the table chose.
			ByteArrayDeserializer bad = new ByteArrayDeserializer();
			bad.init(requests.get(n));
			bad.readInt();
			bad.readInt();
			bad.readInt();
			return bad.readInt();
		}
	}

	static class Config implements ConfigDb {
		public boolean error() { return false; }
		public String errorText() { return ""; }
		public String stringVal(String section, String entry, String defaultVal) { return defaultVal; }
		public int intVal(String section, String entry, String defaultVal) {
			// Only the connect timeout entry is overridden, to 2; every other int entry takes its
			// default, which must parse as a number.
			return entry.equals("sass3JniConnectTimeout") ? 2 : Integer.parseInt(defaultVal);
		}
		public boolean boolVal(String section, String entry, String defaultVal) { return Boolean.parseBoolean(defaultVal); }
	}

	static class Calls implements ConnectionClientEx, SubscriptionClient {
		final List<String> calls = new ArrayList<String>();
		Object handle;
		byte[] msgBuf;
		byte[] domainBuf;

		public void processConnectionUp(ServiceTable st, String text) { calls.add("up " + text); }
		public void processConnectionDown(ServiceTable st, String text) { calls.add("down " + text); }
		public void processConnectionInfo(ServiceTable st, String text) { calls.add("info " + text); }
		public void processSourceTable(ServiceTable st, int status, byte[] table) { calls.add("table " + status); }
		public void processServiceUp(ServiceTable st, String name) { calls.add("service up " + name); }
		public void processServiceDown(ServiceTable st, String name) { calls.add("service down " + name); }

		public void processItemSubscriptionResponse(Object handle, int msgType, int reasonCode, String responseName,
				String subject, String reasonText, byte[] msgBuf, byte[] domainBuf, Object userData) {
			this.handle = handle;
			this.msgBuf = msgBuf;
			this.domainBuf = domainBuf;
			calls.add("item " + msgType + " " + reasonCode + " " + responseName + " " + subject + " " + reasonText + " " + userData);
		}

		public void processItemSubscriptionFailure(String error, Object userData) {
			calls.add("item failure " + error + " " + userData);
		}
	}

	NativeSide nativeSide;
	Calls user;
	JniTibServiceTable table;

	@Before
	public void setUp() {
		NativeSide.setLoaded(true);
		JniTibServiceTableCallbackRouter router = new JniTibServiceTableCallbackRouter();
		nativeSide = new NativeSide(router);
		JniTibServiceTable._staticCallbackRouter = router;
		JniTibServiceTable._staticAdapter = nativeSide;
		JniTibServiceTable._staticAdapterInitialized = true;
		user = new Calls();
		Logger logger = new Logger() {
			public void log(String prefix, int level, String msg) {
			}
		};
		table = new JniTibServiceTable("sass3Conn", logger, new Config(), user);
		table.setSubscribeSession("7500", "", "tcp:7500");
	}

	@After
	public void tearDown() {
		JniTibServiceTable._staticAdapterInitialized = false;
		JniTibServiceTable._staticAdapter = null;
		JniTibServiceTable._staticCallbackRouter = null;
		// Resetting the count keeps tables made in one test from changing what
		// destroyWithoutConnectReleasesTheInstance sees.
		JniTibServiceTable._instanceCount = 0;
		NativeSide.setLoaded(false);
	}

	/** A callback record: type, connection handle, an unused int, closure, then the body. */
	static ByteArraySerializer record(int type, int connectionHandle, int closure) {
		ByteArraySerializer bas = new ByteArraySerializer(new byte[64]);
		bas.writeInt(type);
		bas.writeInt(connectionHandle);
		bas.writeInt(0);
		bas.writeInt(closure);
		return bas;
	}

	/**
	 * Joins records by each one's length(), not its buffer size, so several records go out in one
	 * processRawMessages call.
	 */
	static byte[] bytes(ByteArraySerializer... records) {
		int len = 0;
		for (ByteArraySerializer r : records)
			len += r.length();
		byte[] all = new byte[len];
		int pos = 0;
		for (ByteArraySerializer r : records) {
			System.arraycopy(r.buffer(), 0, all, pos, r.length());
			pos += r.length();
		}
		return all;
	}

	private void connectWithAck() {
		// the connection request is the first one and gets the next closure number
		int closure = JniTibServiceTableCallbackRouter._closureSequenceNumber + 1;
		// A type-101 record with handle 100 and that closure is the answer that leaves the table
		// connected.
		nativeSide.connectionAnswer = bytes(record(101, 100, closure));
		table.connect();
		assertEquals(closure, nativeSide.closureOf(0));
	}

	@Test
	public void callbacksReachTheirClients() {
		connectWithAck();
		assertTrue(table.connected());

		Object handle = table.subscribe("IBM.N", false, 10, user, "myItem");
		int subClosure = nativeSide.closureOf(1);

		ByteArraySerializer response = record(104, 100, subClosure);
		// 4 is the message type and 0x21 the reason code, which the client sees as 33.
		response.writeInt(4);
		response.writeInt(0x21);
		response.writeString("IBM.N");
		response.writeString("OK");
		response.writeString("12:00:01");
		response.writeBuffer(new byte[] { 9, 8, 7 }, 3);
		response.writeBuffer(new byte[] { 1 }, 1);
		ByteArraySerializer down = record(103, 100, nativeSide.closureOf(0));
		// Status 1 makes the client see "down lost it" and the table report disconnected with that
		// text; status 0 below brings it back up.
		down.writeInt(1);
		down.writeString("lost it");
		// two records in one push: each is read whole before the next
		nativeSide.processRawMessages(bytes(response, down), 2);

		assertEquals("item 4 33 IBM.N OK 12:00:01 myItem", user.calls.get(0));
		assertSame(handle, user.handle);
		assertArrayEquals(new byte[] { 9, 8, 7 }, user.msgBuf);
		assertArrayEquals(new byte[] { 1 }, user.domainBuf);
		assertEquals("down lost it", user.calls.get(1));
		assertFalse(table.connected());
		assertEquals("lost it", table.text());

		ByteArraySerializer up = record(103, 100, nativeSide.closureOf(0));
		up.writeInt(0);
		up.writeString("back");
		ByteArraySerializer service = record(107, 100, nativeSide.closureOf(0));
		// 2 in this record reaches the client as a service-down call for SVC1.
		service.writeInt(2);
		service.writeString("SVC1");
		nativeSide.processRawMessages(bytes(up, service), 2);
		assertEquals("up back", user.calls.get(2));
		assertEquals("service down SVC1", user.calls.get(3));
		assertTrue(table.connected());
	}

	@Test
	public void aSubscriptionNakEndsTheRequest() {
		connectWithAck();
		table.subscribe("BAD.N", true, 10, user, "myItem");
		int subClosure = nativeSide.closureOf(1);

		ByteArraySerializer nak = record(100, 100, subClosure);
		nak.writeInt(2);
		nak.writeString("no such item");
		// A response with the same closure after the nak must not reach the client, as the size
		// check of 1 shows.
		ByteArraySerializer late = record(104, 100, subClosure);
		late.writeInt(4);
		late.writeInt(0);
		late.writeString("BAD.N");
		late.writeString("");
		late.writeString("");
		late.writeBuffer(null, 0);
		late.writeBuffer(null, 0);
		nativeSide.processRawMessages(bytes(nak, late), 2);

		assertEquals(1, user.calls.size());
		assertEquals("item failure no such item myItem", user.calls.get(0));
	}

	@Test
	public void aConnectionNakLeavesTheTableDownWithItsText() {
		int closure = JniTibServiceTableCallbackRouter._closureSequenceNumber + 1;
		// A type-100 record on the connection closure, with text "refused", leaves the table down
		// with that text.
		ByteArraySerializer nak = record(100, 0, closure);
		nak.writeInt(0);
		nak.writeString("refused");
		nativeSide.connectionAnswer = bytes(nak);
		table.connect();

		assertFalse(table.connected());
		assertEquals("refused", table.text());
		// a response came, so no termination request follows the connection request
		assertEquals(1, nativeSide.requests.size());

		// a connect after the nak waits for its own answer
		nativeSide.connectionAnswer = bytes(record(101, 100, closure + 1));
		table.connect();
		assertTrue(table.connected());
	}

	@Test
	public void anAckBeforeTheWaitConnects() {
		nativeSide.answerAtOnce = true;
		connectWithAck();
		assertTrue(table.connected());
	}

	@Test
	public void destroyWithoutConnectReleasesTheInstance() {
		// setUp's table still counts, so after a second table is created and destroyed without
		// connecting the count is back to 1.
		new JniTibServiceTable("other", null, new Config(), user).destroy();
		assertEquals(1, JniTibServiceTable._instanceCount);
	}
}
