package com.selnono.rfa.common;

/**
 * Raised by dispatch when the Dispatchable is no longer active.
 * 
 * @see Dispatchable#deactivate
 */
public class DeactivatedException extends DispatchException
{
	private static final long serialVersionUID = 1L;
}
