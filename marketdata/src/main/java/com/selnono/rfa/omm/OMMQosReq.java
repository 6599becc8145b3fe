package com.selnono.rfa.omm;

import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.rwf.RwfQosReqImmutable;

/**
 * This interface, OMMQosReq, is a representation of QualityOfServiceRequest
 * used in OMMMsgs to specify Quality of Service requests.
 */

public interface OMMQosReq {
	// Wrappers around Qos constant

	/** Any static quality of service */
	public OMMQosReq QOSR_ANY_STATIC = new RwfQosReqImmutable( QualityOfServiceRequest.QOSR_ANY_STATIC );

	/** Any dynamic quality of service */
	public OMMQosReq QOSR_ANY_DYNAMIC = new RwfQosReqImmutable( QualityOfServiceRequest.QOSR_ANY_DYNAMIC );

	/** Real-time tick-by-tick quality of service */
	public OMMQosReq QOSR_REALTIME_TICK_BY_TICK = new RwfQosReqImmutable( QualityOfServiceRequest.QOSR_REALTIME_TICK_BY_TICK );

	/**
	 * Generates a printable string representation of this object for diagnostic
	 * purposes.
	 */
	public String toString();

	/**
	 * Convenience method to get this QosReq as a QualityOfServiceRequest.
	 */
	public QualityOfServiceRequest toQosReq();
}
