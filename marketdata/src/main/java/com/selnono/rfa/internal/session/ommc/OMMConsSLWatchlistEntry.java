package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.SessionConfigKeys;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.res.SessionKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OMMConsSLWatchlistEntry extends OMMConsWatchlistEntry
{
	private HashMap<String, OMMConsSLItemRespDefinition> _nameList = null;
	private OMMConsSLItemReqDefinition _itemReqDef = null;
	private boolean _openReqWithDataStreams = false;
    private boolean _traceCachedNames = false;

    OMMConsSLWatchlistEntry(OpenReqMsg request, OMMSvcGroup svcGroup,OMMConsumerEventSourceHandler eventSrcHdlr)
    {
        super(request, svcGroup, eventSrcHdlr);
        // nothing to set up for requests with indication flag 0x2000 or without data
        if ((((OMMSubReqMsg)request).getIndicationFlags() & 0x2000) != 0 ||  ((OMMSubReqMsg)request).getDataType() == OMMTypes.NO_DATA){
    		// This early return leaves _itemReqDef null and _openReqWithDataStreams false.
    		// getSymListDataStreamReqFlags then returns 0 and canOpenDataStreams returns false.
    		return;
    	}

        _traceCachedNames = ContextImpl.configDb().variable(svcGroup._sessionImpl.getComponentName(), ComponentPath.SESSIONS, SessionConfigKeys.traceCachedNames);
    	_itemReqDef = new OMMConsSLItemReqDefinition();
        
        setSLDataBehaviorDefinition(request);    
    }
    
    /**
     * Parsing SL data and set up request information
     */
    protected void setSLDataBehaviorDefinition(OpenReqMsg openReq)
    {
        // The request data and the nested :SymbolListBehaviors entry are cast to element lists.
        // Entries with any other name are skipped.
        OMMElementList elemList = (OMMElementList)((OMMSubReqMsg)openReq).getData();
    	if (elemList != null)
    	{
    		Iterator iter = elemList.iterator();
    		OMMElementEntry elemEntry;
    		OMMData elemData;
    		String elemName;
    		while (iter.hasNext()){
    			elemEntry = (OMMElementEntry)iter.next();
    			elemName = elemEntry.getName(); 
        		if (elemName.equals(":SymbolListBehaviors")){
        			OMMElementList behaviorList = (OMMElementList)elemEntry.getData();
            		Iterator behaviorIter = behaviorList.iterator();
            		while (behaviorIter.hasNext()){
            			OMMElementEntry behaviorEntry = (OMMElementEntry)behaviorIter.next();
            			elemName = behaviorEntry.getName(); 
            			if (elemName.equals(":DataStreams")){
            				elemData = behaviorEntry.getData();
            				// The flag is stored whatever its value, but only a positive value
            				// turns data streams on.
            				_itemReqDef._dataStreamsReqFlag = (int) ((OMMNumeric)elemData).toLong();
            				if(_itemReqDef._dataStreamsReqFlag > 0){
            					_openReqWithDataStreams = true;
            				}
            			}
            		}
        		}
    		}
    	}
    }
    
    /**
     * This method compares user's request and SL request flags to see if a data stream
     * can be open within the same stream as SL. 
     * @return false if request flags are not set right or the SL data is still not received
     */
    public boolean canOpenDataStreams(){
    	// Needs data streams to have been requested, plus either no pending refresh or a non-zero
    	// solicited count.
    	if(_openReqWithDataStreams && 
    			(!_needRefresh || _needsSolicitedCount != 0)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Get the symbol list data stream flags requested by user
     */
    public int getSymListDataStreamReqFlags(){
    	if(_itemReqDef != null){    		
    		return _itemReqDef._dataStreamsReqFlag;
    	}
    	return 0;
    }
    
    public HashMap<String, OMMConsSLItemRespDefinition> getCachedNameList(){
    	return _nameList;
    }
    
    /**
     * After receiving a new SL data response message, this method should analyze the new data and cache it. 
     * @param ommMsg
     * @return list of names in String format that are newly inserted/added onto the cached name list.
     */
	public List<String> updateCachedNameList(OMMMsg ommMsg){
		// only map payloads carry symbol names
		if(ommMsg.getDataType() != OMMTypes.MAP){
			// Null rather than an empty list is returned for non-map payloads and for batches
			// without add entries.
			return null;
		}
		OMMMap map = (OMMMap) ommMsg.getPayload();
		List newNames = new ArrayList();
		for ( Iterator i = map.iterator(); i.hasNext(); ) { 
		    OMMMapEntry entry = (OMMMapEntry)i.next();
		    // Keys are cached by their string form, so keys with the same text share one entry.
		    String newName = entry.getKey().toString();
		    switch(entry.getAction()) 
			{
			case 2: // add
			    // add the key name and then get the corresponding data
				newNames.add(newName);
				break;

			// Only add actions count here, so cached names are never removed by this method.
			default:
				break;
			}
		}
		if(newNames.size() == 0){
			return null;
		}
		Iterator newNameItr = newNames.iterator();
		
		// add new symbol names and cache them
		if(_nameList == null){
	    	// On the first batch the map is sized at ten times the batch, and every name is
	    	// returned, including repeats within the batch.
	    	_nameList = new HashMap(newNames.size() * 10 );
			while(newNameItr.hasNext()){
				String name = (String)newNameItr.next();
		    	_nameList.put(name, null);
			}
			if(_traceCachedNames){
				Logger.log(_svcGroup._sessionImpl.loggerInstance(),SessionKeys.CACHED_NAMES_TRACE,_nameList);
			}		
			return newNames;
		}
		else{
			// Later batches return only names not yet cached, which may be an empty list. Cached
			// values stay null; only the key set is filled here.
			List newNamesList = new ArrayList();
			while(newNameItr.hasNext()){
				String name = (String)newNameItr.next();
				/* cache only if symbol is not already present in cache */
				if(! _nameList.containsKey(name)){
					_nameList.put(name, null);
					newNamesList.add(name);
				}
			}
			if(_traceCachedNames) {
				Logger.log(_svcGroup._sessionImpl.loggerInstance(),SessionKeys.CACHED_NAMES_TRACE,_nameList);
			}
			return newNamesList;
		}
	}
    
    /*
	 * Symbol list request definition. Currently only caching data stream info 
	 */
    private class OMMConsSLItemReqDefinition{
    	/**
    	 * Stays 0 unless a :DataStreams behavior is present.
    	 */
    	int _dataStreamsReqFlag = 0;
    }

    /*
	 * Symbol list item definition.
	 */ 
    public class OMMConsSLItemRespDefinition{
    	List<Object> _summaryData = null;
    	List<List<Object>> _domainInfo = null;
    }
}
