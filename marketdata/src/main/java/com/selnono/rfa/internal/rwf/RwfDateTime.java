package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMTypes;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implementation class for a OMMDateTime.
 */
class RwfDateTime extends RwfData implements RwfDateTimeInt
{
    private int _year;
    private int _month; // starting from 1 to 12
    private int _date;
    private int _hour;
    private int _minute;
    private int _second;
    private int _millisecond;
    private int _microsecond;
    private int _nanosecond;
    boolean _isInactive = false;
	private boolean _calendarIsSet = false;
    Calendar _calendar;
    /**
     * Shared with RwfDate. It is read only when a calendar is first created, so later changes
     * affect only new instances.
     */
    static TimeZone TZ = TimeZone.getTimeZone("GMT");
    static Locale LOCALE = Locale.UK;

    /*
     * RwfDateTime must also be able to hold a blank value. A blank value is indicated 
     * by blank Year, Month, Date all set to 0.  
     * An inactive date is indicated by Year, Month, Date all set to 255.
     */

    /**
     * Creates a RwfDateTime instance.
     */        
    public RwfDateTime(OMMPoolInt pool)
    {
    	super(pool);
    }
    
    /*
     * OMMDateTime methods
     */

    /**
     * Returns a copy of the calendar holding this date and time.
     */
    public Calendar toCalendar()
    {
    	if (!_calendarIsSet)
    		setupCalendar();
    	return (Calendar) _calendar.clone();
    }

    public Date toDate()
    {
    	if (!_calendarIsSet)
    		setupCalendar();
    	return _calendar.getTime();
    }

    /**
     * Returns the calendar time in milliseconds.
     */
    public long toSeconds()
    {
    	if (!_calendarIsSet)
    		setupCalendar();
    	return _calendar.getTimeInMillis();
    }
    
    /**
     * Sets a RwfDateTime data in the current OMMDateTime using a Calendar.
     * Note that the current data is overwritten. The fields are copied from
     * the calendar, so modifications to the input calendar will not be reflected in the 
     * current OMMDateTime.
     * @param calendar java.util.Calendar object
     */
    public void setCalendar(Calendar calendar)
    {
    	// Calendar has no sub-millisecond fields, so _microsecond and _nanosecond are left as they
    	// were.
    	_blank = false;
        _year = calendar.get(Calendar.YEAR);
        _month = calendar.get(Calendar.MONTH) + 1; // calendar.get(Calendar.MONTH) starts from 0
        _date = calendar.get(Calendar.DATE);
		_hour = calendar.get(Calendar.HOUR_OF_DAY);
		_minute = calendar.get(Calendar.MINUTE);
		_second = calendar.get(Calendar.SECOND);
		_millisecond = calendar.get(Calendar.MILLISECOND);
        _calendarIsSet = false;
    }
    
    /**
     * Sets the time fields of the current OMMDateTime.
     * @param hour The hour to set.
     * @param minute The minute to set.
     * @param second The second to set.
     * @param millis The milliseconds to set.
     * @param microSecond The microseconds to set.
     * @param nanoSecond The nanoseconds to set.
     */
    public void setTime(int hour, int minute, int second, int millis, int microSecond, int nanoSecond)
    {
        // An all-blank time blanks the whole value, date included. Otherwise the date fields are
        // untouched and the time fields are stored without range checks.
        if (RwfTime.isBlank(hour, minute, second, millis, microSecond, nanoSecond))
        {
        	setBlank();
        	return;
        }

        _blank = false;

        if (RwfTime.isInactive(hour, minute, second, millis, microSecond, nanoSecond))
        {
			setInactive(true);
	        return;
		}

		_hour = hour;
        _minute = minute;
        _second = second;
        _millisecond = millis;
        _microsecond = microSecond;
		_nanosecond = nanoSecond;
        _calendarIsSet = false;
    }

	/**
	 * Sets a date with the given year, month and date fields. Passing all 
	 * zeroes sets a blank value. Passing 255 for all fields means that the 
	 * date is inactive.
	 * @param yyyy	The year field of the date.
	 * @param mm	The month field of the date.
	 * @param dd	The date field.
	 * @throws OMMException if a field is out of range or if there is no such
	 * date on the Gregorian calendar.
	 */
	public void setDate(int yyyy, int mm, int dd)
	{
		if (RwfDate.isBlank(yyyy, mm, dd))
		{
			setBlank();
			return;
		}

		_blank = false;
		
		if (RwfDate.isInactive(yyyy, mm, dd))
		{
			setInactive(true);
			return;
		}
		
		// a zero date with a month of 228 is treated as blank
		if (dd == 0 && mm == 228) { 
			setBlank();
			return;
		}
		 
		RwfDate.checkDate(yyyy, mm, dd); // throws OMMException if invalid
		_year = yyyy;
		_month = mm; // month starts from 1 to 12
		_date = dd;
		_isInactive = false;
        _calendarIsSet = false;
	}
    
    
    /**
     * Sets up the calendar, used internally by the toDate(), toCalendar() and toSeconds() methods.
     */
    private void setupCalendar()
    {
    	// Unlike RwfDate, the time fields are rewritten on every rebuild. Microseconds and
    	// nanoseconds are not carried into the calendar.
    	if (_calendar == null)
    		initCalendar();
    	
        _calendar.set(Calendar.YEAR, (_year == 0 ? _year + 1 : _year));
        _calendar.set(Calendar.MONTH, (_month == 0 ? _month : _month - 1));
        _calendar.set(Calendar.DATE, (_date == 0 ? _date + 1 : _date));
		_calendar.set(Calendar.HOUR_OF_DAY, _hour);
		_calendar.set(Calendar.MINUTE, _minute);
        _calendar.set(Calendar.SECOND, _second);
        _calendar.set(Calendar.MILLISECOND, _millisecond);
        _calendarIsSet = true;
    }

