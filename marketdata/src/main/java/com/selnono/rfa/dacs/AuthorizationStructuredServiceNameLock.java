package com.selnono.rfa.dacs;

import java.util.Vector;

/**
 * An AuthorizationStructuredServiceIDLock with the service ID looked up as its service name.
 */
public class AuthorizationStructuredServiceNameLock
{
    private String _serviceName;
    private int _operator;
    private Vector _vPEList;

    public void setServiceName(String serviceName)
    {
        _serviceName = serviceName;
    }

    public void setOperator(int operator)
    {
        _operator = operator;
    }

    /**
     * The PEs as Long values, in lock order.
     */
    public void setvPEList(Vector vPEList)
    {
        _vPEList = vPEList;
    }
}
