package com.selnono.rfa.dacs;

import java.util.Vector;

/**
 * One group of a parsed lock: a service ID, an operator (AuthorizationLock.AND or OR) and its
 * PEs. A new group starts as AND with no PEs.
 */
public class AuthorizationStructuredServiceIDLock
{
    private int _serviceID;
    private int _operator = AuthorizationLock.AND;
    private Vector _vPEList = new Vector();

    public int getServiceID()
    {
        return _serviceID;
    }

    public void setServiceID(int serviceID)
    {
        _serviceID = serviceID;
    }

    public int getOperator()
    {
        return _operator;
    }

    public void setOperator(int operator)
    {
        _operator = operator;
    }

    /**
     * True when the group has this operator.
     */
    public boolean equals(int operator)
    {
        return _operator == operator;
    }

    /**
     * Adds a PE to the group.
     */
    public void setPE(long PE)
    {
        _vPEList.addElement(new Long(PE));
    }

    /**
     * The PEs as Long values, in lock order.
     */
    public Vector getvPEList()
    {
        return _vPEList;
    }

    public void setvPEList(Vector vPEList)
    {
        _vPEList = vPEList;
    }

    public long[] getPEList()
    {
        long[] PEs = new long[_vPEList.size()];
        for (int i = 0; i < PEs.length; i++)
            PEs[i] = ((Long)_vPEList.elementAt(i)).longValue();
        return PEs;
    }
}
