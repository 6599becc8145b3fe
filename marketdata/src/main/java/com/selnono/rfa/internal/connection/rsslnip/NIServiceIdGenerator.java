/*
 * Hands out service ids from 1 through 32767 in order, with synchronized methods so concurrent
 * callers never share an id within one pass.
 */
package com.selnono.rfa.internal.connection.rsslnip;

public class NIServiceIdGenerator {

	private static final short MIN_VALUE = (short) 1;
	private static final short MAX_VALUE = (short) 32767;
	private short _serviceId = MIN_VALUE;
	
	public NIServiceIdGenerator(){}
	
	/**
	 * After 32767 the sequence restarts at 1 and the counter moves to 2.
	 */
	public synchronized short reset(){
		short result;
		result = MIN_VALUE;
		_serviceId = (short) (MIN_VALUE + 1);
		return result;
	}
	public synchronized short getNextId() {
		short nextId;
		// the short counter wraps to a negative value after MAX_VALUE
		if (_serviceId > MAX_VALUE || _serviceId < MIN_VALUE)
			nextId = reset();
		else 
			nextId = _serviceId++;		
		return nextId;
	}
}
