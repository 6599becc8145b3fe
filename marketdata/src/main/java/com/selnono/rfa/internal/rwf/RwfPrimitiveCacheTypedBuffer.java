/*
 * Decodes one typed field value into a cached data object chosen by its wire type code, so
 * repeated decodes of the same kind reuse one pooled object instead of acquiring a new one each
 * time. Each slot field is acquired from _pool the first time its type arrives and kept
 * afterwards, and several codes share one slot; for instance 1, 64, 66 and 68 all use _int32.
 * _currentRwfData points at the slot used by the latest decode. decode releases its buffers when
 * the next type differs from it, and clear releases them outright. Types with no slot go to the
 * decoder's generic path.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.InvalidDataException;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMException;

/**
 * Auxillary class for fields, elements, etc. that have direct encodings for
 * primitive values.
 */
public class RwfPrimitiveCacheTypedBuffer extends RwfTypedBuffer
{
	/**
	 * Pool that every slot below is acquired from, each on first use; this class never hands a
	 * slot back to it and only releases the slot's buffers.
	 */
	OMMPoolInt _pool;
	RwfReal64 _real32;
	RwfReal64 _real64;
	RwfEnum _enum;
	RwfDataBuffer _buffer;
	RwfDataBuffer _utf8;
	RwfDataBuffer _ascii;
	RwfDataBuffer _rmtes;
	RwfTime _time;
	RwfDate _date;
	RwfDateTime _dateTime;
	RwfUInt64 _uint32;
	RwfUInt64 _uint64;
	RwfInt64 _int32;
	RwfInt64 _int64;
	RwfFloat _float;
	RwfDouble _double;

	// Decodable objects that cannot have direct encodings
	RwfArray _array;

	/**
	 * Data object acquired for the type being decoded, released when the
	 * type changes or the buffer is cleared.
	 */
	RwfData _currentRwfData;
	/**
	 * Type code of the latest decode; it is stored before any branching, so it is set even when
	 * decoding throws.
	 */
	int _currentType;

	RwfPrimitiveCacheTypedBuffer(OMMPoolInt pool)
	{
		super();
		_pool = pool;
	}

