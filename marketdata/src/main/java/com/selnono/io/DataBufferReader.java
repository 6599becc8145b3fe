package com.selnono.io;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
  * A DataReader implementation that sits as a wrapper interface between a
  * <code>BufferReader</code> implementation and the intended calling
  * application.   This wrapper allows the BufferReader to be changed at runtime
  * if required.
  */
public class DataBufferReader implements DataReader
{
    /**
     * Every DataReader method below forwards to this reader directly, so one must be installed
     * before setData or any read. It stays null after the no-argument constructor or when false is
     * passed to the boolean one, and any forwarded call then throws NullPointerException.
     */
    private BufferReader _dataReader;

    /* Constructor Methods */

    public DataBufferReader()
    {
        super();
        _dataReader = null;
    }

    /**
      * Constructor that allows specifying if a default BufferReader should be
      * instantiated.
      *
      * @param createReader flag that indicates if a new default BufferReader
      *                     should be instantiated
      */
    public DataBufferReader(boolean createReader)
    {
        super();
        _dataReader = null;
        // Only true installs the factory default reader. With false the wrapper stays empty until
        // setReader is called.
        if (createReader == true)
        {
            setReader(DataFactory.createDefaultBufferReader());
        }
    }

    /**
     * Only the version pair reaches the factory here. No ByteBuffer is supplied, so setData has to
     * follow before anything can be read.
     */
    public DataBufferReader(byte majorVersion, byte minorVersion)
    {
        super();
        setReader(DataFactory.createDataBufferReader(majorVersion,
            minorVersion));
    }

    /**
     * setReader must run before setData, because setData forwards to the installed reader. In the
     * other order the call would reach a null reader.
     */
    public DataBufferReader(ByteBuffer buffer)
    {
        super();
        _dataReader = null;
        setReader(DataFactory.createDefaultBufferReader());
        setData(buffer);
    }

    /**
     * The reader is stored as given, not copied. Reads through either object move the same
     * position, and passing null leaves this wrapper unusable.
     */
    public DataBufferReader(BufferReader bufferReader)
    {
        super();
        setReader(bufferReader);
    }

    /* Helpful Methods */

    public void setReader(ByteBuffer buffer,
        byte majorVersion,
        byte minorVersion)
    {
        // The new reader built over buffer replaces the current one. The old reader's position and
        // mark can no longer be reached through this wrapper.
        setReader(DataFactory.createDataBufferReader(buffer,
            majorVersion,
            minorVersion));
    }

    public void setReader(BufferReader bufferReader)
    {
        // Swapping readers mid-stream is allowed. The next read starts from the new reader's own
        // position, not from where the old one stopped.
        _dataReader = bufferReader;
    }

    /* Implementation of DataReader interface */

    /**
      * Sets the byte array data used by this reader.
      *
      * @param byteArray byte array data
      * @param start offset in array where reading should begin
      * @param length length in byte of data that can be read
      */
    public void setData(byte[] byteArray, int start, int length)
        throws OutOfBoundsException
    {
        _dataReader.setData(byteArray, start, length);
    }

    /**
      * Sets the ByteBuffer used by this reader.
      *
      * @param buffer ByteBuffer with data to be read
      */
    public void setData(ByteBuffer buffer)
    {
        _dataReader.setData(buffer);
    }

    /**
      * Sets the DataReader used by this reader.
      *
      * @param dataReader existing data reader that this reader may reference
      * @param length length in byte of data that can be read
      */
    public void setData(DataReader dataReader, int length)
    {
        _dataReader.setData(dataReader, length);
    }

    /**
      * Returns this reader's byte array data.
      */
    public byte[] getData()
    {
        return _dataReader.getData();
    }

    /**
      * Returns the BufferReader implementation used by this interface.
      */
    public BufferReader getReader()
    {
        // Returns the live reader rather than a copy, so moving its position changes where this
        // wrapper reads next.
        return _dataReader;
    }

    /**
      * Returns number of readable bytes remaining in this reader.
      */
    public int available()
    {
        return _dataReader.available();
    }

