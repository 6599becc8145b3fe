package com.selnono.rfa.internal.common.bean;

/**
 * Registers objects as MBeans and reads their attributes. BeanFullMonitor uses the platform
 * MBean server; BeanEmptyMonitor does nothing.
 */
public interface BeanMonitor {

	public void registerMBean(Object obj, String objectNameStr);

	public void unregisterMBean(String objectNameStr);

	public int getAttributeInt(String objectNameStr, String attr);

	public long getAttributeLong(String objectNameStr, String attr);

	public boolean getAttributeBoolean(String objectNameStr, String attr);

	public String getAttributeString(String objectNameStr, String attr);

	public String[] getAttributeStringArray(String objectNameStr, String attr);

	public String dumpSession(String objectNameStr, String attr);
}