	@Override
	public RwfPoolableInt decode()
	{
		_currentType = type;
		// Release the previous data object when the type changes
		if (_currentRwfData != null && _currentRwfData.getType() != type)
		{
			_currentRwfData.releaseBuffers();
			// Nulling the reference keeps a later clear from releasing the same object a second
			// time.
			_currentRwfData = null;
		}

		try
		{
			switch (type)
			{
				case 1:
				case 64:
				case 66:
				case 68:
					{
						if (_int32 == null)
						{
							// Acquired only on first use; later decodes of this slot reuse _int32
							// and make it current again.
							_int32 = (RwfInt64) _pool.acquire((short) 1);
							_currentRwfData = _int32; 
						}
						_currentRwfData = _int32;
						return decoder.decodeInt32(_int32, this);
					}
				case 2:
				case 65:
				case 67:
				case 69:
					{
						if (_uint32 == null)
						{
							_uint32 = (RwfUInt64) _pool.acquire((short) 2);
							_currentRwfData = _uint32;
						}
						_currentRwfData = _uint32;
						return decoder.decodeUInt32(_uint32, this);
					}
				case 3:
				case 70:
					 {
						if (_int64 == null)
						{
							_int64 = (RwfInt64) _pool.acquire((short) 3);
							_currentRwfData = _int64;
						}
						_currentRwfData = _int64;
						 return decoder.decodeInt64(_int64, this);
					}
				case 4:
				case 71:
					{
						if (_uint64 == null)
						{
							_uint64 = (RwfUInt64) _pool.acquire((short) 4);
							_currentRwfData = _uint64;
						}
						_currentRwfData = _uint64;
						return decoder.decodeUInt64(_uint64, this);
					}
				case 5:
				case 72:
					{
						if (_float == null)
						{
							_float = (RwfFloat) _pool.acquire((short) 5);
							_currentRwfData = _float;
						}
						_currentRwfData = _float;
						return decoder.decodeFloat(_float, this);
					}
				case 6:
				case 73:
					{
						if (_double == null)
						{
							_double = (RwfDouble) _pool.acquire((short) 6);
							_currentRwfData = _double; 
						}
						_currentRwfData = _double;
						return decoder.decodeDouble(_double, this);
					}
				case 7:
				case 74:
					{
						if (_real32 == null)
						{
							_real32 = (RwfReal64) _pool.acquire((short) 7);
							_currentRwfData = _real32; 
						}
						_currentRwfData = _real32;
						return decoder.decodeReal32(_real32, this);
					}
				case 8:
				case 75:
					{
						if (_real64 == null)
						{
							_real64 = (RwfReal64) _pool.acquire((short) 8);
							_currentRwfData = _real64;
						}
						_currentRwfData = _real64;
						return decoder.decodeReal64(_real64, this);
					}
				case 9:
				case 76:
					{
						// Date, time, date-time and array slots are cleared before reuse, so no
						// part of the previous value carries into this decode; numeric, enum and
						// buffer slots go to the decoder without clearing.
						if (_date == null)
						{
							_date = (RwfDate) _pool.acquire((short) 9);
							_currentRwfData = _date; 
						}	
						else
							_date.clear();

						_currentRwfData = _date;
						return decoder.decodeDate(_date, this);
					}
				case 10:
				case 77:
				case 78:
				case 83:
				case 84:
					{
						if (_time == null)
						{
							_time = (RwfTime) _pool.acquire((short) 10);
							_currentRwfData = _time; 
						}
						else
							_time.clear();

						_currentRwfData = _time;
						return decoder.decodeTime(_time, this);
					}
				case 11:
				case 79:
				case 80:
				case 81:
				case 82:
					{
						if (_dateTime == null)
						{
							_dateTime = (RwfDateTime) _pool.acquire((short) 11);
							_currentRwfData = _dateTime; 
						}	
						else
							_dateTime.clear();
						_currentRwfData = _dateTime;
						return decoder.decodeDateTime(_dateTime, this);
					}
				case 14:
					{
						if (_enum == null)
						{
							_enum = (RwfEnum) _pool.acquire((short) 14);
							_currentRwfData = _enum; 
						}
						_currentRwfData = _enum;
						return decoder.decodeEnum(_enum, this);
					}
				case 15:
					{
						if (_array == null)
						{
							_array = (RwfArray) _pool.acquire((short) 15);
							_currentRwfData = _array; 
						}
						else
							// so fields are not lying around hanging on to resources.
							_array.clear();

						_currentRwfData = _array;
						return decoder.decodeArray(_array, this);
					}
				case 16:
					{
						if (_buffer == null)
						{
							// The acquire code here is the switch value itself, 16, matching the
							// case label just as the explicit constants above do; 17, 18 and 19
							// take the same form.
							_buffer = (RwfDataBuffer) _pool.acquire(type);
							_currentRwfData = _buffer;
						}
						_currentRwfData = _buffer;
						return decoder.decodeBuffer(_buffer, this);
					}
				case 17:
					{
						if (_ascii == null)
						{
							_ascii = (RwfDataBuffer) _pool.acquire(type);
							_currentRwfData = _ascii; 
						}
						_currentRwfData = _ascii;
						return decoder.decodeBuffer(_ascii, this);
					}
				case 18:
					// UTF-8 and RMTES values keep slots apart from plain and ASCII buffers even
					// though all four go through decodeBuffer, so each buffer kind keeps its own
					// pooled object.
					if (_utf8 == null)
					{
						_utf8 = (RwfDataBuffer) _pool.acquire(type);
						_currentRwfData = _utf8; 
					}
					_currentRwfData = _utf8;
					return decoder.decodeBuffer(_utf8, this);
				case 19:
					if (_rmtes == null)
					{
						_rmtes = (RwfDataBuffer) _pool.acquire(type);
						_currentRwfData = _rmtes; 
					}
					_currentRwfData = _rmtes;
					return decoder.decodeBuffer(_rmtes, this);

				default:
			}
			// Reached for any type code without a slot; the generic decoder gets only this buffer
			// and no cached object.
			return decoder.decode(this);
		}
		catch (InvalidDataException e)
		{
			// Both failure kinds end decoding on this buffer first, then surface as OMMException
			// carrying the cause.
			endDecode();
			throw new OMMException(e);
		}
		catch (OutOfBoundsException e)
		{
			endDecode();
			throw new OMMException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selnono.rfa.internal.rwf.RwfTypedBuffer#clear()
	 */
	@Override
	public void clear() 
	{
		//for me I release the buffer
		if (_currentRwfData != null)
			_currentRwfData.releaseBuffers();
		
		// Reset even when nothing was current; the slot fields keep their objects, so the next
		// decode reuses them rather than acquiring new ones.
		_currentRwfData = null;
		super.clear();
	}

}
