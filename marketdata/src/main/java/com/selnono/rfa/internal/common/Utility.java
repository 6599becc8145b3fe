package com.selnono.rfa.internal.common;

public class Utility {
	private Utility() {
	}

	/**
	 * True if current time is past one interval in the future from
	 * time.<br/>
	 * False if current time is within the interval.
	 * 
	 * Note: intervalLastLog[0] is updated to current time if interval time has
	 * passed.
	 * 
	 * @param intervalLastLog
	 *            intervalLastLog[0] is old time to check.<br/>
	 *            intervalLastLog[1] is an interval of seconds used to compare
	 *            to time and current time.
	 */
	public static boolean isLoggingInterval(long[] intervalLastLog) {
        long currentTime = System.currentTimeMillis();
		// A zero last time always logs. Example: with last = 10000 ms and an interval of 5 s, this
		// logs only after 15000 ms, then stores the current time.
		if (intervalLastLog[0] == 0
				|| currentTime - intervalLastLog[0] > intervalLastLog[1] * 1000) {
			intervalLastLog[0] = currentTime;
			return true;
		}
		return false;
	}
}
