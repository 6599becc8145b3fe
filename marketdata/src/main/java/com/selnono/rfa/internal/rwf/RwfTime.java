/*
 * Holds a time-of-day value from hour down to nanosecond, plus two special states, blank and
 * inactive, each marked by its own pattern of reserved field values. Values arrive through
 * setTime, setString (a tolerant text parser that ends in setTime) or setCalendar. They leave
 * through the getters, toString, encode, or a cached Calendar that toCalendar, toDate and
 * toSeconds rebuild lazily. The flags _blank (inherited) and _isInactive take precedence over the
 * stored fields in the getters, equals, toString and encode. Every setter clears _calendarIsSet,
 * so the next conversion copies the fields into the calendar again. checkTime is a separate static
 * range and blank-order check that this class never calls itself.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class RwfTime extends RwfData implements RwfDateTimeInt {

    /**
     * When true, the getters and encode report the inactive pattern (255, 255, 255, 10000, 0, 0)
     * whatever the stored fields hold.
     */
    boolean _isInactive = false;
    /**
     * Created on first conversion. Only the time fields are ever set on it, so its date part is
     * the current date at the moment it was created.
     */
    private Calendar _calendar;
	private int _hour;
	private int _minute;
	private int _second;
	private int _millisecond;
	private int _microsecond;
	private int _nanosecond;
	/**
	 * Cleared by every setter and by clear, so that a later conversion refreshes _calendar instead
	 * of returning stale fields.
	 */
	private boolean _calendarIsSet = false;

    /**
     * Each reserved value lies outside its field's valid range (hour 0..23, minute 0..59,
     * millisecond 0..999), so it cannot clash with a real time.
     */
    static final int SpecialHour = 0xFF;
    static final int SpecialMinute = 0xFF;
    static final int SpecialSecond = 0xFF;
    static final int BlankMillisecond = 0xFFFF;
    static final int InactiveMillisecond = 10000;
    static final int BlankMicroNano = 0x7FF;
    
    public RwfTime(OMMPoolInt pool) {
    	super(pool);

    }
 
    /**
     * Returns a clone so that callers cannot alter the cached calendar that toDate and toSeconds
     * also read.
     */
    public Calendar toCalendar() {
		if (!_calendarIsSet) {
			setupCalendar();
		}

		return (Calendar)_calendar.clone();
    }

    public Date toDate() {
       	if (!_calendarIsSet) {
    		setupCalendar();
    	}

       	return _calendar.getTime();
    }

    /**
     * Returns the cached calendar's getTimeInMillis value, which counts milliseconds since the
     * epoch.
     */
    public long toSeconds() {
    	if (!_calendarIsSet) {
    		setupCalendar();
    	}

    	return _calendar.getTimeInMillis();
    }

    /**
     * Copies only hour through millisecond. Microsecond, nanosecond and _isInactive keep whatever
     * values they had before.
     */
    public void setCalendar(Calendar cal) {
	    _blank = false;

    	_hour        = cal.get(Calendar.HOUR_OF_DAY);
    	_minute      = cal.get(Calendar.MINUTE);
    	_second      = cal.get(Calendar.SECOND);
    	_millisecond = cal.get(Calendar.MILLISECOND);
    	
    	_calendarIsSet = false;
     }

   static boolean isBlank(int hour, int minute, int second, int millisecond, int microsecond, int nanosecond)
    {
    	return (hour == SpecialHour) && (minute == SpecialMinute) && (second == SpecialSecond) &&
    			 (millisecond == BlankMillisecond) && (microsecond == BlankMicroNano) && (nanosecond == BlankMicroNano);
    }
    
    static boolean isInactive(int hour, int minute, int second, int millisecond, int microsecond, int nanosecond)
    {
    	return (hour == SpecialHour) && (minute == SpecialMinute) && (second == SpecialSecond) &&
    			 (millisecond == InactiveMillisecond) && (microsecond == 0) && (nanosecond == 0);
    }
    
    /**
     * Order matters: the blank pattern is tested first, then both flags are reset, then the
     * inactive pattern is tested. For example, setTime(255,255,255,10000,0,0) only flags inactive
     * and leaves the stored fields untouched. No range check happens here.
     */
    public void setTime(int hour, int minute, int second, int millisecond, int microsecond, int nanosecond) 
    {
        if (RwfTime.isBlank(hour, minute, second, millisecond, microsecond, nanosecond)) {
        	setBlank();
        	return;
        }

        // Resetting both flags before storing lets ordinary values turn a previously blank or
        // inactive object back into a normal time.
        _blank = false;
        _isInactive = false;

        if (RwfTime.isInactive(hour, minute, second, millisecond, microsecond, nanosecond)) {
        	setInactive(true);
        	return;
        }

    	_hour        = hour;
    	_minute      = minute;
    	_second      = second;
    	_millisecond = millisecond;
    	_microsecond = microsecond;
    	_nanosecond  = nanosecond;
        
    	_calendarIsSet = false;
   }
 
    /**
     * Because the calendar is not lenient, a stored field outside its range (for example, second
     * 60 or 255) makes a later getTime or getTimeInMillis throw IllegalArgumentException.
     */
    private void setupCalendar() {
    	if (_calendar == null) {
    		initCalendar();
    	}

    	_calendar.set(Calendar.HOUR_OF_DAY, _hour);
    	_calendar.set(Calendar.MINUTE, _minute);
    	_calendar.set(Calendar.SECOND, _second);
    	_calendar.set(Calendar.MILLISECOND, _millisecond);
    		
    	_calendarIsSet = true;
    }

 
    private void initCalendar() {
		_calendar = new GregorianCalendar(RwfDateTime.TZ, RwfDateTime.LOCALE);
    	_calendar.setLenient(false);
    }

    /**
     * A time carries no date, so this setter always throws.
     */
    public void setDate(int year, int month, int day) 
    {
    	throw new OMMException(OMMKeys.SET_METHOD_ERROR.format("date", OMMTypes.toString(getType())));
    }
 
    /**
     * A null or empty string means blank. Otherwise the flags are cleared and the static parser
     * fills this object through setTime.
     */
    public void setString(String str) 
    {
        if ((str == null) || (str.length() == 0)) {
        	setBlank();
		}
        else {
            _blank        = false;
            _isInactive = false;

            setString(this, str);
       }
   }

    static int setString(RwfDateTimeInt dt, String str) {
    	return setString(dt, str, 0);
    }

	/**
	 * Reads up to six digit groups in order: hour, minute, second, millisecond, microsecond,
	 * nanosecond. Optional whitespace and at most one ':' or '.' may come between groups, and
	 * groups that are absent stay 0. Digits are accumulated with no range check. The return value
	 * is the index where parsing stopped, so callers can keep parsing the same string. Example:
	 * "9:05:30" gives setTime(9,5,30,0,0,0).
	 */
	static int setString(RwfDateTimeInt dt, String str, int pos) {
		int len = str.length();
		int digitChar;
		int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;
        int microsecond = 0;
        int nanosecond = 0;


		// Skips leading whitespace starting from pos, so a caller can hand over a string whose
		// earlier part it has already parsed.
		for (; pos < len; pos++) {
			if (!Character.isWhitespace(str.charAt(pos)))
				break;
		}

		while (pos < len) {
			// ':' is the character right after '9', so this test accepts exactly '0' through '9'.
			if ('0' <= (digitChar = str.charAt(pos)) && digitChar < ':') {
				hour = hour * 10 + digitChar - '0';
				pos++;
			} else {
				break;
			}
		}

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		// Consumes only one separator. In "10::30", the second ':' is consumed after the empty
		// minute group, which gives 10, 0, 30.
		if (pos < len)
			if (str.charAt(pos) == ':' || str.charAt(pos) == '.')
				pos++;

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		while (pos < len) {
			if ('0' <= (digitChar = str.charAt(pos)) && digitChar < ':') {
				minute = minute * 10 + digitChar - '0';
				pos++;
			} else {
				break;
			}
		}

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		if (pos < len)
			if (str.charAt(pos) == ':' || str.charAt(pos) == '.')
				pos++;

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		while (pos < len) {
			if ('0' <= (digitChar = str.charAt(pos)) && digitChar < ':') {
				second = second * 10 + digitChar - '0';
				pos++;
			} else {
				break;
			}
		}

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		if (pos < len)
			if (str.charAt(pos) == ':' || str.charAt(pos) == '.')
				pos++;

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		while (pos < len) {
			if ('0' <= (digitChar = str.charAt(pos++)) && digitChar < ':') {
				millisecond = millisecond * 10 + digitChar - '0';
			} else {
				break;
			}
		}

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		if (pos < len)
			if (str.charAt(pos) == ':' || str.charAt(pos) == '.')
				pos++;

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		while (pos < len) {
			if ('0' <= (digitChar = str.charAt(pos++)) && digitChar < ':') {
				microsecond = microsecond * 10 + digitChar - '0';
			} else {
				break;
			}
		}

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		if (pos < len)
			if (str.charAt(pos) == ':' || str.charAt(pos) == '.')
				pos++;

		while (pos < len) {
			if (Character.isWhitespace(str.charAt(pos)))
				pos++;
			else {
				break;
			}
		}

		while (pos < len) {
			if ('0' <= (digitChar = str.charAt(pos++)) && digitChar < ':') {
				nanosecond = nanosecond * 10 + digitChar - '0';
			} else {
				break;
			}
		}

		// The result goes through setTime, so special patterns are recognised. For example,
		// "255:255:255:10000" yields 255, 255, 255, 10000, 0, 0 and marks the object inactive.
		dt.setTime(hour, minute, second, millisecond, microsecond, nanosecond);

		return pos;
	}
 
    /**
     * Two blanks are equal, and two inactive values are equal. A mismatch in either flag is
     * unequal. Otherwise all six time fields must match.
     */
    public boolean equals(Object obj) 
    {
     	if (obj instanceof RwfTime)
    	{
    		RwfTime dt       = (RwfTime)obj;

    		if ( (this.isBlank() && dt.isBlank()) ||
                 (this.isInactive() && dt.isInactive()) )
    	    {
    			return true;
    		}

    		if ( this.isBlank() ^ dt.isBlank() ||
                 this.isInactive() ^ dt.isInactive()
            )
    	    {
    			return false;
    		}
    		else
    		{
    			return ( (dt._hour == _hour) &&
   					     (dt.getMinute() == _minute) &&
   					     (dt.getSecond() == _second) &&
   					     (dt.getMillisecond() == _millisecond) &&
                         (dt.getMicrosecond() == _microsecond) &&
                         (dt.getNanosecond() == _nanosecond)
                );
    		}
    	}

    	return false;
    }

    /**
     * Built from the getters, so blank and inactive objects hash their reserved patterns, and
     * objects that equals treats as equal get the same hash.
     */
    public int hashCode()
    {
        return (getHour() << 6) + (getMinute() << 5)+ (getSecond() << 4) + (getMillisecond() << 3) + (getMicrosecond() << 2) + (getNanosecond() << 1);
    }
 
    /**
     * Blank gives "" and inactive gives "Invalid Time". Otherwise the output is a two-digit hour
     * and minute. Second and each sub-second group appear only if a later part is non-zero.
     * Example: (9,5,0,0,0,0) gives "09:05", and (9,5,30,7,0,0) gives "09:05:30:007".
     */
    public String toString() 
    {
        if (isBlank()) return "";

        if (isInactive()) return "Invalid Time";

    	StringBuilder sb = new StringBuilder("");

    	int hour = _hour;
    	if (hour >= 0 && hour <= 9)
    	    sb.append("0");

    	sb.append(hour);

        // A reserved minute ends the text after the hour. The same holds for second, millisecond,
        // microsecond and nanosecond, each cutting off everything after it.
        if (_minute == RwfTime.SpecialMinute)
        {
            return sb.toString();
		}

   		sb.append(":");
   		int minute = _minute;
   		if (minute >= 0 && minute <= 9)
    	    sb.append("0");

    	sb.append(minute);

        if (_second == RwfTime.SpecialSecond)
        {
            return sb.toString();
		}

        int second = _second;
    	int millisecond = _millisecond;
    	int microsecond = _microsecond;
        int nanosecond = _nanosecond;

        // Second is printed even when it is 0 if any sub-second field is non-zero, so that the
        // later groups keep their positions.
        if ( (second > 0) || (millisecond != 0) || (microsecond != 0) || (nanosecond != 0))
    	{
    		sb.append(":");
    		if (second >= 0 && second <= 9)
    	    sb.append("0");
    		sb.append(second);
    	}

        if (millisecond == RwfTime.BlankMillisecond)
        {
            return sb.toString();
		}

        if ( (millisecond != 0) || (microsecond != 0) || (nanosecond != 0))
        {
            sb.append(":");

            if (millisecond >= 0 && millisecond <= 9)
    	        sb.append("00");
    		else if (millisecond >= 10 && millisecond <= 99)
    			sb.append("0");

    		sb.append(millisecond);
    	}

         if (microsecond == RwfTime.BlankMicroNano)
        {
            return sb.toString();
		}

        if ((microsecond != 0) || (nanosecond != 0))
        {
            sb.append(":");

            if (microsecond >= 0 && microsecond <= 9)
    	        sb.append("00");
    		else if (microsecond >= 10 && microsecond <= 99)
    			sb.append("0");

    		sb.append(microsecond);
    	}

         if (nanosecond == RwfTime.BlankMicroNano)
        {
            return sb.toString();
		}

        if (nanosecond != 0)
        {
            sb.append(":");

            if (nanosecond >= 1 && nanosecond <= 9)
    	        sb.append("00");
    		else if (nanosecond >= 10 && nanosecond <= 99)
    			sb.append("0");

    		sb.append(nanosecond);
    	}

        return sb.toString();
    }
 
    /**
     * Resets the time fields and the inactive flag but keeps the _calendar object for reuse. Blank
     * handling is left to the superclass clear.
     */
    public void clear()
    {
    	_hour        = 0;
    	_minute      = 0;
    	_second      = 0;
    	_millisecond = 0;
    	_microsecond = 0;
        _nanosecond  = 0;

		_calendarIsSet = false;
	    _isInactive = false;

        super.clear();
    }

    public short getType()
    {
    	return 10;
    }

    /**
     * Orders by the raw stored fields from hour down to nanosecond and ignores the blank and
     * inactive flags. Any non-RwfTime argument throws ClassCastException.
     */
    public int compareTo(Object object)
    {
    	if (object instanceof RwfTime)
    	{
    		RwfTime t = (RwfTime)object;

			if (_hour != t._hour)
			{
				return _hour < t._hour ? -1 : 1;
			}

			if (_minute != t._minute)
			{
				return _minute < t._minute ? -1 : 1;
			}

			if (_second != t._second)
			{
				return _second < t._second ? -1 : 1;
			}

			if (_millisecond != t._millisecond)
			{
				return _millisecond < t._millisecond ? -1 : 1;
			}

			if (_microsecond != t._microsecond)
			{
				return _microsecond < t._microsecond ? -1 : 1;
			}

			if (_nanosecond != t._nanosecond)
			{
				return _nanosecond < t._nanosecond ? -1 : 1;
			}

			return 0;
		}

        throw new ClassCastException();
   }

    /**
     * Inactive writes the inactive pattern. Any other state writes the stored fields as they are.
     */
    public void encode(RwfEncoder enc)
    {
		if (isInactive())
            enc.encodeTime(RwfTime.SpecialHour, RwfTime.SpecialMinute, RwfTime.SpecialSecond,
                    RwfTime.InactiveMillisecond, 0, 0);
        else
            enc.encodeTime(_hour, _minute, _second, _millisecond, _microsecond, _nanosecond);
    }

    public boolean isInactive()
    {
        return _isInactive;
    }

    /**
     * Setting inactive always clears blank. setInactive(false) exposes the stored fields again
     * unchanged.
     */
    public void setInactive(boolean bSet)
    {
        _blank = false;
        _isInactive = bSet;
    }

    /**
     * Each field must be either its reserved value or in range; second may be 60. Blank fields
     * must then form a trailing run. The one exception is when second and everything after it are
     * blank: then the hour may be blank only if the minute is too. Example:
     * (10,30,255,65535,2047,2047) and (10,255,255,65535,2047,2047) pass, while
     * (255,30,255,65535,2047,2047) and (10,255,20,65535,2047,2047) throw.
     */
    static void checkTime(int hour, int minute, int second, int millisecond, int microsecond, int nanosecond) 
    {
		if ((hour != RwfTime.SpecialHour) && (hour < 0 || hour > 23)) {
			OMMException ex = new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Hour", hour));

			throw ex;
		} else if ((minute != RwfTime.SpecialMinute) && (minute < 0 || minute > 59)) {
			OMMException ex = new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Minute", minute));

			throw ex;
		} else if ((second != RwfTime.SpecialSecond) && (second < 0 || second > 60)) // leap second may be 60
		{
			OMMException ex = new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Second", second));

			throw ex;
		} else if ((millisecond != RwfTime.BlankMillisecond) && (millisecond < 0 || millisecond > 999)) {
			OMMException ex = new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Millisecond", millisecond));

			throw ex;
		} else if ((microsecond != RwfTime.BlankMicroNano) && (microsecond < 0 || microsecond > 999)) {
			OMMException ex = new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Microsecond", microsecond));

			throw ex;
		} else if ((nanosecond != RwfTime.BlankMicroNano) && (nanosecond < 0 || nanosecond > 999)) {
			OMMException ex = new OMMException(OMMKeys.INPUT_OUT_OF_RANGE.format("Nanosecond", nanosecond));

			throw ex;
        }

        //check for valid combinations
        if (nanosecond == RwfTime.BlankMicroNano) {
			if (microsecond == RwfTime.BlankMicroNano) {
				if (millisecond == RwfTime.BlankMillisecond) {
					if (second == RwfTime.SpecialSecond) {
						if ((minute != RwfTime.SpecialMinute) && (hour == RwfTime.SpecialHour))
							throw new OMMException(OMMKeys.BLANK_NOT_ALLOWED.format("Intermediate Blank Value"));

					} else {
						if ((hour == RwfTime.SpecialHour) || (minute == RwfTime.SpecialMinute))
							throw new OMMException(OMMKeys.BLANK_NOT_ALLOWED.format("Intermediate Blank Value"));
					}
				} else {
					if ((hour == RwfTime.SpecialHour) || (minute == RwfTime.SpecialMinute) || (second == RwfTime.SpecialSecond))
						throw new OMMException(OMMKeys.BLANK_NOT_ALLOWED.format("Intermediate Blank Value"));
				}
			} else {
				if ((hour == RwfTime.SpecialHour) || (minute == RwfTime.SpecialMinute) || (second == RwfTime.SpecialSecond)
						|| (millisecond == RwfTime.BlankMillisecond))
					throw new OMMException(OMMKeys.BLANK_NOT_ALLOWED.format("Intermediate Blank Value"));
			}
		} else {
			if ((hour == RwfTime.SpecialHour) || (minute == RwfTime.SpecialMinute) || (second == RwfTime.SpecialSecond)
					|| (millisecond == RwfTime.BlankMillisecond) || (microsecond == RwfTime.BlankMicroNano))
				throw new OMMException(OMMKeys.BLANK_NOT_ALLOWED.format("Intermediate Blank Value"));
		}
	}
   

    public int getHour() 
    {
        return (_blank || _isInactive) ? RwfTime.SpecialHour : _hour;
    }
 
    public int getMinute() 
    {
        return (_blank || _isInactive) ? RwfTime.SpecialMinute : _minute;
    }
 
    public int getSecond() 
    {
        return (_blank || _isInactive) ? RwfTime.SpecialSecond: _second;
    }
 
    /**
     * Unlike hour to second, millisecond distinguishes the two states: 65535 when blank and 10000
     * when inactive.
     */
    public int getMillisecond() 
    {
        if (_blank) return RwfTime.BlankMillisecond;
        if (_isInactive) return RwfTime.InactiveMillisecond;

        return _millisecond;
    }
 
    /**
     * Microsecond and nanosecond are 2047 when blank but 0 when inactive, matching the pattern
     * that isInactive recognises.
     */
    public int getMicrosecond() 
    {
        if (_blank) return RwfTime.BlankMicroNano;
        if (_isInactive) return 0;

        return _microsecond;
    }
 
    public int getNanosecond() 
    {
        if (_blank) return RwfTime.BlankMicroNano;
        if (_isInactive) return 0;

        return _nanosecond;
    }
 
    /**
     * The date getters always throw UnsupportedOperationException because this type holds no date.
     */
    public int getDate() throws UnsupportedOperationException
    {
    	throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.TIME", "getDate"));
    }
    
    public int getMonth() throws UnsupportedOperationException
    {
    	throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.TIME", "getMonth"));
    }
    
    public int getYear() throws UnsupportedOperationException
    {
    	throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS.format("OMMTypes.TIME", "getYear"));
    }

}
