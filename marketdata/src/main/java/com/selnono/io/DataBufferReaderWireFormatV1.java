package com.selnono.io;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Reads fixed-width and length-specified values from _buffer. Every read advances the position by
 * exactly the bytes it consumes, and multi-byte values are assembled most significant byte first.
 */
public class DataBufferReaderWireFormatV1 extends BufferReader
{


    /**
      * Constructor
      *
      * Sets default version to reader.
      */
    public DataBufferReaderWireFormatV1()
    {
        super();
        _majorVersion = 14;
        _minorVersion = 1;
    }

    /**
      * Constructor
      *
      * Sets version to reader.
      *
      * @param majorVer Major version of encoders/decoders
      * @param minorVer Minor version of encoders/decoders
      */
    public DataBufferReaderWireFormatV1(byte majorVer, byte minorVer)
    {
        super();
        _majorVersion = majorVer;
        _minorVersion = minorVer;
    }

    /**
      * Constructor
      *
      * Sets the byte array data used by this reader and sets its version.
      *
      * @param byteBuffer ByteBuffer with data to be read
      * @param majorVer Major version of encoders/decoders
      * @param minorVer Minor version of encoders/decoders
      */
    public DataBufferReaderWireFormatV1(ByteBuffer byteBuffer, byte majorVer, byte minorVer)
    {
        super();
        setData(byteBuffer);
        _majorVersion = majorVer;
        _minorVersion = minorVer;
    }

    /* Version 1 Implementation */

    /**
      * Returns the next byte in the buffer as a Java byte value.
      */
    public byte readByte() throws OutOfBoundsException
    {
        // When no byte remains, ByteBuffer.get throws BufferUnderflowException.
        return _buffer.get();
    }

    /**
      * Returns the next byte in the buffer as an unsigned Java int value.
      */
    public int readUnsignedByte() throws OutOfBoundsException
    {
        // read the byte as a Java byte, widen it to a short and
        // mask off the sign
        short value = (short)readByte();

        // Example: byte 0xF0 reads as -16, and masking gives 240. The result is always in 0..255.
        if ( value < 0 )
            value = (short)(0xff & value);

        return value;
    }

    /**
      * Returns the next set of bytes in the buffer as a Java short value,
      * where a short uses 2 bytes in the buffer.
      */
    public short readShort() throws OutOfBoundsException
    {
        return _buffer.getShort();
    }

    /**
      * Returns the next set of bytes in the buffer as an unsigned Java int
      * value, where the value uses 2 bytes in the buffer.
      */
    public int readUnsignedShort() throws OutOfBoundsException
    {
        int value = readShort();

        // Example: 0xFFFF reads as -1 and becomes 65535.
        if ( value < 0 )
            value = (0xffff & value);

        return value;
    }

    /**
      * Returns the next set of bytes in the buffer java int, where an int is 4
      * bytes in size.
      */
    public int readInt() throws OutOfBoundsException
    {
        return _buffer.getInt();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long value,
      * where a long uses 4 bytes in the buffer.
      */
    public long readUnsignedInt() throws OutOfBoundsException
    {
        // read the int as a Java int, widen it to a long and
        // mask off the sign
        long value = _buffer.getInt();

        // The mask must be a long literal. As an int it would widen to -1 and leave the value
        // negative. Example: 0xFFFFFFFE reads as -2 and becomes 4294967294.
        if ( value < 0 )
            value = (0xffffffffL & value);

        return value;
    }

    /**
      * Returns the next set of bytes in the buffer as a Java long value,
      * where a long uses 8 bytes in the buffer.
      */
    public long readLong() throws OutOfBoundsException
    {
        return _buffer.getLong();
    }

    /**
      * Returns the next set of bytes in the buffer as a Java u_long value,
      * where a u_long uses 8 bytes in the buffer.
      */
    public long readULong() throws OutOfBoundsException
    {
        // Gives the same bits as readLong, so values of 2^63 or more come back negative and the
        // caller must treat them as unsigned.
        return _buffer.getLong();
    }

    /**
      * Returns the next 8 bytes in the buffer as an unsigned BigInteger.
      */
    public BigInteger readBigInteger() throws OutOfBoundsException
    {
        // Array initializers evaluate left to right, so the first buffer byte is the most
        // significant. If fewer than 8 bytes remain, the bytes already taken stay consumed when
        // the exception is thrown.
        byte[] bytes = { _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get()
                       };

        // Signum 1 keeps the result non-negative: eight 0xFF bytes give 18446744073709551615, not
        // -1.
        return new BigInteger(1, bytes);
    }

    /**
      * Reads bytes from the buffer and fills the array passed as argument.
      *
      * @param byteData byte array to fill data
      * @param offset index in byte array where data will start to be written
      * @param length number of bytes to read from the buffer
      */
    public void readFully(byte[] byteData, int offset, int length) throws OutOfBoundsException
    {
        _buffer.get(byteData, offset, length);
    }

    /**
      * Returns next set of bytes in the buffer as a String.
      *
      * @param length number of bytes used in buffer for this String.
      */
    public String readString(int length) throws OutOfBoundsException
    {
        ensureBuffer(length);
        readFully(_stringByteBuffer, length);
        // This String constructor turns each byte into one char with a zero high byte, so 0xE9
        // becomes U+00E9 and no charset decoding takes place. The chars are copied, so later reuse
        // of _stringByteBuffer leaves the returned String unchanged.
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
      * Returns the next set of bytes in the buffer as a Java long value,
      * where byteCount gives how many bytes are used to represent the long.
      */
    public long readLong64ls(int byteCount) throws OutOfBoundsException, InvalidDataException
    {
        switch (byteCount)
        {
        case 0:
            // Zero bytes encode 0, and nothing is consumed.
            return 0;
        case 1:
            return readByte();
        case 2:
            return readShort();
        case 3:
            // The first byte carries the sign. Example: FF 00 01 gives (-1 << 16) + 1 = -65535.
            return (readByte() << 16) + readUnsignedShort();
        case 4:
            return readInt();
        case 5:
            // The cast has to come before the shift, because an int shifted by 32 is unchanged.
            // Example: 80 00 00 00 00 gives -128 << 32 = -549755813888.
            return ((long)readByte() << 32) + readUnsignedInt();
        case 6:
            return ((long)readShort() << 32) + readUnsignedInt();
        case 7:
            return ((long)readByte() << 48) + ((long)readUnsignedShort() << 32) + readUnsignedInt();
        case 8:
            return readLong();
        default:
            // Negative counts and counts above 8 are rejected, and nothing is read first.
            throw new InvalidDataException(
                IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(8, byteCount));
        }
    }

    /**
      * Returns the byte array used to cache String data from the ByteBuffer.
      */
    public byte[] getReferenceToByteArrayData()
    {
        return _stringByteBuffer;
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
