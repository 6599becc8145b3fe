/*
 * Fixed QoS value built through the lenient conversion, so an invalid timeliness or rate becomes
 * unspecified; set and initFrom throw UnsupportedOperationException, while setPool and release do
 * nothing.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.omm.OMMPool;

public class RwfQosImmutable extends RwfQos
{
	public RwfQosImmutable(QualityOfService qos)
	{
		super((OMMPoolInt)null);
		_blank = false;
		_qosValue = convertRFAQosToLongValue(qos, true);
	}

	public void set(QualityOfService qos)
	{
		throw new UnsupportedOperationException(OMMKeys.IMMUTABLE.format("OMMQos"));
	}

	void initFrom(RwfQos o)
	{
		throw new UnsupportedOperationException(OMMKeys.IMMUTABLE.format("OMMQos"));
	}

    public boolean isImmutable()
    {
        return true;
    }

    public void setPool(OMMPool pool)
    {
    }

    public void release(){}
}
