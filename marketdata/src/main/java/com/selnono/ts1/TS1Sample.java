package com.selnono.ts1;

import java.util.Calendar;

/**
 * One sample of a series: its date and one point per fact, in the series' fact order.
 */
public interface TS1Sample {

	public Calendar getDate();

	public TS1Point[] getPoints();
}
