package com.selnono.ipc;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy. Only the first size() bytes of
 * getBytes() are valid.
 */
public class InternalAccessByteArrayOutputStream extends ByteArrayOutputStream
{
	public InternalAccessByteArrayOutputStream(int size)
	{
		super(size);
	}

	public byte[] getBytes()
	{
		return buf;
	}
}
