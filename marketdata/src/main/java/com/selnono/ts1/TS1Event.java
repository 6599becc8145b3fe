package com.selnono.ts1;

import java.util.Calendar;

/**
 * Something that happened to a series on a date (a split, for instance), named by a type letter.
 */
public interface TS1Event {

	public char getType();

	public Calendar getDate();
}
