/*
 * Serializes primitive values into the ByteBuffer held in the inherited _buffer field and tags the
 * writer with a major and minor wire-format version. Fixed-width writes go straight to the
 * ByteBuffer. The ls forms pick the smallest byte width a value fits in and, when asked, write
 * that width as a one-byte prefix through checkAndWrite, which first calls hasRemaining with the
 * byte count. The rb and ob forms instead mark the width inside the value's top bits or with a
 * leading 0xFE or 0xFF byte. Copying from a DataReader runs back through this writer via the
 * reader's copyTo.
 */
package com.selnono.io;

import com.selnono.common.RwfDataConstants;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * BufferWriter that writes data in the version 2 RWF wire format into a ByteBuffer.
 */
public class DataBufferWriterWireFormatV2 extends BufferWriter
{
	/**
	 * Instantiates a new instance of DataBufferWriterWireFormatV2 with no buffer allocated
	 */
	public DataBufferWriterWireFormatV2()
	{
		// Only the version is set here; _buffer is not assigned by this constructor, and every
		// write dereferences it, so a buffer has to be set before any write.
		_majorVersion = RwfDataConstants.MAJOR_VERSION_2;
		_minorVersion = RwfDataConstants.MINOR_VERSION_2;
	}

	/**
	 * Constructs a new writer with an empty buffer of size bufSize
	 * @param bufSize size of the buffer to be allocated
	 * @param direct whether a direct buffer is allocated
	 */
	public DataBufferWriterWireFormatV2(int bufSize, boolean direct)
	{
		// A direct buffer lives outside the Java heap; either kind starts at position 0 with limit
		// bufSize and big-endian byte order.
		_buffer = direct ? ByteBuffer.allocateDirect( bufSize ) : ByteBuffer.allocate(bufSize);
		_majorVersion = RwfDataConstants.MAJOR_VERSION_2;
		_minorVersion = RwfDataConstants.MINOR_VERSION_2;
	}

	/**
	 * Instantiates a new instance with a copy of the contents of the buffer passed in.
	 * @param buf buffer whose written contents are flipped and copied
	 */
	public DataBufferWriterWireFormatV2(ByteBuffer buf)
	{
		// flip sets buf's limit to its position and its position to 0, so only the bytes already
		// written are copied; this changes the caller's buffer, whose position ends at its limit
		// after the put.
		buf.flip();

		// The copy keeps the source capacity, and after put its position sits just past the copied
		// bytes, so later writes append to them.
		_buffer = ByteBuffer.allocate(buf.capacity());
		_buffer.put(buf);
		_majorVersion = RwfDataConstants.MAJOR_VERSION_2;
		_minorVersion = RwfDataConstants.MINOR_VERSION_2;
	}

	/**
	 * Instantiates a new instance with a copy of the contents of the buffer passed in.
	 * @param buf buffer whose written contents are flipped and copied
	 */
	public DataBufferWriterWireFormatV2(ByteBuffer buf, byte majorVersion, byte minorVersion)
	{
		this(buf);
		// Runs after this(buf), replacing the version 2 values set there.
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}

	/**
	 * Instantiates a new instance with the given wire format version
	 */
	public DataBufferWriterWireFormatV2(byte majorVersion, byte minorVersion)
	{
		// As in the no-argument constructor, no buffer is allocated here.
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}

	@Override
	public void writeBigInteger(BigInteger bi)
	{
		// longValue keeps only the low 64 bits; they go out as two 4-byte words, high word first,
		// always 8 bytes.
		writeUInt((bi.longValue() >> 32) & 0xFFFFFFFFL);
		writeUInt(bi.longValue() & 0xFFFFFFFFL);
	}

	@Override
	public void writeBigIntegerls(BigInteger bi, boolean prefix)
	{
		// The width is always 8, so the prefix, when written, is the byte 8.
		checkAndWrite(8, prefix);
		writeUInt((bi.longValue() >> 32) & 0xFFFFFFFFL);
		writeUInt(bi.longValue() & 0xFFFFFFFFL);
	}

