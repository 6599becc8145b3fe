package com.selnono.ssl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * A class for reading SSL related data types from an input stream.
 */
public final class SSLInputStream extends DataInputStream
{
    /**
     * Scratch buffer shared by the string readers. It starts at 256 bytes and is only ever
     * replaced by a larger one, never shrunk.
     */
    protected byte[]           _byteBuffer      = new byte[256];

    /**
     * Constructor for the SSLInputStream class.
     * Creates an SSLInputStream from a byte array offset and length.
     * @param buffer
     *        the byte array input stream
     * @param offset
     *        the offset into the input stream
     * @param length
     *        the length of the input stream
     */
    public SSLInputStream(byte[] buffer, int offset, int length)
    {
        // Reads are limited to buffer[offset, offset+length). The array itself is not copied.
        super(new ByteArrayInputStream(buffer, offset, length));
    }

    /**
     * Reads a byte array from this byte array input stream.
     * @param twoByte
     *        whether the length header is one or two bytes.
     * @return
     *        returns the byte array read from the byte array input stream
     * @throws IOException
     *         if an I/O error occurs.
     */
    public byte[] readByteArray(boolean twoByte) throws IOException
    {
        short length;

        if (twoByte)
        {
            length = readShort();
        }
        else
        {
            // readByte is signed, so header bytes 0x80-0xFF become negative and checkLength
            // rejects them. One-byte lengths are therefore 0-127 and two-byte lengths 0-32767. For
            // example, header 0xC8 reads as -56.
            length = (short) readByte();
        }

        checkLength(length);
        byte data[] = new byte[length];
        readFully(data, 0, length);

        return data;
    }

    /**
     * Read a byte array into msg.data.  msg.data will be resized if necessary.
     * @param msg the message
     * @param twoByte true if two byte header, false otherwise
     * @return the number of bytes read
     * @throws IOException
     *        if an I/O error occurs.
     */
    public int readByteArray(SSLMsg msg, boolean twoByte) throws IOException
    {
        short length;

        if (twoByte)
        {
            length = readShort();
        }
        else
        {
            length = (short) readByte();
        }

        checkLength(length);
        // msg.data is reused when it is large enough, so bytes past dataLength may be left over
        // from an earlier message. Use dataLength, not data.length.
        if (msg.data == null || length > msg.data.length )
        {
            msg.data = new byte[length];
        }

        readFully(msg.data, 0, length);
        msg.dataLength = length;
        return length;
    }

    /**
     * Read a string from this byte array input stream.
     * @param twoByte true if two byte header, false otherwise
     * @return the string
     * @throws IOException
     *        if an I/O error occurs.
     */
    public String readString(boolean twoByte) throws IOException
    {
        short length;
        String retString;

        if (twoByte)
        {
            length = readShort();
        }
        else
        {
            length = (short) readByte();
        }

        checkLength(length);
        synchronized (_byteBuffer)
        {
            ensureBuffer(length);
            readFully(_byteBuffer, 0, length);
            // This is the hibyte constructor with hibyte 0: each byte becomes one char in 0-255,
            // so the string length equals the byte count.
            retString = new String(_byteBuffer, 0, 0, length);

            return retString;
        }
    }

