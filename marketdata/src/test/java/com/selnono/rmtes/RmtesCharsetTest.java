package com.selnono.rmtes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;

import org.junit.Test;

public class RmtesCharsetTest
{
	private static final Charset RMTES = Charset.forName("RMTES");

	private static byte[] bytes(Object... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
		{
			out.write(part instanceof String ? ((String) part).getBytes("ISO-8859-1") : (byte[]) part);
		}
		return out.toByteArray();
	}

	@Test
	public void escapeSequencesSwitchBetweenCharacterSets() throws Exception
	{
		byte[] rmtes = bytes("AB",
				"\u001b&@\u001b$B", new byte[] { 0x30, 0x21, 0x24, 0x22 }, // JIS X 0208 in G0
				"\u001b(B", "C", // back to the default set
				"\u001b$(G", new byte[] { 0x44, 0x21 }, // CNS 11643 plane 1 in G0
				"\u001b%0", "\u00e9\u20ac\ud83d\ude00".getBytes("UTF-8")); // UTF-8 to the end
		assertEquals("AB\u4e9c\u3042C\u4e00\u00e9\u20ac\ud83d\ude00", new String(rmtes, RMTES));
		// RCSU to the end, with a control sequence that repeats the next character 3 times
		assertEquals("xABBB", new String(bytes("x\u001b%1A\u001b[3vB"), RMTES));
	}

	@Test
	public void rbcsAndRutf8ResolveThroughTheProviderAndRoundTrip()
	{
		String rbcs = "\u0152uvre \u00bd\u215b \u00e9\u24c7";
		Charset cs = Charset.forName("RBCS");
		assertEquals(RbcsCharset.class, cs.getClass());
		assertEquals(rbcs, new String(rbcs.getBytes(cs), cs));

		String utf8 = "h\u00e9llo \u65e5\u672c\u0000";
		cs = Charset.forName("RUTF8");
		assertEquals(Rutf8Charset.class, cs.getClass());
		assertEquals(utf8, new String(utf8.getBytes(cs), cs));
	}

