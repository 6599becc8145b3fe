/*
 * Keeps service entries in two hashtables, one keyed by service name and one by numeric service
 * id, both holding the same entry objects. addServiceTableEntry creates an entry the first time a
 * name is seen, and later messages for that name only update its stale flag and text.
 * populateServiceIdAndName fills in whichever of id or name a message lacks, or records a newly
 * learned id on an existing named entry. getNextId hands out ids from one static counter shared by
 * every instance.
 */
package com.selnono.ssl.java;

import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

final class ServiceTable
{
    private Hashtable<String, ServiceTableEntry>  _serviceTable = new Hashtable<String, ServiceTableEntry>(13);
    private Hashtable<Integer, ServiceTableEntry> _serviceIdTable = new Hashtable<Integer, ServiceTableEntry>(13);
    
    static short Id = 1;
    
    void dumpServiceTables()
    {
        Iterator<ServiceTableEntry> it = _serviceTable.values().iterator();
        System.err.println("Service Table");
        while (it.hasNext()) {
            ServiceTableEntry entry = it.next();
            System.err.println("\t" + entry._serviceName + ": " + entry._id);
        }
        
        System.err.println("Service Id Table");
        for (ServiceTableEntry entry :  _serviceIdTable.values()) {
            System.err.println("\t" + entry._id + ": " + entry._serviceName);
        }
        
    }
    
    /**
     * Hashtable.values() is a view backed by the table, so later additions show up in the returned
     * collection.
     */
    public Collection<ServiceTableEntry> services()
    {
        return _serviceTable.values();
    }
    
    void addServiceTableEntry(SSLMsg msg)
    {
        ServiceTableEntry entry = null;
        
        if (!_serviceTable.containsKey(msg.serviceName)) {
            entry = new ServiceTableEntry(msg);
            
            _serviceTable.put(msg.serviceName, entry);
            
            // An id of 0 means none is known yet, so the entry can be found only by name until
            // setServiceIdForServiceTableEntry indexes it.
            if (msg.serviceId != 0) {
                _serviceIdTable.put(new Integer(msg.serviceId), entry);
            }
        }
        else {
            entry = _serviceTable.get(msg.serviceName);
            
            // A statusState of 1 clears the stale flag; any other value sets it.
            if (msg.statusState == 1) {
                entry._stale = false;
            }
            else {
                entry._stale = true;
            }
            
            entry._text = msg.text;
        }
    }
    
    void populateServiceIdAndName(SSLMsg msg) throws SapiException
    {
       
            // With an id of 0 and a name present, the id is looked up and stays 0 for an unknown
            // name. With an id and no name, an unknown id throws. With both present, the id is
            // recorded on the entry.
            if (msg.serviceId == 0) {
                if (msg.serviceName != null) {
                    msg.serviceId = getServiceId(msg.serviceName);
                }
            }
            else {
                if (msg.serviceName == null) {
                    msg.serviceName = getServiceName(msg.serviceId);
                }
                else {
                    setServiceIdForServiceTableEntry(msg);
                }
            }
    }

    private void setServiceIdForServiceTableEntry(SSLMsg msg)
    {
        if (msg.serviceId == 0) {
            return;
        }
        
        ServiceTableEntry entry = _serviceTable.get(msg.serviceName);
        
        if (entry == null) {
            return;
        }
        
        entry._id = msg.serviceId;
        
        _serviceIdTable.put(new Integer(msg.serviceId), entry);
    }
	
	public short getServiceId(String serviceName) throws SapiException
	{
	    try {
    		ServiceTableEntry entry = _serviceTable.get(serviceName);
    		
    		if (entry == null) {
    		    return 0;
    		}
    		
    		return entry._id;
	    }
	    catch (NullPointerException e) {
	        throw new SapiException(SSLMessageKey.SERVICE_ID_ERROR.format(serviceName), e);
	    }
	}

	public String getServiceName(int serviceId) throws SapiException
	{
		ServiceTableEntry entry = _serviceIdTable.get(new Integer(serviceId));
		
		if (entry == null) {
		    throw new SapiException(SSLMessageKey.UNKNOWN_SERVICE_ID.format(serviceId));
		}
		
		return entry._serviceName;
	}
	
	/**
	 * Synchronized on the class, so concurrent callers each get a distinct value. The
	 * post-increment returns the current value: the first call returns 1 and leaves 2.
	 */
	static synchronized short getNextId()
	{
		return Id++;
	}

}
