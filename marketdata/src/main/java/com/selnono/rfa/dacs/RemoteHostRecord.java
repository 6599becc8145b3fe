package com.selnono.rfa.dacs;

/**
 * One host jSipcLib tries to connect to, with its port.
 */
class RemoteHostRecord
{
    private String m_remoteHostname = null;
    private int m_port = -1;

    public String getRemoteHostname()
    {
        return m_remoteHostname;
    }

    public void setRemoteHostname(String remoteHostname)
    {
        m_remoteHostname = remoteHostname;
    }

    public int getPort()
    {
        return m_port;
    }

    public void setPort(int port)
    {
        m_port = port;
    }
}
