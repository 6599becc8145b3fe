/*
 * Extends the public attribute-info type with internal operations for the service id and name,
 * flag bits, encoded length, pooled copies of the attribute data and name overrides, and joins it
 * to the RwfPoolableInt pooling contract.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMPool;

public interface OMMAttribInfoInt extends OMMAttribInfo, RwfPoolableInt
{
	public static final int MAX_ATTRIB_COUNT = 128;
	
	public int getServiceId();
	public int getFlags();
	public int getEncodedLength();
	public OMMData getAttribCopy(OMMPool pool);
	public void setServiceNameWithId(String serviceName, int serviceId);
	public void addFlag(int flag);
	public boolean bAllowServiceIDZero();
	public void internalSetServiceID(int aServiceID);	
	public void overrideName(String name);
	public void overrideServiceName(String name);	
	
}
