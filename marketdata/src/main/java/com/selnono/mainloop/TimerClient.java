package com.selnono.mainloop;

/**
 * Called by the mainloop when a TimerCmd made for it expires.
 */
public interface TimerClient
{
	void timerDispatch(TimerCmd cmd);
}
