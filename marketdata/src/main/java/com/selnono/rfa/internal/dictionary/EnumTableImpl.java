/*
 * Holds one group of enum field ids with their enum values and expanded text. Entries are first
 * staged in static scratch arrays and then copied into right-sized instance arrays. Callers add
 * entries through the static addTmp methods, raise _numEnumsInGroup after each value and text
 * pair, and then call loadFromTmp, which also clears staged text for the next table. The scratch
 * arrays are static and shared by every instance, so one table must be loaded before another
 * starts staging.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.rfa.dictionary.EnumTable;

// In support of MFeed Enum dictionary's fundamental image directive, we will
// ripple it out as "pseudo" enum tables with one enum value per table.

class EnumTableImpl extends EnumTable
{
	/**
	 * Starts high so the first updateMaxMin value becomes the minimum; _maxEnum starts at 0 and
	 * only rises.
	 */
	int _minEnum=65535;
	int _maxEnum=0;
	int _numFidsInGroup=0;
	int _numEnumsInGroup=0;	      
	short   _fids[]=null;
    int     _enumValues[]=null;
    String  _expandedValues[]=null;
    /**
     * Stays true when every expanded value has the same length; an empty group keeps it true.
     */
    boolean _equalsLengths =true;

    private static short      TmpFids[] = new short[1000];
    private static int        TmpEnumValues[] = new int[1000*4];
    private static String     TmpExpandedValues[] = new String[1000*4];

	public short[] getFieldIds()
	{
		return _fids;
	}

	public int[] getEnumValues()
	{
		return _enumValues;
	}

	public String[] getExpandedValues()
	{
		return _expandedValues;
	}
	
	/**
	 * Linear scan over the values; an unknown value returns the empty string, not null.
	 */
	public String expandedValueFor(int value)
	{
		for (int i=0; i < _enumValues.length; i++)
			if (_enumValues[i]==value)
				return _expandedValues[i];
		return "";
	}
	
	void loadFromTmp()
	{
        int tmpi;
        _fids = new short[_numFidsInGroup];
        System.arraycopy(TmpFids, 0, _fids, 0, _numFidsInGroup);
        _enumValues = new int[_numEnumsInGroup];
        System.arraycopy(TmpEnumValues, 0, _enumValues, 0, _numEnumsInGroup);
        _expandedValues = new String[_numEnumsInGroup];
        System.arraycopy(TmpExpandedValues, 0, _expandedValues, 0, _numEnumsInGroup);
        if (_numEnumsInGroup > 0) {
            // Reads length, so each staged entry needs non-null expanded text.
            tmpi = _expandedValues[0].length();
            for (int i = 1; _equalsLengths && i < _numEnumsInGroup; ++i)
		if (_expandedValues[i].length() != tmpi) _equalsLengths = false;
	    }
        // Only the text slots are cleared; numeric scratch entries are overwritten by the next
        // table.
        for (tmpi=0; tmpi<_numEnumsInGroup; tmpi++)
            TmpExpandedValues[tmpi] = null;  // clear for reuse
	}

	boolean expandedValueLengthsEqual()
	{
		return  _equalsLengths;
	}

    void updateMaxMin(int value)
	{
		if (value < _minEnum)
			{_minEnum = value;}
		
		if (value > _maxEnum)
			{_maxEnum = value;}
	}

    static void addTmpFid(EnumTableImpl etable, short v)
	{
		// Doubles a full scratch array, for example 1000 to 2000 fids, keeping the staged entries.
		if (TmpFids.length == etable._numFidsInGroup)
		{
			short[] t = new short[TmpFids.length*2];
			System.arraycopy(TmpFids, 0, t, 0, TmpFids.length);
			TmpFids = t;
		}
		TmpFids[etable._numFidsInGroup++] = v;
	}

    /**
     * Unlike addTmpFid this does not advance the count, so the value and its text land at the same
     * index until the caller raises _numEnumsInGroup.
     */
    static void addTmpEnumValues(EnumTableImpl etable, int v)
	{
		if (TmpEnumValues.length == etable._numEnumsInGroup)
		{
			int[] t = new int[TmpEnumValues.length*2];
			System.arraycopy(TmpEnumValues, 0, t, 0, TmpEnumValues.length);
			TmpEnumValues = t;
		}
		TmpEnumValues[etable._numEnumsInGroup] = v;
	}

    static void addTmpExpandedValues(EnumTableImpl etable, String v)
	{
		if (TmpExpandedValues.length == etable._numEnumsInGroup)
		{
			String[] t = new String[TmpExpandedValues.length*2];
			System.arraycopy(TmpExpandedValues, 0, t, 0, TmpExpandedValues.length);
			TmpExpandedValues = t;
		}
		TmpExpandedValues[etable._numEnumsInGroup] = v;
	}
}
