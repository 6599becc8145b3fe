package com.dortevan.rfa.valueadd.util;

/**
 * Thrown by the value-add components; the reason code tells what kind of failure it is.
 */
public class ValueAddException extends Exception
{
	private static final long serialVersionUID = 1L;

	public enum ReasonCode
	{
		FAILED,
		MISSING_REQUIRED_FIELD,
		INCORRECT_FIELD,
		INSUFFICIENT_RESOURCE
	}

	private ReasonCode _reasonCode;

	public ValueAddException( ReasonCode reasonCode, String text)
	{
		super( text);
		_reasonCode = reasonCode;
	}

	public ReasonCode reasonCode()
	{
		return _reasonCode;
	}
}
