/*
 * Holds an attrib info that the application builds. Each member setter stores its value and raises
 * a bit in _flags, which has() and getFlags() report: service name 1, name 2, name type 4, filter
 * 8, id 0x10 and service id 0x40. The attrib data is copied from this object's pool in initFrom()
 * and handed back to that pool in clear(). setPool() lets the pool be taken away and given back
 * only in turns. getEncodedLength() sizes the attrib info from the members it holds at the moment
 * of the call.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

/**
 * The attrib info an application builds: each setter stores its member and sets its flag.
 */
public class RwfAttribInfoImpl implements OMMAttribInfoInt
{
    /**
     * Only setServiceName ever clears a bit, and only when given null. Every other setter only ORs
     * its bit in, and clear() zeroes them all.
     */
    int _flags;
    int _serviceId;
    String _serviceName;
    String _name;
    short _nameType;
    int _filter;
    int _id;
    OMMData _attrib;
    /**
     * No setter in this class changes this; only initFrom copies it and clear resets it.
     */
    boolean _bAllowServiceIDZero;
    OMMPoolInt _pool;
    /**
     * These are the defaults that clear() restores and that initFrom overwrites with the source's
     * versions.
     */
    byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    public RwfAttribInfoImpl(OMMPoolInt pool)
    {
        _pool = pool;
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

    /** A null name removes the service name. */
    public void setServiceName(String serviceName)
    {
        _serviceName = serviceName;
        if (serviceName != null)
            _flags |= 1;
        else
            _flags &= ~1;
    }

    public int getServiceID()
    {
        return _serviceId;
    }

    public int getServiceId()
    {
        return _serviceId;
    }

    /**
     * A service id of 0 is stored and flagged like any other value.
     */
    public void setServiceID(int serviceId)
    {
        _serviceId = serviceId;
        _flags |= 0x40;
    }

    public void setServiceNameWithId(String serviceName, int serviceId)
    {
        // With a null name, bit 1 is cleared while bit 0x40 is still raised, so only the id is
        // flagged.
        setServiceName(serviceName);
        setServiceID(serviceId);
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
        _flags |= 2;
    }

    public short getNameType()
    {
        return _nameType;
    }

    public void setNameType(short nameType)
    {
        _nameType = nameType;
        _flags |= 4;
    }

    public int getFilter()
    {
        return _filter;
    }

    public void setFilter(int filter)
    {
        _filter = filter;
        _flags |= 8;
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int id)
    {
        _id = id;
        _flags |= 0x10;
    }

    public OMMData getAttrib()
    {
        return _attrib;
    }

    /** @return the attrib's type, or 128 (no data) without one */
    public short getAttribType()
    {
        return _attrib == null ? 128 : _attrib.getType();
    }

    public OMMData getAttribCopy(OMMPool pool)
    {
        return _attrib == null ? null : pool.acquireCopy(_attrib);
    }

    /**
     * Flags and service id (2 + 2), name with its length and type, filter and id (4 + 4), and the
     * attrib with its type and length.
     */
    public int getEncodedLength()
    {
        // Example: name "IBM.N" with no attrib gives 12 + 5 + 2 = 19. An attrib whose encoded
        // length is 10 adds 3 + 10, for 32. The name is counted in characters.
        int length = 12 + (_name == null ? 0 : _name.length() + 2);
        if (_attrib != null)
            length += 3 + _attrib.getEncodedLength();
        return length;
    }

    /**
     * Takes every member of another attrib info, the service name only with its flag; the attrib is
     * copied into this one's pool.
     */
    public void initFrom(OMMAttribInfo attribInfo)
    {
        // clear() runs first so that any attrib held so far goes back to the pool before it is
        // replaced.
        clear();
        // A source that is not an OMMAttribInfoInt makes this cast throw ClassCastException.
        OMMAttribInfoInt from = (OMMAttribInfoInt) attribInfo;
        _flags = from.getFlags();
        _serviceId = from.getServiceId();
        // The flags are copied whole, but the name is read only under the name bit, so a name the
        // source holds without that bit is dropped.
        _serviceName = from.has(OMMAttribInfo.HAS_SERVICE_NAME) ? from.getServiceName() : null;
        _name = from.getName();
        _nameType = from.getNameType();
        _filter = from.getFilter();
        _id = from.getId();
        _bAllowServiceIDZero = from.bAllowServiceIDZero();
        // This runs after clear(), so the source's versions replace the defaults that clear() just
        // set.
        setAssociatedMetaInfo(from.getMajorVersion(), from.getMinorVersion());
        if (from.has(OMMAttribInfo.HAS_ATTRIB))
            _attrib = from.getAttribCopy(_pool);
    }

    public void clear()
    {
        _flags = 0;
        _serviceId = 0;
        _serviceName = null;
        _name = null;
        _nameType = 0;
        _filter = 0;
        _id = 0;
        // When no pool is set, the attrib reference is simply dropped.
        if (_attrib != null && _pool != null)
            _pool.releaseData(_attrib);
        _attrib = null;
        _bAllowServiceIDZero = false;
        _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }

    /**
     * Raises bits without touching any member, so a flag can mark a member that is still at its
     * default.
     */
    public void addFlag(int flag)
    {
        _flags |= flag;
    }

    public boolean bAllowServiceIDZero()
    {
        return _bAllowServiceIDZero;
    }

    public void internalSetServiceID(int serviceId)
    {
        setServiceID(serviceId);
    }

    public void overrideName(String name)
    {
        // The name is replaced but bit 2 is left as it was, so has() keeps its earlier answer.
        _name = name;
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
        // The pool must alternate: it can be removed only while one is held and set only while
        // none is held. Null to null and pool to pool both throw.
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
        // This type decodes nothing itself and returns null.
        return null;
    }

    public String toString()
    {
        return RwfUtil.toString(this);
    }
}
