package com.selnono.io;

import java.math.BigInteger;

/**
 * Reads fixed-width values big-endian from _data, the counterpart of DataArrayWriterWireFormatV1.
 * Every read checks the bytes left before the limit first, and throws OutOfBoundsException with
 * the position unchanged when too few remain.
 */
public class DataArrayReaderWireFormatV1 extends ArrayReader
{
	public DataArrayReaderWireFormatV1(byte majorVersion, byte minorVersion)
	{
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}

	/**
	 * The whole array is readable, from position 0.
	 */
	public DataArrayReaderWireFormatV1(byte[] data, byte majorVersion, byte minorVersion)
	{
		this(majorVersion, minorVersion);
		setByteArrayData(data);
	}

	public byte readByte() throws OutOfBoundsException
	{
		checkAvailable(1);
		return _data[_position++];
	}

	public int readUnsignedByte() throws OutOfBoundsException
	{
		return readByte() & 0xFF;
	}

	public short readShort() throws OutOfBoundsException
	{
		checkAvailable(2);
		return (short) ((_data[_position++] << 8) | (_data[_position++] & 0xFF));
	}

	public int readUnsignedShort() throws OutOfBoundsException
	{
		return readShort() & 0xFFFF;
	}

	public int readInt() throws OutOfBoundsException
	{
		checkAvailable(4);
		return (_data[_position++] << 24) | ((_data[_position++] & 0xFF) << 16)
				| ((_data[_position++] & 0xFF) << 8) | (_data[_position++] & 0xFF);
	}

	public long readUnsignedInt() throws OutOfBoundsException
	{
		return readInt() & 0xFFFFFFFFL;
	}

	public long readLong() throws OutOfBoundsException
	{
		checkAvailable(8);
		return ((long) readInt() << 32) | readUnsignedInt();
	}

	/**
	 * The same bits as readLong; values of 2^63 or more come back negative.
	 */
	public long readULong() throws OutOfBoundsException
	{
		return readLong();
	}

	/**
	 * The next 8 bytes as an unsigned value.
	 */
	public BigInteger readBigInteger() throws OutOfBoundsException
	{
		byte[] bytes = new byte[8];
		readFully(bytes, 0, 8);
		return new BigInteger(1, bytes);
	}

	public void readFully(byte[] data, int offset, int length) throws OutOfBoundsException
	{
		checkAvailable(length);
		System.arraycopy(_data, _position, data, offset, length);
		_position += length;
	}

	/**
	 * Each byte becomes one char from 0 to 255, with no charset decoding.
	 */
	public String readString(int length) throws OutOfBoundsException
	{
		ensureBuffer(length);
		readFully(_stringByteBuffer, length);
		return new String(_stringByteBuffer, 0, 0, length);
	}

	/**
	 * Not implemented - throws UnsupportedOperationException
	 */
	public String readUTF()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the array being read itself, which may be longer than the data.
	 */
	public byte[] getReferenceToByteArrayData()
	{
		return _data;
	}

	/**
	 * Reads the whole array from position 0 on.
	 */
	public void setByteArrayData(byte[] data)
	{
		_data = data;
		_position = 0;
		_mark = 0;
		_limit = data.length;
	}

	public void clearByteArray()
	{
		_data = null;
		_position = 0;
		_mark = 0;
		_limit = 0;
	}
}
