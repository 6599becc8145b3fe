package com.selnono.rfa.dacs;

/**
 * The item a usage record is written for: service id, item name and, when the check used one,
 * the lock.
 */
public class LOGDATA
{
    int m_serviceId;
    String m_itemName;
    byte[] m_lock;

    public LOGDATA(int serviceId, String itemName, byte[] lock)
    {
        m_serviceId = serviceId;
        m_itemName = itemName;
        m_lock = lock;
    }
}
