package com.selnono.rfa.dacs;

/**
 * One input lock of DACS_CsLock. The three-value form is the one the text command front end
 * uses; the combine reads only the lock bytes, so its lock type and name are not kept.
 */
public class COMB_LOCK_TYPE
{
    byte[] m_lock;

    public COMB_LOCK_TYPE(byte[] lock)
    {
        m_lock = lock;
    }

    public COMB_LOCK_TYPE(int lockType, String name, byte[] lock)
    {
        m_lock = lock;
    }
}
