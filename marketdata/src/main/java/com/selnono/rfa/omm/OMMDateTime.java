package com.selnono.rfa.omm;

import java.util.Calendar;

/**
 * A date, a time or both. The getters of the part a value does not hold throw
 * UnsupportedOperationException.
 */
public interface OMMDateTime extends OMMData
{
    public int getYear();

    /** @return the month, 1 to 12. */
    public int getMonth();

    /** @return the day of the month. */
    public int getDate();

    public int getHour();

    public int getMinute();

    public int getSecond();

    public int getMillisecond();

    public int getMicrosecond();

    public int getNanosecond();

    public Calendar toCalendar();
}
