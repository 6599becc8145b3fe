package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Event;

import java.util.ArrayList;

/**
 * Holds decoded directory data in package-private fields and has no behaviour of its own.
 */
final class Px_data
{
	short		dir09;
	/**
	 * Bit n is set for letter 'A' + n; TsdsRecord.hasFact reads it.
	 */
	int			dirAZ;	/* directory a-z bit map */
	String		fact_ric; /* ric attached to the facts */
	String		ric; /* primary ric */
	String		display;

	// Provider extensions
	String		exchange;
	String		currency;
	String		note;
	String		list;
	String		sec_root;
	String		sec_exts;
	String		sec_ext2;
	String		market_ric;

	// arrays for facts and bounds
	short		fact_count; /* number of facts */
	/**
	 * TsdsRecord.fids reads this array and needs it non-null.
	 */
	Px_fact[]	facts; /* facts array */
	Px_bound[]	bounds; /* bounds array */

	// events
	TsdsEvent	events;
	ArrayList<TS1Event> eventList;

	// time series controls
	short[]		time_frames;

	// request scratch variables
	short		t;
	short		z;
}
