/*
 * Wraps an OMMData's type and bytes for use as a hash key. Two instances are equal only when both
 * type and byte content match, and the hash adds the type to a hash of the bytes.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.omm.OMMData;

class TypedDataCache
{
    short _type;
    byte[] _data;

    TypedDataCache(OMMData o) 
	{
		_type = o.getType();
		_data = o.getBytes();
    }
    
    public int hashCode() 
	{
		return _type + ByteRoutines.hashCode(_data, 0);
    }
    
    public boolean equals(Object o) 
	{
        if (o.getClass() != this.getClass()) {
			return false;
		}

        if (this._type != ((TypedDataCache)o)._type) {
			return false;
		}

		return ByteRoutines.equals(this._data, 0, ((TypedDataCache)o)._data);
    }
}
