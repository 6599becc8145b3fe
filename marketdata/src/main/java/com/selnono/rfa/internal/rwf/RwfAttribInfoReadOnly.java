package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

/**
 * Attrib info decoded from a received message. The public setters (except setServiceName) and
 * clear() throw, like RwfStateReadOnly; the library changes it through the internal calls
 * below (service info found for the wire service id, overridden names) and resets it with
 * privateClear(). The name and the attrib stay encoded until they are read.
 * <p>
 * _flags holds the OMMAttribInfo flags. The decoder stores the wire flags, whose bit 1 marks
 * the service (its id on the wire, its name once the connection maps the id).
 */
public class RwfAttribInfoReadOnly implements OMMAttribInfoInt
{
    int _flags;
    int _serviceId;
    String _serviceName;
    RwfTypedBuffer _nameBuffer;
    String _nameStr;
    short _nameType;
    int _filter;
    int _id;
    RwfTypedBuffer _attribBuffer;
    boolean _bAllowServiceIDZero;
    OMMPoolInt _pool;
    byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    public RwfAttribInfoReadOnly(OMMPoolInt pool)
    {
        _pool = pool;
        _nameBuffer = new RwfTypedBuffer();
        _attribBuffer = new RwfTypedBuffer();
    }

    public boolean has(int flags)
    {
        return RwfUtil.isFlagSet(_flags, flags);
    }

    public int getFlags()
    {
        return _flags;
    }

    public String getServiceName()
    {
        return _serviceName;
    }

    public int getServiceID()
    {
        return _serviceId;
    }

    public int getServiceId()
    {
        return _serviceId;
    }

    public String getName()
    {
        // decoded lazily through the decoder (any reader type) and kept until cleared
        if (_nameStr == null && _nameBuffer.length > 0)
            _nameStr = _nameBuffer.getString();
        return _nameStr;
    }

    public short getNameType()
    {
        return _nameType;
    }

    public int getFilter()
    {
        return _filter;
    }

    public int getId()
    {
        return _id;
    }

    public OMMData getAttrib()
    {
        if (_attribBuffer.getType() == 128)
            return null;
        return (OMMData) _attribBuffer.decode();
    }

    public short getAttribType()
    {
        return _attribBuffer.getType();
    }

    public OMMData getAttribCopy(OMMPool pool)
    {
        OMMData attrib = getAttrib();
        if (attrib == null)
            return null;
        return pool.acquireCopy(attrib);
    }

    /**
     * Flags and service id (2 + 2), name with its length and type, filter and id (4 + 4), and the
     * attrib with its type and length.
     */
    public int getEncodedLength()
    {
        String name = getName();
        int length = 12 + (name == null ? 0 : name.length() + 2);
        if (_attribBuffer.getType() != 128)
            length += 3 + _attribBuffer.length;
        return length;
    }

    public void setServiceName(String serviceName)
    {
        _serviceName = serviceName;
        if (serviceName != null)
            _flags |= 1;
        else
            _flags &= ~1;
    }

    public void setServiceID(int serviceId)
    {
        throw new UnsupportedOperationException("RwfAttribInfoReadOnly setServiceID(int id) is not yet impl'd");
    }

    public void setServiceNameWithId(String serviceName, int serviceId)
    {
        throw new UnsupportedOperationException("RwfAttribInfoReadOnly setServiceNameWithId(...) is not yet impl'd");
    }

    public void setName(String name)
    {
        throw new UnsupportedOperationException();
    }

    public void setNameType(short nameType)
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

    public void initFrom(OMMAttribInfo attribInfo)
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        // privateClear() is the reset path for this type.
        throw new UnsupportedOperationException();
    }

    void privateClear()
    {
        _flags = 0;
        _serviceId = 0;
        _serviceName = null;
        _nameBuffer.clear();
        _nameStr = null;
        _nameType = 0;
        _filter = 0;
        _id = 0;
        _attribBuffer.clear();
        _bAllowServiceIDZero = false;
        _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }

    /**
     * Copies every member of another attrib info, whatever its kind; the attrib is copied into
     * this one's pool.
     */
    void privateInitFrom(OMMAttribInfoInt attribInfo)
    {
        privateClear();
        _flags = attribInfo.getFlags();
        _serviceId = attribInfo.getServiceId();
        _serviceName = attribInfo.getServiceName();
        _nameStr = attribInfo.getName();
        _nameType = attribInfo.getNameType();
        _filter = attribInfo.getFilter();
        _id = attribInfo.getId();
        _bAllowServiceIDZero = attribInfo.bAllowServiceIDZero();
        _majorVersion = attribInfo.getMajorVersion();
        _minorVersion = attribInfo.getMinorVersion();
        if (attribInfo.has(OMMAttribInfo.HAS_ATTRIB) && attribInfo.getAttrib() != null)
        {
            RwfData attrib = (RwfData) attribInfo.getAttribCopy(_pool);
            _attribBuffer.set(attrib.getBuffer());
            _attribBuffer.setData(attrib);
            _attribBuffer.bNeedsDecoding = false;
        }
    }

    public void addFlag(int flag)
    {
        _flags |= flag;
    }

    public boolean bAllowServiceIDZero()
    {
        return _bAllowServiceIDZero;
    }

    /** Marks service id 0 as a real service id. */
    public void addZeroServiceId()
    {
        _serviceId = 0;
        _flags |= 0x40;
        _bAllowServiceIDZero = true;
    }

    public void internalSetServiceID(int serviceId)
    {
        _serviceId = serviceId;
        _flags |= 0x40;
    }

    /** Sets the service id and the name the connection knows it by (null if it knows none). */
    public void internalSetServiceInfo(String serviceName, int serviceId)
    {
        internalSetServiceID(serviceId);
        setServiceName(serviceName);
    }

    public void unsetServiceName()
    {
        _serviceName = null;
        _flags &= ~1;
    }

    public void setOrOverrideServiceName(String serviceName)
    {
        setServiceName(serviceName);
    }

    public void setOrOverrideName(String name)
    {
        _nameStr = name;
        _flags |= 2;
    }

    public void internalSetItemName(String name)
    {
        setOrOverrideName(name);
    }

    /** @return true if the name type changed */
    public boolean internalSetNameType(short nameType)
    {
        boolean modified = !has(OMMAttribInfo.HAS_NAME_TYPE) || _nameType != nameType;
        _nameType = nameType;
        _flags |= 4;
        return modified;
    }

    public void overrideName(String name)
    {
        _nameStr = name;
    }

    public void overrideServiceName(String serviceName)
    {
        _serviceName = serviceName;
    }

    public short getType()
    {
        return 271;
    }

    public OMMPool getPool()
    {
        return _pool;
    }

    public void setPool(OMMPoolInt pool)
    {
        if (_pool == null && pool == null)
            throw new OMMException(OMMKeys.ALREADY_RELEASED.format());
        else if (_pool != null && pool != null)
            throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());
        _pool = pool;
    }

    public byte getMajorVersion()
    {
        return _majorVersion;
    }

    public byte getMinorVersion()
    {
        return _minorVersion;
    }

    public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion)
    {
        _majorVersion = majorVersion;
        _minorVersion = minorVersion;
    }

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer buffer)
        throws OutOfBoundsException
    {
        return decoder.decodeAttribInfo(this, buffer);
    }

    public String toString()
    {
        return RwfUtil.toString(this);
    }
}
