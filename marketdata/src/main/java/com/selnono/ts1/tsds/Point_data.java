package com.selnono.ts1.tsds;

/**
 * The value of a point: d_val = val * 10^exp / div. A point without a value holds the negated
 * index of its text in d_val.
 */
final class Point_data
{
	double		d_val;
	long		val;
	byte		exp;
	short		div = 1;
}
