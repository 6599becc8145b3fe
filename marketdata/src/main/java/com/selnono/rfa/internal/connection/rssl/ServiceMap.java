/*
 * Keeps one service's subscriptions grouped by message model type, in an IntHashMap keyed by that
 * type whose values are DomainMaps that do the per-item lookup. The three find methods create a
 * DomainMap the first time a type is seen, while remove drops a type once its DomainMap's name
 * table is empty.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.util.IntHashMap;

class ServiceMap {	
	private IntHashMap _domains = new IntHashMap(4);
		
	public boolean isEmpty() {
		return _domains.isEmpty();
	}

	/**
	 * Does nothing when no DomainMap exists for the subscription's type; otherwise, emptying the
	 * last name removes the whole type, so isEmpty can become true.
	 */
	void remove(RSSLSubscription subInfo) {
		short msgModelType = subInfo._key._mmt;
		DomainMap domainMap = (DomainMap)_domains.get(msgModelType);
		if (domainMap == null) {
			return;
		}
		domainMap.remove(subInfo);

		if ((domainMap._names.size()) == 0) {
			_domains.remove(msgModelType);
		}
	}

	/**
	 * Lookup with side effect: an unknown type gets an empty DomainMap stored before delegating,
	 * so even a failed search leaves the type registered.
	 */
	RSSLSubscription find(RSSLConnection connection, RSSLWLEntry item, int streamId) {
		DomainMap domainMap = (DomainMap)_domains.get(item.getMMT());
 
		if (domainMap == null) {
			domainMap = new DomainMap();
			_domains.put(item.getMMT(), domainMap);
		}

		return domainMap.find(connection, item, streamId);
	}
 
	RSSLSubscription find(RSSLConnection connection, RSSLWLEntry item) {
		DomainMap domainMap = (DomainMap)_domains.get(item.getMMT());
 
		if (domainMap == null) {
			domainMap = new DomainMap();
			_domains.put(item.getMMT(), domainMap);
		}

		return domainMap.find(connection, item);
	}
	
	/**
	 * Same lazy creation as find; batchSize is passed through to DomainMap.findBatch unchanged.
	 */
	RSSLSubscription findBatch(RSSLConnection connection, RSSLWLEntry item, int batchSize) {
		DomainMap domainMap = (DomainMap)_domains.get(item.getMMT());
 
		if (domainMap == null) {
			domainMap = new DomainMap();
			_domains.put(item.getMMT(), domainMap);
		}

		return domainMap.findBatch(connection, item, batchSize);
	}
	
	/**
	 * Unlike find, this never creates a DomainMap, so asking about an unknown type or name just
	 * returns false.
	 */
	boolean hasItem(String itemName, short msgModelType) {
		DomainMap domainMap = (DomainMap)_domains.get(msgModelType);
		if(domainMap == null) {return false;}
		if(domainMap._names.get(itemName) == null) {return false;}
		else {return true;}
	}

	public IntHashMap getDomains() {
		return _domains;
	}

} /* ServiceMap */
