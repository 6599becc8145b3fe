package com.selnono.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
  * A DataWriter implementation that sits as a wrapper interface between a
  * <code>BufferWriter</code> implementation and the intended calling
  * application.   This wrapper allows the BufferWriter to be changed at runtime
  * if required.
  */
public class DataBufferWriter implements DataWriter
{
    /**
     * Every writer method below forwards here directly. The field stays null after the no-argument
     * constructor or when false is passed to the boolean one, and any forwarded call then throws
     * NullPointerException.
     */
    private BufferWriter _dataWriter;

    /* Constructor Methods */

    public DataBufferWriter()
    {
        super();
        _dataWriter = null;
    }

    /**
      * Constructor that allows specifying if a default BufferWriter should be
      * instantiated.
      *
      * @param createWriter flag that indicates if a new default BufferWriter
      *                     should be instantiated
      */
    public DataBufferWriter(boolean createWriter)
    {
        super();
        _dataWriter = null;
        // Only true installs the factory default writer.
        if (createWriter == true)
        {
            setWriter(DataFactory.createDefaultBufferWriter());
        }
    }

    public DataBufferWriter(byte majorVersion, byte minorVersion)
    {
        super();
        // Only the version pair is passed on. Use setWriter(ByteBuffer, byte, byte) to build a
        // writer over a specific buffer.
        setWriter(DataFactory.createDataBufferWriter(majorVersion,
            minorVersion));
    }

    /**
      * Constructor that allows specifying the size in bytes for this writer.
      *
      * @param size size in bytes of this writer
      * @param allocDirect true to allocate a direct ByteBuffer
      */
    public DataBufferWriter(
        int size, 
        boolean allocDirect)
    {
        super();
        // The writer must be installed before the buffer, since setData goes through _dataWriter.
        setWriter(DataFactory.createDefaultBufferWriter());

        // A direct buffer has no accessible backing array, while a heap buffer has one. Both start
        // at position 0 with limit and capacity equal to size. A negative size throws
        // IllegalArgumentException, and a size of 0 gives a writer with no room.
        if (allocDirect == true)
        {
            _dataWriter.setData(ByteBuffer.allocateDirect(size));
        }
        else
        {
            _dataWriter.setData(ByteBuffer.allocate(size));
        }
    }

    public DataBufferWriter(BufferWriter bufferWriter)
    {
        super();
        // The writer is stored as given, not copied. Writes through either object advance the same
        // position.
        setWriter(bufferWriter);
    }

    /* Helpful Methods */

    public void setWriter(BufferWriter bufferWriter)
    {
        // Replacing the writer detaches its buffer and position from this wrapper. Bytes already
        // written stay with the old writer.
        _dataWriter = bufferWriter;
    }

    public void setWriter(
        ByteBuffer byteBuffer,
        byte majorVersion, 
        byte minorVersion)
    {
        // The new writer over byteBuffer replaces the current one. Anything encoded so far is no
        // longer reachable from here.
        setWriter(DataFactory.createDataBufferWriter(byteBuffer, 
            majorVersion,
            minorVersion));
    }

    public BufferWriter getWriter()
    {
        // Returns the live writer rather than a copy, so changes made through it show in this
        // wrapper.
        return _dataWriter;
    }

    /* Implementation of DataWriter Interface */

    /**
      * Sets current position as start offset and returns this offset.
      * @see <code>DataWriter</code>
      */
    public int begin()
    {
        return _dataWriter.begin();
    }

    /**
      * Sets current position as start offset.
      * @see <code>DataWriter</code>
      */
    public void begin(int beginAt)
    {
        _dataWriter.begin(beginAt);
    }

    /**
      * Returns the number of bytes that this writer can reference.
      */
    public int capacity()
    {
        return _dataWriter.capacity();
    }

    /**
      * Clears the current data for this writer, returning it to its
      * initial state.
      */
    public void clear()
    {
        _dataWriter.clear();
    }

    /**
      * Prepare writer for data reads.
      */
    public void flip()
    {
        _dataWriter.flip();
    }

    /**
      * Returns the backing ByteBuffer used by this writer.
      */
    public ByteBuffer getBuffer()
    {
        return _dataWriter.getBuffer();
    }

    /**
      * Returns byte array containing data from position 0 position of
      * last byte in writer.
      */
    public byte[] getBytes()
    {
        return _dataWriter.getBytes();
    }

    /**
      * Writes writer data into passed byte array, starting at offset.
      * Returns number of bytes written.
      */
    public int getBytes(byte[] byteArray, int offset)
    {
        return _dataWriter.getBytes(byteArray, offset);
    }

