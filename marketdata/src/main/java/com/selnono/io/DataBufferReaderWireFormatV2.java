package com.selnono.io;

import com.selnono.common.RwfDataConstants;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class DataBufferReaderWireFormatV2 extends BufferReader
{


    /**
      * Constructor
      *
      * Sets default version.
      */
    public DataBufferReaderWireFormatV2()
    {
        super(); 
        // The default version comes from RwfDataConstants. The other constructors take it from the
        // caller.
        _majorVersion = RwfDataConstants.MAJOR_VERSION_2;
        _minorVersion = RwfDataConstants.MINOR_VERSION_2;
    }

    /**
      * Constructor
      *
      * Sets version.
      *
      * @param majorVer Major version of encoders/decoders
      * @param minorVer Minor version of encoders/decoders
      */
    public DataBufferReaderWireFormatV2(byte majorVer, byte minorVer)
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
    public DataBufferReaderWireFormatV2(ByteBuffer byteBuffer, byte majorVer, byte minorVer)
    {
        super(); 
        setData(byteBuffer);
        _majorVersion = majorVer;
        _minorVersion = minorVer;
    }

    /* Version 2 Implementation */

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
        
        // Example: byte 0x80 reads as -128, and masking gives 128. The result is always in 0..255.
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
        
        // Example: 0x8000 reads as -32768 and becomes 32768.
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
        
        // Only a long mask keeps the low 32 bits; an int mask would widen to -1. Example:
        // 0x80000000 becomes 2147483648.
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
        // Bit-identical to readLong. Values of 2^63 or more come back negative.
        return _buffer.getLong();
    }

    /**
      * Returns the next 8 bytes in the buffer as an unsigned BigInteger.
      */
    public BigInteger readBigInteger() throws OutOfBoundsException
    {
        // Elements are evaluated left to right, so buffer order is most-significant-first. If the
        // buffer runs out partway, the bytes already read are still consumed.
        byte[] bytes = { _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get(),
                         _buffer.get()
                       };
                       
        // Signum 1 forces a non-negative result, so a leading 0x80 byte gives 2^63 rather than a
        // negative number.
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
        // If fewer than length bytes remain, ByteBuffer throws BufferUnderflowException and the
        // position does not move.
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
        // Each byte becomes one char in 0..255 with no charset decoding. A UTF-8 sequence
        // therefore yields one char per byte.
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
                // Zero bytes means the value 0, and the position stays put.
                return 0;
            case 1:
                return readByte();
            case 2:
                return readShort();
            case 3:
                // Example: 80 00 00 gives (-128 << 16) + 0 = -8388608.
                return (readByte() << 16) + readUnsignedShort();
            case 4:
                return readInt();
            case 5:
                return ((long)readByte() << 32) + readUnsignedInt();
            case 6:
                // The signed short supplies the top 16 bits, and the unsigned int fills the low 32
                // without sign spill.
                return ((long)readShort() << 32) + readUnsignedInt();
            case 7:
                // Every shift operand is long, so the 48- and 32-bit shifts keep their bits.
                return ((long)readByte() << 48) + ((long) readUnsignedShort() << 32) + readUnsignedInt();
            case 8:
                return readLong();
            default:
                throw new InvalidDataException(
                    IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(8, byteCount));
        }
    }

    /**
      * Returns the byte array used to cache String data from the ByteBuffer.
      */    
    public byte[] getReferenceToByteArrayData()
    {
        // Returns the scratch array that every readString overwrites, not a view of the buffer
        // being read.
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