    /**
      * Returns identifier of DataReader implementation.
      * @see <code>DataReader</code>
      */
    public int getDataReaderType()
    {
        return _dataReader.getDataReaderType();
    }

    /**
      * Returns maximum number of readable bytes in this reader at this point,
      * including bytes that have been read.
      */
    public int limit()
    {
        return _dataReader.limit();
    }

    /**
      * Sets the point in this buffer where no more data can be read. If the
      * limit argument is valid then the buffer's position is set to the given
      * limit index. If the mark is defined and greater than the new limit then
      * the mark is discarded.
      *
      * @param newLimit new value to set for the limit
      * @see <code>BufferReader</code>
      */
    public void limit(int newLimit) throws OutOfBoundsException
    {
        _dataReader.limit(newLimit);
    }

    /**
      * Marks this point in buffer for later retrieval using reset() method.
      */
    public void mark()
    {
        _dataReader.mark();
    }

    /**
      * Returns next byte in buffer, without incrementing the current position
      * of this reader.
      */
    public byte peek() throws OutOfBoundsException
    {
        return _dataReader.peek();
    }

    /**
      * Returns current position in this reader.
      */
    public int position()
    {
        return _dataReader.position();
    }

    /**
      * Sets the buffer's position.
      *
      * @param newPosition new buffer position to set
      */
    public void position(int newPosition) throws OutOfBoundsException
    {
        _dataReader.position(newPosition);
    }

    /**
      * Resets the read location to a previously set mark position.
      * @see <code>mark</code>
      */
    public void reset()
    {
        _dataReader.reset();
    }

