package com.selnono.ts1.tsds;

/**
 * The record header: its sample counts and length.
 */
final class Px_phys
{
	int		phys_obs;	/* samples held in this record */
	int		log_obs;	/* samples in the whole series */
	int		lrtl;		/* length of the record in bytes */
}
