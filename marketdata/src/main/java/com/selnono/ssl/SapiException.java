package com.selnono.ssl;

/**
 * Thrown by the SSL API when a request cannot be carried out.
 */
public class SapiException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SapiException(String text)
	{
		super(text);
	}

	public SapiException(String text, Throwable cause)
	{
		super(text, cause);
	}

	public SapiException(Throwable cause)
	{
		super(cause);
	}
}
