/*
 * A BeanMonitor that does nothing. Register and unregister calls are ignored, and every getter
 * returns 0, false or null. Callers use the same interface without any management server being
 * touched.
 */
package com.selnono.rfa.internal.common.bean;

class BeanEmptyMonitor implements BeanMonitor {

	@Override
	public void registerMBean(Object obj, String objectNameStr)	{	
	}

	@Override
	public void unregisterMBean(String objectNameStr) {
	}

	@Override
	public int getAttributeInt(String objectNameStr, String attr) {
		return 0;
	}
	
	@Override
	public long getAttributeLong(String objectNameStr, String attr) {
		return 0;
	}

	@Override
	public boolean getAttributeBoolean(String objectNameStr, String attr) {
		return false;
	}

	@Override
	public String getAttributeString(String objectNameStr, String attr) {
		return null;
	}

	@Override
	public String[] getAttributeStringArray(String objectNameStr, String attr) {
		return null;
	}
	
	@Override
	public String dumpSession(String objectNameStr, String attr) {
		return null;
	}
}
