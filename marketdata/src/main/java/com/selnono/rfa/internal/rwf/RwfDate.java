package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implementation class for a OMMDate.
 */
class RwfDate extends RwfData implements RwfDateTimeInt 
{
    // blank values
    static final int BlankYear = 0;
    static final int BlankMonth = 0;
    static final int BlankDate = 0;
    
    // Inactive values
    static final int InactiveYear = 255;
    static final int InactiveMonth = 255;
    static final int InactiveDate = 255;
    
    private int _year;
    private int _month; // starting from 1 to 12
    private int _date;
    boolean _isInactive = false;
	private boolean _calendarIsSet = false;
    Calendar _calendar;
    
    /**
     * Indexed by month minus 1. The three-letter parser also matches against these, and the match
     * is case-sensitive, so only upper-case abbreviations are recognised.
     */
    public static final String Months[] = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /**
     * February is listed as 28 days; checkDate raises it to 29 in leap years.
     */
    static final int DatesInMonths[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };    
    
    /*
     * RwfDate must also be able to hold a blank value. A blank value is indicated 
     * by blank Year, Month, Date all set to 0.  
     * An inactive value is indicated by Year, Month, Date all set to 255.
     */

    /**
     * Creates a RwfDate instance.
     */        
    public RwfDate(OMMPoolInt pool)
    {
    	super(pool);
    }
    
    public int getYear()
    {
    	// Blank is tested before inactive, so a value flagged both ways reads as blank.
    	if (_blank) return BlankYear;
    	if (_isInactive) return InactiveYear;
        return _year;
    }

    public int getMonth()
    {
    	if (_blank) return BlankMonth;
    	if (_isInactive) return InactiveMonth;
        return _month;
    }

    public int getDate()
    {
    	if (_blank) return BlankDate;
    	if (_isInactive) return InactiveDate;
        return _date;
    }
    
