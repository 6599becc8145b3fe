package com.selnono.ts1.tsds;

/**
 * The raw bounds of one fact's values, in the fact's unit.
 */
final class Px_bound
{
	int		lo_bound;
	int		hi_bound;
}
