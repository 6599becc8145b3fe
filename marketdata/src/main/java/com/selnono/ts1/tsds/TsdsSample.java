package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Point;
import com.selnono.ts1.TS1Sample;

import java.util.Calendar;

/**
 * TS repository implementation of sample: a date and one point per fact.
 */
public final class TsdsSample implements TS1Sample {
	Calendar	date;
	TsdsPoint[]	points;

	@Override
	public Calendar getDate() {
		return date;
	}

	@Override
	public TS1Point[] getPoints() {
		return points;
	}
}
