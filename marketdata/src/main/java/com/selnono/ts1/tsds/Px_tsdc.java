package com.selnono.ts1.tsds;

import java.util.Calendar;

final class Px_tsdc
{
	TsdsSample ret;
	/**
	 * TsdsRecord.clear resets every entry and needs each one non-null.
	 */
	PointWork[] Buf;

	// local control variables
	short			Idx;
	short			IdxMax;
	short			dataIdx;
	short		nSecRic;	// number of secondary RIC's
	StringBuilder secRicBuf;
	short		Pfact_count; /* number of facts */
	int			horz_count;
	int			horz_value;
	Calendar	date;

	//place holder for double values
	double []work;
	                        		
	//place holder for allocated buffers
	byte[]		allocBase;
	short 		nObv;

	boolean 	V2_decode;

	short		lastErrorLoc;
	/**
	 * Starts at -1, while the other fields start at zero.
	 */
	short lastError=-1;
}
