/*
 * Holds a decoded map whose header fields and buffers are filled in by RwfDecoder.decodeMap,
 * reached through decodeTypedBuffer2MyFormat. Data definitions stay encoded in
 * _dataDefinitionsBuffer until first requested. They are then decoded once into the element-list
 * or field-list database chosen by the value data type, and cached until clear releases them to
 * the pool. One iterator object is kept per map and reactivated on each call. clear deactivates it
 * and resets every field, so the same map can be filled again.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataDefs;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Iterator;

class RwfMap extends RwfDataFormatImpl implements OMMMap 
{
	int _flags;
	short _keyDataType;
	short _valueDataType;
	short _keyFieldId;
	RwfTypedBuffer _dataDefinitionsBuffer;
	RwfTypedBuffer _summaryDataBuffer;
	int _totalCountHint;
	int _count;
	RwfTypedBuffer _entriesBuffer = new RwfTypedBuffer();
	RwfDataDefDb _elementListDefs;
	RwfDataDefDb _fieldListDefs;
	RwfMapIterator _iterator;
	
	public RwfMap(OMMPoolInt pool)
	{
		super(pool);
	}
	
	public OMMDataDefs getDataDefs() 
	{
		// Returns null when the flag is unset, when decoding the definitions fails, or when the
		// value data type is neither 133 nor 132.
		if (!has(OMMMap.HAS_DATA_DEFINITIONS))
			return null;
	
		if (_valueDataType == 133) 
		{
			// The cache is filled only on success, so a failed decode is tried again on the next
			// call.
			if (_elementListDefs == null) 
			{
				try 
				{
					_elementListDefs = _dataDefinitionsBuffer.decoder.decodeElementListDefinitionsDb(_dataDefinitionsBuffer);
				} 
				catch (OutOfBoundsException e) 
				{
					return null;
				}
			}
			return _elementListDefs;
		} 
		else if (_valueDataType == 132) 
		{
			if (_fieldListDefs == null) 
			{
				try 
				{
					_fieldListDefs = _dataDefinitionsBuffer.decoder.decodeFieldListDefinitionsDb(_dataDefinitionsBuffer);
				} 
				catch (OutOfBoundsException e) 
				{
					return null;
				}
			}
			return _fieldListDefs;
		}
		return null;
	}
	
	public int getFlags() 
	{
		return _flags;
	}

	public short getType() 
	{
		return 137;
	}
	
	public void clear()
	{
		_flags = 0;
		_keyDataType = 0;
		_valueDataType = 0;
		_keyFieldId = 0;
		// The definition and summary buffers are kept for reuse. Only the decoded databases are
		// released to the pool and forgotten.
		if (_dataDefinitionsBuffer != null)
			_dataDefinitionsBuffer.clear();
			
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
		
		if (_summaryDataBuffer != null)
			_summaryDataBuffer.clear();
			
		_totalCountHint = 0;
		_count = 0;
		_entriesBuffer.clear();
		// The iterator is deactivated, not dropped, so iterator() can reuse it.
		if (_iterator != null)
			_iterator.deactivate();
		super.clear();
	}

	public Iterator iterator()
	{
		if (_iterator == null) 
		{
			// Each later call reactivates this same object, so all iterations over one map share
			// one iterator object.
			_iterator =  new RwfMapIterator(this);
			return _iterator;
		}
		_iterator.activate();
		return _iterator;
	}

	public int getTotalCountHint() 
	{
		return _totalCountHint;
	}

	public int getCount() 
	{
		return _count;
	}

	public short getDataType() 
	{
		return _valueDataType;
	}

	public short getKeyFieldId() 
	{
		return _keyFieldId;
	}

	public short getKeyDataType() 
	{
		return _keyDataType;
	}

	public OMMData getSummaryData() 
	{
		if (!has(OMMMap.HAS_SUMMARY_DATA)) 
		{
			return null;
		}
		
		// Decoded anew on each call, and the result's parent is set to this map.
		RwfData d = (RwfData)_summaryDataBuffer.decode();
		if (d != null)
			d._parent = this;
		return d;
	}

	public RwfListDef getElementListDef(short elementListNum)
	{
		// With no definitions buffer, or an empty one, null is returned even for numbers above
		// 0x0F.
		if (_dataDefinitionsBuffer == null || _dataDefinitionsBuffer.length() == 0) 
		{
			return null;
		}
	
		// Numbers above 0x0F skip the local definitions and the value type check and go to the
		// global lookup.
		if (elementListNum > 0x0F) 
		{
			return getGlobalElementListDef(elementListNum);
		}	
		
		// Local definitions apply only when the value data type is 133, which the error message
		// names as OMMTypes.ELEMENT_LIST. Any other type throws OMMException.
		if (_valueDataType != 133) 
		{
			throw new OMMException(OMMKeys.INVALID_VALUE_DATA_TYPE.format("OMMTypes.ELEMENT_LIST", OMMTypes.toString(_valueDataType)));
		}
		
		try 
		{
			if (_elementListDefs == null)
				_elementListDefs = _dataDefinitionsBuffer.decoder.decodeElementListDefinitionsDb(_dataDefinitionsBuffer);
		} 
		catch (OutOfBoundsException e) 
		{
			return null;
		}
		
		// A number not defined locally falls through to the superclass lookup.
		RwfListDef myDef = _elementListDefs.get(elementListNum);
		if (myDef != null)
			return myDef;
		return super.getElementListDef(elementListNum);
	}

	public RwfListDef getFieldListDef(short fieldListNum)
	{
		if (_dataDefinitionsBuffer == null || _dataDefinitionsBuffer.length() == 0) 
		{
			return null;
		}
	
		if (fieldListNum > 0x0F) {
			return getGlobalFieldListDef(fieldListNum);
		}
	
		// Mirrors getElementListDef, using type 132 and the field-list database.
		if (_valueDataType != 132) {
			throw new OMMException(OMMKeys.INVALID_VALUE_DATA_TYPE.format("OMMTypes.FIELD_LIST", OMMTypes.toString(_valueDataType)));
		}
		
		try 
		{
			if (_fieldListDefs == null)
				_fieldListDefs = _dataDefinitionsBuffer.decoder.decodeFieldListDefinitionsDb(_dataDefinitionsBuffer);
		} 
		catch (OutOfBoundsException e) 
		{
			return null;
		}
		
		RwfListDef myDef = _fieldListDefs.get(fieldListNum);
		if (myDef != null)
			return myDef;
		return super.getFieldListDef(fieldListNum);
	}
	
	public boolean has(int bit) 
	{
		return RwfUtil.isFlagSet(_flags, bit);
	}

	public void encode(RwfEncoder encoder)
	{
		encoder.encodeDataFormat(this);
	}
	
	@Override
	public Iterator iterator(OMMEntryPredicate predicate) {
		// Wraps the map's single iterator, so this call also reactivates the object returned by
		// iterator().
		return new RwfPredicateIterator(iterator(), predicate);
	}

	@Override
	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
			RwfTypedBuffer tbuf) throws OutOfBoundsException {
		// The decoder fills this map from tbuf and returns the result.
		return decoder.decodeMap(this, tbuf);
	}
}
