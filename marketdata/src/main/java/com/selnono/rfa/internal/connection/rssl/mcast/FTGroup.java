package com.selnono.rfa.internal.connection.rssl.mcast;

import java.util.ArrayList;
import java.util.List;

/*
 * FTGroup class created to store a list of subcribers per group.
 *
 */
public class FTGroup {
	private int _id;  //FT groupId
	private final List<MCastSubscription> _subscriptions = new ArrayList<MCastSubscription> ();  //msubs subscribing to this group

	public FTGroup(int anId) {
		_id = anId;
	}
	
	public void clear() {
		_subscriptions.clear();
	}
	
	public int getId() {
		return _id;
	}
	
	/**
	 * Returns the live list. Changes made through it change this group.
	 */
	public List<MCastSubscription> getSubscriptions() {
		return _subscriptions;
	}
	
	/**
	 * Does not check for duplicates. Callers test contains first.
	 */
	public void addSubscriber(MCastSubscription sub) {
		_subscriptions.add(sub);
	}
	
	public void removeSubscriber(MCastSubscription sub) {
		_subscriptions.remove(sub);
	}
	
	public boolean isEmpty() {
		return _subscriptions.isEmpty();
	}
	
	public int size() {
		return _subscriptions.size();
	}
	
} /* FTGroup */
