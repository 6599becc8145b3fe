/*
 * Indexes multicast subscriptions by an integer hash and keeps a list per hash, so several
 * subscriptions with the same hash can coexist. put appends to the bucket for a hash the caller
 * supplies. get scans a bucket for the first entry whose key matches an incoming message, using
 * MessageKeysEqual. remove recomputes the hash through the McastSubHandler, and when a bucket
 * becomes empty it drops the bucket and calls unregisterHash on that handler.
 */
package com.selnono.rfa.internal.connection.rssl.mcast;

import com.selnono.rfa.internal.connection.rssl.RSSLKey;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Multiple entries attribute hash map. Used for multicast connection.
 */
public class MultipleEntriesHashMap
{
	final Map<Integer, ArrayList<MCastSubscription>>_attribHashMap = new HashMap<>();
	private final McastSubHandler _handler;
	
	MultipleEntriesHashMap(McastSubHandler handler)
	{
		_handler = handler;
	}
	
	/**
	 * Each list is emptied before the map is cleared, so a list a caller kept from put is emptied
	 * as well.
	 */
	public void clear() 
	{
		for(ArrayList<MCastSubscription> elements : _attribHashMap.values())
			elements.clear();

		_attribHashMap.clear();
	}
	
	/**
	 * The caller must compute the hash beforehand, and msg must be an RwfMsgParsed or the casts
	 * throw ClassCastException. Returns null when no bucket exists or no entry in it matches.
	 */
	public MCastSubscription get(OMMMsg msg, int hash) 
	{
		ArrayList<MCastSubscription> list;
		MCastSubscription  retVal = null;
		if((list = _attribHashMap.get(hash))  != null)
		{
			for (MCastSubscription element : list) 
			{
				if(((RwfMsgParsed)msg).hasOrigAttribInfo())
				{
					if(element.getKey().getMessageModelType() == msg.getMsgModelType() &&
							MessageKeysEqual(element.getKey(), ((RwfMsgParsed)msg).getOrigAttribInfo()))
						return element;	
				}
				else
				{
					// message carries attribute info
					if(msg.has(4))
					{
						if(element.getKey().getMessageModelType() == msg.getMsgModelType() &&
							MessageKeysEqual(element.getKey(), msg.getAttribInfo()))
							return element;	
					}
					else 
					{
						if(element.getKey().getMessageModelType() == msg.getMsgModelType())
							return element;	
					}
				}
			}
		}
		return retVal;	
	}
	
	public boolean isEmpty()
	{
		return _attribHashMap.isEmpty();
	}
    
    /**
     * Duplicates are not checked, so adding the same subscription twice leaves two entries. The
     * return value is the bucket list, not a previous value.
     */
    public Object put(Integer hash, Object obj) 
    {

    	ArrayList<MCastSubscription> list;
    	list = _attribHashMap.get(hash);
        if (list == null)	
        {
           list = new ArrayList<MCastSubscription>();
           list.add((MCastSubscription)obj);
           _attribHashMap.put(hash, list);
        } else {
            list.add((MCastSubscription)obj);
        }
        return list;
    }
    
    public MCastSubscription remove(MCastSubscription obj) 
    {
        int hash = _handler.getHashAndRegister(obj.getKey(), false);
        MCastSubscription retVal = null;
        ArrayList<MCastSubscription> list;
        if((list = _attribHashMap.get(hash)) != null)
        {
        	for(MCastSubscription elem : list)
        	{
        		// Matching here uses equalsAttribInfo with the subscription's own model type, not
        		// MessageKeysEqual as in get.
        		if(elem.getKey().equalsAttribInfo((short) obj.getMmt(), obj.getKey()))
        		{
        			retVal = elem;
        			list.remove(elem);
        			// The loop ends right after list.remove because continuing the for-each over
        			// the changed ArrayList could throw ConcurrentModificationException, so only
        			// the first match is removed.
        			break;
        		}
        	}
        	if(retVal != null && list.isEmpty())
        	{
        		_attribHashMap.remove(hash);
        		_handler.unregisterHash(hash);
        	}
        }
        return retVal;	
    }
    
	/**
	 * Six fields are compared in turn, and the first mismatch returns false. Each field must be
	 * present on both keys or absent on both, and when present the values must be equal. Name type
	 * is the one exception: a local name type of 1 against an incoming key without one counts as
	 * equal, while a local name type of 2 in that case does not.
	 */
	public boolean MessageKeysEqual(RSSLKey localKey, OMMAttribInfo keyAttribInfo)
	{

		// name
		if(localKey.has(2))
		{
			if(!keyAttribInfo.has(2))
				return false;
			else if (!localKey.getName().equals(keyAttribInfo.getName()))
				return false; 
		}
		else
		{
			if(keyAttribInfo.has(2))
				return false;
		}
		// service id
		if(localKey.has(1))
		{
			if(!keyAttribInfo.has(1))
				return false;
			else if (localKey.getServiceId() != keyAttribInfo.getServiceID())
				return false; 
		}
		else
		{
			if(keyAttribInfo.has(1))
				return false;
		}

		// attribute type
		if(localKey.has(32))
		{
			if(!keyAttribInfo.has(32))
				return false; 
			else if (localKey.getAttribType() != keyAttribInfo.getAttribType())
				return false; 
		}
		else
		{
			if(keyAttribInfo.has(32))
				return false; 
		}
		
		// name type; a missing name type matches name type 1
		if(localKey.has(4))
		{
			if(!keyAttribInfo.has(4))
			{
				if(localKey.getNameType() != 1)
					return false;
			}
			else 
			{
				if (localKey.getNameType() != keyAttribInfo.getNameType())
				return false; 
			}
		}
		else
		{
			if(keyAttribInfo.has(4) && keyAttribInfo.getNameType() != 1)
				return false;
		}
		// id
		if(localKey.has(16))
		{
			if(!keyAttribInfo.has(16))
				return false; 
			else if (localKey.getId() != keyAttribInfo.getId())
				return false; 
		}
		else
		{
			if(keyAttribInfo.has(16))
				return false; 
		}
		// filter
		if(localKey.has(8))
		{
			if(!keyAttribInfo.has(8))
				return false; 
			else if (localKey.getFilter() != keyAttribInfo.getFilter())
				return false; 
		}
		else
		{
			if(keyAttribInfo.has(8))
				return false; 
		}
		return true;
	}
}
