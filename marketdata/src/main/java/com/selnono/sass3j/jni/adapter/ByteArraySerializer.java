package com.selnono.sass3j.jni.adapter;

import java.nio.charset.StandardCharsets;

/**
 * Writes the values of a message into a byte array, in the layout ByteArrayDeserializer reads:
 * an int is four bytes, most significant first; a string is its length in bytes as an int,
 * then its UTF-8 bytes (a null string is written as the empty string); a buffer is its length
 * as an int, then its bytes.
 * 
 */
public class ByteArraySerializer
{
    protected byte[] _buffer;
    protected int    _length;

    /**
     * @param buffer
     *          The array to write into; a larger one replaces it when it is full.
     */
    public ByteArraySerializer(byte[] buffer)
    {
        _buffer = buffer;
        _length = 0;
    }

    /**
     * Starts a new message at the start of the buffer.
     */
    public void reset()
    {
        _length = 0;
    }

    /**
     * @return The buffer; its first length() bytes hold the message.
     */
    public byte[] buffer()
    {
        return _buffer;
    }

    /**
     * @return The number of bytes written since the last reset.
     */
    public int length()
    {
        return _length;
    }

    public void writeInt(int value)
    {
        ensure(4);
        _buffer[_length++] = (byte) (value >>> 24);
        _buffer[_length++] = (byte) (value >>> 16);
        _buffer[_length++] = (byte) (value >>> 8);
        _buffer[_length++] = (byte) value;
    }

    public void writeString(String value)
    {
        byte[] bytes = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeBuffer(bytes, bytes.length);
    }

    /**
     * Writes the first len bytes of data; a null data is written as an empty buffer.
     */
    public void writeBuffer(byte[] data, int len)
    {
        if (data == null)
            len = 0;
        writeInt(len);
        ensure(len);
        if (len > 0)
            System.arraycopy(data, 0, _buffer, _length, len);
        _length += len;
    }

    protected void ensure(int count)
    {
        if (_length + count <= _buffer.length)
            return;
        byte[] bigger = new byte[Math.max(_buffer.length * 2, _length + count)];
        System.arraycopy(_buffer, 0, bigger, 0, _length);
        _buffer = bigger;
    }
}
