/*
 * Holds a request's attrib info as a fixed value for lookups. The constructor copies the model
 * type, service id, name, name type, filter, id, attrib type and flags, and keeps the attrib's
 * bytes unless the attrib type is 128. equals and hashCode compare those fields, reading name type
 * 0 as 1, and leave out the service name and versions. setFilter, setId, setName, setNameType,
 * initFrom and clear throw UnsupportedOperationException. setServiceName changes state only under
 * its flag conditions.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMDataInt;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.RsslKeyInt;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

public class RSSLKey extends RsslKeyInt
{
	short _mmt;
	int _serviceId;
	String _name;
	short _nameType;
	int _filter;
	int _id;
	short _attribType;
	byte [] _attribBuffer;
	OMMData _attrib;
	int _flags;
	String _serviceName;
	byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
	byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

	RSSLKey(short mmt, String serviceName, OMMAttribInfoInt attribInfo)
	{
		_flags = attribInfo.getFlags();
		_mmt = mmt;
		_serviceId = attribInfo.getServiceId();
		_name = attribInfo.getName();
		_nameType = attribInfo.getNameType();
		_filter = attribInfo.getFilter();
		_id = attribInfo.getId();
		_attribType = attribInfo.getAttribType();
		_serviceName = serviceName;
		if (_attribType != 128)
			normalizeAttrib(attribInfo);
		
		// drop flag 0x40; mark the service name flag when a name is given
		if (has(64))
		{		
			// XOR clears the bit here because has(64) has just confirmed it is set.
			_flags ^= 0x40;
		// This check sits inside the 0x40 block, so bit 1 is set from a service name only when
		// 0x40 was present.
		if (serviceName != null)
			_flags |= 1;
	}
	}
	
	public short getMessageModelType()
	{
		return _mmt;
	}
	
	/**
	 * Adds the fixed sizes 1+1+4+2+2+4+4 = 18 to the name's character count and the attrib byte
	 * count. A 3-character name with no attrib gives 21.
	 */
	public int getEncodedLength()
	{
		return 1 + 1 + 4 + 2 + ( _name != null ? _name.length() : 0 ) + 2 + 4 + 4 + ( _attribBuffer != null ? _attribBuffer.length : 0 );
	}
	
	/**
	 * Uses the same fields as equals, with name type 0 counted as 1, so equal keys hash alike. A
	 * null name throws NullPointerException here.
	 */
	public int hashCode()
	{
		int hc = _mmt + _serviceId + _name.hashCode() + _filter + _id + _attribType + (_nameType == 0 ? 1 : _nameType);

		if (_attribBuffer != null)
			hc += ByteRoutines.hashCode(_attribBuffer, 0);

		return hc;
	}	
	
	/**
	 * Compares against message attrib info without looking at the service id, name or service
	 * name. A key without stored bytes matches only attrib type 128.
	 */
	public boolean equalsAttribInfo(short mmt, OMMAttribInfo attribInfo)
	{
		boolean eq = true;
		
		eq &= _mmt == mmt;
		eq &= attribInfo.getFilter() == _filter;
		eq &= attribInfo.getId() == _id;
		eq &= attribInfo.getAttribType() == _attribType;	
		eq &= (_nameType == 0 ? 1 : _nameType) == (attribInfo.getNameType() == 0 ? 1 : attribInfo.getNameType());
		
		if (_attribBuffer == null)
			eq &= attribInfo.getAttribType() == 128;
		else
			eq = eq && ByteRoutines.equals(_attribBuffer, 0, attribInfo.getAttrib().getBytes());
		
		return eq;
	}
	
	/**
	 * A null argument throws NullPointerException at getClass. Because classes are compared
	 * exactly, a subclass instance never equals this one.
	 */
	public boolean equals(Object otherKey)
	{

		if (otherKey.getClass() != getClass())
		{
			return false;
		}		
		
		boolean eq = true;

		RSSLKey key = (RSSLKey)otherKey;
		
		eq &= key._mmt == _mmt;
		eq &= key._serviceId == _serviceId;
		eq = eq && key._name.equals(_name);
		eq &= key._filter == _filter;
		eq &= key._id == _id;
		eq &= key._attribType == _attribType;
		eq &= (_nameType == 0 ? 1 : _nameType) == (key._nameType == 0 ? 1 : key._nameType);
		
		if (_attribBuffer == null)
			eq &= key._attribBuffer == null;
		else
			eq = eq && ByteRoutines.equals(_attribBuffer, 0, key._attribBuffer);
		
		return eq;
	}	
	
	/**
	 * Keeps the raw bytes for hashing and comparison, and asks the attrib's own pool for a data
	 * object built from that same array.
	 */
	private void normalizeAttrib(OMMAttribInfo attribInfo)
	{
		OMMData attrib = attribInfo.getAttrib();
		_attribBuffer = attrib.getBytes();
		_attrib = ((OMMDataInt)attrib).getPool().acquireDataFor(attrib.getType(), _attribBuffer);
	}	

	public void clear()
	{
		throw new UnsupportedOperationException();
	}

	public OMMData getAttrib()
	{
		if (_attribType == 128)
			return null;
		return _attrib;
	}

	/**
	 * Clones the stored bytes before acquiring from the caller's pool, so the returned data does
	 * not hold _attribBuffer itself.
	 */
	public OMMData getAttribCopy(OMMPool pool)
	{
		if (_attribType == 128)
			return null;
		else
		{
			byte [] data = ByteRoutines.clone(_attribBuffer, _attribBuffer.length);
			return pool.acquireDataFor(_attribType, data);
		}
	}
	
	public short getAttribType()
	{
		return _attribType;
	}

	public int getFilter()
	{
		return _filter;
	}

	public int getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public short getNameType()
	{
		return _nameType;
	}

	public String getServiceName()
	{
		return _serviceName;
	}

	public short getType()
	{
		return 271;
	}

	public boolean has(int flag)
	{
		return RwfUtil.isFlagSet(_flags, flag);
	}

	public void initFrom(OMMAttribInfo attribInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void setFilter(int filter)
	{
		throw new UnsupportedOperationException();
	}

	public void setId(int id)
	{
		throw new UnsupportedOperationException();
	}

	public void setName(String name)
	{
		throw new UnsupportedOperationException();
	}

	public void setNameType(short nameType)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Allowed only while bit 1 is set and no name is stored. With a nonzero service id the name is
	 * accepted; otherwise only null is accepted, and it clears bit 1.
	 */
	public void setServiceName(String name)
	{
		if (!has(1) || _serviceName != null)
    		throw new UnsupportedOperationException();
    	if (_serviceId != 0) //a service id is set, so the service name may be assigned
    		_serviceName = name;
    	else
    	{
    		// The 0x7ffffffe mask clears bit 31 as well as bit 1.
    		if (name == null)  
    			_flags &= 0x7ffffffe; //clear the service name flag
    		else
    			throw new UnsupportedOperationException();
    	}		
	}

	public int getFlags()
	{
		return _flags;
	}

	public int getServiceId()
	{
		return _serviceId;
	}

	/**
	 * No pool backs this key: getPool returns null and setPool throws OMMException for any pool.
	 */
	public OMMPool getPool()
	{
		return null;
	}

	public void setPool(OMMPoolInt pool)
	{
		throw new OMMException(OMMKeys.POOLING_NOT_SUPPORTED.format());
	}

	public byte getMajorVersion()
    {
    	return _majorVersion;
    }

	public byte getMinorVersion()
    {
    	return _minorVersion;
    }

	/**
	 * Overwrites both versions, which start at the RfaConstants defaults. Neither takes part in
	 * equals or hashCode.
	 */
	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion)
    {
	    _majorVersion = majorVersion;
	    _minorVersion = minorVersion;
    }
}
