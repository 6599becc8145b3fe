package com.selnono.io;

/**
 * Thrown when a value does not fit the wire form it is written in or read from.
 */
public class InvalidDataException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InvalidDataException(String message)
	{
		super(message);
	}
}