    /**
     * Initializes the Calendar, used internally by the toDate(), toCalendar() and toSeconds() methods.
     */
    private void initCalendar()
    {
    	// No time fields are preset here, because setupCalendar writes them each time.
    	_calendar = new GregorianCalendar(TZ, LOCALE);
        _calendar.setLenient(false);
    }


	public void setString(String dateTimeAsString)
	{
		if (dateTimeAsString == null || dateTimeAsString.length() == 0)
		{
			setBlank();
			return;
		}
		_blank = false;
		_isInactive = false;
		// The date parser returns the index where the time part starts, and time parsing continues
		// from there.
		int p0 = RwfDate.setString(this,dateTimeAsString);		
		if (p0 != -1)
			RwfTime.setString(this,dateTimeAsString, p0);		
	}

	public boolean equals(Object anObject) 
	{
		if (!(anObject instanceof RwfDateTime)) return false;		
		RwfDateTime that = (RwfDateTime) anObject;
		
		// Blank and inactive values compare as in RwfDate. Otherwise all nine fields must match,
		// including microseconds and nanoseconds.
		if ((isBlank() && that.isBlank()) || 
			(isInactive() && that.isInactive()))
			return true;
		else if ((isBlank() != that.isBlank()) ||
				 (isInactive() != that.isInactive()))
			return false;
		else if ((that._year != _year) || 
				(that._month != _month) || 
	    	 	(that._date != _date) ||
	    	 	(that._hour != _hour) || 
	    	 	(that._minute != _minute) || 
	    	 	(that._second != _second) || 
	    	 	(that._millisecond != _millisecond) || 
	    	 	(that._microsecond != _microsecond) || 
	    	 	(that._nanosecond != _nanosecond) 
	    	 	)
	    	return false;
    	
    	return true;
	}
	
    
	public int hashCode()
    {
		if (isBlank() || isInactive())
			return 0;
		return ((_year << 9) + (_month << 8) + (_date << 7) + (_hour << 6) + (_minute << 5) +
				(_second << 4) + (_millisecond << 3) + (_microsecond << 2) + (_nanosecond << 1));
    }

	/**
	 * Returns false when any date field is zero; the time fields are ignored.
	 */
	public boolean isZero()
	{
		if (_date == 0 || _month == 0 || _year == 0)
			return false;
		return true;
	}
	
	  /**
	   * Returns a String representation of this OMMDateTime in 
		 * the format DD MMM YYYY followed by the time. Blank date fields are shown as
		 * spaces.  For inactive values, return is "Invalid DateTime".
	   * @return Returns a String representation of this OMMDateTime.
	   */	
	public String toString() 
	{
		if (isBlank())
			return "";
		else if (_isInactive)
			return "Invalid DateTime";
		
		int y, d, h, milli, m, micro, s, nano, ms, us, ns;
		StringBuilder sb = new StringBuilder("");
		
		if (_date == 0) sb.append("  ");
		else 
		{
			d = _date;
		    if (d >= 1 && d <= 9) sb.append("0");
		    sb.append(_date);
		}
	    sb.append(" ");
		if (_month == 0) sb.append("   ");
		else sb.append(RwfDate.Months[_month - 1]);
		sb.append(" ");
		if (_year == 0) sb.append("    ");
		else
		{
			y = _year;
			if (y >= 1 && y <= 9) sb.append("000");
			else if (y >= 10 && y <= 99) sb.append("00");
			else if (y >= 100 && y <= 999) sb.append("0");
			sb.append(y);
		}
		
		// Two spaces separate date and time, and the hour is always two digits.
		sb.append("  ");
		h = _hour;
		if (h >= 0 && h <= 9) sb.append("0");
		sb.append(h);
		m = _minute;
		// 255 marks an absent minute or second, and the output stops at the previous field.
		if (m == 255)
			return sb.toString();
		sb.append(":");
		if (m >= 0 && m <= 9) sb.append("0");
		sb.append(m);
		
		if (_second == 255)
			return sb.toString();
		s = _second; milli = _millisecond;
		micro = _microsecond; nano = _nanosecond; 
		// Seconds are printed only if they or a finer field are non-zero. 09:05 with all other
		// fields zero prints "09:05", while adding 7 ms prints "09:05:00:007".
		if (s > 0 || milli != 0 || micro != 0 || nano != 0)
		{
			sb.append(":");
			if (s >= 0 && s <= 9) sb.append("0");
			sb.append(s);
		}
		ms = _millisecond;
		// 65535 and 2047 are the same values the getters report for blank milliseconds,
		// microseconds and nanoseconds. Output stops there.
		if (ms == 65535)
			return sb.toString();
		if (ms != 0 || micro != 0 || nano != 0) 
		{
			sb.append(":");
			if (ms >= 0 && ms <= 9) sb.append("00");
			else if (ms >= 10 && ms <= 99) sb.append("0");
			sb.append(ms);
		}
		us = _microsecond;
		if (us == 2047)
			return sb.toString();
		if (us != 0 || nano != 0) 
		{
			sb.append(":");
			if (us >= 0 && us <= 9) sb.append("00");
			else if (us >= 10 && us <= 99) sb.append("0");
			sb.append(us);
		}
		ns = _nanosecond;
		if (ns == 2047)
			return sb.toString();
		if (ns != 0) 
		{
			sb.append(":");
			if (ns >= 1 && ns <= 9) sb.append("00");
			else if (ns >= 10 && ns <= 99) sb.append("0");
			sb.append(ns);
		}

		return sb.toString();
		
	}
	
