/*
 * Plain holder for one field definition, filled by FieldDictionaryImpl through package-visible
 * fields and read through FidDef getters.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.rfa.dictionary.FidDef;

class FidDefImpl extends FidDef
{
	short	_fieldId 	=0;
	/**
	 * Table number for enum fields, set by FieldDictionaryImpl; getEnumIndex reports -1 for other
	 * types.
	 */
	short	_enumIndex  =0;
	short   _rippleFieldId=0;
	String	_name       =null;
	String	_longName   =null;
	String		_rippleName =null;
	short	_mfeedType	=0;	//DataType mfeedType
	short	_ommType   	=0;	//DataType ommType	
	int       _maxMfeedLength=0;
	int       _expandedLength=0;
	int       _maxOMMLength =0;
	
	public FidDefImpl()
	{ }
	
	public short getFieldId()
	{
		return _fieldId;
	}
	
	public short getRippleFieldId()
	{
		return _rippleFieldId;
	}
	
	// Only enum fields carry an enum table index
	public short getEnumIndex()
	{
		// ENUMERATED is the Mfeed type addEnumFidDef gives enum fields. Every other type returns -1.
		if (_mfeedType != MfeedType.ENUMERATED)
			return -1;
		return _enumIndex;
	}

	/**
	 * Narrowing to short wraps values above 32767, so 40000 reads as -25536; the AsInt getters
	 * return the stored int.
	 */
	public short getMaxMfeedLength()
	{
		return (short) _maxMfeedLength;
	}

	public int getMaxMfeedLengthAsInt()
	{
		return _maxMfeedLength;
	}


	public short getMfeedType()
	{
		return _mfeedType;
	}
    
	public String getName()
	{
		return _name;
	}
	
	public String getRippleName()
	{
		return _rippleName;
	}

	public short getExpandedLength()
	{
		return (short) _expandedLength;
	}

	public int getExpandedLengthAsInt()
	{
		return _expandedLength;
	}
    
	public String getLongName()
	{
		return _longName;
	}

	public short getMaxOMMLength()
	{
		return (short) _maxOMMLength;
	}

	public int getMaxOMMLengthAsInt()
	{
		return _maxOMMLength;
	}

	public short getOMMType()
	{
		return _ommType;
	}
	
}