    /**
      * Resets the current position in buffer to the start of the buffer.
      */
    public void rewind()
    {
        _dataReader.rewind();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java BigInteger value,
      * where BigInteger is a fixed size of 8 bytes.
      */
    public BigInteger readBigInteger() throws OutOfBoundsException
    {
        return _dataReader.readBigInteger();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java BigInteger value,
      * where BigInteger is a 1,2,4, or 8 byte value preceeded by a single byte
      * field indicating its size.
      */
    public BigInteger readBigIntegerls()
        throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readBigIntegerls();
    }

    /**
      * Returns the next primitive long value of <code>length</code> bytes in
      * the buffer as a Java BigInteger.
      *
      * @param length number of bytes used to represent this value
      */
    public BigInteger readBigIntegerls(int length)
        throws OutOfBoundsException, InvalidDataException
    {
        // The caller supplies the byte count here instead of a size byte being read first. If it
        // differs from what was written, this value is wrong and every later field is read from
        // the wrong offset.
        return _dataReader.readBigIntegerls(length);
    }

    /**
      * Returns the next byte in the buffer interpreted as a Java boolean. If
      * the LSB of the byte is set then a true value is returned, otherwise
      * false is returned.
      */
    public boolean readBoolean() throws OutOfBoundsException
    {
        return _dataReader.readBoolean();
    }

    /**
      * Returns the next byte in the buffer as a Java byte value.
      */
    public byte readByte() throws OutOfBoundsException
    {
        return _dataReader.readByte();
    }

    /**
      * Returns the next number of bytes in the buffer as a byte array.
      *
      * @param size size or number of the bytes in the array
      */
    public byte[] readByteArray(int size) throws OutOfBoundsException
    {
        return _dataReader.readByteArray(size);
    }

    /**
      * Returns the next number of bytes in the buffer as a byte array, but
      * first will read a defined number of bytes that represents the size of
      * the byte array.
      *
      * @param hasSize true if another number of bytes in buffer represents
      *        array size, false if not
      */
    public byte[] readByteArray(boolean hasSize) throws OutOfBoundsException
    {
        return _dataReader.readByteArray(hasSize);
    }

    /**
      * Returns the next bytes in the buffer as a Java char value.
      */
    public char readChar() throws OutOfBoundsException
    {
        return _dataReader.readChar();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java double value,
      * where a double uses 8 bytes in the buffer.
      */
    public double readDouble() throws OutOfBoundsException
    {
        return _dataReader.readDouble();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java float.
      */
    public float readFloat() throws OutOfBoundsException
    {
        return _dataReader.readFloat();
    }

    /**
      * Reads bytes from the buffer and fills the array passed as argument.
      *
      * @param byteData byte array to fill data
      * @param size size of byte array
      */
    public void readFully(byte[] byteData, int size)
        throws OutOfBoundsException
    {
        _dataReader.readFully(byteData, size);
    }

    /**
      * Reads bytes from the buffer and fills the array passed as argument
      *
      * @param byteData byte array to fill data
      */
    public void readFully(byte[] byteData) throws OutOfBoundsException
    {
        _dataReader.readFully(byteData);
    }

    /**
      * Reads bytes from the buffer and fills the array passed as argument.
      *
      * @param byteData byte array to fill data
      * @param offset index in byte array where data will start to be written
      * @param length number of bytes to read from the buffer
      */
    public void readFully(byte[] byteData, int offset, int length)
        throws OutOfBoundsException
    {
        _dataReader.readFully(byteData, offset, length);
    }

    /**
      * Returns the next set of bytes in the buffer java int, where an int is 4
      * bytes in size.
      */
    public int readInt() throws OutOfBoundsException
    {
        return _dataReader.readInt();
    }

    /**
      * Returns next set of bytes in the buffer as a signed int, where the
      * int is preceeded by a size value indicating how many bytes are used
      * to represent the int.
      */
    public int readInt32ls() throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readInt32ls();
    }

    /**
      * Returns next set of bytes in the buffer as a signed int. The size
      * of the int can be set via the argument.
      *
      * @param size size of the int
      */
    public int readInt32ls(int size)
        throws OutOfBoundsException, InvalidDataException
    {
        // As with the other explicit-size reads, size must match the encoded width, or the
        // position ends up misaligned for the rest of the buffer.
        return _dataReader.readInt32ls(size);
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long value,
      * where a long uses 8 bytes in the buffer.
      */
    public long readLong() throws OutOfBoundsException
    {
        return _dataReader.readLong();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long value,
      * where the long is preceeded by a size value indicating how many bytes
      * are used to represent the long.
      */
    public long readLong64ls() throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readLong64ls();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long value,
      * reading the number of bytes in the buffer based on size parameter.
      *
      * @param size number bytes used to represent long number
      */
    public long readLong64ls(int size)
        throws OutOfBoundsException, InvalidDataException
    {
        // A size of 0 reads nothing, and sizes outside 0..8 raise InvalidDataException in the
        // wire-format readers.
        return _dataReader.readLong64ls(size);
    }

    /**
      * Returns the next set of bytes in the buffer as a Java short value,
      * where a short uses 2 bytes in the buffer.
      */
    public short readShort() throws OutOfBoundsException
    {
        return _dataReader.readShort();
    }

    /**
      * Returns next set of bytes in the buffer as a String.  If arg is true,
      * then the buffer contains another set of bytes that indicates the
      * number of bytes used in the buffer for this String.
      *
      * @param hasSize true if size value exists in buffer first, false if not
      */
    public String readString(boolean hasSize) throws OutOfBoundsException
    {
        return _dataReader.readString(hasSize);
    }

    /**
      * Returns next set of bytes in the buffer as a String.
      *
      * @param size number of bytes used in buffer for this String.
      */
    public String readString(int size) throws OutOfBoundsException
    {
        return _dataReader.readString(size);
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned 16 bit
      * value preceeded by a size value.
      */
    public int readUInt16ls() throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readUInt16ls();
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned 16 bit
      * value of the given size.
      *
      * @param size number of bytes used to represent the value
      */
    public int readUInt16ls(int size)
        throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readUInt16ls(size);
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned primitive int
      */
    public int readUInt30rb() throws OutOfBoundsException
    {
        return _dataReader.readUInt30rb();
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned primitive
      * int, preceeded by a size value.
      */
    public long readUInt32ls() throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readUInt32ls();
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned
      * primitive int, reading the number of bytes given by size.
      *
      * @param size number of bytes used to represent the value
      */
    public long readUInt32ls(int size)
        throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readUInt32ls(size);
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned primitive
      * int.
      */
    public long readUInt32ob() throws OutOfBoundsException
    {
        return _dataReader.readUInt32ob();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long.
      */
    public long readULong() throws OutOfBoundsException
    {
        return _dataReader.readULong();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long.
      */
    public long readULong64ls() throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readULong64ls();
    }

    /**
      * Returns the next set of bytes in the buffer as a primitive long,
      * reading the number of bytes in the buffer based on size variable.
      *
      * @param size number bytes used to represent long number
      */
    public long readULong64ls(int size)
        throws OutOfBoundsException, InvalidDataException
    {
        return _dataReader.readULong64ls(size);
    }

    /**
      * Returns the next set of bytes in the buffer as a primitive short value
      * in 15 bit radix format.
      */
    public short readUShort15rb() throws OutOfBoundsException
    {
        return _dataReader.readUShort15rb();
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned primitive
      * short value. An unsigned primitive short is represented as a primitive
      * int.
      */
    public int readUShort16ob() throws OutOfBoundsException
    {
        return _dataReader.readUShort16ob();
    }

    /**
      * Returns the next set of bytes in the buffer as an int value, where the
      * first byte in the buffer is considered an unsigned byte.
      */
    public int readUnsignedByte() throws OutOfBoundsException
    {
        return _dataReader.readUnsignedByte();
    }

    /**
      * Returns the next set of bytes in the buffer as an int value, where the
      * first two bytes in the buffer are considered an unsigned short.
      */
    public int readUnsignedShort() throws OutOfBoundsException
    {
        return _dataReader.readUnsignedShort();
    }

    /**
      * Attempts to skip over the number of bytes defined by the argument.
      *
      * @param byteNum the number of bytes to skip
      */
    public int skipBytes(int byteNum) throws OutOfBoundsException
    {
        return _dataReader.skipBytes(byteNum);
    }

    /**
      * Delegates to the underlying BufferReader.
      */
    public String readLine() throws IOException
    {
        return _dataReader.readLine();
    }

    /**
      * Delegates to the underlying BufferReader.
      */
    public String readUTF() throws IOException
    {
        // Both wire-format readers throw UnsupportedOperationException here, so this call fails
        // whenever one of them is installed.
        return _dataReader.readUTF();
    }

    /**
      * Returns the next set of bytes in the buffer as a long value,
      * where a long uses 4 bytes in the buffer.
      */
    public long readUnsignedInt() throws OutOfBoundsException
    {
        return _dataReader.readUnsignedInt();
    }

    /**
     * Versions belong to the installed reader, so they change whenever setReader swaps it.
     */
    public byte getMajorVersion()
    {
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

    public void copyTo(ArrayWriter aw, int pos, int bytes)
        throws OutOfBoundsException
    {
        _dataReader.copyTo(aw, pos, bytes);
    }

    public void copyTo(BufferWriter bw, int pos, int bytes)
        throws OutOfBoundsException
    {
        _dataReader.copyTo(bw, pos, bytes);
    }

    public short readSize(boolean twoBytes) throws OutOfBoundsException
    {
        return _dataReader.readSize(twoBytes);
    }

    public ByteBuffer getBuffer()
    {
        return _dataReader.getBuffer();
    }

    /**
     * With the wire-format readers this is the scratch array reused by readString, not the data
     * being read. Each readString overwrites it, and bytes past the last string's length are left
     * over from earlier calls.
     */
    public byte[] getReferenceToByteArrayData()
    {
        return _dataReader.getReferenceToByteArrayData();
    }

    /**
      * Not implemented.
      *
      * @param byteArray byte array
      */
    public void setByteArrayData(byte[] byteArray)
    {
    }

    /**
      * Not implemented.
      */
    public void clearByteArray()
    {
    }
}
