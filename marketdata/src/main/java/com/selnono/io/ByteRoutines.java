package com.selnono.io;

import com.selnono.util.StackTrace;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Static helpers on byte arrays: big-endian numbers, hex text, UTF-8 decoding, byte keys, and
 * numbers parsed from text. Multi-byte values are read and written most significant byte first.
 */
public final class ByteRoutines
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private ByteRoutines()
	{
	}

	/* Numbers from text */

	/**
	 * Parses a decimal number; surrounding blanks are ignored. A value outside the int range keeps
	 * its low 32 bits.
	 * @throws NumberFormatException if the text is no number
	 */
	public static int toInteger(String value)
	{
		return (int) toLong(value);
	}

	/**
	 * As toInteger, but text that is no number gives -1 instead of an exception.
	 */
	public static int toIntegerOrMinusOne(String value)
	{
		try
		{
			return toInteger(value);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Parses the text exactly as given; blanks or a value outside the int range throw.
	 */
	public static int toIntegerUnsafe(String value)
	{
		return Integer.parseInt(value);
	}

	/**
	 * Parses a decimal number; surrounding blanks are ignored.
	 * @throws NumberFormatException if the text is no number
	 */
	public static long toLong(String value)
	{
		return Long.parseLong(value.trim());
	}

	/**
	 * Parses the text exactly as given; blanks throw.
	 */
	public static long toLongUnsafe(String value)
	{
		return Long.parseLong(value);
	}

	/**
	 * Reads a decimal number from length bytes at offset, as C's atol does: leading blanks and a
	 * sign are taken, and the number ends at the first byte that is no digit. No digit gives 0.
	 */
	public static long atol(byte[] data, int offset, int length)
	{
		int i = offset;
		int end = offset + length;
		while (i < end && (data[i] == ' ' || data[i] == '\t'))
		{
			i++;
		}
		boolean negative = false;
		if (i < end && (data[i] == '-' || data[i] == '+'))
		{
			negative = data[i++] == '-';
		}
		long value = 0;
		for (; i < end && data[i] >= '0' && data[i] <= '9'; i++)
		{
			value = value * 10 + (data[i] - '0');
		}
		return negative ? -value : value;
	}

	/* Big-endian numbers in arrays */

	public static int getUnsignedByte(byte[] data, int offset)
	{
		return data[offset] & 0xFF;
	}

	public static short getShort(byte[] data, int offset)
	{
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
	}

	public static int getUnsignedShort(byte[] data, int offset)
	{
		return getShort(data, offset) & 0xFFFF;
	}

	public static int getInt(byte[] data, int offset)
	{
		return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static long getUnsignedInt(byte[] data, int offset)
	{
		return getInt(data, offset) & 0xFFFFFFFFL;
	}

	public static long getLong(byte[] data, int offset)
	{
		return ((long) getInt(data, offset) << 32) | getUnsignedInt(data, offset + 4);
	}

	/**
	 * The 8 bytes at offset as an unsigned value.
	 */
	public static BigInteger getBigInteger(byte[] data, int offset)
	{
		byte[] bytes = new byte[8];
		System.arraycopy(data, offset, bytes, 0, 8);
		return new BigInteger(1, bytes);
	}

	public static void putShort(byte[] data, int offset, short value)
	{
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static void putInt(byte[] data, int offset, int value)
	{
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	/* Byte arrays as keys */

	/**
	 * True if the bytes of other stand in data from offset on; data may go on past them.
	 */
	public static boolean equals(byte[] data, int offset, byte[] other)
	{
		if (data.length - offset < other.length)
		{
			return false;
		}
		for (int i = 0; i < other.length; i++)
		{
			if (data[offset + i] != other[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Hash of the bytes from offset to the end of data.
	 */
	public static int hashCode(byte[] data, int offset)
	{
		int hash = 1;
		for (int i = offset; i < data.length; i++)
		{
			hash = 31 * hash + data[i];
		}
		return hash;
	}

	/**
	 * A new array holding the first length bytes of data.
	 */
	public static byte[] clone(byte[] data, int length)
	{
		byte[] copy = new byte[length];
		System.arraycopy(data, 0, copy, 0, length);
		return copy;
	}

	/**
	 * True if the bytes from offset on spell text, one byte (0 to 255) per char.
	 */
	public static boolean byteStrEquals(byte[] data, int offset, String text)
	{
		if (data.length - offset < text.length())
		{
			return false;
		}
		for (int i = 0; i < text.length(); i++)
		{
			if ((data[offset + i] & 0xFF) != text.charAt(i))
			{
				return false;
			}
		}
		return true;
	}

	/* Text */

	/**
	 * Reads bytes up to a 0 byte, which is consumed but not part of the string. Each byte becomes
	 * one char from 0 to 255.
	 */
	public static String readString(DataInputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int b = in.readUnsignedByte(); b != 0; b = in.readUnsignedByte())
		{
			sb.append((char) b);
		}
		return sb.toString();
	}

	/**
	 * Two lower-case hex digits per byte with no delimiters, after "0x" when leadingX is set.
	 */
	public static String toHexString(byte[] data, boolean leadingX)
	{
		StringBuilder sb = new StringBuilder(data.length * 2 + 2);
		if (leadingX)
		{
			sb.append("0x");
		}
		for (int i = 0; i < data.length; i++)
		{
			appendHex(sb, data[i]);
		}
		return sb.toString();
	}

	/**
	 * Two lower-case hex digits per byte, the bytes separated by a space, e.g. "0a ff 10".
	 */
	public static String formatHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++)
		{
			if (i > 0)
			{
				sb.append(' ');
			}
			appendHex(sb, data[i]);
		}
		return sb.toString();
	}

	private static void appendHex(StringBuilder sb, byte b)
	{
		sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
	}

	/**
	 * Turns length hex digits (either case) at offset into length / 2 bytes, two digits a byte.
	 */
	public static byte[] fromHexString(byte[] hex, int offset, int length)
	{
		byte[] bytes = new byte[length / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit((char) hex[offset + 2 * i], 16);
			int low = Character.digit((char) hex[offset + 2 * i + 1], 16);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * Decodes length bytes of UTF-8 at offset into chars from charOffset on; a character above
	 * U+FFFF takes two chars. An incomplete sequence at the end of the bytes is left out.
	 * @return the index in chars after the last char written
	 * @throws UTFDataFormatException if a byte does not fit UTF-8
	 */
	public static int utf8ToCharArray(char[] chars, int charOffset, byte[] bytes, int offset, int length)
			throws UTFDataFormatException
	{
		return utf8ToChars(chars, charOffset, bytes, offset, length, false);
	}

	/**
	 * As utf8ToCharArray, but every byte must belong to a complete character: an incomplete
	 * sequence at the end throws UTFDataFormatException as well.
	 */
	public static int utf8ToCharArrayCompleteAllBytes(char[] chars, int charOffset, byte[] bytes, int offset,
			int length) throws UTFDataFormatException
	{
		return utf8ToChars(chars, charOffset, bytes, offset, length, true);
	}

	private static int utf8ToChars(char[] chars, int c, byte[] bytes, int i, int length, boolean complete)
			throws UTFDataFormatException
	{
		final int end = i + length;
		while (i < end)
		{
			int b = bytes[i] & 0xFF;
			// the number of continuation bytes the lead byte announces
			int n = b < 0x80 ? 0 : b < 0xC0 ? -1 : b < 0xE0 ? 1 : b < 0xF0 ? 2 : b < 0xF8 ? 3 : -1;
			if (n < 0)
			{
				throw new UTFDataFormatException("malformed input around byte " + i);
			}
			if (i + n >= end)
			{
				if (complete)
				{
					throw new UTFDataFormatException("partial character at end");
				}
				break;
			}
			int codePoint = b & (0x7F >> n);
			for (int k = 1; k <= n; k++)
			{
				int next = bytes[i + k] & 0xFF;
				if ((next & 0xC0) != 0x80)
				{
					throw new UTFDataFormatException("malformed input around byte " + (i + k));
				}
				codePoint = (codePoint << 6) | (next & 0x3F);
			}
			i += n + 1;
			if (codePoint > 0xFFFF)
			{
				chars[c++] = Character.highSurrogate(codePoint);
				chars[c++] = Character.lowSurrogate(codePoint);
			}
			else
			{
				chars[c++] = (char) codePoint;
			}
		}
		return c;
	}

	/* Buffers and tracing */

	/**
	 * Puts the buffers of src into dst rotated by shift places, so src[shift] becomes dst[0]. The
	 * buffers themselves are not copied.
	 */
	public static void shiftCopy(ByteBuffer[] src, ByteBuffer[] dst, int shift)
	{
		for (int i = 0; i < src.length; i++)
		{
			dst[i] = src[(i + shift) % src.length];
		}
	}

	/**
	 * A trace line naming the thread and the method of className that runs, then the message.
	 */
	public static String traceFunction(String message, String className)
	{
		String[] caller = StackTrace.inferCallerBeforeClass(className);
		StringBuilder sb = new StringBuilder();
		sb.append(Thread.currentThread().getName()).append(": ").append(caller[0]).append('.').append(caller[1]);
		if (message.length() > 0)
		{
			sb.append(": ").append(message);
		}
		return sb.toString();
	}
}
