package com.selnono.mainloop;

/**
 * Raised by a ConnectClient when the data or event it was handed cannot be processed. The session
 * then disconnects with this exception's message.
 */
public class DispatchException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes the message of the cause, so the disconnect reason reads as the original failure.
	 */
	public DispatchException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