    /**
      * Returns reference to writer byte array.
      */
    public byte[] getData()
    {
        return _dataWriter.getData();
    }

    /**
      * Returns major version of encoder supported by this writer.
      */
    public byte getMajorVersion()
    {
        // Versions belong to the installed writer and change whenever setWriter swaps it.
        return _dataWriter.getMajorVersion();
    }

    /**
      * Returns minor version of encoder supported by this writer.
      */
    public byte getMinorVersion()
    {
        return _dataWriter.getMinorVersion();
    }

    /**
      * Returns true if the writer has at least 1 byte left to be written to
      * before it must be flipped or cleared.
      */
    public boolean hasRemaining()
    {
        return _dataWriter.hasRemaining();
    }

    /**
      * Returns true if the writer has at least "length" byte left to be
      * written to before it must be flipped or cleared.
      */
    public boolean hasRemaining(int length)
    {
        return _dataWriter.hasRemaining(length);
    }

    /**
      * Returns boolean that indicates if backing ByteBuffer is read-only.
      */
    public boolean isReadOnly()
    {
        return _dataWriter.isReadOnly();
    }

    /**
      * Returns writer limit value.
      */
    public int limit()
    {
        return _dataWriter.limit();
    }

    /**
      * Sets writer limit to passed argument.
      * @see <code>DataWriter</code>
      */
    public void limit(int newLimit)
    {
        _dataWriter.limit(newLimit);
    }

    /**
      * Returns byte offset of change made within writer.
      */
    public int offset()
    {
        return _dataWriter.offset();
    }

    /**
      * Sets offset of change made within writer.
      */
    public void offset(int offset)
    {
        _dataWriter.offset(offset);
    }

    /**
      * Returns current position in writer.
      */
    public int position()
    {
        return _dataWriter.position();
    }

    /**
      * Sets current writer position to passed value.
      */
    public void position(int position)
    {
        _dataWriter.position(position);
    }

    /**
      * Returns number of bytes remaining to be written.
      */
    public int remaining()
    {
        return _dataWriter.remaining();
    }

    /**
      * Returns writer data byte array, then gets rid of reference to it.
      */
    public byte[] removeData()
    {
        return _dataWriter.removeData();
    }

    /**
      * Resets previously flipped and used DataWriter back to usable
      * state.
      */
    public void resetFlip(
        int position,
        int limit)
    {
        _dataWriter.resetFlip(position, limit);
    }

    /**
      * Resets the current writer position to the start.
      */
    public void rewind()
    {
        _dataWriter.rewind();
    }

    /**
      * Sets data to passed byte array that begins at offset.
      */
    public void setData(byte[] byteArray, int offset)
    {
        _dataWriter.setData(byteArray, offset);
    }

    /**
      * Sets writer backing ByteBuffer to passed ByteBuffer.
      */
    public void setData(ByteBuffer byteBuffer)
    {
        _dataWriter.setData(byteBuffer);
    }

    /**
      * Moves current writer position forward by passed argument.
      */
    public void skipBytes(int arg)
    {
        _dataWriter.skipBytes(arg);
    }

    /**
      * Returns number of bytes used in writer during an encoding.
      */
    public int used()
    {
        return _dataWriter.used();
    }

    /**
      * Writes DataReader data into this writer.
      */
    public void write(DataReader dataReader, int offset, int length)
    {
        _dataWriter.write(dataReader, offset, length);
    }

    /**
      * Writes a BigInteger value as a Java long to writer.
      */
    public void writeBigInteger(BigInteger bigInteger)
    {
        _dataWriter.writeBigInteger(bigInteger);
    }

    /**
      * Writes a BigInteger value as a Java long to the writer,
      * optionally prepended by a size byte.
      */
    public void writeBigIntegerls(BigInteger bigInteger, boolean doSize)
    {
        _dataWriter.writeBigIntegerls(bigInteger, doSize);
    }

    /**
      * Writes specified String as sequence of bytes using specified character
      * set.
      *
      * @param s String data
      * @param encodingString name of character set used to perform conversion
      */
    public void writeBytes(String s, String encodingString)
        throws UnsupportedEncodingException
    {
        _dataWriter.writeBytes(s, encodingString);
    }

    /**
      * Writes a primitive signed int, optionally prepended by its size.
      */
    public void writeInt32ls(int i, boolean doSize)
    {
        _dataWriter.writeInt32ls(i, doSize);
    }

    /**
      * Writes a primitive long, optionally prepended by its size.
      */
    public void writeLong64ls(long l, boolean doSize)
    {
        _dataWriter.writeLong64ls(l, doSize);
    }

