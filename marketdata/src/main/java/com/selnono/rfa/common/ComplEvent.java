package com.selnono.rfa.common;

/**
 * A ComplEvent is delivered as the last event of a registration whose client
 * asked for completion events, once its event stream is closed.
 * 
 * @see Event#COMPLETION_EVENT
 */
public interface ComplEvent extends Event
{
}
