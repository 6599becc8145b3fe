package com.selnono.ipc;

/**
 * A failure of the transport: handshake, framing, compression or a lost connection.
 */
public class TransportException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransportException(String message)
	{
		super(message);
	}

	public TransportException(Throwable cause)
	{
		super(cause);
	}

	public TransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
