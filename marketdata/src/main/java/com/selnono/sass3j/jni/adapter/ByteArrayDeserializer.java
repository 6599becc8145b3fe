package com.selnono.sass3j.jni.adapter;

import java.nio.charset.StandardCharsets;

import com.selnono.sass3j.Sass3JKeys;

/**
 * Reads the values of messages from a byte array, in the layout ByteArraySerializer writes:
 * an int is four bytes, most significant first; a string is its length in bytes as an int,
 * then its UTF-8 bytes; a buffer is its length as an int, then its bytes.
 * 
 */
public class ByteArrayDeserializer
{
    protected byte[] _buffer;
    protected int    _position;

    /**
     * Starts reading at the start of buffer.
     */
    public void init(byte[] buffer)
    {
        _buffer = buffer;
        _position = 0;
    }

    public int readInt()
    {
        check(4);
        int value = ((_buffer[_position] & 0xff) << 24)
            | ((_buffer[_position + 1] & 0xff) << 16)
            | ((_buffer[_position + 2] & 0xff) << 8)
            | (_buffer[_position + 3] & 0xff);
        _position += 4;
        return value;
    }

    public String readString()
    {
        int len = readLength();
        String value = new String(_buffer, _position, len, StandardCharsets.UTF_8);
        _position += len;
        return value;
    }

    public byte[] readBuffer()
    {
        int len = readLength();
        byte[] value = new byte[len];
        System.arraycopy(_buffer, _position, value, 0, len);
        _position += len;
        return value;
    }

    protected int readLength()
    {
        int len = readInt();
        check(len);
        return len;
    }

    protected void check(int count)
    {
        if (count < 0 || _buffer.length - _position < count)
            throw new RuntimeException(Sass3JKeys.BUFFER_UNDERFLOW.format("ByteArrayDeserializer"));
    }
}
