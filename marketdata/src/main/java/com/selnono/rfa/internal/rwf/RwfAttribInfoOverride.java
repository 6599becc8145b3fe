/*
 * Presents another attrib info with its service name, service id and version overlaid. Setting the
 * service name or the id stores the value here and raises its bit in _overrideFlags; getters
 * prefer the overlay while that bit is set. The version overlay uses _hasMetaInfo instead of a
 * bit. getFlags() ORs the overlay bits onto the target's, so an overlay can add a flag but never
 * remove one. Every other read goes straight to _target. The remaining setters, initFrom, addFlag
 * and clear throw.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMPool;

/**
 * Wraps another attrib info and overlays its service name, service id and version meta info (see RwfMsgOverride).
 * Every other member reads through to the wrapped attrib info, which is never changed.
 */
public class RwfAttribInfoOverride implements OMMAttribInfoInt
{
    OMMAttribInfoInt _target;
    OMMPoolInt _pool;
    /**
     * Holds only bit 1 (service name) and bit 0x40 (service id), marking which overlays are in
     * force.
     */
    int _overrideFlags;
    String _serviceName;
    int _serviceId;
    /**
     * The version overlay has no flag bit, so this boolean marks it.
     */
    boolean _hasMetaInfo;
    byte _majorVersion;
    byte _minorVersion;

    public RwfAttribInfoOverride(OMMPoolInt pool, OMMAttribInfoInt target)
    {
        _pool = pool;
        _target = target;
    }

    void setAttribInfoTarget(OMMAttribInfoInt target)
    {
        // Retargeting keeps the overrides; privateClear() drops them.
        _target = target;
    }

    void privateClear()
    {
        // After this, every read that passes to the target throws NullPointerException until a
        // target is set again.
        _target = null;
        _overrideFlags = 0;
        _serviceName = null;
        _serviceId = 0;
        _hasMetaInfo = false;
        _majorVersion = 0;
        _minorVersion = 0;
    }

    public boolean has(int flags)
    {
        return RwfUtil.isFlagSet(getFlags(), flags);
    }

    public int getFlags()
    {
        // Example: target flags 0x02 with a service id overlay give 0x42.
        return _target.getFlags() | _overrideFlags;
    }

    public String getServiceName()
    {
        // Because the bit is raised whatever the value, overriding with null still hides the
        // target's name.
        return RwfUtil.isFlagSet(_overrideFlags, 1) ? _serviceName : _target.getServiceName();
    }

    public void setServiceName(String serviceName)
    {
        _serviceName = serviceName;
        _overrideFlags |= 1;
    }

    public int getServiceID()
    {
        return getServiceId();
    }

    public int getServiceId()
    {
        // An overridden id of 0 also wins over the target's id.
        return RwfUtil.isFlagSet(_overrideFlags, 0x40) ? _serviceId : _target.getServiceId();
    }

    public void setServiceID(int serviceId)
    {
        _serviceId = serviceId;
        _overrideFlags |= 0x40;
    }

    public void setServiceNameWithId(String serviceName, int serviceId)
    {
        setServiceName(serviceName);
        setServiceID(serviceId);
    }

    public void internalSetServiceID(int serviceId)
    {
        setServiceID(serviceId);
    }

    public void overrideServiceName(String serviceName)
    {
        // Unlike the other kinds, overriding the service name here also raises its bit, so has()
        // reports it.
        setServiceName(serviceName);
    }

    public String getName()
    {
        return _target.getName();
    }

    public short getNameType()
    {
        return _target.getNameType();
    }

    public int getFilter()
    {
        return _target.getFilter();
    }

    public int getId()
    {
        return _target.getId();
    }

    public OMMData getAttrib()
    {
        return _target.getAttrib();
    }

    public short getAttribType()
    {
        return _target.getAttribType();
    }

    public OMMData getAttribCopy(OMMPool pool)
    {
        return _target.getAttribCopy(pool);
    }

    public int getEncodedLength()
    {
        // Reports the target's length; the overlays do not change it.
        return _target.getEncodedLength();
    }

    public boolean bAllowServiceIDZero()
    {
        return _target.bAllowServiceIDZero();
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

    public void addFlag(int flag)
    {
        throw new UnsupportedOperationException();
    }

    public void overrideName(String name)
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        // privateClear() is the reset path for this type.
        throw new UnsupportedOperationException();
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
        // Unlike the other attrib infos, any pool change is accepted here without a check.
        _pool = pool;
    }

    public byte getMajorVersion()
    {
        // The stored version is used only after setAssociatedMetaInfo has been called; until then
        // the target's is returned.
        return _hasMetaInfo ? _majorVersion : _target.getMajorVersion();
    }

    public byte getMinorVersion()
    {
        return _hasMetaInfo ? _minorVersion : _target.getMinorVersion();
    }

    public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion)
    {
        _majorVersion = majorVersion;
        _minorVersion = minorVersion;
        _hasMetaInfo = true;
    }

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer buffer)
        throws OutOfBoundsException
    {
        return null;
    }

    public String toString()
    {
        return RwfUtil.toString(this);
    }
}