	@Override
	public void writeInt32ls(int pValue, boolean prefix) throws InvalidDataException
	{
		// Tries widths from 1 to 4 bytes and uses the first signed two's complement range that
		// holds the value; for example -200 is outside -128..127 but inside -32768..32767, so the
		// 2 bytes FF 38 are written.
		if (pValue >= -0x80 && pValue < 0x80) 
		{
			checkAndWrite(1, prefix);
			writeByte((byte) (pValue & 0xFF));
		}
		else if (pValue >= -0x8000L && pValue < 0x8000L)
		{
			checkAndWrite(2, prefix);
			writeUShort((short) (pValue & 0xFFFF));
		}
		else if (pValue >= -0x800000L && pValue < 0x800000L) 
		{
			checkAndWrite(3, prefix);
			// A 3-byte value goes out as bits 16 to 23 followed by the low 16 bits.
			writeByte((byte) ((pValue >> 16) & 0xFF));
			writeUShort((short) (pValue & 0xFFFF));
		}
		else if (pValue >= -0x80000000L && pValue < 0x80000000L)
		{
			checkAndWrite(4, prefix);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x80000000L, pValue));
		}
	}

	@Override
	public void writeLong64ls(long pValue, boolean prefix)
	{
		// Same smallest-signed-width rule as writeInt32ls, extended up to 8 bytes: -1 takes one
		// byte FF, while 0x800000 needs 4 bytes because the 3-byte signed range stops at 0x7FFFFF.
		if (pValue >= -0x80L && pValue < 0x80L) 
		{
			checkAndWrite(1, prefix);
			writeByte((byte) (pValue & 0xFFL));
		}
		else if (pValue >= -0x8000L && pValue < 0x8000L)
		{
			checkAndWrite(2, prefix);
			writeUShort((short) (pValue & 0xFFFFL));
		}
		else if (pValue >= -0x800000L && pValue < 0x800000L) 
		{
			checkAndWrite(3, prefix);
			writeByte((byte) ((pValue >> 16) & 0xFFL));
			writeUShort((short) (pValue & 0xFFFFL));
		}
		else if (pValue >= -0x80000000L && pValue < 0x80000000L)
		{
			checkAndWrite(4, prefix);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else if (pValue >= -0x8000000000L && pValue < 0x8000000000L)
		{
			checkAndWrite(5, prefix);
			writeByte((byte) ((pValue >> 32) & 0xFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else if (pValue >= -0x800000000000L && pValue < 0x800000000000L)
		{
			checkAndWrite(6, prefix);
			writeUShort((short) ((pValue >> 32) & 0xFFFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else if (pValue >= -0x80000000000000L && pValue < 0x80000000000000L) 
		{
			checkAndWrite(7, prefix);
			writeByte((byte) ((pValue >> 48) & 0xFFL));
			writeUShort((short) ((pValue >> 32) & 0xFFFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else if (pValue > 0x7fffffffffffffffL) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x7fffffffffffffffL,
					pValue));
		}
		else 
		{
			checkAndWrite(8, prefix);
			writeUInt((pValue >> 32) & 0xFFFFFFFFL);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
	}

	@Override
	public void writeLong64lsBy2(long pValue, boolean prefix)
	{
		// Only even widths of 2, 4, 6 or 8 bytes are chosen; for example 100000 (0x186A0) exceeds
		// 0x7FFF and so takes 4 bytes.
		if (pValue >= -0x8000L && pValue < 0x8000L)
		{
			checkAndWrite(2, prefix);
			writeUShort((short) (pValue & 0xFFFFL));
		}
		else if (pValue >= -0x80000000L && pValue < 0x80000000L)
		{
			checkAndWrite(4, prefix);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else if (pValue >= -0x800000000000L && pValue < 0x800000000000L)
		{
			checkAndWrite(6, prefix);
			writeUShort((short) ((pValue >> 32) & 0xFFFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else if (pValue > 0x7fffffffffffffffL) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x7fffffffffffffffL,
					pValue));
		}
		else 
		{
			checkAndWrite(8, prefix);
			writeUInt((pValue >> 32) & 0xFFFFFFFFL);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
	}

	@Override
	public void writeUByte(int val) 
	{
		_buffer.put((byte) val);
	}

	@Override
	public void writeUInt(long val)
	{
		// The cast keeps the low 32 bits, which is why the callers in this class mask their values
		// to 0..0xFFFFFFFF first.
		_buffer.putInt((int) val);
	}

	@Override
	public void writeUInt16ls(int pValue, boolean prefix) throws InvalidDataException
	{
		// Negative input is rejected before any width is chosen, and anything above 0xFFFF is
		// rejected too, so at most 2 bytes are written.
		if (pValue < 0) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(pValue));
		}

		if (pValue <= 0xFFL) 
		{
			checkAndWrite(1, prefix);
			writeByte((byte) (pValue & 0xFF));
		}
		else if (pValue <= 0xFFFFL)
		{
			checkAndWrite(2, prefix);
			writeUShort((short) (pValue & 0xFFFF));
		}
		else 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFL, pValue));
		}
	}

	@Override
	public void writeUInt30rb(int val) throws InvalidDataException 
	{
		// The top two bits of the first byte carry the width: 00 for 1 byte, 10 for 2, 01 for 3
		// and 11 for 4, leaving 6, 14, 22 or 30 value bits. For example 300 is at least 0x40 but
		// below 0x4000, so 0x8000 | 300 is written as 81 2C.
		if (val < 0) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(val));
		} 
		else if (val < 0x40) 
		{
			hasRemaining(1);
			writeByte(val);
		} 
		else if (val < 0x4000) 
		{
			hasRemaining(2);
			writeShort((short) (0x8000 | val));
		} 
		else if (val < 0x400000) 
		{
			hasRemaining(3);
			// 0x400000 sets bit 22, which becomes the 01 tag at the top of the first of the three
			// bytes.
			int valTemp = 0x400000 | val;
			writeByte((byte) ((valTemp >> 16) & 0xFF));
			writeShort((short) (valTemp & 0xFFFF));
		} 
		else if (val < 0x40000000)
		{
			hasRemaining(4);
			// 0xC0000000 sets the top two bits to the 11 tag for the 4-byte form.
			writeUInt(0xC0000000 | val);
		} 
		else 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x40000000, val));
		}
	}

	@Override
	public void writeUInt32ls(long pValue, boolean prefix) throws InvalidDataException
	{
		if (pValue < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(pValue));
		}

		// Unsigned widths run from 1 to 4 bytes; with prefix true, 300 takes 2 bytes and is
		// written as 02 01 2C.
		if (pValue <= 0xFFL)
		{
			checkAndWrite(1, prefix);
			writeByte((byte) (pValue & 0xFF));
		}
		else if (pValue <= 0xFFFFL)
		{
			checkAndWrite(2, prefix);
			writeUShort((short) (pValue & 0xFFFF));
		}
		else if (pValue <= 0xFFFFFFL)
		{
			checkAndWrite(3, prefix);
			writeByte((byte) ((pValue >> 16) & 0xFF));
			writeUShort((short) (pValue & 0xFFFF));
		}
		else if (pValue <= 0xFFFFFFFFL)
		{
			checkAndWrite(4, prefix);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFFFFFL, pValue));
		}
	}

	@Override
	public void writeUInt32ob(long pValue) throws InvalidDataException 
	{
		if (pValue < 0L) {
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(pValue));
		}

		// Values up to 0xFD fit in one byte; 0xFE and 0xFF are kept as markers meaning a 2-byte or
		// 4-byte value follows, so 0xFE itself is written as FE 00 FE.
		if (pValue < 0xFEL) {
			hasRemaining(1);
			writeByte((int) pValue);
		} else if (pValue <= 0xFFFFL) {
			hasRemaining(3);
			writeByte(0xFE);
			writeUShort((short) pValue);
		} else if (pValue <= 0xFFFFFFFFL) {
			hasRemaining(5);
			writeByte(0xFF);
			writeUInt((int) pValue);
		} else {
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFFFFFL, pValue));
		}
	}

	@Override
	public void writeULong(long val)
	{
		// The sign check limits writes to 0..Long.MAX_VALUE; the 8 bytes then go out unchanged.
		if (val < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(val));
		} 
		_buffer.putLong(val);
	}

	@Override
	public void writeULong64ls(long pValue, boolean prefix) throws InvalidDataException
	{
		if (pValue < 0) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(pValue));
		}

		// Unlike writeLong64ls, widths follow unsigned ranges, so 0x800000 fits in 3 bytes here;
		// only non-negative values reach this point.
		if (pValue <= 0xFFL)
		{
			checkAndWrite(1,prefix);
			writeByte((byte) (pValue & 0xFF));
		} 
		else if (pValue <= 0xFFFFL) 
		{
			checkAndWrite(2,prefix);
			writeUShort((short) (pValue & 0xFFFF));
		} 
		else if (pValue <= 0xFFFFFFL)
		{
			checkAndWrite(3,prefix);
			writeByte((byte) ((pValue >> 16) & 0xFFL));
			writeUShort((short) (pValue & 0xFFFF));
		} 
		else if (pValue <= 0xFFFFFFFFL) 
		{
			checkAndWrite(4,prefix);
			writeUInt(pValue & 0xFFFFFFFFL);
		} 
		else if (pValue <= 0xFFFFFFFFFFL)
		{
			checkAndWrite(5,prefix);
			writeByte((byte) ((pValue >> 32) & 0xFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		} 
		else if (pValue <= 0xFFFFFFFFFFFFL) 
		{
			checkAndWrite(6,prefix);
			writeUShort((short) ((pValue >> 32) & 0xFFFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		} 
		else if (pValue <= 0xFFFFFFFFFFFFFFL)
		{
			checkAndWrite(7,prefix);
			writeByte((byte) ((pValue >> 48) & 0xFFL));
			writeUShort((short) ((pValue >> 32) & 0xFFFFL));
			writeUInt(pValue & 0xFFFFFFFFL);
		} 
		else if (pValue > 0x7fffffffffffffffL) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x7fffffffffffffffL,
					pValue));
		} 
		else 
		{
			checkAndWrite(8,prefix);
			writeUInt((pValue >> 32) & 0xFFFFFFFFL);
			writeUInt(pValue & 0xFFFFFFFFL);
		}
	}

	@Override
	public void writeUShort(int val)
	{
		_buffer.putShort((short) val);
	}

	@Override
	public void writeUShort15rb(short val) throws InvalidDataException 
	{
		// The top bit marks the width: values below 0x80 take one byte with it clear, the rest two
		// bytes with 0x8000 set; a non-negative short never exceeds 0x7FFF, so no upper check is
		// needed.
		if (val < 0) 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(val));
		} 
		else if (val < 0x80) 
		{
			hasRemaining(1);
			writeByte(val);
		} 
		else 
		{
			hasRemaining(2);
			writeShort((short) (0x8000 | val));
		}
	}

	@Override
	public void writeUShort16ob(int val) throws InvalidDataException 
	{
		// Same marker scheme as writeUInt32ob without the 4-byte form, so values above 0xFFFF are
		// rejected.
		if (val < 0) {
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(val));
		} 
		else if (val < 0xFEL) 
		{
			hasRemaining(1);
			writeByte(val);
		} 
		else if (val <= 0xFFFFL) 
		{
			hasRemaining(3);
			writeByte(0xFE);
			writeUShort((short) val);
		} 
		else 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFL, val));
		}
	}

	/**
	 * Writes toWrite many bytes from buffer.
	 * @param buffer array from which bytes are to be written to the buffer
	 * @param offset location in buffer from which to begin reading bytes
	 * @param toWrite amount of bytes to read from buffer.
	 */
	@Override
	public void write(byte[] buffer, int offset, int toWrite) 
	{
		// ByteBuffer.put throws BufferOverflowException and writes nothing when fewer than toWrite
		// bytes remain.
		_buffer.put(buffer, offset, toWrite);
	}

	/**
	 * Fully writes buffer to the internal buffer.
	 * @param buffer from which bytes are written to the buffer
	 */
	@Override
	public void write(byte[] buffer) 
	{
		_buffer.put(buffer);
	}

	@Override
	public void write(int b) 
	{
		_buffer.put((byte)b);		
	}

	@Override
	public void writeBoolean(boolean b)
	{
		// Writes one byte, 1 for true and 0 for false.
		if (b)
			this.writeByte(1);
		else
			this.writeByte(0);
	}

	@Override
	public void writeByte(int b) 
	{
		_buffer.put((byte) b);		
	}

	@Override
	public void writeBytes(String s)
	{
		// The deprecated getBytes overload keeps the low 8 bits of each char, one byte per char,
		// with no charset involved.
		byte[] buffer = new byte[s.length()];
		s.getBytes(0, s.length(), buffer, 0);
		_buffer.put(buffer);
	}

	@Override
	public void writeBytes(String s, String charsetName) throws UnsupportedEncodingException 
	{
		_buffer.put(s.getBytes(charsetName));
	}

	@Override
	public void writeChar(int c)
	{
		// putChar writes the char as 2 bytes in the buffer's byte order.
		_buffer.putChar((char)c);
	}

	@Override
	public void writeChars(String s)
	{
		// getBytes without a charset uses the platform default, so the byte count can differ from
		// the char count.
		_buffer.put(s.getBytes());
	}

	@Override
	public void writeDouble(double d) 
	{
		_buffer.putDouble(d);
	}

	@Override
	public void writeFloat(float f) 
	{
		_buffer.putFloat(f);
	}

	@Override
	public void writeInt(int v)
	{
		_buffer.putInt(v);
	}

	@Override
	public void writeLong(long v)
	{
		_buffer.putLong(v);
	}

	@Override
	public void writeShort(int v)
	{
		_buffer.putShort((short) v);
	}

	@Override
	public void writeUTF(String str) throws UnsupportedEncodingException 
	{
		// Only the UTF-8 bytes are written, with no length before them.
		_buffer.put(str.getBytes("UTF-8"));
	}

	@Override
	public void write(DataReader reader, int offset, int length) 
	{
		try
		{
			// The reader's copyTo may call back into this writer's write methods, as
			// DataDoubleReader.copyTo does; an OutOfBoundsException is replaced by an
			// ArrayIndexOutOfBoundsException that has no message.
			reader.copyTo(this, offset, length);
		}
		catch(OutOfBoundsException oob)
		{
			throw new ArrayIndexOutOfBoundsException();
		}		
	}	

	/**
	 * Shared precondition step for every ls method: calls hasRemaining with the number of bytes
	 * about to be written, counting the prefix byte when prefix is true, and writes pSize as that
	 * prefix so the length byte comes before the value.
	 */
	private void checkAndWrite(int pSize,boolean prefix)
	{
		if (prefix) 
		{
			this.hasRemaining(pSize + 1);
			this.writeByte(pSize);
		}
		else 
		{
			this.hasRemaining(pSize);
		}
	}
}
