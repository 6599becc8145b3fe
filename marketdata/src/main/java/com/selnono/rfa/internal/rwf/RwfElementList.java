/*
 * Models a decoded element list whose entries come from two byte regions. Defined entries take
 * their layout from a list definition selected by _dataDefId, while standard entries sit in their
 * own buffer. One reusable RwfElementListIterator reads both regions, decoding the defined entries
 * before the standard ones. When isFlagSet reports flag 2 in _flags, counting and iteration need
 * that definition and throw DATA_DEF_ID_UNDEFINED if it cannot be found.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;

import java.util.Iterator;

/**
 * Implementation of the Element List type <code>OMMElementList</code>.
 *
 *
 */
public class RwfElementList
    extends RwfDataFormatImpl
        implements OMMElementList
{
	int _flags;

	short _listNumber;
	short _dataDefId;
    RwfTypedBuffer _definedEntriesBuffer;

	int _standardCount;
    RwfTypedBuffer _standardEntriesBuffer;

    /**
     * Created on the first iterator call and reused afterwards.
     */
    RwfElementListIterator _iterator;

    /**
     * Local definition, preferred over the superclass lookup; clear empties it but keeps the
     * object.
     */
    RwfElementListDef _dataDef;

    /**
     * Constructor
     * 
     * @param pool <code>OMMPool</code> from which the Rwf Element List is acquired.
     */
    public RwfElementList(OMMPoolInt pool) {
        super(pool);
        _definedEntriesBuffer = new RwfTypedBuffer();
        _standardEntriesBuffer = new RwfTypedBuffer();
    }

	public int getFlags()
	{
		return _flags;
	}

    @Override
	public short getType()
    {
        return 133;
    }

    @Override
	public void clear()
    {
        if (_dataDef != null)
        	_dataDef.clear(); // If it has existed, clear it.
		_flags = 0;
		_listNumber = 0;
		_dataDefId = 0;
        _definedEntriesBuffer.clear();
		_standardCount = 0;
        _standardEntriesBuffer.clear();
        if (_iterator != null)
        	_iterator.deactivate();
        super.clear();
    }

    public RwfElementListIterator iterator()
    {
        // The list has a single iterator, so each call rewinds the earlier one, and two loops over
        // the same list cannot run side by side.
        if (_iterator == null)
        {
            _iterator = new RwfElementListIterator(this);
            return _iterator;
        }

        _iterator.activate();
        return _iterator;
    }
    
	public short getDataDefId()
	{
		return _dataDefId;
	}

	public short getListNum()
	{
		return _listNumber;
	}

	public RwfListDef getElementListDef(short dataDefId)
	{
		if (_dataDef != null)
			return _dataDef;
		else
			return super.getElementListDef(dataDefId);
	}

	public int getCount()
	{
		// With flag 2 set, the count is the definition's entry count plus the standard count, so 3
		// defined and 2 standard entries give 5. Without the flag, only the standard entries
		// count.
		if (RwfUtil.isFlagSet(2, _flags))
		{
			RwfListDef ed = getElementListDef(_dataDefId);
			if (ed == null)
				throw new OMMException(OMMKeys.DATA_DEF_ID_UNDEFINED.format(_dataDefId));
			
			return ed.getCount() + _standardCount;
		}
		else
			return _standardCount;
	}

	public int getStandardCount()
	{
		return _standardCount;
	}
	
	public boolean has(int flag)
	{
		return RwfUtil.isFlagSet(_flags, flag);
	}

	public void encode(RwfEncoder encoder) {
	    encoder.encodeDataFormat(this);
	}

	/**
	 * When defined entries exist, walks the shared iterator, which rewinds any iteration already
	 * in progress. If that finds nothing, or there are no defined entries, the decoder searches
	 * the standard bytes directly. No match gives null, and so does an OutOfBoundsException while
	 * decoding.
	 */
	public OMMElementEntry find(String name)
	{
		try {
			if (_definedEntriesBuffer.length > 0)
			{
				Iterator i = iterator();
				while (i.hasNext())
				{
					// A match is the iterator's shared entry object, so a later iteration of this
					// list overwrites it.
					OMMElementEntry entry = (OMMElementEntry) i.next();
					if (entry.getName().equals(name))
						return entry;
				}
			}

			if (_standardCount > 0)
				return _standardEntriesBuffer.decoder.findElementEntry(_standardEntriesBuffer, name);
			else
				return null;
		} catch (OutOfBoundsException e) {
			return null;
		}
	}

	public RwfPredicateIterator iterator(OMMEntryPredicate filter)
	{
		return new RwfPredicateIterator(iterator(), filter);
	}

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer tb) throws OutOfBoundsException
    {
    	// The decoder fills this list from tb and returns the result.
    	return decoder.decodeElementList(this, tb);
    }

}
