package com.selnono.io;

import java.io.IOException;

/**
 * Thrown when a read or a position goes past the data a reader holds.
 */
public class OutOfBoundsException extends IOException
{
	private static final long serialVersionUID = 1L;

	public OutOfBoundsException(String message)
	{
		super(message);
	}

	public OutOfBoundsException(Throwable cause)
	{
		super(cause);
	}
}
