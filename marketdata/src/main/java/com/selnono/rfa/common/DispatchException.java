package com.selnono.rfa.common;

/**
 * Raised when events cannot be dispatched from a Dispatchable.
 * 
 * @see Dispatchable#dispatch
 */
public class DispatchException extends Exception
{
	private static final long serialVersionUID = 1L;
}
