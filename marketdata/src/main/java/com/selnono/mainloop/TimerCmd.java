package com.selnono.mainloop;

/**
 * A one-shot timer made by MainLoop.createTimerCmd. Set the offset, then activate; it fires once
 * and may be activated again from its client's timerDispatch.
 */
public interface TimerCmd
{
	/**
	 * Sets the delay in milliseconds used by the next activate(); 0 fires on the next loop pass.
	 */
	void setOffset(long offset);

	long offset();

	void activate();

	/**
	 * Returns false when the timer was not active.
	 */
	boolean cancel();

	boolean isActive();
}
