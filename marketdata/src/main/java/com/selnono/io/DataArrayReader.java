/*
 * Wraps one ArrayReader and passes each DataReader call straight to it, returning its result and
 * letting its exceptions through unchanged. Position, mark, limit and data all live in that
 * delegate, so after setReader the wrapper reports only the new reader's state. The reader comes
 * from DataFactory, either the default one when the boolean constructor gets true, or one built
 * for a major and minor version. Data must be given to the delegate through setByteArrayData or
 * setData before anything can be read.
 */
package com.selnono.io;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * A DataReader that forwards every call to an ArrayReader, so the wire format reader behind it
 * can be swapped at run time. Like DataBufferReader, it holds no reader until one is set.
 */
public class DataArrayReader implements DataReader
{
	/**
	 * Receives every call; while it is null, as after new DataArrayReader(false), any forwarding
	 * method throws NullPointerException.
	 */
	private ArrayReader _dataReader;

	/**
	 * With true, the factory's default array reader is installed.
	 */
	public DataArrayReader(boolean createReader)
	{
		_dataReader = null;
		if (createReader)
		{
			// The version of this default reader is chosen by DataFactory and can be read back
			// through getMajorVersion and getMinorVersion.
			setReader(DataFactory.createDefaultArrayReader());
		}
	}

	/**
	 * Unlike the boolean constructor, this one installs a reader at once, built by DataFactory for
	 * these version bytes.
	 */
	public DataArrayReader(byte majorVersion, byte minorVersion)
	{
		setReader(majorVersion, minorVersion);
	}

	/**
	 * Swaps the delegate; the old one's data, position and mark stay behind with it, and a null
	 * argument makes every later call throw NullPointerException.
	 */
	public void setReader(ArrayReader arrayReader)
	{
		_dataReader = arrayReader;
	}

	/**
	 * Installs a new reader for the given version; it holds no data until setData is called.
	 */
	public void setReader(byte majorVersion, byte minorVersion)
	{
		setReader(DataFactory.createDataArrayReader(majorVersion, minorVersion));
	}

	public int available()
	{
		return _dataReader.available();
	}

	public int getDataReaderType()
	{
		return _dataReader.getDataReaderType();
	}

	public int limit()
	{
		return _dataReader.limit();
	}

	public void limit(int newLimit) throws OutOfBoundsException
	{
		// Forwarded as is; the delegate decides which limits are out of bounds.
		_dataReader.limit(newLimit);
	}

	public void mark()
	{
		_dataReader.mark();
	}

	public byte peek() throws OutOfBoundsException
	{
		return _dataReader.peek();
	}

	public int position()
	{
		return _dataReader.position();
	}

	public void position(int newPosition) throws OutOfBoundsException
	{
		_dataReader.position(newPosition);
	}

	/**
	 * mark and reset act on the current delegate, so a mark taken before setReader does not carry
	 * over to the new reader.
	 */
	public void reset()
	{
		_dataReader.reset();
	}

	public void rewind()
	{
		_dataReader.rewind();
	}

	public BigInteger readBigInteger() throws OutOfBoundsException
	{
		return _dataReader.readBigInteger();
	}

