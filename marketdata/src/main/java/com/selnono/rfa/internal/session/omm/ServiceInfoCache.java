/*
 * Holds one service's directory data (the info, state, load and link filter entries) decoded from
 * incoming filter lists, and writes it back out as filter-list entries. updateCache sends each
 * incoming filter entry, by its id, to a decode method that overwrites only the elements present,
 * so stored values last across partial updates. A value of -1 marks a numeric info element never
 * received, and null marks an absent string or array. updateFrom merges another cache's info and
 * state into this one, and infoMatch compares info sets. The encode methods write from the same
 * fields and skip anything unset, and getSize gives a byte estimate for sizing an encoder.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ServiceInfoCache
{
	/**
	 * One link's elements from the link filter entry, kept in _links under the link name; a new
	 * instance starts with 0 in each int and null text until the matching elements arrive.
	 */
	class LinkCache
	{
		/**
		 * Holds the decoded "Type" element, stays 0 until one arrives, and is always encoded, even
		 * when 0.
		 */
		int _type;
		int _state;
		int _code;
		/**
		 * Null until a "Text" element arrives; encodeLinkFilterEntry writes an empty string in
		 * that case.
		 */
		String _text;
	}
	
    private String _name;
    private String _vendor;
    /**
     * Null means no Capabilities element has been seen. After updateFrom merges two non-null
     * arrays it holds no duplicates and is in ascending order.
     */
    private short[] _capabilities;			// 0, 1 or more elements
    private String[] _dictionariesUsed;		// 0, 1 or more
    private String[] _dictionariesProvided;	// 0, 1 or more
    /**
     * Null until a QoS array is decoded. After updateFrom it holds no duplicates and is ordered
     * from the highest to the lowest in OMMQos natural order.
     */
    private OMMQos[] _qos;
    /**
     * Set from the ItemList element; updateFrom clears it to null when two merged services carry
     * different item lists.
     */
    private String _itemList;
    /**
     * This and the next three ints use -1 for "never received", and the encoders skip them while
     * they hold -1.
     */
    private int _isSource;
    private int _supportsQosRange;
    private int _supportsOutOfBandSnapshots;
    private int _acceptingConsumerStatus;
    private int _serviceId;
     
    /**
     * Info elements with names this class does not decode itself, kept as type plus raw bytes so
     * they can be re-encoded or handed out through getExtraElement.
     */
    private Map<String,TypedDataCache> _otherInfoElements;
    
    /**
     * Compared against 1 by isServiceUp; it is 0 until a ServiceState element arrives.
     */
    private int _serviceState;
    /**
     * Starts true in the constructor but false after clear(), so a cleared cache reports the
     * service as down until state data arrives.
     */
    private boolean _acceptingRequests;
    
    // objects that represent load filter entry elements
    private boolean _haveLoadFilterEntry;
    /**
     * Each load value below is paired with a have-flag, because 0 is a legal load value and cannot
     * by itself mean "not received".
     */
    private long _openLimit;
    private boolean _haveOpenLimit;
    private long _loadFactor;
    private boolean _haveLoadFactor;
    private long _openWindow;
    private boolean _haveOpenWindow;

    // link filter entries, keyed by link name
    private HashMap<String,LinkCache> _links;
    
    /**
     * Only stored and returned here; no decode or encode path in this class reads or writes it.
     */
    private int _dictInfoStreamId;
    private byte _dictUsedMajorVersion;
    
    /**
     * Name and id are taken as given, and numeric info elements start at -1 so that nothing but
     * Name and the id is encoded until data is decoded.
     */
    public ServiceInfoCache(String serviceName, int serviceId)
    {
        _name = serviceName;
        _otherInfoElements = new HashMap<String,TypedDataCache>();
        _links = new HashMap<String,LinkCache>();

        // These load defaults match what clear() restores, so a new cache and a cleared cache
        // encode the same way.
        _haveLoadFilterEntry = false;
        _openWindow = 0;
        _haveOpenWindow = false;
        _openLimit = 0;
        _haveOpenLimit = false;
        _loadFactor = 0;
        _haveLoadFactor = false;
        
        _isSource = -1;
        _supportsQosRange = -1;
        _supportsOutOfBandSnapshots = -1;
        _acceptingConsumerStatus = -1;
        _serviceId = serviceId;
        // Set to true, so a fresh cache whose state has not been decoded still reports accepting
        // requests, while _serviceState stays 0.
        _acceptingRequests = true;
    }
    
    public ServiceInfoCache(String name)
    {
    	// The id passed here is -1, so ServiceID is not encoded until a decoded value,
    	// setServiceID or updateFrom replaces it.
    	this(name, -1);
    }
    
    /**
     * Any filter id other than the four handled is skipped without error. Each handled entry's
     * data is cast straight to its container type, so an entry carrying some other type fails with
     * a ClassCastException.
     */
    public void updateCache(OMMFilterList filterList)
    {
        for (Iterator iter = filterList.iterator(); iter.hasNext();)
        {
            OMMFilterEntry entry = (OMMFilterEntry) iter.next();
            
            // The ids here are filter ids, not mask bits. Load is id 4 here but bit value 8 in
            // encodeFilterListInMsg, and link is id 6 here but bit value 32.
            switch (entry.getFilterId())
            {
            case 1:	// info
                decodeAndStoreServiceInfoData((OMMElementList)(entry.getData()));
                break;
            case 2:	// state
                decodeAndStoreServiceStateData((OMMElementList)(entry.getData()));
                break;
            case 4:	// load
                decodeAndStoreServiceLoadData((OMMElementList)(entry.getData()));
                break;
            case 6:	// link - only decoded when it carries a map
                // A link entry with any other data type is skipped, and the stored links keep
                // their previous contents.
                if ( entry.getDataType() == OMMTypes.MAP )
                {
                    decodeAndStoreServiceLinkData((OMMMap)(entry.getData()));
                }
                break;
            }
        }
    }
    
    // Aggregates the info of another service into this one.
    public void updateFrom(ServiceInfoCache cacheInfo)
    {  
        // These two are overwritten rather than merged, whatever either cache held before. Load
        // and link entries of the other cache are not touched by this method, so this cache keeps
        // its own.
        _isSource = 0;
        _supportsQosRange = 1;
        
        if ( cacheInfo._capabilities != null )
        {
        	// With nothing of our own, the other array is copied element by element, so later
        	// changes to either array do not affect the other.
        	if ( _capabilities == null )
        	{
        		_capabilities = new short[cacheInfo._capabilities.length];
        		System.arraycopy(cacheInfo._capabilities, 0, _capabilities, 0, _capabilities.length);
        	}
        	else
        	{
        		// A TreeSet both removes duplicates and sorts. For example {5, 6} merged with {6,
        		// 10} gives a three-element array {5, 6, 10}.
        		SortedSet<Short> aggregateCapabilities = new TreeSet<Short>();
        		for ( int i = 0; i < _capabilities.length; ++i )
        		{
    				aggregateCapabilities.add(_capabilities[i]);
        		}
        		for ( int i = 0; i < cacheInfo._capabilities.length; ++i )
        		{
    				aggregateCapabilities.add(cacheInfo._capabilities[i]);
        		}		
    			int index = 0;
    	        _capabilities = new short[aggregateCapabilities.size()];
        		for ( Iterator<Short> iter = aggregateCapabilities.iterator(); iter.hasNext(); )
        		{
        			Short value = iter.next();
        			_capabilities[index++] = value;
        		}	
        	}
        }
        
        if ( cacheInfo._dictionariesUsed != null )
        {
        	if ( _dictionariesUsed == null )
        	{
        		_dictionariesUsed = new String[cacheInfo._dictionariesUsed.length];
        		System.arraycopy(cacheInfo._dictionariesUsed, 0, _dictionariesUsed, 0, _dictionariesUsed.length);
        	}
        	else
        	{
        		// A HashSet removes duplicate names, but the resulting array order follows the
        		// set's iteration, not the order of either input.
        		HashSet<String> aggregateDictionaries = new HashSet<String>();
        		for ( int i = 0; i < _dictionariesUsed.length; ++i )
        		{
        			aggregateDictionaries.add(_dictionariesUsed[i]);
        		}
        		for ( int i = 0; i < cacheInfo._dictionariesUsed.length; ++i )
        		{
        			aggregateDictionaries.add(cacheInfo._dictionariesUsed[i]);
        		}		
    			int index = 0;
    	        _dictionariesUsed = new String[aggregateDictionaries.size()];
        		Iterator<String> iter = aggregateDictionaries.iterator();
        		while (iter.hasNext())
        		{
        			String value = iter.next();
        			_dictionariesUsed[index++] = value;
        		}	
        	}
        }
        
        if ( cacheInfo._dictionariesProvided != null )
        {
        	if ( _dictionariesProvided == null )
        	{
        		_dictionariesProvided = new String[cacheInfo._dictionariesProvided.length];
        		System.arraycopy(cacheInfo._dictionariesProvided, 0, _dictionariesProvided, 0, _dictionariesProvided.length);
        	}
        	else
        	{
        		HashSet<String> aggregateDictionaries = new HashSet<String>();
        		for ( int i = 0; i < _dictionariesProvided.length; ++i )
        		{
        			aggregateDictionaries.add(_dictionariesProvided[i]);
        		}
        		for ( int i = 0; i < cacheInfo._dictionariesProvided.length; ++i )
        		{
        			aggregateDictionaries.add(cacheInfo._dictionariesProvided[i]);
        		}		
    			int index = 0;
    	        _dictionariesProvided = new String[aggregateDictionaries.size()];
        		Iterator<String> iter = aggregateDictionaries.iterator();
        		while (iter.hasNext())
        		{
        			String value = iter.next();
        			_dictionariesProvided[index++] = value;
        		}	
        	}
        }
        
        if ( cacheInfo._qos != null )
        {
            // A TreeSet needs OMMQos values that can be compared with each other. Duplicates, by
            // that comparison, collapse into a single entry.
            SortedSet<OMMQos> aggregateQos = new TreeSet<OMMQos>();
    		if ( _qos != null )
    		{
    			for ( int i = 0; i < _qos.length; ++i )
    			{
        			aggregateQos.add(_qos[i]);
    			}
    		}
    		for ( int i = 0; i < cacheInfo._qos.length; ++i )
    		{
        		aggregateQos.add(cacheInfo._qos[i]);
    		}		
    		
    		// filled from the back, so the array ends up in descending order
	        _qos = new OMMQos[aggregateQos.size()];
	        // The iterator yields ascending order, and the writes go from the last slot backward.
	        // With three QoS values the smallest lands at index 2 and the largest at index 0.
	        int index = _qos.length - 1;
    		for ( Iterator<OMMQos> iter = aggregateQos.iterator(); iter.hasNext(); )
    		{
    			OMMQos value = iter.next();
    			_qos[index--] = value;
    		}	
        }
        
        if ( _vendor == null )
        	_vendor = cacheInfo._vendor;
        else
        {
        	// if current vendor differs from the aggregated vendor, append it
            if (cacheInfo._vendor != null && !_vendor.equals(cacheInfo._vendor) )
            {
            	String temp = new String(", " + cacheInfo._vendor);
            	_vendor = _vendor.concat(temp);
            }
        }
        
        // -1 on the other side leaves ours unchanged, -1 on our side adopts theirs, and otherwise
        // the values are ORed, so 0 merged with 1 gives 1.
        if ( cacheInfo._supportsOutOfBandSnapshots != -1 )
        	_supportsOutOfBandSnapshots = _supportsOutOfBandSnapshots == -1 ? cacheInfo._supportsOutOfBandSnapshots : (_supportsOutOfBandSnapshots | cacheInfo._supportsOutOfBandSnapshots);
        if ( cacheInfo._acceptingConsumerStatus != -1 )
        	_acceptingConsumerStatus = _acceptingConsumerStatus == -1 ? cacheInfo._acceptingConsumerStatus : (_acceptingConsumerStatus | cacheInfo._acceptingConsumerStatus);
        // Unlike the other fields, the id is not merged: the last cache passed to updateFrom
        // decides it.
        _serviceId = cacheInfo._serviceId;
        // If the item lists match, ours is kept. If they differ, ours becomes null, and because of
        // the first branch a later merge with a non-null list adopts that list again.
        if ( _itemList == null )
        	_itemList = cacheInfo._itemList;
        else if ( cacheInfo._itemList == null )
        	;
        else if ( !_itemList.equals(cacheInfo._itemList) )
        	_itemList = null;	// differing item lists are dropped
        // With states 0 and 1 the sum is 1, so the merged service counts as up when either side is
        // up.
        _serviceState = (_serviceState + cacheInfo._serviceState) > 0 ? 1 : 0;
        _acceptingRequests |= cacheInfo._acceptingRequests;
        
        // update extra elements in info
        for (Map.Entry<String,TypedDataCache> entry : cacheInfo._otherInfoElements.entrySet())
        {
        	// first one wins - only add elements not already in our cache
        	if (!_otherInfoElements.containsKey(entry.getKey()))
        		_otherInfoElements.put(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Resets every decoded value to its unset marker. The service name and the dictionary stream
     * id and version are kept, and unlike the constructor _acceptingRequests becomes false.
     */
    public void clear()
    {
        _vendor = null;
        _capabilities = null;
        _dictionariesUsed = null;
        _dictionariesProvided = null;
        _qos = null;
        _itemList = null;
        _isSource = -1;
        _supportsOutOfBandSnapshots = -1;
        _acceptingConsumerStatus = -1;
        _supportsQosRange = -1;
        // After this, ServiceID is not encoded until a new one is decoded or set.
        _serviceId = -1;
        
        _otherInfoElements.clear();
        
        _serviceState = 0;
        _acceptingRequests = false;

        _haveLoadFilterEntry = false;
        _openLimit = 0;
        _haveOpenLimit = false;
        _openWindow = 0;
        _haveOpenWindow = false;
        _loadFactor = 0;
        _haveLoadFactor = false;

        _links.clear();
    }
      
    public String name()
    {
        return _name;
    }
    
    public int getServiceState()
    {
        return _serviceState;
    }
        
    public int getServiceId()
    {
        return _serviceId;
    }
    
    public void setServiceID(int serviceID)
    {
    	_serviceId = serviceID;
    }
    
    public boolean getAcceptingRequests()
    {
        return _acceptingRequests;
    }
    
    public OMMQos[] getQos()
    {
    	return _qos;
    }
    
    public int getAcceptingConsumerStatus()
    {
    	return _acceptingConsumerStatus;
    }
    
    private void setCapabilities(OMMArray capabilities)
    {
		// The caller must already have sized _capabilities to capabilities.getCount(). The loop
		// runs on that count, calling next() once per slot.
		Iterator iterator = capabilities.iterator();
		for (int i = 0; i < capabilities.getCount(); i++)
		{
		    OMMEntry cap = (OMMEntry)iterator.next();
		    // Each entry must hold numeric data. The long value is narrowed to short, so values
		    // outside the short range wrap around.
		    _capabilities[i] = (short)((OMMNumeric)cap.getData()).toLong();            
		}
    }

    private void setDictionariesProvided(OMMArray arrayOfNames)
    {
		Iterator iterator = arrayOfNames.iterator();
		for (int i = 0; i < arrayOfNames.getCount(); i++)
		{
		    OMMEntry cap = (OMMEntry)iterator.next();
		    // Names are taken via toString() of each entry's data, and the result fills a
		    // pre-sized array in the array's order.
		    _dictionariesProvided[i] = cap.getData().toString();            
		}
    }

    private void setDictionariesUsed(OMMArray arrayOfNames)
    {
		Iterator iterator = arrayOfNames.iterator();
		for (int i = 0; i < arrayOfNames.getCount(); i++)
		{
		    OMMEntry cap = (OMMEntry)iterator.next();
		    _dictionariesUsed[i] = cap.getData().toString();            
		}
    }

    private void setQos(OMMArray arrayOfQos)
    {
		Iterator iterator = arrayOfQos.iterator();
		for (int i = 0; i < arrayOfQos.getCount(); i++)
		{
		    OMMQos qos = (OMMQos)((OMMEntry)iterator.next()).getData();
		    // Stores the value returned by RwfUtil.createCopy rather than the decoded QoS object
		    // itself.
		    _qos[i] = RwfUtil.createCopy(qos);
		}
    }

    /**
     * Writes a readable dump to standard output. Info values still at -1 print as -1, and load
     * values that were never received print with an empty value.
     */
    public void dumpServiceEntry()
    {
        System.out.println("Service: " + _name);
        System.out.println("\tINFO: ");
        System.out.println("\t\tVendor: " + _vendor);
        System.out.println("\t\tIsSource: " + _isSource);
        
        if ( _capabilities != null )
        {
            System.out.println("\t\tCapabilities: ");
            for (int i=0; i < _capabilities.length; ++i)
            {
                // Each capability is printed via RDMMsgTypes.toString rather than as a bare
                // number.
                System.out.println("\t\t\t\t" + RDMMsgTypes.toString(_capabilities[i]));
            }
        }
        
        if ( _dictionariesProvided != null )
        {
            System.out.println("\t\tDictionaries Provided: ");
            for (int i=0; i < _dictionariesProvided.length; ++i)
            {
                System.out.println("\t\t\t\t" + _dictionariesProvided[i].toString());
            }
        }
        
        if ( _dictionariesUsed != null )
        {
            System.out.println("\t\tDictionaries Used: ");
            for (int i=0; i < _dictionariesUsed.length; ++i)
            {
                System.out.println("\t\t\t\t" + _dictionariesUsed[i].toString());
            }
        }
        
        if ( _qos != null )
        {
            System.out.println("\t\tQoS: ");
            for (int i=0; i < _qos.length; ++i)
            {
                System.out.println("\t\t\t\t" + _qos[i].toString());
            }
        }
        
        System.out.println("\t\tSupportsQosRange: " + _supportsQosRange);
        if ( _itemList != null )
        	System.out.println("\t\tItem List: " + _itemList);
        System.out.println("\t\tSupportsOutOfBandSnapshots: " + _supportsOutOfBandSnapshots);
        System.out.println("\t\tAcceptingConsumerStatus: " + _acceptingConsumerStatus);
        System.out.println("\t\tServiceID: " + _serviceId);

        System.out.println("\tSTATE: ");
        System.out.println("\t\tServiceState: " + RDMService.State.toString(_serviceState));
        System.out.println("\t\tAcceptingRequests: " + _acceptingRequests);
        
        System.out.println("\tLOAD: ");
        if ( _haveOpenLimit )
        	System.out.println("\t\tOpen Limit: " + _openLimit);
        else
        	System.out.println("\t\tOpen Limit: ");
        if ( _haveOpenWindow )
        	System.out.println("\t\tOpen Window: " + _openWindow);
        else
        	System.out.println("\t\tOpen Window: ");
        if ( _haveLoadFactor )
        	System.out.println("\t\tLoad Factor: " + _loadFactor);
        else
        	System.out.println("\t\tLoad Factor: ");
    }
    
    public boolean isServiceUp()
    {
        // Both conditions are needed: a state of 1 with AcceptingRequests false still counts as
        // down.
        return _serviceState == 1 && _acceptingRequests; 
    }
    
    /**
     * Returns null for a name that was never stored. Otherwise the pool builds a data object from
     * the stored type and bytes on each call.
     */
    public OMMData getExtraElement(OMMPool pool, String name)
    {
        OMMData data = null;
        
        TypedDataCache cache = _otherInfoElements.get(name);
        
        
        if ( cache != null )
        {
        	data = pool.acquireDataFor(cache._type, cache._data);
        }
        
        return data;
    }
    
    ////////////////////////
    // PRIVATE ENCODING AND DECODING CODE
    ////////////////////////
    
    private void decodeAndStoreServiceInfoData(OMMElementList elementList)
    {
        // Element names are compared exactly and case-sensitively. Each match overwrites only its
        // own field, so info elements absent from this message keep their earlier values.
        Iterator iter = elementList.iterator();
        while (iter.hasNext())
        {
            OMMElementEntry entry = (OMMElementEntry) iter.next();
            OMMData elmData = entry.getData();
            
            if (entry.getName().compareTo("Name") == 0)  // mandatory, though not validated here
            {
                _name = elmData.toString(); 
            }
            else if (entry.getName().compareTo("Vendor") == 0)  // optional element
            {
                _vendor = elmData.toString(); 
            }
            else if (entry.getName().compareTo("IsSource") == 0)  // optional element
            {
                // The numeric elements here are cast to OMMNumeric and narrowed from long to int,
                // so non-numeric data under one of these names throws.
                _isSource = (int) ((OMMNumeric) elmData).toLong();
            }
            else if (entry.getName().compareTo("Capabilities") == 0) // optional array
            {
                // If Capabilities carries something other than an array, it is skipped and the
                // previous capabilities stay.
                if (elmData.getType() == OMMTypes.ARRAY)
                {
                    OMMArray arrayOfCapabilities = (OMMArray)elmData;
                    // The array is allocated at the incoming count before filling, which is the
                    // precondition setCapabilities relies on. A new array replaces any old one, so
                    // it is not merged.
                    _capabilities = new short[arrayOfCapabilities.getCount()];
                    setCapabilities(arrayOfCapabilities);          
                }
            }
            else if (entry.getName().compareTo("DictionariesProvided") == 0) // optional array
            {
                if (elmData.getType() == OMMTypes.ARRAY)
                {
                    OMMArray arrayOfNames = (OMMArray)elmData;
                    // The same allocate-then-fill order as capabilities. An empty incoming array
                    // leaves a zero-length, non-null field.
                    _dictionariesProvided = new String[arrayOfNames.getCount()];
                    setDictionariesProvided(arrayOfNames);          
                }
            }
            else if (entry.getName().compareTo("DictionariesUsed") == 0) // optional array
            {
                if (elmData.getType() == OMMTypes.ARRAY)
                {
                    OMMArray arrayOfNames = (OMMArray)elmData;
                    _dictionariesUsed = new String[arrayOfNames.getCount()];
                    setDictionariesUsed(arrayOfNames);          
                }
            }
            else if (entry.getName().compareTo("QoS") == 0) // optional array
            {
                if (elmData.getType() == OMMTypes.ARRAY)
                {
                    OMMArray arrayOfQos = (OMMArray)elmData;
                    _qos = new OMMQos[arrayOfQos.getCount()];
                    setQos(arrayOfQos);          
                }
            }
            else if (entry.getName().compareTo("SupportsQoSRange") == 0) // optional element
            {
                _supportsQosRange = (int) ((OMMNumeric) elmData).toLong();
            }
            else if (entry.getName().compareTo("ItemList") == 0) // optional element
            {
            	_itemList = elmData.toString();
            }
            else if (entry.getName().compareTo("SupportsOutOfBandSnapshots") == 0) // optional element
            {
                _supportsOutOfBandSnapshots = (int) ((OMMNumeric) elmData).toLong();
            }
            else if (entry.getName().compareTo("AcceptingConsumerStatus") == 0) // optional element
            {
                _acceptingConsumerStatus = (int) ((OMMNumeric) elmData).toLong();
            }
            else if (entry.getName().compareTo("ServiceID") == 0) // optional element
            {
                _serviceId = (int) ((OMMNumeric) elmData).toLong();
            }
            else
            {
                // keep a copy of any other element so it can be encoded again later
                TypedDataCache cache = new TypedDataCache(elmData);
                // A later element with the same name replaces the stored one, and elements are
                // never removed here except by clear().
                _otherInfoElements.put(entry.getName(), cache);
            }
        }
    }
    
    /*
     * If a load element exists in the incoming message, only that element
     * (OpenLimit, OpenWindow or LoadFactor) is updated. Elements not in the
     * incoming message are not an error and keep their previous values.
     * The load filter entry is only encoded once one has been received.
     */

    private void decodeAndStoreServiceLoadData(OMMElementList elementList)
    {
        // Set before the loop, so even an empty load list makes the load filter entry encodable
        // (as an empty element list).
        _haveLoadFilterEntry = true;

        // Iterate OMMElementEntries in container
        Iterator iter = elementList.iterator();
        while (iter.hasNext())
        {
            OMMElementEntry entry = (OMMElementEntry) iter.next();
            // The cast happens before the name check, so every element in the load list must be
            // numeric, including names this method does not store.
            OMMNumeric n = (OMMNumeric) (entry.getData());
            long value = n.toLong();
            
            if (entry.getName().compareTo("OpenLimit") == 0) // mandatory, though not validating
            {
                _haveOpenLimit = true;
                _openLimit = value;
            }
            else if (entry.getName().compareTo("LoadFactor") == 0) // optional element
            {
                _haveLoadFactor = true;
                _loadFactor = value;
            }
            else if (entry.getName().compareTo("OpenWindow") == 0) // optional element
            {
                _haveOpenWindow = true;
                _openWindow = value;
            }
        }
    }

    /*
     * The list may not have all service state elements;
     * missing elements keep their previous values.
     */
    private void decodeAndStoreServiceStateData(OMMElementList elementList)
    {
        // Names are matched with equals, and elements other than these two are ignored.
        Iterator iter = elementList.iterator();
        while (iter.hasNext())
        {
            OMMElementEntry entry = (OMMElementEntry) iter.next();

            if (entry.getName().equals("ServiceState"))  // mandatory, though not validated here
            {
                _serviceState = (int) ((OMMNumeric) entry.getData()).toLong();
            }
            else if (entry.getName().equals("AcceptingRequests")) // optional element
            {
                // Only the exact value 1 means true: a value of 2, for example, stores false.
                _acceptingRequests = (int) ((OMMNumeric) entry.getData()).toLong() == 1;
            }
        }
    }

    private void decodeAndStoreServiceLinkData(OMMMap map)
    {
        for (Iterator ml = map.iterator(); ml.hasNext();)
        {
            OMMElementEntry entry;
            
            OMMMapEntry me = (OMMMapEntry) ml.next();
            // The map key's string form is the link name, and the map entry's action is not
            // examined.
            String linkName = me.getKey().toString();
            
            // see if link name already exists, then reuse this object else create new
        	LinkCache cache = _links.get(linkName);
        	// Reusing the existing LinkCache means a partial update changes only the elements it
        	// carries. Links are removed only by clear().
        	if (cache == null)
        	{
        		cache = new LinkCache();
        		_links.put(linkName, cache);
        	}
        	
            for (Iterator i = ((OMMElementList)me.getData()).iterator(); i.hasNext();)
            {
                entry = (OMMElementEntry) i.next();

                String elementName = entry.getName();     
                if (elementName.equals("Type"))
                {
                    cache._type = (int) ((OMMNumeric) entry.getData()).toLong();	
                }
                else if (elementName.equals("LinkState"))
                {
                    cache._state = (int) ((OMMNumeric) entry.getData()).toLong();	
                }
                else if (elementName.equals("LinkCode"))
                {
                    cache._code = (int) ((OMMNumeric) entry.getData()).toLong();	
                }
                else if (elementName.equals("Text"))
                {
                    cache._text = entry.getData().toString();	
                }
            }
        }        
    }
    
    /*
     * Encodes the info filter entry elements whose names are in the list.
     */
    public void encodeFilterInfoEntryElements(OMMEncoder encoder, LinkedList<?> list)
    {
    	// Writes only the info elements whose names appear in the list and that hold a value.
    	// contains() relies on equals, so the list must hold Strings for names to match.
    	if ( list.contains("Name") )
    	{
    		encoder.encodeElementEntryInit("Name", OMMTypes.ASCII_STRING);
    		encoder.encodeString(_name, OMMTypes.ASCII_STRING);
    	}
        
    	if ( list.contains("Vendor") && _vendor != null)  // optional
        {
            encoder.encodeElementEntryInit("Vendor", OMMTypes.ASCII_STRING);
            encoder.encodeString(_vendor, OMMTypes.ASCII_STRING);
        }

        if ( list.contains("IsSource") && _isSource != -1)  // optional
        {
            encoder.encodeElementEntryInit("IsSource", OMMTypes.UINT);
            encoder.encodeUInt(_isSource);
        }
        
        // Unlike encodeFilterInfoEntryAllElement, Capabilities is skipped entirely here when none
        // have been stored.
        if ( list.contains("Capabilities") && _capabilities != null)  // optional
        {
            encoder.encodeElementEntryInit("Capabilities", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.UINT, 1);
            for (int i=0; i < _capabilities.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeUInt(_capabilities[i]);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( list.contains("DictionariesProvided") && _dictionariesProvided != null)  // optional
        {
            encoder.encodeElementEntryInit("DictionariesProvided", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
            for (int i=0; i < _dictionariesProvided.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeString(_dictionariesProvided[i], OMMTypes.ASCII_STRING);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( list.contains("DictionariesUsed") && _dictionariesUsed != null)  // optional
        {
            encoder.encodeElementEntryInit("DictionariesUsed", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
            for (int i=0; i < _dictionariesUsed.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeString(_dictionariesUsed[i], OMMTypes.ASCII_STRING);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( list.contains("QoS") && _qos != null)  // optional
        {
            encoder.encodeElementEntryInit("QoS", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.QOS, 0);
            for (int i=0; i < _qos.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeQos(_qos[i]);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( list.contains("SupportsQoSRange") && _supportsQosRange != -1)  // optional
        {
            encoder.encodeElementEntryInit("SupportsQoSRange", OMMTypes.UINT);
            encoder.encodeUInt(_supportsQosRange);
        }

        if ( list.contains("ItemList") && _itemList != null)  // optional
        {
            encoder.encodeElementEntryInit("ItemList", OMMTypes.ASCII_STRING);
            encoder.encodeString(_itemList, OMMTypes.ASCII_STRING);
        }

        if ( list.contains("SupportsOutOfBandSnapshots") && _supportsOutOfBandSnapshots != -1)  // optional
        {
            encoder.encodeElementEntryInit("SupportsOutOfBandSnapshots", OMMTypes.UINT);
            encoder.encodeUInt(_supportsOutOfBandSnapshots);
        }

        if ( list.contains("AcceptingConsumerStatus") && _acceptingConsumerStatus != -1)  // optional
        {
            encoder.encodeElementEntryInit("AcceptingConsumerStatus", OMMTypes.UINT);
            encoder.encodeUInt(_acceptingConsumerStatus);
        }
        
        if ( list.contains("ServiceID") && _serviceId != -1)  // optional
        {
            encoder.encodeElementEntryInit("ServiceID", OMMTypes.UINT);
            encoder.encodeUInt(_serviceId);
        }

        // extra elements
        if ( _otherInfoElements.size() > 0 )
        {
	        for (Map.Entry<String,TypedDataCache> entry : _otherInfoElements.entrySet())
	        {
	        	String key = entry.getKey();
	        	TypedDataCache value = entry.getValue();
	        	// Extra elements are written with their stored type and raw bytes, unchanged from
	        	// when they were decoded.
	        	if ( list.contains(key) )
	        	{
	        		encoder.encodeElementEntryInit(key, value._type);
	        		encoder.encodeBytes(value._data);
	        	}
	        }
        }
    }
    
    /*
     * Encodes the filter entries selected by the filter mask into a filter list.
     */
    public void encodeFilterListInMsg(OMMEncoder encoder, int filterMask)
    {
    	// encode filter list elements
        encoder.encodeFilterListInit(0,
        		OMMTypes.ELEMENT_LIST,
                0);
        // Entries are written in the order info, state, load, link. The mask uses bit values, so 1
        // | 2 = 3 selects info and state only.
        if (RwfUtil.isFlagSet(filterMask, 1))	// info
            encodeInfoFilterEntry(encoder);

        if (RwfUtil.isFlagSet(filterMask, 2))	// state
            encodeStateFilterEntry(encoder);

        // Even with this bit set, nothing is written unless a load filter entry has been decoded
        // since creation or the last clear().
        if (RwfUtil.isFlagSet(filterMask, 8))	// load
            encodeLoadFilterEntry(encoder);

        // This bit always produces a link entry, even when _links is empty; that entry then holds
        // a map with no entries.
        if (RwfUtil.isFlagSet(filterMask, 32))	// link
            encodeLinkFilterEntry(encoder);
        
        encoder.encodeAggregateComplete();
    }
    
    /*
     * This method is for encoding the service info and state into an OMMFilterList for a status info msg.
     */
    public OMMFilterList encodeFilterListForStatusInfoMsg(OMMPool pool)
    {
        // The encoder comes from the pool and is given back after use. The encoded filter list is
        // taken from it before release, and ownership of that object passes to the caller.
        OMMEncoder enc = pool.acquireEncoder();
        // The filter list is encoded into a buffer sized 10000 here; getSize shows how big a
        // service's data could be.
        enc.initialize(OMMTypes.FILTER_LIST, 10000);

    	// encode filter list elements
        enc.encodeFilterListInit(0,
        		OMMTypes.ELEMENT_LIST,
                0);

        // Only info and state are included here, whatever the load and link data hold.
        encodeInfoFilterEntry(enc);
        
        encodeStateFilterEntry(enc);

        enc.encodeAggregateComplete();
        
        OMMFilterList encodedFilterList = (OMMFilterList) enc.acquireEncodedObject();
        pool.releaseEncoder(enc);
        return encodedFilterList;
    }
    
    private void encodeLoadFilterEntry(OMMEncoder encoder)
    {
        // Returning before encodeFilterEntryInit leaves no trace in the filter list, so no empty
        // load entry is written.
        if ( !_haveLoadFilterEntry )
        {
            return;
        }

        encoder.encodeFilterEntryInit(
                0,  // don't care -> no flags at the Entry level
                (byte) 2,	// set action
                4,	// load filter id
                OMMTypes.ELEMENT_LIST,
                null);
        encoder.encodeElementListInit(8, (short) 0, (short) 0);
        {
            // Each load element is written only if it was received. After a load entry with no
            // known elements, the element list is empty.
            if (_haveOpenLimit)
            {
                encoder.encodeElementEntryInit("OpenLimit", OMMTypes.UINT);
                encoder.encodeUInt(_openLimit);
            }
            if (_haveOpenWindow)
            {
                encoder.encodeElementEntryInit("OpenWindow", OMMTypes.UINT);
                encoder.encodeUInt(_openWindow);
            }
            if (_haveLoadFactor)
            {
                encoder.encodeElementEntryInit("LoadFactor", OMMTypes.UINT);
                encoder.encodeUInt(_loadFactor);
            }
        }
        encoder.encodeAggregateComplete();
    }
    
    private void encodeLinkFilterEntry(OMMEncoder encoder)
    {
        encoder.encodeFilterEntryInit(
                0,  // don't care -> no flags at the Entry level
                (byte) 2,	// set action
                6,	// link filter id
                OMMTypes.MAP,
                null);
        // The map count passed is _links.size(), which matches the number of entries the loop
        // below writes.
        encoder.encodeMapInit(
                8,
                OMMTypes.ASCII_STRING,  // name
                OMMTypes.ELEMENT_LIST,
                _links.size(),
                (short) 0);
        {
            for (Map.Entry<String,LinkCache> entry : _links.entrySet())
            {
            	encoder.encodeMapEntryInit(0, (byte) 2, null);	// add action
                {
                	encoder.encodeString(entry.getKey(), OMMTypes.ASCII_STRING);
            
                	encoder.encodeElementListInit(8, (short) 0, (short) 0);
                	{
                		LinkCache cache = entry.getValue();
                		
                		// All four link elements are always written. Elements never received go
                		// out as 0, and missing text as an empty string.
                		encoder.encodeElementEntryInit("Type", OMMTypes.UINT);
                		encoder.encodeUInt(cache._type);
                		
                		encoder.encodeElementEntryInit("LinkState", OMMTypes.UINT);
                		encoder.encodeUInt(cache._state);
                		
                		encoder.encodeElementEntryInit("LinkCode", OMMTypes.UINT);
                		encoder.encodeUInt(cache._code);
                		
                		encoder.encodeElementEntryInit("Text", OMMTypes.ASCII_STRING);
                		if ( cache._text != null )
                		{
                			encoder.encodeString(cache._text, OMMTypes.ASCII_STRING);
                		}
                		else
                		{
                			encoder.encodeString("", OMMTypes.ASCII_STRING);
                		}
                	}
                	encoder.encodeAggregateComplete();
                }
            }
        }
        encoder.encodeAggregateComplete();
    }

    private void encodeStateFilterEntry(OMMEncoder encoder)
    {
        encoder.encodeFilterEntryInit(
                0,  // don't care -> no flags at the Entry level
                (byte) 2,	// set action
                2,	// state filter id
                OMMTypes.ELEMENT_LIST,
                null);
        encoder.encodeElementListInit(8, (short) 0, (short) 0);
        {
            // Both state elements are always written, even if no state data was ever decoded; the
            // defaults are 0 and the constructor or clear value of _acceptingRequests.
            encoder.encodeElementEntryInit("ServiceState", OMMTypes.UINT);
            encoder.encodeUInt(_serviceState);
            encoder.encodeElementEntryInit("AcceptingRequests", OMMTypes.UINT);
            // The boolean is written as 1 or 0, which decodeAndStoreServiceStateData turns back
            // into the same boolean.
            encoder.encodeUInt(_acceptingRequests ? 1 : 0);
        }
        encoder.encodeAggregateComplete();
    }
    
    private void encodeInfoFilterEntry(OMMEncoder encoder)
    {
        encoder.encodeFilterEntryInit(
                0,  // don't care -> no flags at the Entry level
                (byte) 2,	// set action
                1,	// info filter id
                OMMTypes.ELEMENT_LIST,
                null);
        encoder.encodeElementListInit(8, (short) 0, (short) 0);  // no set/summary data
        {
        	// ENCODE INFO FILTER ENTRIES
        	encodeFilterInfoEntryAllElement(encoder);
        }
        encoder.encodeAggregateComplete();
    }
    
    /*
     * This method is for encoding all entry elements in info filter entry!
     */
    public void encodeFilterInfoEntryAllElement(OMMEncoder encoder)
    {
    	// Name
		encoder.encodeElementEntryInit("Name", OMMTypes.ASCII_STRING);
		encoder.encodeString(_name, OMMTypes.ASCII_STRING);
        
        // Name above is written unconditionally. Each optional element below is skipped while it
        // holds its unset marker (null or -1).
        if ( _vendor != null)  // optional
        {
            encoder.encodeElementEntryInit("Vendor", OMMTypes.ASCII_STRING);
            encoder.encodeString(_vendor, OMMTypes.ASCII_STRING);
        }

        if ( _isSource != -1)  // optional
        {
            encoder.encodeElementEntryInit("IsSource", OMMTypes.UINT);
            encoder.encodeUInt(_isSource);
        }
        
        // capabilities are always encoded, possibly as an empty array
		{
	        encoder.encodeElementEntryInit("Capabilities", OMMTypes.ARRAY);
	        encoder.encodeArrayInit(OMMTypes.UINT, 1);
	        // The Capabilities element and its array header are written even when no capabilities
	        // are stored, giving an array with zero entries.
	        if ( _capabilities != null )
	        {
		        for (int i=0; i < _capabilities.length; ++i)
		        {
		        	encoder.encodeArrayEntryInit();
		        	encoder.encodeUInt(_capabilities[i]);
		        }
	        }
	        encoder.encodeAggregateComplete();
        }
        
        if ( _dictionariesProvided != null)  // optional
        {
            encoder.encodeElementEntryInit("DictionariesProvided", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
            for (int i=0; i < _dictionariesProvided.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeString(_dictionariesProvided[i], OMMTypes.ASCII_STRING);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( _dictionariesUsed != null)  // optional
        {
            encoder.encodeElementEntryInit("DictionariesUsed", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
            for (int i=0; i < _dictionariesUsed.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeString(_dictionariesUsed[i], OMMTypes.ASCII_STRING);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( _qos != null)  // optional
        {
            encoder.encodeElementEntryInit("QoS", OMMTypes.ARRAY);
            encoder.encodeArrayInit(OMMTypes.QOS, 0);
            for (int i=0; i < _qos.length; ++i)
            {
            	encoder.encodeArrayEntryInit();
            	encoder.encodeQos(_qos[i]);
            }
            encoder.encodeAggregateComplete();
        }
        
        if ( _supportsQosRange != -1)  // optional
        {
            encoder.encodeElementEntryInit("SupportsQoSRange", OMMTypes.UINT);
            encoder.encodeUInt(_supportsQosRange);
        }

        if ( _itemList != null)  // optional
        {
            encoder.encodeElementEntryInit("ItemList", OMMTypes.ASCII_STRING);
            encoder.encodeString(_itemList, OMMTypes.ASCII_STRING);
        }

        if ( _supportsOutOfBandSnapshots != -1)  // optional
        {
            encoder.encodeElementEntryInit("SupportsOutOfBandSnapshots", OMMTypes.UINT);
            encoder.encodeUInt(_supportsOutOfBandSnapshots);
        }

        if ( _acceptingConsumerStatus != -1)  // optional
        {
            encoder.encodeElementEntryInit("AcceptingConsumerStatus", OMMTypes.UINT);
            encoder.encodeUInt(_acceptingConsumerStatus);
        }
        
        if ( _serviceId != -1)  // optional
        {
            encoder.encodeElementEntryInit("ServiceID", OMMTypes.UINT);
            encoder.encodeUInt(_serviceId);
        }

        if ( _otherInfoElements.size() > 0 )
        {
	        for (Map.Entry<String,TypedDataCache> entry : _otherInfoElements.entrySet())
	        {
	        	String key = entry.getKey();
	        	TypedDataCache value = entry.getValue();
	        	// Unlike the list-driven variant, every stored extra element is written here.
	        	encoder.encodeElementEntryInit(key, value._type);
	        	encoder.encodeBytes(value._data);
	        }
        }
    }
    
    public String[] getDictionariesProvided()
    {
        return _dictionariesProvided;
    }

    public String[] getDictionariesUsed()
    {
        return _dictionariesUsed;
    }

    public boolean supportsCapability(short msgTypeCap )
    {
    	// login and directory are always treated as supported
        if ( msgTypeCap == RDMMsgTypes.LOGIN || msgTypeCap == RDMMsgTypes.DIRECTORY )
        	return true;
    	// dictionary is implied by the presence of any dictionary provided
    	if ( msgTypeCap == RDMMsgTypes.DICTIONARY && _dictionariesProvided != null &&
    		_dictionariesProvided.length > 0 )
    		return true;
    	
        // Past the special cases, the result is a linear search of the stored capabilities, and
        // none stored means false.
        if ( _capabilities == null )
        	return false;
        
        for (int i = 0; i < _capabilities.length; i++)
        {
            if (_capabilities[i] == msgTypeCap)
                return true;
        }

        return false;
    }
    
    // Rough estimate of service cache size
    public int getSize()
    {
    	// The size is an estimate: it counts name lengths plus value lengths and fixed amounts,
    	// not real encoded bytes. Numeric elements are counted whether or not they hold a value.
    	int size = getSizeOfString("Name", _name) + getSizeOfString("Vendor", _vendor)
    			+ getSizeOfUInt32("IsSource") + "Capabilities".length();
    	
    	if ( _capabilities != null )
    	{
	        for (int i=0; i < _capabilities.length; ++i)
	        {
	        	// Each capability counts as a nameless UInt, 8 bytes; three capabilities add 24 on
	        	// top of the 12 for the "Capabilities" name.
	        	size += getSizeOfUInt32(null);
	        }   			
    	}

    	if ( _dictionariesProvided != null)  // optional
    	{
        	// A null value adds nothing, so this counts only the element name;
        	// "DictionariesProvided" adds 20.
        	size += getSizeOfString("DictionariesProvided", null);
        	
	        for (int i=0; i < _dictionariesProvided.length; ++i)
	        {
	        	size += getSizeOfString("", _dictionariesProvided[i]);
	        }   
    	}
    	
    	if ( _dictionariesUsed != null)  // optional
    	{
        	size += getSizeOfString("DictionariesUsed", null);
        	
	        for (int i=0; i < _dictionariesUsed.length; ++i)
	        {
	        	size += getSizeOfString("", _dictionariesUsed[i]);
	        }   
    	}
    	
    	if ( _qos != null)  // optional
    	{
        	size += getSizeOfString("QoS", null);
        	for (int i=0; i < _qos.length; ++i)
	        {
        		// Each QoS counts as a flat 12 bytes.
        		size += 12;
	        } 
    	}
    	
    	size += getSizeOfUInt32("SupportsQoSRange")
    		+ getSizeOfString("ItemList", _itemList)
    		+ getSizeOfUInt32("SupportsOutOfBandSnapshots")
    		+ getSizeOfUInt32("AcceptingConsumerStatus")
    		+ getSizeOfUInt32("ServiceID")
    		+ getSizeOfUInt32("ServiceState")
    		+ getSizeOfUInt32("AcceptingRequests")
    		
    		+ getSizeOfUInt32("OpenLimit")
    		+ getSizeOfUInt32("OpenWindow")
    		+ getSizeOfUInt32("LoadFactor");
    	
        if ( _otherInfoElements.size() > 0 )
        {
	        for (Map.Entry<String,TypedDataCache> entry : _otherInfoElements.entrySet())
	        {
	        	String key = entry.getKey();
	        	TypedDataCache value = entry.getValue();
	        	// Extra elements count their name plus their raw stored bytes.
	        	size += getSizeOfString(key, null) + value._data.length;
	        }
        }
        
        for (Map.Entry<String,LinkCache> entry : _links.entrySet())
        {
        	size += getSizeOfString(entry.getKey(), null);
        	
        	LinkCache cache = entry.getValue();
        	// Link elements are counted for every link, as encodeLinkFilterEntry always writes all
        	// four; a null text adds only the 4 bytes of "Text".
        	size += getSizeOfUInt32("Type")
        		+ getSizeOfUInt32("LinkState")
        		+ getSizeOfUInt32("LinkCode")
        		+ getSizeOfString("Text", cache._text);
        }
         
        // safety margin
        return size + 50;
    }
    
    /**
     * Returns 8 plus the name length; for example getSizeOfUInt32("IsSource") gives 8 + 8 = 16,
     * and a null name gives 8.
     */
    int getSizeOfUInt32(String elementName)
    {
    	int size = 0;
    	if ( elementName != null )
    	{
    		size += elementName.length();
    	}

    	// element name length plus 8 bytes for data and overhead
    	size += 8;
    	return size;
    }
    
    /**
     * Returns the sum of both lengths with null counting as 0; for example ("Text", "up") gives 4
     * + 2 = 6.
     */
    int getSizeOfString(String elementName, String value)
    {
    	int size = 0;
    	if ( elementName != null )
    	{
    		size += elementName.length();
    	}
    	
    	if ( value != null )
    	{
    		size += value.length();
    	}
    	
    	return size;
    }
    
    // info match - simplified 
    public boolean infoMatch(ServiceInfoCache cacheInCompare)
    {
    	// Compares only the info fields checked below; vendor, name, item list, IsSource and
    	// ServiceID are not compared. Each array check treats the arrays as unordered, so
    	// {"X","Y"} matches {"Y","X"}.
    	boolean match = true;
    	
    	// a differing service state is not treated as an info mismatch
    	if ( _serviceState != cacheInCompare._serviceState ) return match;
    	
        // The checks look only one way: when this cache's array is null, the other cache's array
        // is not examined at all.
        if ( _dictionariesProvided != null )
        {
        	if ( cacheInCompare._dictionariesProvided == null ) return false;
            // Lengths must match first; then every element of this array must occur somewhere in
            // the other, found by a full nested scan.
            if ( _dictionariesProvided.length != cacheInCompare._dictionariesProvided.length )
            	return false;
            else
            {
                for (int i=0; i<_dictionariesProvided.length; ++i)
                {
                	boolean found = false;
                	for (int j=0; j<cacheInCompare._dictionariesProvided.length; ++j)
                	{
                		if ( _dictionariesProvided[i].equals(cacheInCompare._dictionariesProvided[j] ) )
                		{
                			found = true;
                		}
                	}
                	
                	if ( !found )
                	{
                		match = false;
                		break;
                	}
                }
                
                // The match flag is also tested by the inner break logic, so it must be read here
                // before the next field reuses it.
                if ( match == false)
                	return false;
            }
        }
        
        if ( _dictionariesUsed != null )
        {
        	if ( cacheInCompare._dictionariesUsed == null ) return false;
            if ( _dictionariesUsed.length != cacheInCompare._dictionariesUsed.length )
            	return false;
            else
            {
                for (int i=0; i<_dictionariesUsed.length; ++i)
                {
                	boolean found = false;
                	for (int j=0; j<cacheInCompare._dictionariesUsed.length; ++j)
                	{
                		if ( _dictionariesUsed[i].equals(cacheInCompare._dictionariesUsed[j] ) )
                		{
                			found = true;
                		}
                	}
                	
                	if ( !found )
                	{
                		match = false;
                		break;
                	}
                }
                
                if ( match == false)
                	return false;
            }
        }
        
    	// Plain int equality, so -1 (never received) matches only another -1.
    	match = _supportsQosRange == cacheInCompare._supportsQosRange;
    	if ( !match) return false;
    	
        if ( _qos != null )
        {
        	if ( cacheInCompare._qos == null ) return false;
            if ( _qos.length != cacheInCompare._qos.length )
            	return false;
            else
            {
                for (int i=0; i<_qos.length; ++i)
                {
                	boolean found = false;
                	for (int j=0; j<cacheInCompare._qos.length; ++j)
                	{
                		// QoS values are compared with equals, not by identity.
                		if ( _qos[i].equals(cacheInCompare._qos[j] ) )
                		{
                			found = true;
                		}
                	}
                	
                	if ( !found )
                	{
                		match = false;
                		break;
                	}
                }
                
                if ( match == false)
                	return false;
            }
        }

    	match = _supportsOutOfBandSnapshots == cacheInCompare._supportsOutOfBandSnapshots;
    	if ( !match) return false;

    	match = _acceptingConsumerStatus == cacheInCompare._acceptingConsumerStatus;
    	if ( !match) return false;
    	
        if ( _capabilities != null )
        {
        	// Capabilities use the same length-then-containment test, but return false right away
        	// on the first one not found.
        	if ( cacheInCompare._capabilities == null ) return false;
            if ( _capabilities.length != cacheInCompare._capabilities.length )
            	return false;
            else
            {
                for (int i=0; i<_capabilities.length; ++i)
                {
                	boolean found = false;
                	for (int j=0; j<cacheInCompare._capabilities.length; ++j)
                	{
                		if ( _capabilities[i] == cacheInCompare._capabilities[j] )
                		{
                			found = true;
                		}
                	}
                	
                	if ( !found )
                		return false;
                }
            }
        }
    
        // Reaching here means every compared field matched, so match is true.
        return match;
    }
    
    public int getDictInfoStreamId()
    {
    
    	// Returns whatever setDictInfoStreamId last stored, or 0 if it was never called; clear()
    	// does not reset it.
    	return _dictInfoStreamId;
    }
    
    public byte getDictUsedMajorVersion()
    {
    	// Like the stream id, it is only stored and returned, starts at 0, and survives clear().
    	return _dictUsedMajorVersion;
    }
    
    public void setDictInfoStreamId(int streamId)
    {
    	_dictInfoStreamId = streamId;
    }
    
    public void setDictUsedMajorVersion(byte majVersion)
    {
    	_dictUsedMajorVersion = majVersion;
    }
}
