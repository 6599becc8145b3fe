package com.selnono.rfa.dacs;

import java.util.Vector;

/**
 * One parsed ipcroute line: "service.clienttype : clienthostname : remote1 remote2 ...".
 * setRemoteHostname adds a host, so the remote hosts keep the order of the line.
 */
class ConfigRecord
{
    private String m_serviceName = null;
    private String m_clientType = null;
    private String m_clientHostname = null;
    private Vector m_remoteHostnames = new Vector();

    public String getServiceName()
    {
        return m_serviceName;
    }

    public void setServiceName(String serviceName)
    {
        m_serviceName = serviceName;
    }

    public String getClientType()
    {
        return m_clientType;
    }

    public void setClientType(String clientType)
    {
        m_clientType = clientType;
    }

    public String getClientHostname()
    {
        return m_clientHostname;
    }

    public void setClientHostname(String clientHostname)
    {
        m_clientHostname = clientHostname;
    }

    public Vector getRemoteHostnames()
    {
        return m_remoteHostnames;
    }

    public void setRemoteHostname(String remoteHostname)
    {
        m_remoteHostnames.add(remoteHostname);
    }
}
