package com.selnono.ts1;

import com.selnono.ts1.tsds.TS1MessageKey;

/**
 * Constants of TS1 series: the periods and the texts of points without a value.
 */
public class TS1Constants {

	/** periods of a series */
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int QUARTERLY = 3;
	public static final int YEARLY = 4;

	/** the letter ending the RIC of a series of each period, indexed by period */
	private static final String[] PeriodSuffix = { "D", "W", "M", "Q", "Y" };

	/**
	 * The text of a point without a value, indexed by the reason the record gives (1 to 9); the
	 * point holds the negated index as its double value. Index 9 is also the text for an index
	 * out of range.
	 */
	public static final String[] NullText = {
		"",
		TS1MessageKey.NO_DATA_CHRONOLOGICALLY.format(),
		TS1MessageKey.MARKET_HOLIDAY.format(),
		TS1MessageKey.NO_TRADE_SUSPENDED.format(),
		TS1MessageKey.NONTRADING_DAY.format(),
		TS1MessageKey.NOT_APPLICABLE.format(),
		TS1MessageKey.NOT_AVAILABLE.format(),
		TS1MessageKey.NO_VALID_DATA.format(),
		TS1MessageKey.NO_ACTIVITY.format(),
		TS1MessageKey.NO_VALID_VALUE.format()
	};

	/**
	 * the suffix that ends the RIC of a series of the given period; an unknown period has none.
	 */
	public static String periodSuffix(int period) {
		if (period < 0 || period >= PeriodSuffix.length)
			return "";
		return PeriodSuffix[period];
	}
}
