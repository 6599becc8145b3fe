package com.selnono.rfa.dacs;

/**
 * Holds one binary DACS lock, as built by DACS_GetLock and DACS_CsLock or handed to the verify
 * calls.
 */
public class ITEM_LOCK_TYPE
{
    private byte[] m_binaryLock = null;

    public ITEM_LOCK_TYPE()
    {
    }

    public byte[] getBinaryLock()
    {
        return m_binaryLock;
    }

    public void setBinaryLock(byte[] binaryLock)
    {
        m_binaryLock = binaryLock;
    }
}
