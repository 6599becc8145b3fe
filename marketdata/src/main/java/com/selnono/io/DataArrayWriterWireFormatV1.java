/*
 * Encodes values into a byte array as big-endian bytes at _position, which every write advances by
 * the number of bytes stored. Fixed-width writes take 1, 2, 4 or 8 bytes. The variable-width
 * families pick a byte count from the value's range. The "ls" methods do this through
 * checkAndWrite, which can put a one-byte count in front of the value. The "rb" methods mark the
 * count in the top bits of the first byte, and the "ob" methods use a 0xFE or 0xFF marker byte.
 * The buffer, _position and the version bytes come from the ArrayWriter base.
 */
package com.selnono.io;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Every multi-byte value is written most significant byte first, so the same value always gives
 * the same byte order whatever the platform.
 */
public class DataArrayWriterWireFormatV1 extends ArrayWriter 
{

// Constructors

	public DataArrayWriterWireFormatV1()
	{
		super();
		// Every constructor that does not take explicit version bytes gets 14.1.
		_majorVersion = 14;
		_minorVersion = 1;
	}

	/**
	 * Version Constructor.
	 *
	 * @param majorVersion the version specific to the wire format
	 * @param minorVersion the version specific to the wire format
	 */
	public DataArrayWriterWireFormatV1(byte majorVersion, byte minorVersion)
	{
		super();
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}
	
	public DataArrayWriterWireFormatV1(byte [] data, byte majorVersion, byte minorVersion)
	{
		super();
		// Passing 0 marks none of the supplied array as valid data, unlike the (byte[], int)
		// constructor, which takes the valid length from the caller.
		setData(data, 0);
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}

	/**
	 * Size Contructor.
	 *
	 * @param size The size of the buffer to be allocated and written to
	 */
	public DataArrayWriterWireFormatV1(int size)
	{
		// The new array is handed over with a valid length of 0, so its full size is room for
		// writing.
		this(new byte[size], 0);
	}

	/**
	 * Construct an DataArrayWriterWireFormatV1 with an existing array.
	 *
	 * @param data The input byte array to use for reading/writing data.
	 * @param length The length of data to be considered valid.
	 */
	public DataArrayWriterWireFormatV1(byte[] data, int length)
	{
		super();
		setData(data, length);
		_majorVersion = 14;
		_minorVersion = 1;
	}
	