	public BigInteger readBigIntegerls() throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readBigIntegerls();
	}

	public BigInteger readBigIntegerls(int length) throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readBigIntegerls(length);
	}

	public boolean readBoolean() throws OutOfBoundsException
	{
		return _dataReader.readBoolean();
	}

	public byte readByte() throws OutOfBoundsException
	{
		return _dataReader.readByte();
	}

	public byte[] readByteArray(int size) throws OutOfBoundsException
	{
		return _dataReader.readByteArray(size);
	}

	public byte[] readByteArray(boolean twoByteSize) throws OutOfBoundsException
	{
		return _dataReader.readByteArray(twoByteSize);
	}

	public char readChar() throws OutOfBoundsException
	{
		return _dataReader.readChar();
	}

	public double readDouble() throws OutOfBoundsException
	{
		return _dataReader.readDouble();
	}

	public float readFloat() throws OutOfBoundsException
	{
		return _dataReader.readFloat();
	}

	/**
	 * All three readFully forms reach the delegate unchanged; in DataArrayReaderWireFormatV1 the
	 * offset form checks the bytes left first, so a short read throws and leaves the position
	 * where it was.
	 */
	public void readFully(byte[] data, int length) throws OutOfBoundsException
	{
		_dataReader.readFully(data, length);
	}

	public void readFully(byte[] data) throws OutOfBoundsException
	{
		_dataReader.readFully(data);
	}

	public void readFully(byte[] data, int offset, int length) throws OutOfBoundsException
	{
		_dataReader.readFully(data, offset, length);
	}

	public int readInt() throws OutOfBoundsException
	{
		return _dataReader.readInt();
	}

	public int readInt32ls() throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readInt32ls();
	}

	public int readInt32ls(int length) throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readInt32ls(length);
	}

	public long readLong() throws OutOfBoundsException
	{
		return _dataReader.readLong();
	}

	public long readLong64ls() throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readLong64ls();
	}

	public long readLong64ls(int length) throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readLong64ls(length);
	}

	public short readShort() throws OutOfBoundsException
	{
		return _dataReader.readShort();
	}

	public String readString(boolean twoByteSize) throws OutOfBoundsException
	{
		return _dataReader.readString(twoByteSize);
	}

	public String readString(int length) throws OutOfBoundsException
	{
		return _dataReader.readString(length);
	}

	public int readUInt16ls() throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readUInt16ls();
	}

	public int readUInt16ls(int length) throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readUInt16ls(length);
	}

	public int readUInt30rb() throws OutOfBoundsException
	{
		return _dataReader.readUInt30rb();
	}

	public long readUInt32ls() throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readUInt32ls();
	}

	public long readUInt32ls(int length) throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readUInt32ls(length);
	}

	public long readUInt32ob() throws OutOfBoundsException
	{
		return _dataReader.readUInt32ob();
	}

	/**
	 * With a DataArrayReaderWireFormatV1 delegate this returns the same 64 bits as readLong, while
	 * readBigInteger gives the same 8 bytes as a non-negative BigInteger.
	 */
	public long readULong() throws OutOfBoundsException
	{
		return _dataReader.readULong();
	}

	public long readULong64ls() throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readULong64ls();
	}

	public long readULong64ls(int length) throws OutOfBoundsException, InvalidDataException
	{
		return _dataReader.readULong64ls(length);
	}

	public short readUShort15rb() throws OutOfBoundsException
	{
		return _dataReader.readUShort15rb();
	}

	public int readUShort16ob() throws OutOfBoundsException
	{
		return _dataReader.readUShort16ob();
	}

	public int readUnsignedByte() throws OutOfBoundsException
	{
		return _dataReader.readUnsignedByte();
	}

	public int readUnsignedShort() throws OutOfBoundsException
	{
		return _dataReader.readUnsignedShort();
	}

	public long readUnsignedInt() throws OutOfBoundsException
	{
		return _dataReader.readUnsignedInt();
	}

	public int skipBytes(int n) throws OutOfBoundsException
	{
		return _dataReader.skipBytes(n);
	}

	public String readLine() throws IOException
	{
		return _dataReader.readLine();
	}

	/**
	 * Declared with IOException, but a DataArrayReaderWireFormatV1 delegate throws the unchecked
	 * UnsupportedOperationException instead.
	 */
	public String readUTF() throws IOException
	{
		return _dataReader.readUTF();
	}

	public byte getMajorVersion()
	{
		// Reports the delegate's version bytes, those passed to setReader(byte, byte) or chosen by
		// the factory default.
		return _dataReader.getMajorVersion();
	}

	public byte getMinorVersion()
	{
		return _dataReader.getMinorVersion();
	}

	public void setAssociatedMetaInfo(byte major, byte minor)
	{
		_dataReader.setAssociatedMetaInfo(major, minor);
	}

	public void copyTo(ArrayWriter destination, int offset, int length) throws OutOfBoundsException
	{
		// Both copyTo forms pass offset and length through; the delegate decides which bytes they
		// name and whether the position moves.
		_dataReader.copyTo(destination, offset, length);
	}

	public void copyTo(BufferWriter destination, int offset, int length) throws OutOfBoundsException
	{
		_dataReader.copyTo(destination, offset, length);
	}

	public short readSize(boolean twoBytes) throws OutOfBoundsException
	{
		return _dataReader.readSize(twoBytes);
	}

	public ByteBuffer getBuffer()
	{
		return _dataReader.getBuffer();
	}

	public byte[] getData()
	{
		return _dataReader.getData();
	}

	public byte[] getReferenceToByteArrayData()
	{
		// With a DataArrayReaderWireFormatV1 delegate this is the very array being read, so
		// writing into it changes what later reads return.
		return _dataReader.getReferenceToByteArrayData();
	}

	public void setByteArrayData(byte[] data)
	{
		// With a DataArrayReaderWireFormatV1 delegate the whole array becomes readable, and
		// position, mark and limit become 0, 0 and the array length.
		_dataReader.setByteArrayData(data);
	}

	public void clearByteArray()
	{
		// With a DataArrayReaderWireFormatV1 delegate the array is dropped and the limit set to 0,
		// so every read throws OutOfBoundsException until new data is set.
		_dataReader.clearByteArray();
	}

	public void setData(byte[] data, int position, int limit) throws OutOfBoundsException
	{
		// position and limit are forwarded as given; the delegate checks their range and throws
		// OutOfBoundsException when they do not fit.
		_dataReader.setData(data, position, limit);
	}

	public void setData(ByteBuffer data)
	{
		_dataReader.setData(data);
	}

	public void setData(DataReader reader, int length)
	{
		_dataReader.setData(reader, length);
	}
}