    /**
     * Read a UTF8 field from this byte array input stream. A length byte
     * followed by an actual byte field. We can write the characters directly
     * into the passed in character array.
     * @param ca
     *        the character array to read into
     * @return The number of characters read
     * @throws IOException
     *        if an I/O error occurs.
     */
    public int readUTF8Field(char[] ca) throws IOException
    {
        int c, c2, c3;
        int a = 0;
        int fieldLength = 0;
        int bufIndex = 0;
        byte length = readByte();

        /*
         * If the high bit of the first length byte is set, the length uses 15
         * bits: bits 1-7 of the first byte and all 8 bits of the second byte.
         */
        fieldLength = (((length & 0x80) == 0) ? length : (length & 0x7F) << 8
                | readByte() & 0xff);

        // For example, header bytes 0x81 0x02 give (0x01 << 8) | 0x02 = 258, and a single byte
        // 0x05 gives 5. The length is never negative, so checkLength is not needed.
        int cLen = ca.length;
        int indexC = 0;

        // The whole field is read from the stream even if ca fills first, so the stream always
        // ends up positioned after the field.
        ensureBuffer(fieldLength);
        readFully(_byteBuffer, 0, fieldLength);

        /*
         * Decode the UTF8 bytes by hand straight into the character array.
         */
        while (bufIndex < fieldLength && indexC < cLen)
        {
            c = _byteBuffer[bufIndex] & 0xff;
            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    bufIndex++;
                    ca[indexC++] = (char) c;
                    break;
                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    bufIndex += 2;
                    if (bufIndex > fieldLength)
                        throw new UTFDataFormatException();
                    // c2 keeps the byte's sign, and the masks give the same result either way. For
                    // example, 0xC3 0xA9 gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xE9.
                    c2 = _byteBuffer[bufIndex - 1];
                    if ((c2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    ca[indexC++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                    break;
                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    bufIndex += 3;
                    if (bufIndex > fieldLength)
                        throw new UTFDataFormatException();
                    c2 = _byteBuffer[bufIndex - 2];
                    c3 = _byteBuffer[bufIndex - 1];
                    if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    ca[indexC++] = (char) (((c & 0x0F) << 12)
                            | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                    break;
                // A continuation byte in lead position and a 1111 lead byte both stop decoding
                // with an exception. Characters already stored in ca stay there.
                default:
                    // 10xx xxxx or 1111 xxxx
                    throw new UTFDataFormatException();
            }
        }// While

        /*
         * If we read less UTF8 data than the length of the char array passed in
         * we need to space pad the rest of the char array to erase old data
         */
        for (int i = indexC; i < cLen; i++)
            ca[i] = ' ';

        // Returns the count of decoded chars, not ca.length. Every position from that count onward
        // holds a space.
        return indexC;
    }

    /**
     * Read a UTF8 string from this byte array input stream.
     * @return
     *     the string
     * @throws IOException
     *     if an I/O error occurs.
     */
    public String readUTF8RecordString() throws IOException
    {
        int a = 0; // Current character index
        int byte1, byte2;
        int fieldLength = 0;

        byte1 = readByte();
        // Same one-or-two-byte header as readUTF8Field, giving 0-32767, so checkLength is not
        // needed.
        if ((byte1 & 0x80) == 0)
            fieldLength = byte1;
        else
            fieldLength = ((byte1 & 0x7F) << 8) | (readByte() & 0xff);

        String retString;

        synchronized (_byteBuffer)
        {
            ensureBuffer(fieldLength);
            readFully(_byteBuffer, 0, fieldLength);
            // Unlike readUTF8Field, this String constructor replaces malformed bytes instead of
            // throwing.
            retString = new String(_byteBuffer, 0, fieldLength, "UTF8");
            return retString;
        }
    }

    /**
     * Read a Unicode string from this byte array input stream.
     * @return
     *     the string
     * @throws IOException
     *     if an I/O error occurs.
     */
    public String readUnicodeString() throws IOException
    {
        String retString;
        short length = readShort();
        checkLength(length);
        synchronized (_byteBuffer)
        {
            ensureBuffer(length);
            readFully(_byteBuffer, 0, length);
            // The length counts bytes, and each byte becomes one char with a zero high byte, as in
            // readString.
            retString = new String(_byteBuffer, 0, 0, length);

            return retString;
        }
    }

    /**
     * Reads an unsigned integer from this byte array input stream. Big Endian
     * order. @return the 32 bit unsigned integer read from the byte array input
     * stream @exception EOFException Raised if the stream ends before 4 bytes
     * can be read @exception IOException @undocumented readUnsigned32
     * @throws IOException
     *     if an I/O error occurs.     
     */
    public long readUnsigned32() throws IOException
    {
        // Reads the underlying stream directly. read returns -1 at end of stream, so any missing
        // byte makes the OR below negative.
        long a = this.in.read();
        long b = this.in.read();
        long c = this.in.read();
        long d = this.in.read();

        if ((a | b | c | d) < 0)
            throw new EOFException();

        // Built in a long so the top bit stays unsigned: bytes FF FF FF FF give 4294967295, not
        // -1.
        return (a << 24) + (b << 16) + (c << 8) + (d << 0);

    }

    /**
     * Reads a boolean value from this byte array input stream. @return the
     * boolean value read from the byte array input stream @exception
     * EOFException Raised if no byte can be read @exception IOException
     * @undocumented readBooleanByte @throws IOException
     */
    public boolean readBooleanByte() throws IOException
    {
        // Any nonzero byte counts as true.
        if (readByte() == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Rejects a length header that does not describe a valid field size.
     * @param length the length read from the stream
     * @throws IOException
     *        if the length is negative.
     */
    private static void checkLength(int length) throws IOException
    {
        // Takes an int so short headers widen with their sign kept. Zero passes and yields an
        // empty field.
        if (length < 0)
        {
            throw new IOException("Invalid field length: " + length);
        }
    }

    /**
     * Makes sure the byte array buffer holds at least the given number of bytes.
     * @param size buffer size
     */
    void ensureBuffer(int size)
    {
        synchronized (_byteBuffer)
        {
            if (_byteBuffer == null || _byteBuffer.length < size)
            {
                // Grows to exactly size. The old contents are not copied, so callers fill the
                // buffer with readFully before reading it.
                _byteBuffer = new byte[size];
            }
        }
    }

}
