/*
 * Pairs an item name with its stored priming subscription request; both are fixed at construction
 * and only read afterwards.
 */
package com.selnono.rfa.internal.session.omm;

public class PrimeItemCache {
 	
	String	 		_itemName;
	OMMSubReqMsg	_primeReqMsg;
	
	public PrimeItemCache(String itemName, OMMSubReqMsg primeMsg) {
		_itemName = itemName;
		_primeReqMsg = primeMsg;
	}
	
	public String getItemName() {
		return _itemName;
	}
	
	public OMMSubReqMsg getPrimeReqMsg() {
		return _primeReqMsg;
	}
}