    /*
     * OMMData methods
     */
	
    public void clear()
    {
        _year = 0;
        _month = 0;
        _date = 0;    	
        _hour = 0;
        _minute = 0;
        _second = 0;
        _millisecond = 0;
        _microsecond = 0;
		_nanosecond = 0;
        _calendarIsSet = false;
        _isInactive = false;
		super.clear();
    }	

	public short getType()
    {
        return OMMTypes.DATETIME;
    }
	
    /*
     * Comparable methods
     */
    
    /**
     * Compares this to the argument for order.  Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the argument.
     *
     * @param argOBJ the argument object which is compared to this object
     * @throws ClassCastException if the argument is not a RwfDateTime
     */
	public int compareTo(Object argOBJ)
	{
		if (! (argOBJ instanceof RwfDateTime))
			throw new java.lang.ClassCastException();
		
		RwfDateTime that = ((RwfDateTime) argOBJ);
		
		// Fields are compared from year down to nanosecond; the blank and inactive flags are not
		// consulted.
		if (_year < that._year) return -1;
		else if (_year == that._year)
		{
			if (_month < that._month) return -1;
			else if (_month == that._month)
			{
				if (_date < that._date) return -1;
				else if (_date == that._date) 
				{					
					if (_hour < that._hour) return -1;
					else if (_hour == that._hour)
					{
						if (_minute < that._minute) return -1;
						else if (_minute == that._minute)
						{
							if (_second < that._second) return -1;
							else if (_second == that._second) 
							{
								if (_millisecond < that._millisecond) return -1;
								else if (_millisecond == that._millisecond) 
								{
									if (_microsecond < that._microsecond) return -1;
									else if (_microsecond == that._microsecond) 
									{
										if (_nanosecond < that._nanosecond) return -1;
										else if (_nanosecond == that._nanosecond) return 0;
									}
								}
							}
						}
					}
				}
			}
		}
		return 1;
	}
    
	public void encode(RwfEncoder enc)
	{
		// The inactive encoding uses the values the getters report for inactive: 255 for date,
		// hour, minute and second, 10000 ms, and 0 µs and ns.
		if (isInactive())
			enc.encodeDateTime(255, 255, 255, 255, 255, 255, 10000, 0, 0);
		else
			enc.encodeDateTime(_year, _month, _date, _hour, _minute, _second,
							_millisecond, _microsecond, _nanosecond);
	}	
	
	public boolean isInactive()
	{
		return _isInactive;
	}
	
	public void setInactive(boolean inactive)
	{
		_blank = false;
		_isInactive = inactive;
	}
	
    public int getYear()
    {
    	if (_blank) return RwfDate.BlankYear;
    	if (_isInactive) return RwfDate.InactiveYear;
        return _year;
    }
    
    public int getMonth()
    {
    	if (_blank) return RwfDate.BlankMonth;
    	if (_isInactive) return RwfDate.InactiveMonth;
        return _month;
    }    

    public int getDate()
    {
    	if (_blank) return RwfDate.BlankDate;
    	if (_isInactive) return RwfDate.InactiveDate;
        return _date;
    }

    public int getHour()
    {
    	// Blank and inactive both report 255 here, while milliseconds, microseconds and
    	// nanoseconds use different values for each.
    	if (_blank || _isInactive) return 255;
    	return _hour;
    }    

    public int getMinute()
    {
    	if (_blank || _isInactive) return 255;
    	return _minute;
    }    
    
    public int getSecond()
    {
    	if (_blank || _isInactive) return 255;
    	return _second;
    }
    
    public int getMillisecond()
    {
    	if (_blank) return 65535;
    	if (_isInactive) return 10000;
        return _millisecond;
    }
    
	public int getMicrosecond()
	{
		if (_blank) return 2047;
		if (_isInactive) return 0;
	    return _microsecond;
	}
	
    public int getNanosecond()
    {
    	if (_blank) return 2047;
    	if (_isInactive) return 0;	    return _nanosecond;
    }
}
