package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMDateTime;

/**
 * Internal view of OMMDateTime with the setters the decoder fills a date, time or date-time with.
 */
interface RwfDateTimeInt extends OMMDateTime, RwfPoolableInt
{
    public void setDate(int year, int month, int day);

    public void setTime(int hour, int minute, int second, int millisecond, int microsecond, int nanosecond);

    public void setBlank();
}
