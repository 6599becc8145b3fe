/*
 * Represents a decoded vector: flag bits, the entry data type, and raw buffers for data
 * definitions, summary data and entries, along with entry counts. Decoding into it is delegated to
 * RwfDecoder.decodeVector. The data definitions stay raw until getDataDefs, getElementListDef or
 * getFieldListDef decodes them once into a pooled cache, which clear releases. Iteration uses a
 * single RwfVectorIterator per vector, and each later iterator call rewinds it and hands it back,
 * so only one walk over the entries can be in progress at a time.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataDefs;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.omm.OMMVector;

import java.util.Iterator;

/*package*/ class RwfVector extends RwfDataFormatImpl implements OMMVector
{
    int                         _flags;
    short                       _dataType;
    RwfTypedBuffer              _dataDefinitions;
    RwfTypedBuffer              _summaryDataBuffer;
    int                         _totalCountHint;
    int                         _count;
    RwfTypedBuffer              _entries = new RwfTypedBuffer();
    RwfDataDefDb                _elementListDefs;
    RwfDataDefDb                _fieldListDefs;
    /**
     * Created on the first iterator call and reused after that; clear deactivates it rather than
     * dropping it.
     */
    RwfVectorIterator           _iterator;

    public RwfVector(OMMPoolInt pool)
    {
        super( pool );
        _dataDefinitions = new RwfTypedBuffer();
        _summaryDataBuffer = new RwfTypedBuffer();
    }

    public short getType()
    {
        return 136;
    }

    public void clear()
    {
        _flags = 0;
        _dataType = 0;

        // The cached definition databases came from the pool, so they are released and set to
        // null, and the next lookup decodes again from _dataDefinitions.
        if (_elementListDefs != null)
        {
            _pool.release(_elementListDefs);
            _elementListDefs = null;
        }

        if (_fieldListDefs != null)
        {
            _pool.release(_fieldListDefs);
            _fieldListDefs = null;
        }

        _dataDefinitions.clear();
        _summaryDataBuffer.clear();
        _entries.clear();
        _totalCountHint = 0;
        _count = 0;

        if (_iterator != null)
            _iterator.deactivate();

        super.clear();
    }

    public OMMDataDefs getDataDefs()
    {
        // flag 1: data definitions present
        if (!has(OMMVector.HAS_DATA_DEFINITIONS))
            return null;

        // 133 = element list, 132 = field list
        if (_dataType == 133)
        {
            try
            {
                // Decodes only once. A decode failure returns null and leaves the cache empty, so
                // the next call tries again.
                if (_elementListDefs == null)
                    _elementListDefs = _dataDefinitions.decoder.decodeElementListDefinitionsDb(_dataDefinitions);
            }
            catch (OutOfBoundsException x)
            {
                return null;
            }
            return _elementListDefs;
        }
        else if (_dataType == 132)
        {
            try
            {
                if (_fieldListDefs == null)
                    _fieldListDefs = _dataDefinitions.decoder.decodeFieldListDefinitionsDb(_dataDefinitions);
            }
            catch (OutOfBoundsException x)
            {
                return null;
            }
            return _fieldListDefs;
        }
        else
            return null;
    }

    public Iterator iterator()
    {
        // Later calls return the same iterator after activate rewinds it to the first entry, so an
        // earlier caller loses its position.
        if (_iterator == null)
        {
            _iterator = new RwfVectorIterator(this);
            return _iterator;
        }
        else
        {
            _iterator.activate();
            return _iterator;
        }
    }

    public int getCount()
    {
        return _count;
    }

    public short getDataType()
    {
        return _dataType;
    }

    public OMMData getSummaryData()
    {
        // flag 2: summary data present
        if (!has(OMMVector.HAS_SUMMARY_DATA))
            return null;

        // Decoded afresh on each call, and the result is linked to this vector through _parent.
        RwfData item = (RwfData) _summaryDataBuffer.decode();
        if (item != null)
            item._parent = this;
        return item;
    }

    public int getTotalCountHint()
    {
        return _totalCountHint;
    }

    public void encode(RwfEncoder encoder)
    {
        encoder.encodeDataFormat(this);
    }

    public RwfListDef getElementListDef(short dictionaryId)
    {
        if (_dataDefinitions == null || _dataDefinitions.length() == 0)
            return null;

        // ids above 15 refer to global definitions
        if (dictionaryId > 15 )
            return getGlobalElementListDef(dictionaryId);

        // Local ids must match the vector's entry type, so asking for element list definitions on
        // a field-list vector throws.
        if (_dataType != 133)
            throw new OMMException(OMMKeys.DIFFERENT_DATA_TYPE_EXPECTED.format("OMMTypes.ELEMENT_LIST", OMMTypes.toString(_dataType)));

        try
        {
            if (_elementListDefs == null)
                _elementListDefs = _dataDefinitions.decoder.decodeElementListDefinitionsDb(_dataDefinitions);
        }
        catch (OutOfBoundsException x)
        {
            return null;
        }
        // An id missing from the vector's own definitions, for example 3 when only 0 is defined,
        // falls back to the superclass lookup.
        RwfListDef def = _elementListDefs.get(dictionaryId);
        if (def != null)
            return def;

        return super.getElementListDef(dictionaryId);
    }

    public RwfListDef getFieldListDef(short dictionaryId)
    {
        if (_dataDefinitions == null || _dataDefinitions.length() == 0)
            return null;

        // ids above 15 refer to global definitions
        if (dictionaryId > 15 )
            return getGlobalFieldListDef(dictionaryId);

        // Works the same way as getElementListDef, for field lists. Empty definitions give null,
        // ids above 15 go to the global lookup, and a vector that is not a field list throws. The
        // local cache is tried before the superclass.
        if (_dataType != 132)
            throw new OMMException(OMMKeys.DIFFERENT_DATA_TYPE_EXPECTED.format("OMMTypes.FIELD_LIST", OMMTypes.toString(_dataType)));

        try
        {
            if (_fieldListDefs == null)
                _fieldListDefs = _dataDefinitions.decoder.decodeFieldListDefinitionsDb(_dataDefinitions);
        }
        catch (OutOfBoundsException x)
        {
            return null;
        }

        RwfListDef def = _fieldListDefs.get(dictionaryId);
        if (def != null)
            return def;

        return super.getFieldListDef(dictionaryId);
    }

    public int getFlags()
    {
        return _flags;
    }

    public boolean has(int flagBitValue)
    {
        return RwfUtil.isFlagSet(_flags, flagBitValue);
    }

    public Iterator iterator(OMMEntryPredicate predicate)
    {
        // Wraps the shared iterator, so this call also rewinds any walk started with iterator().
        return new RwfPredicateIterator(iterator(), predicate);
    }

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer buffer) throws OutOfBoundsException
    {
        return decoder.decodeVector(this, buffer);
    }
}
