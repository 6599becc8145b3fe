package com.selnono.ts1.tsds;

/**
 * Decode state of one data column: the last raw value and its scaled value, how many more
 * samples repeat it, and whether the column's data has ended.
 */
final class PointWork
{
	int			count;
	long		cur_val;
	boolean		no_more_data;
	double		value;
}
