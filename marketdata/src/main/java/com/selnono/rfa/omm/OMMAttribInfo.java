package com.selnono.rfa.omm;

/**
 * The attributes that identify the item a message is about: service, name, name type, filter,
 * id and an optional attrib payload.
 */
public interface OMMAttribInfo
{
    /** Flags of an attrib info, tested with has(). */
    int HAS_SERVICE_NAME = 0x01;
    int HAS_NAME = 0x02;
    int HAS_NAME_TYPE = 0x04;
    int HAS_FILTER = 0x08;
    int HAS_ID = 0x10;
    int HAS_ATTRIB = 0x20;
    int HAS_SERVICE_ID = 0x40;

    /** @return true if any of the flags is set. */
    public boolean has(int flags);

    public String getServiceName();

    public void setServiceName(String serviceName);

    public int getServiceID();

    public void setServiceID(int serviceId);

    public String getName();

    public void setName(String name);

    public short getNameType();

    public void setNameType(short nameType);

    public int getFilter();

    public void setFilter(int filter);

    public int getId();

    public void setId(int id);

    /** @return the attrib payload, or null. */
    public OMMData getAttrib();

    /** @return the type of the attrib payload. */
    public short getAttribType();

    /** Copies every member of <code>attribInfo</code> into this one. */
    public void initFrom(OMMAttribInfo attribInfo);

    public void clear();
}