	@Test
	public void rbcsFillsAReadersShortBufferAndGoesOn() throws Exception
	{
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes("abc")), Charset.forName("RBCS"));
		char[] two = new char[2];
		assertEquals(2, reader.read(two));
		assertEquals("ab", new String(two));
		assertEquals('c', reader.read());
	}

	@Test
	public void rbcsEncoderFillsAShortBufferAndGoesOn()
	{
		CharsetEncoder encoder = Charset.forName("RBCS").newEncoder();
		CharBuffer text = CharBuffer.wrap("ab");
		assertEquals(CoderResult.OVERFLOW, encoder.encode(text, ByteBuffer.allocate(1), false));
		assertEquals("b", text.toString());
	}

	@Test
	public void rutf8ReplacesOnlyTheBadByte() throws Exception
	{
		assertEquals("ab\ufffdc\u00e9", new String(bytes("ab\u00ffc", "\u00e9".getBytes("UTF-8")), Charset.forName("RUTF8")));
	}

	@Test
	public void rcsuStaysInDoubleByteModeAcrossBufferBoundaries() throws Exception
	{
		// SI, then 5000 times U+3042; short char reads and the reader's byte chunks split the text
		String japanese = new String(new char[5000]).replace('\0', '\u3042');
		byte[] rcsu = bytes("\u000f" + new String(new char[5000]).replace("\0", "0B"));
		assertEquals(japanese, new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rcsu), Charset.forName("RCSU")), 3).readLine());
	}

	@Test
	public void decodingAndEncodingGoOnAcrossBufferBoundaries() throws Exception
	{
		// Charset.decode starts with a buffer one char short and grows it
		assertEquals("Hello, world", RMTES.decode(ByteBuffer.wrap(bytes("Hello, world"))).toString());
		String text = new String(new char[400]).replace('\0', 'a') + "\u00e9";
		assertEquals(text, RMTES.decode(ByteBuffer.wrap(text.getBytes(RMTES))).toString());
		// JIS X 0201 katakana in G0, still designated after a repeat that overflows the buffer
		String katakana = new String(new char[101]).replace('\0', '\uff76') + "\uff80";
		assertEquals(katakana, RMTES.decode(ByteBuffer.wrap(bytes("\u001b(I6\u001b[100b@"))).toString());
		// UTF-8 fills a short buffer as far as it goes, and goes on where a reader's byte chunk splits a character
		String japanese = new String(new char[3000]).replace('\0', '\u3042');
		CharBuffer part = CharBuffer.allocate(100);
		assertEquals(CoderResult.OVERFLOW, RMTES.newDecoder().decode(ByteBuffer.wrap(japanese.getBytes(RMTES)), part, false));
		part.flip();
		assertEquals(japanese.substring(0, 100), part.toString());
		assertEquals(japanese, new BufferedReader(new InputStreamReader(new ByteArrayInputStream(japanese.getBytes(RMTES)), RMTES)).readLine());

		// Charset.encode starts with one byte for one char, too short even for the prefix
		assertEquals(ByteBuffer.wrap(bytes(RmtesCodes.RDUTF8, "a")), RMTES.encode("a"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(out, RMTES);
		writer.write("abc");
		writer.flush();
		writer.write("d\u00e9");
		writer.close();
		assertEquals(ByteBuffer.wrap(bytes(RmtesCodes.RDUTF8, "abcd\u00c3\u00a9")), ByteBuffer.wrap(out.toByteArray()));
	}

	@Test
	public void controlSequencesCutAtTheEndOfTheInputWaitForTheRest() throws Exception
	{
		// a repeat and a position to skip
		byte[] rmtes = bytes("ab\u001b[3bc\u001b[12`d");
		for (int cut = 1; cut < rmtes.length; cut++)
		{
			CharsetDecoder decoder = RMTES.newDecoder();
			ByteBuffer in = ByteBuffer.wrap(rmtes);
			in.limit(cut);
			CharBuffer out = CharBuffer.allocate(20);
			assertEquals("cut at " + cut, CoderResult.UNDERFLOW, decoder.decode(in, out, false));
			in.limit(rmtes.length);
			assertEquals(CoderResult.UNDERFLOW, decoder.decode(in, out, true));
			decoder.flush(out);
			out.flip();
			assertEquals("cut at " + cut, "abbbbcd", out.toString());
		}
	}

	@Test
	public void cnsTextDecodesWithEucTwEnabled() throws Exception
	{
		// CNS 11643 plane 1 in G1, read from the right half
		byte[] rmtes = bytes("\u001b$)G", new byte[] { (byte) 0xc4, (byte) 0xa1 }, "a");
		Field chCharset = RmtesCharsetDecoder.class.getDeclaredField("chCharset");
		chCharset.setAccessible(true);
		Object found = chCharset.get(null);
		RmtesCodes.UseEUC_TW = true;
		try
		{
			// without the EUC-TW charset, as where the platform lacks it, the tables decode
			chCharset.set(null, null);
			assertEquals("\u4e00a", new String(rmtes, RMTES));
			// the platform's EUC-TW decoder, stopping where the input or the output runs short
			chCharset.set(null, Charset.forName("x-EUC-TW"));
			assertEquals("\u4e00a", new String(rmtes, RMTES));
			CharsetDecoder decoder = RMTES.newDecoder();
			ByteBuffer in = ByteBuffer.wrap(bytes(rmtes, new byte[] { (byte) 0xc4, (byte) 0xa1 }, "\u001b(Bb"));
			in.limit(5);
			CharBuffer out = CharBuffer.allocate(1);
			assertEquals(CoderResult.UNDERFLOW, decoder.decode(in, out, false));
			assertEquals(4, in.position());
			in.limit(in.capacity());
			assertEquals(CoderResult.OVERFLOW, decoder.decode(in, out, false));
			assertEquals(6, in.position());
			out = CharBuffer.allocate(3);
			assertEquals(CoderResult.UNDERFLOW, decoder.decode(in, out, true));
			assertEquals("a\u4e00b", out.flip().toString());
		}
		finally
		{
			RmtesCodes.UseEUC_TW = false;
			chCharset.set(null, found);
		}
	}

	@Test
	public void rcsuDecodesHighBytesInTheWindowAndReplacesMalformedUnits() throws Exception
	{
		Charset rcsu = Charset.forName("rcsu");
		assertEquals("\u00e9", new String(new byte[] { (byte) 0xe9 }, rcsu));
		// SI, then E304 moves the window to U+3040
		assertEquals("\u3042", new String(new byte[] { 0x0f, (byte) 0xe3, 0x04, (byte) 0x82 }, rcsu));
		assertEquals("A\ufffdB", new String(bytes("A\u001bZB"), rcsu));
		assertEquals("xA\ufffdB", new String(bytes("x\u001b%1A\u001bZB"), RMTES));
	}

	@Test
	public void unknownEscapeIsMalformedForTheRestOfTheInput() throws Exception
	{
		byte[] rmtes = bytes("AB\u001bZCD");
		assertEquals("AB\ufffd", new String(rmtes, RMTES));
		try
		{
			RMTES.newDecoder().decode(ByteBuffer.wrap(rmtes));
			fail("malformed escape accepted");
		}
		catch (MalformedInputException e)
		{
			assertEquals(4, e.getInputLength());
		}
	}
}
