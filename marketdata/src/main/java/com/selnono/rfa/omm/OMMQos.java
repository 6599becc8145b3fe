package com.selnono.rfa.omm;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.internal.rwf.RwfQosImmutable;

/** 
 * This interface, OMMQos, represents a quality of service in OMM data.
 */
public interface OMMQos extends OMMData, Comparable 
{
	/** Wrappers around Qos constants. */
	public final static OMMQos QOS_UNSPECIFIED = new RwfQosImmutable( QualityOfService.QOS_UNSPECIFIED );
	/**
	 * Shared instances created once when the interface initializes, each wrapping the matching
	 * QualityOfService constant.
	 */
	public final static OMMQos QOS_REALTIME_TICK_BY_TICK = new RwfQosImmutable( QualityOfService.QOS_REALTIME_TICK_BY_TICK );
	public final static OMMQos QOS_REALTIME_JIT = new RwfQosImmutable( QualityOfService.QOS_REALTIME_JIT);

	/**
	 * Generates a printable string representation of this object for diagnostic
	 * purposes.
	 */
	public String toString();

	/**
	 * Convenience method to get this Qos as a QualityOfService.
	 */
	public QualityOfService toQos();

}