	/*
	 * throws UnsupportedOperationException if called.
	 * 	@throws UnsupportedOperationException 
	 */
	public int getHour() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.DATE", "getHour()"));
	}

	/*
	 * throws UnsupportedOperationException if called.
	 * 	@throws UnsupportedOperationException 
	 */
	public int getMinute() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.DATE", "getMinute()"));
	}

	/*
	 * throws UnsupportedOperationException if called.
	 * 	@throws UnsupportedOperationException 
	 */
	public int getSecond() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.DATE", "getSecond()"));
	}

	/*
	 * throws UnsupportedOperationException if called.
	 * 	@throws UnsupportedOperationException 
	 */
	public int getMillisecond() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.DATE", "getMilliseconds()"));
	}

	/*
	 * throws UnsupportedOperationException if called.
	 * 	@throws UnsupportedOperationException 
	 */
	public int getMicrosecond() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.DATE", "getMicroseconds()"));
	}

	/*
	 * throws UnsupportedOperationException if called.
	 * 	@throws UnsupportedOperationException 
	 */
	public int getNanosecond() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.DATE", "getNanoseconds()"));
	}
    
    /*
     * OMMDate methods
     */

    /**
     * Returns a copy of the calendar holding this date.
     */
    public Calendar toCalendar()
    {
    	// The calendar is built lazily and reused until a setter clears _calendarIsSet.
    	if (!_calendarIsSet)
    		setupCalendar();
    	// Cloned so that callers cannot alter the cached calendar.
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
     * Sets a RwfDate data in the current OMMDate using a Calendar.
     * Note that the current data in OMMDate is overwritten. The fields are copied
     * from the calendar, so modifications to the input calendar will not be reflected in the 
     * current OMMDate.
     * @param calendar java.util.Calendar object
     */
    public void setCalendar(Calendar calendar)
    {
    	_blank = false;
        _year = calendar.get(Calendar.YEAR);
        _month = calendar.get(Calendar.MONTH) + 1; // calendar.get(Calendar.MONTH) starts from 0
        _date = calendar.get(Calendar.DATE);
        // Invalidates the cached calendar so the next conversion rebuilds it from the new fields.
        _calendarIsSet = false;
    }
    
    /**
     * This operation is not supported in a RwfDate instance.
     * @param hour The hour.
     * @param minute The minute.
     * @param second The second.
     * @param millis The milliseconds.
     * @param microSecond The microseconds.
     * @param nanoSecond The nanoseconds.
     * @throws OMMException always
     */
    public void setTime(int hour, int minute, int second, int millis, int microSecond, int nanoSecond)
    {
    	throw new OMMException(OMMKeys.SET_METHOD_ERROR.format("time", OMMTypes.toString(getType())));
    }
    
	/**
	 * All three fields must be zero; a single zero field is a partial date, not a blank one.
	 */
	static boolean isBlank(int year, int month, int day)
	{
		return (year == BlankYear) && 
		(month == BlankMonth) && 
		(day == BlankDate);
	}

	static boolean isInactive(int year, int month, int day)
	{
		return (year == InactiveYear) && 
		(month == InactiveMonth) && 
		(day == InactiveDate); 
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
		// Blank and all-255 are tested before checkDate, because 255 would fail its month range
		// check.
		if (isBlank(yyyy, mm, dd))
		{
			setBlank();
			return;
		}

		_blank = false;
		
		if (isInactive(yyyy, mm, dd))
		{
			setInactive(true);
			return;
		}
		
		// a month of 228 is treated as blank
		if (mm == 228)
		{
			setBlank();
			return;
		}
		
		// Validation runs before any field is assigned, so a rejected date leaves the previous
		// value intact.
		checkDate(yyyy, mm, dd); // throws OMMException if invalid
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
    	if (_calendar == null)
    		initCalendar();

        // The calendar is non-lenient and rejects year 0 and day 0, so zero fields are mapped to
        // year 1 and day 1. A zero month stays 0, which Calendar reads as January. For example,
        // 0/0/2020 converts as 1 Jan 2020.
        _calendar.set(Calendar.YEAR, (_year == 0 ? _year + 1 : _year));
        _calendar.set(Calendar.MONTH, (_month == 0 ? _month : _month - 1));
        _calendar.set(Calendar.DATE, (_date == 0 ? _date + 1 : _date));
        _calendarIsSet = true;
    }

    /**
     * Initializes the Calendar, used internally by the toDate(), toCalendar() and toSeconds() methods.
     */
    private void initCalendar()
    {
    	// Uses the same GMT zone and UK locale as RwfDateTime, so a date converts to midnight GMT.
    	// Non-lenient mode makes impossible fields throw instead of rolling over.
    	_calendar = new GregorianCalendar(RwfDateTime.TZ, RwfDateTime.LOCALE);
        _calendar.setLenient(false);

        // for RwfDate all time fields are set to zero
		_calendar.set(Calendar.HOUR_OF_DAY, 0);
		_calendar.set(Calendar.MINUTE, 0);
        _calendar.set(Calendar.SECOND, 0);
        _calendar.set(Calendar.MILLISECOND, 0);
    }

	public void setString(String dateAsString)
	{
		if (dateAsString == null || dateAsString.length() == 0)
		{
			setBlank();
			return;
		}
		_blank = false;
		_isInactive = false;
		setString(this,dateAsString);
	}	

	/**
	 * Picks a parser and returns the index where date parsing stopped; RwfDateTime resumes time
	 * parsing there. Any letter selects the month-name form, and a '/' or '.' selects the numeric
	 * form. Otherwise whitespace-separated tokens are counted up to the first ':'.
	 */
	static int setString(RwfDateTimeInt dt, String dateAsString)
	{
		char c;
		int state = 0, foundThings = 0, length = dateAsString.length();
		
		for (int index = 0; index < length; index++ )
		{
			c =  dateAsString.charAt(index);
			if (java.lang.Character.isLetter( c )) // check for alphabet
				return set3LetterString(dt,dateAsString);
			else if ( c == '/' || c == '.') 
				return setNumString(dt,dateAsString);
			else if (c== ':')
			{
				// The token holding the colon was already counted but belongs to the time. For
				// example, "12 25 2020 10:30" counts 4 tokens and is reduced to 3, which selects
				// the numeric form.
				foundThings--;
				break;
			}
			else if ( !java.lang.Character.isWhitespace(c) && (state== 0) ) {
				foundThings++;
				state=1;
			}
			else if ( java.lang.Character.isWhitespace(c)) 
				state=0;
		}
		if ( foundThings < 3)
			return set3LetterString(dt,dateAsString);
		else 
			return setNumString(dt,dateAsString);
	}

	/**
	 * Reads three numbers in the order month, date, year. They may be separated by runs of '/',
	 * '.' or whitespace.
	 */
	private static int setNumString(RwfDateTimeInt dt, String dateAsString)
	{
			char c='\0';
			int year=0, month=0, date=0;
			
			int index =0;
			int length = dateAsString.length();
			
			while ( index < length )
			 {
				c = dateAsString.charAt(index);
				if ( !java.lang.Character.isWhitespace(c) )
					break;
				
				++index;
			 }
			
			while ( index < length )
			 {
				c = dateAsString.charAt(index);
				// ':' follows '9' in ASCII, so this test accepts exactly the digits 0 to 9.
				if ( c < '0' || c >= ':')
					break;
				month = 10*month + (c - '0');
				++index;

			 }
			
			// skipping separator
			while ( (  c == '/' || c == '.' || java.lang.Character.isWhitespace( c) ) && (index+1) < length )
			{ 	
				++index;
				c = dateAsString.charAt(index);
			}    
			 
			while ( index < length )
			 {
				c = dateAsString.charAt(index);
				if ( c < '0' || c >= ':')
					break;
				date = 10 * date + (c - '0');
				++index;
			 }
			
			 // skipping separator
			while ( (  c == '/' || c == '.' || java.lang.Character.isWhitespace( c) ) && (index+1) < length )
			{ 	
				++index;
				c = dateAsString.charAt(index);
			}    		 
			 
			while ( index < length )
			 {
				c = dateAsString.charAt(index);
				if ( c < '0' || c >= ':')
					break;
				year = 10 * year + (c - '0');
				++index;
			 }
			
			 // A first number of 1900 or more is the year, so the order becomes year, month, date:
			 // "2020/12/25" gives setDate(2020, 12, 25). Otherwise a trailing year of 1900 or less
			 // is offset by 1900: "12/25/99" gives 1999-12-25.
			 if ( month >= 1900 )
				 dt.setDate(month, date, year);
			 else if ( year <= 1900 )
				 dt.setDate(year + 1900, month, date);
			 else
				 dt.setDate(year, month, date);
			 
			// Points just past the year digits, where any time part begins.
			return index;
	}
		
		/**
		 * Parses "DD MMM YYYY". The leading number is held in year and the trailing number in day,
		 * and the two are swapped in the final setDate call: "25 DEC 2020" gives setDate(2020, 12,
		 * 25).
		 */
		private static int set3LetterString(RwfDateTimeInt dt, String dateAsString)
		{
		    int index=0, n=0, length = dateAsString.length();
		    char c;
		    int year=0, day=0, mon=0, p0=0, p1=0;
		    
		    while (index < length) {
		    	c = dateAsString.charAt(index);
		    	if (!java.lang.Character.isWhitespace(c))
		    		break;
		    	index++;
		    }

		    // p0 counts the digits of the leading number
		    while (index < length) {
		    	c = dateAsString.charAt(index);
		    	if (c>='0' && c<':') {
		    		year=10*year+(c-('0'));
		    		index++;
		    		p0++;
		    	}
		    	else
		    		break;
		    }

		    while (index < length) {
		    	c = dateAsString.charAt(index);
		    	if (java.lang.Character.isWhitespace(c)) {
		    		index++;
		    		continue;
		    	}
		    	else if (c==':') {
		    		year=0;
		    		index=p0=0;
		    	}
		    	break;
		    }

		    for (int i = 1; i <= 12; i++)
		      if (Months[i-1].regionMatches(0, dateAsString, index, 3)) {
		        mon=i;
		        index+=3;
		        break;
		      }

		    while (index < length) {
		    	c = dateAsString.charAt(index);
		    	if (!java.lang.Character.isWhitespace(c))
		    		break;
		    	index++;
		    }

		    p1=index;		    
		    while (index < length) {
		    	c = dateAsString.charAt(index);
		    	if (c>='0' && c<':') {
		    		day=10*day+(c - ('0'));
		    		index++;
		    		n++;
		    	}
		    	else
		    		break;
		    }
		    
		    while (index < length) {
		    	c = dateAsString.charAt(index);
		    	if (java.lang.Character.isWhitespace(c)) {
		    		index++;
		    		continue;
		    	}
		    	else if (c==':') {
		    		// Same rule for the trailing number: if ':' follows, it is the hour, and
		    		// parsing rewinds to p1.
		    		day=0;
		    		n=0;
		    		index=p1;
		    	}
		    	break;
		    }
		    
		    // A lone number of three or more digits with no month is taken as a year: "2020" gives
		    // setDate(2020, 0, 0).
		    if (p0>2 && mon==0 && n==0) {
		      day=year;
		      year=0;
		    }

			dt.setDate(day, mon, year);
			return index;
		}

	public boolean equals(Object anObject) 
	{
		if (!(anObject instanceof RwfDate)) return false;
		RwfDate that = (RwfDate) anObject;
		
		// Any two blank values are equal, and so are any two inactive values, whatever fields they
		// hold.
		if ((isBlank() && that.isBlank()) || 
			(isInactive() && that.isInactive()))
			return true;
		else if ((isBlank() != that.isBlank()) ||
				 (isInactive() != that.isInactive()))
			return false;
		else if ( (that._year != _year) ||
		          (that._month != _month) ||
	    	 	  (that._date != _date)
	    	 	)
	    	return false;
    	
    	return true;
	}
    
    public int hashCode()
    {
        if (isBlank() || isInactive())
            return 0;
        return ((_year << 3) + (_month << 2) + (_date << 1));
    }
	
	  /**
	   * Returns a String representation of this OMMDate in 
		 * the format DD MMM YYYY. Blank fields are shown as
		 * spaces.  For inactive dates, return is "Invalid Date".
	   * @return Returns a String representation of this OMMDate in 
		 * the format DD MMM YYYY.
	   */	
	public String toString() 
	{
		if (isBlank())
			return "";
		else if (_isInactive)
			return "Invalid Date";
		
		StringBuilder sb = new StringBuilder("");
	    
	    // Zero fields print as spaces of the same width (2, 3 and 4), so columns stay aligned. For
	    // example, 5 Mar 2020 prints "05 MAR 2020".
	    if (_date == 0) sb.append("  ");
	    else
	    {
	    	int d = _date;
	    	if (d >= 1 && d <= 9) sb.append("0");
	    	sb.append(_date);
	    }
	    sb.append(" ");
	    if (_month == 0) sb.append("   ");
	    else 
	    {
	    	sb.append(Months[_month - 1]);
	    }
	    sb.append(" ");
	    if (_year == 0) sb.append("    ");
	    else
	    {
			// The year is zero-padded to four digits: 7 prints "0007".
			int y = _year;
			if (y >= 1 && y <= 9) sb.append("000");
			else if (y >= 10 && y <= 99) sb.append("00");
			else if (y >= 100 && y <= 999) sb.append("0");
			sb.append(y);
		}

	    return sb.toString();
	}

    /*
     * OMMData methods
     */
	
    public short getType()
    {
        return OMMTypes.DATE;
    }

    /*
     * Comparable methods
     */
    
    /**
     * Compares this to the argument for order.  Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the argument.
     *
     * @param argOBJ the argument object which is compared to this object
     * @throws ClassCastException if the argument is not a RwfDate
     */
	public int compareTo(Object argOBJ)
	{
		// Only the stored fields are compared; the blank and inactive flags are not consulted.
		if (! (argOBJ instanceof RwfDate))
			throw new java.lang.ClassCastException();
		
		RwfDate that = ((RwfDate) argOBJ);
		
		if (_year < that._year) return -1;
		else if (_year == that._year)
		{
			if (_month < that._month) return -1;
			else if (_month == that._month)
			{
				if (_date < that._date) return -1;
				else if (_date == that._date) return 0;
			}
		}
		return 1;
	}
    
    /**
     * Performs a deep clear of OMMData fields.
     */
            
    public void clear()
    {
        _year = 0;
        _month = 0;
        _date = 0;
        _calendarIsSet = false;
        _isInactive = false;
        super.clear();
    }
    
	/**
	 * Returns false when any field is zero, and true only when all three are non-zero.
	 */
	public boolean isZero() {
		if ((_date == 0) || (_month == 0) || (_year == 0))
			return false;
		return true;
	}
	
	public void encode(RwfEncoder enc)
	{
		// An inactive value always encodes as 255/255/255, whatever fields are stored.
		if (isInactive())
			enc.encodeDate(InactiveYear, InactiveMonth, InactiveDate);
		else
			enc.encodeDate(_year, _month, _date);
	}	
	
	public boolean isInactive()
	{
		return _isInactive;
	}
	
	public void setInactive(boolean inactive)
	{
		// setInactive(false) leaves the stored fields as they were.
		_blank = false;
		_isInactive = inactive;
	}

    static void checkDate(int year, int month, int date)
    {
		// Accepts year 0 to 65536, month 0 to 12 and date 0 upward. Month 0 is checked against
		// January's 31 days, and date 0 always passes. For the leap rule, 2000 allows Feb 29 and
		// 1900 does not.
		if (year < 0 || year > 65536)
    		throw new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Year", year));
    	if (month < 0 || month > 12)
    		throw new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Month", month));
    	if (date < 0)
    		throw new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Date", date));
        // checking the exact gregorian calendar date validity
    	if (month == 0)
    		++month;
		int daysInMonth = DatesInMonths[month - 1];
		if (month == 2 && (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)))
		{
		    daysInMonth = 29;
		}
    	if (date > daysInMonth)
    		throw new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Date", date));
    }
}
