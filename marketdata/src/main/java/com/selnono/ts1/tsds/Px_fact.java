package com.selnono.ts1.tsds;

/**
 * One fact of the directory: its fid and the unit its raw values are in (value * 10^unit_exp / unit_div).
 */
final class Px_fact
{
	short		fid;
	byte		unit_exp;
	short		unit_div;
}
