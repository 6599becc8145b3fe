/*
 * Wraps a QualityOfServiceRequest as a read-only RWF QoS request. The constructor copies the
 * stream flag, best and worst timeliness and best and worst rate once through setInternal. After
 * that, initFrom, clear and both pool accessors throw UnsupportedOperationException, and
 * isImmutable reports true.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.omm.OMMPool;

public class RwfQosReqImmutable extends RwfQosReq
{

	public RwfQosReqImmutable(QualityOfServiceRequest qosReq) {
		super(null);
		// Only DYNAMIC_STREAM sets the dynamic flag; any other stream property stores false.
		setInternal(qosReq.getStreamProperty() == QualityOfServiceRequest.DYNAMIC_STREAM,
					qosReq.getBestTimeliness(),
					qosReq.getBestRate(),
					qosReq.getWorstTimeliness(),
					qosReq.getWorstRate());
	}

	@Override
	void initFrom(RwfQosReq qosReq) 
	{
		throw new UnsupportedOperationException(OMMKeys.IMMUTABLE.format("OMMQosReq"));
	}
	
	@Override
	public OMMPool getPool()
	{
		throw new UnsupportedOperationException(OMMKeys.IMMUTABLE.format("OMMQosReq"));
	}
	
	@Override
	public void setPool(OMMPoolInt pool) 
	{
		throw new UnsupportedOperationException(OMMKeys.IMMUTABLE.format("OMMQosReq"));
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException(OMMKeys.IMMUTABLE.format("OMMQosReq"));
	}

	@Override
	public boolean isImmutable() 
	{
		return true;
	}

}
