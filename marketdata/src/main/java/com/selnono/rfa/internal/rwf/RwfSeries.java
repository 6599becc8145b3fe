/*
 * Holds one decoded series: its flags, entry data type, entry count, total count hint, and typed
 * buffers for data definitions, summary data and encoded entries, which the decoder fills through
 * decodeTypedBuffer2MyFormat. The definitions databases are decoded from the definitions buffer
 * only on first use and are then cached until clear releases them to the pool. iterator hands out
 * one RwfSeriesIterator per series and re-activates it on later calls, so every caller shares one
 * position. clear resets every field so a pooled instance can be filled again.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataDefs;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Iterator;

class RwfSeries extends RwfDataFormatImpl implements OMMSeries
{
    /**
     * Bit mask tested through has; HAS_DATA_DEFINITIONS and HAS_SUMMARY_DATA gate getDataDefs and
     * getSummaryData.
     */
    int _flags;
    /**
     * OMMTypes value of every entry payload; the iterator stamps it onto each entry, and it
     * decides whether definitions decode as element-list or field-list definitions.
     */
    short _dataType;

    RwfTypedBuffer _dataDefinitionsBuffer;
    RwfTypedBuffer _summaryDataBuffer;

    int _totalCountHint;

    //The _entriesBuffer holds the encoded entries of the series.  The
    //series-specific entry headers are decoded separately when performing
    //iteration.

    RwfTypedBuffer _entriesBuffer = new RwfTypedBuffer();

    //It makes no sense to store this information in the private data
    //as it is intrinsic to the series itself
    int _count;

    //Optimization to prevent us from having to allocate a bunch of objects if
    //the series has been populated before.

    RwfDataDefDb _elementListDefs;
    RwfDataDefDb _fieldListDefs;
    /**
     * Created by the first iterator call and kept across clear so later calls can reuse it.
     */
    RwfSeriesIterator _iterator;

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer buffer)
    throws OutOfBoundsException
    {
        // The decoder reads the buffer and writes the results into this object's fields.
        return decoder.decodeSeries(this, buffer);
    }

    public short getType()
    {
        return OMMTypes.SERIES;
    }

    public RwfSeries(OMMPoolInt pool)
    {
		super(pool);
    }

    public void clear()
    {
        _flags = 0;
        _dataType        = 0;

        // Each cached database is released to the pool before the reference is dropped, so the
        // next lookup decodes a fresh one.
        if(_elementListDefs != null)
    	{
            _pool.release(_elementListDefs);
            _elementListDefs = null;
	}

        if(_fieldListDefs != null)
    	{
    	    _pool.release(_fieldListDefs);
    	    _fieldListDefs = null;
    	}

        if(_summaryDataBuffer != null)
		_summaryDataBuffer.clear();

        if(_dataDefinitionsBuffer != null)
		_dataDefinitionsBuffer.clear();

        if(_entriesBuffer != null)
		_entriesBuffer.clear();

        _totalCountHint = 0;
        _count         = 0;

        // The iterator is deactivated, not discarded; the next iterator call brings it back
        // through activate.
        if(_iterator != null)
		_iterator.deactivate();

        // The superclass state is reset after this class's own fields.
        super.clear();
    }


    public int getFlags()
    {
        return _flags;
    }

    public OMMDataDefs getDataDefs()
    {
        // 1: data definitions present
        if (!has(OMMSeries.HAS_DATA_DEFINITIONS))
            return null;

        // Only element-list and field-list series yield definitions; any other data type returns
        // null even when the flag is set.
        if (_dataType == OMMTypes.ELEMENT_LIST)
        {
            try
            {
                // Decoded once, then returned from the cache until clear.
                if (null == _elementListDefs)
                {
                    _elementListDefs = _dataDefinitionsBuffer.decoder.decodeElementListDefinitionsDb(_dataDefinitionsBuffer);
                }
            }
            catch (OutOfBoundsException ex)
            {
                // A malformed definitions buffer gives null instead of an exception, and nothing
                // is cached, so the next call tries to decode again.
                return null;
            }

            return _elementListDefs;
        }

        if (_dataType == OMMTypes.FIELD_LIST)
        {
            try
            {
                if (null == _fieldListDefs)
                {
                    _fieldListDefs = _dataDefinitionsBuffer.decoder.decodeFieldListDefinitionsDb(_dataDefinitionsBuffer);
                }
            }
            catch (OutOfBoundsException ex)
            {
                return null;
            }

            return _fieldListDefs;
        }

        return null;
    }

    public RwfListDef getElementListDef(short defId)
    {
        RwfDataDefDb defDb;
        RwfListDef listDef;

        // With no definitions buffer, or an empty one, every id returns null, including ids that
        // would otherwise go to the global lookup.
        if (_dataDefinitionsBuffer == null)
            return null;

        if (_dataDefinitionsBuffer.length() == 0)
            return null;

        // ids above 15 refer to global definitions
        if (defId > 15)
            return getGlobalElementListDef(defId);

        // Local ids 0 to 15 need an element-list series; any other data type throws OMMException.
        if (_dataType != OMMTypes.ELEMENT_LIST)
            throw(new OMMException(OMMKeys.DIFFERENT_DATA_TYPE_EXPECTED.format(
                "OMMTypes.ELEMENT_LIST", OMMTypes.toString(_dataType))));

        try
        {
            if (_elementListDefs == null)
            {
                _elementListDefs = _dataDefinitionsBuffer.decoder.decodeElementListDefinitionsDb(_dataDefinitionsBuffer);
            }
        }
        catch (OutOfBoundsException ex)
        {
            return null;
        }

        defDb = _elementListDefs;

        // An id missing from the local database falls back to the superclass lookup.
        listDef = defDb.get(defId);

        if (listDef != null)
            return listDef;
        else
            return super.getElementListDef(defId);
    }

    public RwfListDef getFieldListDef(short defId)
    {
        RwfDataDefDb defDb;
        RwfListDef listDef;

        if (_dataDefinitionsBuffer == null)
            return null;

        if (_dataDefinitionsBuffer.length() == 0)
            return null;

        // ids above 15 refer to global definitions
        if (defId > 15)
            return getGlobalFieldListDef(defId);

        // Local ids need a field-list series; any other data type throws OMMException.
        if (_dataType != OMMTypes.FIELD_LIST)
            throw(new OMMException(OMMKeys.INVALID_VALUE_DATA_TYPE.format(
                "OMMTypes.FIELD_LIST", OMMTypes.toString(_dataType))));

        try
        {
            // Shares its cache with getDataDefs, so either call decodes the field-list definitions
            // only once.
            if (_fieldListDefs == null)
            {
                _fieldListDefs = _dataDefinitionsBuffer.decoder.decodeFieldListDefinitionsDb(_dataDefinitionsBuffer);
            }
        }
        catch (OutOfBoundsException ex)
        {
            return null;
        }

        defDb = _fieldListDefs;

        listDef = defDb.get(defId);

        if (listDef != null)
            return listDef;
        else
            return super.getFieldListDef(defId);
    }

    public Iterator iterator()
    {
        // Later calls rewind and return the same object, so an iteration already in progress on
        // this series restarts too.
        if( _iterator == null )
        {
            _iterator = new RwfSeriesIterator(this);
            return _iterator;
        }

        _iterator.activate();
        return _iterator;
    }

    public Iterator iterator(OMMEntryPredicate pred)
    {
        // The predicate wraps the shared iterator, so building one also rewinds any other
        // iteration over this series.
        return new RwfPredicateIterator(this.iterator(), pred);
    }

    public OMMData getSummaryData()
    {
        // 2: summary data present
        if (!has(OMMSeries.HAS_SUMMARY_DATA))
            return null;

        // The summary buffer is decoded on each call, and the result is parented to this series.
        RwfData data = (RwfData)_summaryDataBuffer.decode();

        if (data != null)
        	data._parent = this;

        return data;
    }

    public int getCount()
    {
        return _count;
    }

    public short getDataType()
    {
        return _dataType;
    }

    public int getTotalCountHint()
    {
        return _totalCountHint;
    }

    public void encode(RwfEncoder encoder)
    {
        encoder.encodeDataFormat(this);
    }

    /**
     * Tests bits present in property <strong>_flags</strong>.
     *
     * @param flags The mask to be tested.
     * @return <strong>true</strong> if specified bits are present in property
     *         _flags property. <strong>false</strong> otherwise.
     */
    public boolean has(int flags)
    {
        return RwfUtil.isFlagSet(_flags, flags);
    }
}
