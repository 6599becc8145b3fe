package com.selnono.rfa.common;

/**
 * Raised by dispatch on an EventQueue that belongs to an EventQueueGroup; such
 * a queue is dispatched through its group.
 * 
 * @see EventQueueGroup
 */
public class DispatchQueueInGroupException extends DispatchException
{
	private static final long serialVersionUID = 1L;
}