	@Override
	public void writeBigInteger(BigInteger data) 
	{
		// Only the low 64 bits of the BigInteger are kept, because longValue drops higher bits. A
		// value above Long.MAX_VALUE is therefore stored truncated, without error.
		checkRemaining(8);
		_data[_position++] = (byte)(0xff & (data.longValue() >> 56));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 48));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 40));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 32));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 24));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 16));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 8));
		_data[_position++] = (byte)(0xff & (data.longValue()));
	}

	@Override
	public void writeBigIntegerls(BigInteger data, boolean tag) 
	{
		// The width is always 8 here, so a tagged write stores the count byte 8 followed by the
		// same 8 bytes that writeBigInteger produces.
		checkAndWrite(8, tag);
		_data[_position++] = (byte)(0xff & (data.longValue() >> 56));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 48));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 40));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 32));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 24));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 16));
		_data[_position++] = (byte)(0xff & (data.longValue() >> 8));
		_data[_position++] = (byte)(0xff & (data.longValue()));
	}

	@Override
	public void writeBytes(String data, String charset) throws UnsupportedEncodingException 
	{
		// Encoding happens before any check or copy, so an unknown charset throws with the buffer
		// and _position unchanged.
		byte[] dataAsBytes = data.getBytes(charset);
		checkRemaining(dataAsBytes.length);
		System.arraycopy(dataAsBytes, 0, _data, _position, dataAsBytes.length);
		_position += dataAsBytes.length;
	}

	@Override
	public void writeInt32ls(int data, boolean tag) throws InvalidDataException
	{
		// The branches test the narrowest width first, so each value gets the fewest bytes (1 to
		// 4) that hold it as signed two's complement. For example, 200 is just outside the byte
		// range, so it is stored as 0x00 0xC8, or 0x02 0x00 0xC8 when tag is true.
		if (data >= Byte.MIN_VALUE && data < Byte.MAX_VALUE + 1)
		{
			checkAndWrite(1, tag);
			writeByte((byte)(data & 0xFF));
		}
		else if (data >= Short.MIN_VALUE && data < Short.MAX_VALUE + 1) 
		{
			checkAndWrite(2, tag);
			writeUShort((short)(data & 0xFFFF));
		}
		else if (data >= -8388608 && data < 8388608) 
		{
			// Three-byte case: the value is at least 16 bits wide but fits in 24 signed bits. For
			// example, -40000 is 0xFFFF63C0 as an int, so it is written as 0xFF, then 0x63 0xC0.
			checkAndWrite(3, tag);
			writeByte((byte)(0xff & (data >> 16)));
			writeUShort((short)(data & 0xFFFF));
		}
		else if (data >= (long)Integer.MIN_VALUE && data < (long)Integer.MAX_VALUE + 1) 
		{
			checkAndWrite(4, tag);
			writeUInt(data & 0xFFFFFFFF);
		}
		else 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(((long)Integer.MAX_VALUE + 1), data));
		}
	}

	@Override
	public void writeLong64ls(long data, boolean tag) 
	{
		// This is the long form of writeInt32ls, extended to 5, 6, 7 and 8 bytes at the ±2^39,
		// ±2^47 and ±2^55 boundaries. A reader rebuilds the value by sign-extending from the top
		// byte of the chosen width.
		if (data >= Byte.MIN_VALUE && data < Byte.MAX_VALUE + 1) 
		{
			checkAndWrite(1, tag);
			writeByte((byte)(data & 0xFF));
		}
		else if (data >= Short.MIN_VALUE && data < Short.MAX_VALUE + 1) 
		{
			checkAndWrite(2, tag);
			writeUShort((short)(data & 0xFFFF));
		}
		else if (data >= -8388608L && data < 8388608L) 
		{
			checkAndWrite(3, tag);			
			writeByte((byte)(0xff & (data >> 16)));
			writeUShort((short)(data & 0xFFFF));
		}
		else if (data >= (long)Integer.MIN_VALUE && data < (long)Integer.MAX_VALUE + 1) 
		{
			checkAndWrite(4, tag);
			writeUInt(data & 0xFFFFFFFF);
		}
		else if (data >= -549755813888L && data < 549755813888L) 
		{
			checkAndWrite(5, tag);
			writeByte((byte)(0xff & (data >> 32)));
			// The mask 0xFFFFFFFF is the int -1 and widens to -1L, so it leaves data as it is.
			// Only the low 32 bits survive because writeUInt stores just those.
			writeUInt(0xFFFFFFFF & data);
		}
		else if (data >= -140737488355328L && data < 140737488355328L) 
		{
			checkAndWrite(6, tag);
			// Example: 2^40 passes the 5-byte test, since it is not below 2^39, but is below 2^47.
			// The ushort (data >> 32) = 0x0100 is written, then the uint 0, giving 0x01 0x00 0x00
			// 0x00 0x00 0x00.
			writeUShort((short)(0xffff & (data >> 32)));
			writeUInt(0xFFFFFFFF & data);
		}
		else if (data >= -36028797018963968L && data < 36028797018963968L) 
		{
			checkAndWrite(7, tag);
			writeByte((byte)(0xff & (data >> 48)));
			writeUShort((short)(0xffff & (data >> 32)));
			writeUInt(0xFFFFFFFF & data);
		}
		else if (data <= Long.MAX_VALUE) 
		{
			checkAndWrite(8, tag);
			writeUInt(0xFFFFFFFF & (data >> 32));
			writeUInt(0xFFFFFFFF & data);
		}
		else 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(Long.MAX_VALUE, data));
		}
	}

	@Override
	public void writeLong64lsBy2(long data, boolean tag)
	{
		// Only even widths (2, 4, 6 or 8 bytes) are produced, each a signed range. For example,
		// 100000 (0x186A0) is too wide for 2 bytes and is written as 0x00 0x01 0x86 0xA0.
		if (data >= -32768 && data < 32768) 
		{
			checkAndWrite(2, tag);
			writeUShort((short)(0xffff & data));
		}
		else if (data >= -2147483648L && data < 2147483648L) 
		{
			checkAndWrite(4, tag);
			writeUInt(0xFFFFFFFF & data);
		}
		else if (data >= -140737488355328L && data < 140737488355328L) 
		{
			checkAndWrite(6, tag);
			writeUShort((short)(0xffff & (data >> 32)));
			writeUInt(0xFFFFFFFF & data);
		}
		else if (data <= Long.MAX_VALUE) 
		{
			checkAndWrite(8, tag);
			writeUInt(0xFFFFFFFF & (data >> 32));
			writeUInt(0xFFFFFFFF & data);
		}
		else 
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(Long.MAX_VALUE, data));
		}
	}

	@Override
	public void writeUByte(int data) 
	{
		checkRemaining(1);
		// Only the low 8 bits of data are stored, so 256 is written as 0x00 with no error.
		_data[_position++] = (byte)(data & 0xFF);
	}

	@Override
	public void writeUInt(long data) 
	{
		checkRemaining(4);
		// Bits above the low 32 of the long are dropped. The variable-width writers rely on this
		// to store the lower half of a wider value.
		_data[_position++] = (byte)(0x000000FF & (data >> 24));
		_data[_position++] = (byte)(0x000000FF & (data >> 16));
		_data[_position++] = (byte)(0x000000FF & (data >> 8));
		_data[_position++] = (byte)(0x000000FF & (data));
	}

	@Override
	public void writeUInt16ls(int data, boolean tag)
			throws InvalidDataException 
	{
		// Unsigned one- or two-byte form. Negative values and values above 0xFFFF throw
		// InvalidDataException before anything is written.
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		else if (data <= 0x00000000000000FFL)
		{
			checkAndWrite(1, tag);
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x000000000000FFFFL)
		{
			checkAndWrite(2, tag);
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x000000000000FFFFL, data));
		}
	}

	@Override
	public void writeUInt30rb(int data) throws InvalidDataException 
	{
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		// The top two bits of the first byte give the total length: 00 for 1 byte, 10 for 2, 01
		// for 3 and 11 for 4. That leaves 6, 14, 22 or 30 value bits.
		if (data < 64)
		{
			checkRemaining(1);
			_data[_position++] = (byte)(data & 0x3F);
		}
		else if (data < (1 << 14))
		{
			checkRemaining(2);
			// Example: 300 is 0x12C, so the first byte is 0x80 | 0x01 = 0x81 and the second is
			// 0x2C.
			_data[_position++] = (byte)(0x80 | (0xFF & (data >> 8)));
			_data[_position++] = (byte)(data & 0xFF);
		}
		else if (data < (1 << 22))
		{
			checkRemaining(3);
			// The 3-byte marker 0x40 sets the second-highest bit, not the highest. So a reader
			// must test both top bits, not just the first one.
			_data[_position++] = (byte)(0x40 | (0xFF & (data >> 16)));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data < (1 << 30))
		{
			checkRemaining(4);
			_data[_position++] = (byte)(0xC0 | (0xFF & (data >> 24)));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format((1 << 30), data));
		}
	}

	@Override
	public void writeUInt32ls(long data, boolean tag)
			throws InvalidDataException 
	{
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		// Unsigned, so the thresholds are the 8-, 16-, 24- and 32-bit maxima rather than signed
		// ranges. 255 still fits in a single byte.
		if (data <= 0x00000000000000FFL)
		{
			checkAndWrite(1, tag);
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x000000000000FFFFL)
		{
			checkAndWrite(2, tag);
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x0000000000FFFFFFL)
		{
			checkAndWrite(3, tag);
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x00000000FFFFFFFFL)
		{
			checkAndWrite(4, tag);
			_data[_position++] = (byte)(0xFF & (data >> 24));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0x00000000FFFFFFFFL, data));
		}
	}

	@Override
	public void writeUInt32ob(long data) 
	{
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		// Values below 0xFE are stored as themselves in one byte. That keeps the byte values 0xFE
		// and 0xFF free as markers for the longer forms.
		if (data < 0xFE)
		{
			checkRemaining(1);
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data < 0xFFFF)
		{
			checkRemaining(3);
			_data[_position++] = (byte)0xFE;
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);			
		}
        else if (data <= 0X00000000FFFFFFFFL)
        {
            checkRemaining(5);
            _data[_position++] = (byte)0xFF;
            _data[_position++] = (byte)(0xFF & (data >> 24));
            _data[_position++] = (byte)(0xFF & (data >> 16));
            _data[_position++] = (byte)(0xFF & (data >> 8));
            _data[_position++] = (byte)(0xFF & data);            
        }
        else
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0X00000000FFFFFFFFL, data));
        }
	}

	@Override
	public void writeULong(long data) 
	{
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		// Once negatives are rejected, the value is written as a plain fixed 8-byte long.
		writeLong(data);
	}

	@Override
	public void writeULong64ls(long data, boolean tag)
	{
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		// This is the unsigned counterpart of writeLong64ls, with 1 to 8 bytes chosen at each
		// 8-bit boundary. The last branch covers everything up to Long.MAX_VALUE, because
		// negatives were rejected above.
		if (data <= 0x00000000000000FFL)
		{
			checkAndWrite(1, tag);
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x000000000000FFFFL)
		{
			checkAndWrite(2, tag);
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x0000000000FFFFFFL)
		{
			checkAndWrite(3, tag);
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x00000000FFFFFFFFL)
		{
			checkAndWrite(4, tag);
			_data[_position++] = (byte)(0xFF & (data >> 24));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x000000FFFFFFFFFFL)
		{
			checkAndWrite(5, tag);
			_data[_position++] = (byte)(0xFF & (data >> 32));
			_data[_position++] = (byte)(0xFF & (data >> 24));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x0000FFFFFFFFFFFFL)
		{
			checkAndWrite(6, tag);
			_data[_position++] = (byte)(0xFF & (data >> 40));
			_data[_position++] = (byte)(0xFF & (data >> 32));
			_data[_position++] = (byte)(0xFF & (data >> 24));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= 0x00FFFFFFFFFFFFFFL)
		{
			checkAndWrite(7, tag);
			_data[_position++] = (byte)(0xFF & (data >> 48));
			_data[_position++] = (byte)(0xFF & (data >> 40));
			_data[_position++] = (byte)(0xFF & (data >> 32));
			_data[_position++] = (byte)(0xFF & (data >> 24));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else if (data <= Long.MAX_VALUE)
		{
			checkAndWrite(8, tag);
			_data[_position++] = (byte)(0xFF & (data >> 56));
			_data[_position++] = (byte)(0xFF & (data >> 48));
			_data[_position++] = (byte)(0xFF & (data >> 40));
			_data[_position++] = (byte)(0xFF & (data >> 32));
			_data[_position++] = (byte)(0xFF & (data >> 24));
			_data[_position++] = (byte)(0xFF & (data >> 16));
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(Long.MAX_VALUE, data));
		}
	}

	@Override
	public void writeUShort(int data) 
	{
		checkRemaining(2);
		// Only the low 16 bits are stored, so values outside 0 to 0xFFFF wrap rather than fail.
		_data[_position++] = (byte)(0xff & (data >> 8));
		_data[_position++] = (byte)(0xff & data);
	}

	@Override
	public void writeUShort15rb(short data) 
	{
		// One byte with the high bit clear holds 0 to 127. Larger values use two bytes, with 0x80
		// set on the first. For example, 1000 (0x3E8) becomes 0x83 0xE8, and 32767 becomes 0xFF
		// 0xFF.
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		else if (data < 128) 
		{
			checkRemaining(1);
			_data[_position++] = (byte)(data & 0xFF);
		}
		else
		{
			checkRemaining(2);
			_data[_position++] = (byte)(0x80 | (0xFF & (data >> 8)));
			_data[_position++] = (byte)(data & 0xFF);
		}
	}

	@Override
	public void writeUShort16ob(int data) 
	{
		if (data < 0)
		{
			throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(data));
		}
		else if (data < 0xFE)
		{
			checkRemaining(1);
			_data[_position++] = (byte)(data & 0xFF);
		}
		else if (data <= 0X0000FFFF)
		{
			checkRemaining(3);
			_data[_position++] = (byte)0xFE;
			_data[_position++] = (byte)(0xFF & (data >> 8));
			_data[_position++] = (byte)(0xFF & data);
		}
		else
		{
			throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0X0000FFFFL, data));
		}
	}
	
	/**
	 * Reserves room for the value, plus one more byte when tag is true. In that case the width
	 * itself is stored first as a count byte. The callers then write exactly size bytes, so the
	 * count matches what follows.
	 */
	private void checkAndWrite(int size, boolean tag)
	{
		if (tag)
		{
			checkRemaining(1 + size);
			_data[_position++] = (byte)size;
		}
		else
		{
			checkRemaining(size);
		}
	}

	@Override
	public void write(int arg0) 
	{
		// Only the low 8 bits of the int are kept, through writeByte.
		writeByte(arg0);
	}

	@Override
	public void write(byte[] bytes) 
	{
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) 
	{
		// The whole length is checked before the copy, so a short buffer fails before any byte is
		// moved or _position changes.
		checkRemaining(length);
		System.arraycopy(bytes, offset, _data, _position, length);
		_position += length;
	}

	@Override
	public void writeBoolean(boolean arg0) 
	{
		checkRemaining(1);
		// true is stored as 1 and false as 0, one byte each.
		if (arg0)
			_data[_position++] = (byte)1;
		else
			_data[_position++] = (byte)0;
	}

	@Override
	public void writeByte(int arg0) 
	{
		checkRemaining(1);
		_data[_position++] = (byte)(arg0 & 0xFF);
	}

	@Override
	public void writeBytes(String arg0) 
	{			
		// The room check counts one byte per char. This matches String.getBytes(int, int, byte[],
		// int), which stores only the low 8 bits of each char, so characters above 0xFF lose their
		// high byte.
		checkRemaining(arg0.length());
		arg0.getBytes(0, arg0.length(), _data, _position);
		_position += arg0.length();
	}

	@Override
	public void writeChar(int arg0) 
	{
		// A char is stored as its 16-bit code unit, high byte first.
		writeShort(arg0);
	}

	@Override
	public void writeChars(String arg0) 
	{
		int strLen = arg0.length();
		// Each char takes two bytes, so a string of n chars adds 2n bytes. Each call checks the
		// buffer separately, so running out of room part way leaves earlier chars written.
		for (int i = 0; i < strLen; ++i) 
		{
			writeChar(arg0.charAt(i));
		}
	}

	@Override
	public void writeDouble(double arg0) 
	{
		// The IEEE 754 bit pattern is written as 8 bytes. NaN payloads are collapsed, because
		// doubleToLongBits returns a single canonical NaN.
		writeLong(Double.doubleToLongBits(arg0));
	}

	@Override
	public void writeFloat(float arg0) 
	{
		// The IEEE 754 single-precision bit pattern is written as 4 bytes, with NaNs collapsed by
		// floatToIntBits.
		writeInt(Float.floatToIntBits(arg0));
	}

	@Override
	public void writeInt(int arg0) 
	{			
		checkRemaining(4);
		_data[_position++] = (byte)(0xff & (arg0 >> 24));
		_data[_position++] = (byte)(0xff & (arg0 >> 16));
		_data[_position++] = (byte)(0xff & (arg0 >> 8));
		_data[_position++] = (byte)(0xff & (arg0));
	}

	@Override
	public void writeLong(long arg0) 
	{
		checkRemaining(8);
		_data[_position++] = (byte)(0xff & (arg0 >> 56));
		_data[_position++] = (byte)(0xff & (arg0 >> 48));
		_data[_position++] = (byte)(0xff & (arg0 >> 40));
		_data[_position++] = (byte)(0xff & (arg0 >> 32));
		_data[_position++] = (byte)(0xff & (arg0 >> 24));
		_data[_position++] = (byte)(0xff & (arg0 >> 16));
		_data[_position++] = (byte)(0xff & (arg0 >> 8));
		_data[_position++] = (byte)(0xff & (arg0));
	}

	@Override
	public void writeShort(int arg0) 
	{
		checkRemaining(2);
		_data[_position++] = (byte)(0xff & (arg0 >> 8));
		_data[_position++] = (byte)(0xff & (arg0));
	}

	@Override
	public void writeUTF(String arg0) throws UnsupportedEncodingException 
	{
		// Only the raw UTF-8 bytes are written, with no length prefix in front of them.
		write(arg0.getBytes("UTF-8"));
	}

	/**
	 * Room for length is checked before the copy. An OutOfBoundsException from copyTo is passed on
	 * as an IllegalArgumentException.
	 */
	@Override
	public void write(DataReader source, int srcOffset, int length)
	{
		// Room is reserved in this writer before the source is asked to copy into it.
		checkRemaining(length);
		try
		{
			source.copyTo(this, srcOffset, length);
		}
		catch (OutOfBoundsException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