    /**
      * Writes the specified signed 64-bit integer value as two 32-bit
      * integers.
      */
    public void writeLong64lsBy2(long l, boolean doSize)
    {
        _dataWriter.writeLong64lsBy2(l, doSize);
    }

    /**
      * Writes a single unsigned byte to writer.
      */
    public void writeUByte(int i)
    {
        _dataWriter.writeUByte(i);
    }

    /**
      * Writes a primitive unsigned int to writer.
      */
    public void writeUInt(long l)
    {
        _dataWriter.writeUInt(l);
    }

    public void writeUInt16ls(int l, boolean doSize)
        throws InvalidDataException
    {
        _dataWriter.writeUInt16ls(l, doSize);
    }

    /**
      * Writes the specified unsigned integer value in 30 bit radix format.
      */
    public void writeUInt30rb(int i) throws InvalidDataException
    {
        _dataWriter.writeUInt30rb(i);
    }

    public void writeUInt32ls(long uInt32, boolean doSize)
        throws InvalidDataException
    {
        _dataWriter.writeUInt32ls(uInt32, doSize);
    }

    /**
      * Writes a primitive unsigned int to writer.
      */
    public void writeUInt32ob(long uInt32)
    {
        _dataWriter.writeUInt32ob(uInt32);
    }

    /**
      * Writes a primitive u_long to writer.
      */
    public void writeULong(long l)
    {
        _dataWriter.writeULong(l);
    }

    public void writeULong64ls(long l, boolean doSize)
    {
        _dataWriter.writeULong64ls(l, doSize);
    }

    /**
      * Writes a single unsigned short to writer.
      */
    public void writeUShort(int i)
    {
        _dataWriter.writeUShort(i);
    }

    public void writeUShort15rb(short s)
    {
        _dataWriter.writeUShort15rb(s);
    }

    public void writeUShort16ob(int i)
    {
        _dataWriter.writeUShort16ob(i);
    }

    /*************************************************************************/
    /* Methods from DataOutput interface                                     */
    /*************************************************************************/

    /**
      * Writes primitive int (as single byte) to the writer.
      */
    public void write(int i)
    {
        _dataWriter.write(i);
    }

    /**
      * Writes array of bytes to the writer.
      */
    public void write(byte[] byteArray)
    {
        _dataWriter.write(byteArray);
    }

    /**
      * Writes array of bytes to the writer.
      */
    public void write(
        byte[] byteArray,
        int offset,
        int length)
    {
        _dataWriter.write(byteArray, offset, length);
    }

    /**
      * Writes primitive boolean (as single byte) to the writer.
      */
    public void writeBoolean(boolean boolValue)
    {
        _dataWriter.writeBoolean(boolValue);
    }

    /**
      * Writes primitive byte to the writer.
      */
    public void writeByte(int value)
    {
        _dataWriter.writeByte(value);
    }

    /**
      * Writes String to writer as bytes.
      */
    public void writeBytes(String value)
    {
        _dataWriter.writeBytes(value);
    }

    /**
      * Writes primitive char to the writer.
      */
    public void writeChar(int value)
    {
        _dataWriter.writeChar(value);
    }

    /**
      * Writes a String to the writer.
      */
    public void writeChars(String value)
    {
        _dataWriter.writeChars(value);
    }

    /**
      * Writes primitive double to the writer.
      */
    public void writeDouble(double value)
    {
        _dataWriter.writeDouble(value);
    }

    /**
      * Writes primitive float to the writer.
      */
    public void writeFloat(float value)
    {
        _dataWriter.writeFloat(value);
    }

    /**
      * Writes primitive int to the writer.
      */
    public void writeInt(int value)
    {
        _dataWriter.writeInt(value);
    }

    /**
      * Writes primitive long to the writer.
      */
    public void writeLong(long value)
    {
        _dataWriter.writeLong(value);
    }

    /**
      * Writes primitive short to the writer.
      */
    public void writeShort(int value)
    {
        _dataWriter.writeShort(value);
    }

    /**
      * Delegates to the underlying BufferWriter.
      */
    public void writeUTF(String str) throws IOException
    {
        _dataWriter.writeUTF(str);
    }

    /**
      * Sets versioning information for the associated element.
      * @param majorVersion major version of the element
      * @param minorVersion minor version of the element
      */
    public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion)
    {
        _dataWriter.setAssociatedMetaInfo(majorVersion, minorVersion);
    }
    
    public int getDataWriterType()
    {
        // The type belongs to whichever writer is installed, so it can change after setWriter.
        return _dataWriter.getDataWriterType(); 
    }
}
