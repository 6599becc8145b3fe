package com.selnono.rfa.common;

import com.selnono.rfa.internal.common.ImmutableQualityOfService;

/**
 * Quality of service, made of a timeliness and a rate.
 * <p>
 * A QualityOfService can be checked against a QualityOfServiceRequest with
 * {@link #satisfies(QualityOfServiceRequest)}.
 */
public class QualityOfService implements Cloneable, Comparable<QualityOfService>
{

	/**
	 * Maximum value for both timeliness and rate; set values higher than this
	 * are converted to the unspecified value.
	 */
	public static final long DEFAULT_MAX_VALUE = 0x7FFFFFFF;

	/**
	 * Minimum value for both timeliness and rate; set values lower than this
	 * are converted to the unspecified value.
	 */
	public static final long DEFAULT_MIN_VALUE = 0x00000000;

	/**
	 * TICK_BY_TICK means every update.
	 */
	public static final long TICK_BY_TICK = 0;

	/**
	 * JUST_IN_TIME_FILTERED means just-in-time filtered rate.
	 */
	public static final long JUST_IN_TIME_FILTERED = 0x7FFFFFFD;

	/**
	 * UNSPECIFIED_RATE means that no rate is specified.
	 */
	public static final long UNSPECIFIED_RATE = 0x7FFFFFFE;

	/**
	 * UNSPECIFIED_DELAYED_TIMELINESS means delayed with an unspecified delay.
	 */
	public static final long UNSPECIFIED_DELAYED_TIMELINESS = 0x7FFFFFFD;

	/**
	 * REALTIME means immediate data.
	 */
	public static final long REALTIME = 0;

	/**
	 * UNSPECIFIED_TIMELINESS means that no timeliness is specified.
	 */
	public static final long UNSPECIFIED_TIMELINESS = 0x7FFFFFFE;

	/**
	 * Immutable unspecified {@link QualityOfService}.
	 */
	public static final QualityOfService QOS_UNSPECIFIED = new ImmutableQualityOfService(UNSPECIFIED_RATE, UNSPECIFIED_TIMELINESS);
	/**
	 * Immutable realtime tick by tick {@link QualityOfService}.
	 */
	public static final QualityOfService QOS_REALTIME_TICK_BY_TICK = new ImmutableQualityOfService(TICK_BY_TICK, REALTIME);
	/**
	 * Immutable realtime just-in-time filtered {@link QualityOfService}.
	 */
	public static final QualityOfService QOS_REALTIME_JIT = new ImmutableQualityOfService(REALTIME, JUST_IN_TIME_FILTERED);

	/**
	 * Both fields start unspecified; the rate gets its default from its initializer.
	 */
	protected long _timeliness;
	protected long _rate = UNSPECIFIED_RATE;

	public QualityOfService()
	{
		_timeliness = UNSPECIFIED_TIMELINESS;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This class implements Cloneable, so super.clone() does not throw and this branch is
			// not reached. The copy is field-by-field over two longs.
			return null;
		}
	}

	/**
	 * QualityOfService objects are equal only if their rate and timeliness values
	 * are equal.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof QualityOfService)
		{
			QualityOfService _o = (QualityOfService) o;
			return _o._rate == _rate && _o._timeliness == _timeliness;
		}
		else
			return false;
	}

	public int hashCode()
	{
		// The long sum is truncated to int. Example: rate 5 and timeliness 3 give 8, as do rate 3
		// and timeliness 5. equals still tells them apart.
		return (int) (_rate + _timeliness);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append("(");
		// UNSPECIFIED_DELAYED_TIMELINESS has the same value as JUST_IN_TIME_FILTERED (0x7FFFFFFD),
		// so the branch taken depends on which field is tested.
		if (_timeliness == REALTIME)
			sb.append("RT");
		else if (_timeliness == UNSPECIFIED_TIMELINESS)
			sb.append("Unspecified");
		else
		{
			sb.append("Delayed ");
			if (_timeliness == UNSPECIFIED_DELAYED_TIMELINESS)
				sb.append(" Unspecified Delayed Timeliness");
			else
				sb.append(_timeliness);
		}

		sb.append(", ");

		if (_rate == TICK_BY_TICK)
			sb.append("TbT");
		else if (_rate == UNSPECIFIED_RATE)
			sb.append("Unspecified");
		else if (_rate == JUST_IN_TIME_FILTERED)
			sb.append("JIT Filt.");
		else
		{
			sb.append("Filt. ");
			sb.append(_rate);
		}

		sb.append(")");
		return sb.toString();
	}

	/**
	 * qos1.lessThan(qos2) returns true if qos1 has a larger timeliness value
	 * than qos2, or an equal timeliness value and a larger rate value.
	 */
	public boolean lessThan(QualityOfService qos)
	{
		// Lower numbers are better, so "less than" means worse. Example: timeliness 5 is less than
		// 0. With equal timeliness, rate 10 is less than rate 1.
		if (_timeliness < qos._timeliness)
			return false;
		if (_timeliness > qos._timeliness)
			return true;
		// timeliness is equal
		return _rate > qos._rate;
	}

	public boolean lessThanOrEqual(QualityOfService qos)
	{
		return this.equals(qos) || lessThan(qos);
	}

	public boolean greaterThan(QualityOfService qos)
	{
		// Defined as the negation, so exactly one of lessThan, equals and greaterThan holds for
		// any pair.
		return !lessThanOrEqual(qos);
	}

	public boolean greaterThanOrEqual(QualityOfService qos)
	{
		return equals(qos) || greaterThan(qos);
	}

	public long getTimeliness()
	{
		return _timeliness;
	}

	public long getRate()
	{
		return _rate;
	}

	public void setTimeliness(long newTimeliness)
	{
		_timeliness = newTimeliness;
		// Values 0 to 0x7FFFFFFF are kept; anything outside becomes unspecified. Example: -1
		// becomes UNSPECIFIED_TIMELINESS.
		if (_timeliness > DEFAULT_MAX_VALUE || _timeliness < DEFAULT_MIN_VALUE)
			_timeliness = UNSPECIFIED_TIMELINESS;
	}

	public void setRate(long newRate)
	{
		_rate = newRate;
		if (_rate > DEFAULT_MAX_VALUE || _rate < DEFAULT_MIN_VALUE)
			_rate = UNSPECIFIED_RATE;
	}

	/**
	 * Orders worse QoS first and returns 0 exactly when equals does.
	 */
	public int compareTo(QualityOfService qos)
	{
		if (this.lessThan(qos))
			return -1;
		if (this.equals(qos))
			return 0;
		return 1;
	}

	public boolean satisfies(QualityOfServiceRequest qosRequest)
	{
		return isQosInRange(qosRequest, this);
	}

	/*
	 * Returns true if the supplierQoS is in the range specified by the
	 * QualityOfServiceRequest. A QualityOfServiceRequest may be a point or a
	 * range.
	 */
	private static boolean isQosInRange(QualityOfServiceRequest qosRequest, QualityOfService supplierQoS)
	{
		// Convert all requested and supplied values to ranks
		long supRateRank = adjustRateQos(supplierQoS.getRate(), 0x00020001);
		// An unspecified bound ranks -1 on the best side and 131073 on the worst side, so it
		// widens the range instead of narrowing it. An unspecified supplier value ranks 131073.
		long reqBestRateRank = adjustRateQos(qosRequest.getBestRate(), -1);
		long reqWorstRateRank = adjustRateQos(qosRequest.getWorstRate(), 0x00020001);

		long supTimeRank = adjustTimeQos(supplierQoS.getTimeliness(), 0x00020001);
		long reqBestTimeRank = adjustTimeQos(qosRequest.getBestTimeliness(), -1);
		long reqWorstTimeRank = adjustTimeQos(qosRequest.getWorstTimeliness(), 0x00020001);

		// All four bounds unspecified accepts every supplier before any rank is used.
		if (qosRequest.getBestRate() == UNSPECIFIED_RATE && qosRequest.getBestTimeliness() == UNSPECIFIED_TIMELINESS && qosRequest.getWorstRate() == UNSPECIFIED_RATE
		        && qosRequest.getWorstTimeliness() == UNSPECIFIED_TIMELINESS)
		{
			return true; // Default 'don't care' QoS covers all
		}
		// point QoSs
		else if (!qosRequest.isRange())
		{
			// A point request needs both ranks to match exactly.
			return ((reqBestRateRank == supRateRank) && (reqBestTimeRank == supTimeRank));
		}
		else if (supplierQoS.getRate() == UNSPECIFIED_RATE)
		{
			// can't satisfy unless the rate range includes unspecified
			if (qosRequest.getBestRate() <= UNSPECIFIED_RATE && qosRequest.getWorstRate() >= UNSPECIFIED_RATE)
				return supTimeRank >= reqBestTimeRank && supTimeRank <= reqWorstTimeRank;
			else
				return false;
		}
		else if (supplierQoS.getTimeliness() == UNSPECIFIED_TIMELINESS)
		{
			// can't satisfy unless the timeliness range includes unspecified
			if (qosRequest.getBestTimeliness() <= UNSPECIFIED_TIMELINESS && qosRequest.getWorstTimeliness() >= UNSPECIFIED_TIMELINESS)
				return supRateRank >= reqBestRateRank && supRateRank <= reqWorstRateRank;
			else
				return false;
		}
		else if (supplierQoS.getTimeliness() == UNSPECIFIED_DELAYED_TIMELINESS)
		{
			// Can only be satisfied if request worst timeliness is at least
			// unspecified delayed
			if (qosRequest.getWorstTimeliness() < UNSPECIFIED_DELAYED_TIMELINESS)
				return false;
			// Now have to compare also rate range to supplier's
			return supRateRank >= reqBestRateRank && supRateRank <= reqWorstRateRank;
		}
		// Ranges, no unspecified.
		else
		{
			return (supRateRank >= reqBestRateRank && supRateRank <= reqWorstRateRank && supTimeRank >= reqBestTimeRank && supTimeRank <= reqWorstTimeRank);
		}

	}
	
	/* Rank orders rates for easy comparative logic */
	private static long adjustRateQos(long rate, long unspecVal)
	{
		// Filtered rates r map to 2r-1, leaving room for the special values. Example: rate 1 gives
		// 1, rate 2 gives 3, JIT gives 131070, 0xFFFF gives 131071 and 0x7FFFFFFF gives 131073.
		final int TIMELINESS_RATE_MULTIPLIER = 0x00000002;

		if (rate == TICK_BY_TICK)
			return 0L; // TBT is equal to Realtime timeliness
		else if (rate == JUST_IN_TIME_FILTERED)
			return 131070L;
		else if (rate == 0xFFFF)
			return 131071L;
		else if (rate == DEFAULT_MAX_VALUE)
			return 131073L;
		else if (rate < UNSPECIFIED_RATE)
			return (rate * TIMELINESS_RATE_MULTIPLIER) - 1;
		else
			return unspecVal;
	}

	/* Rank orders timeliness values for easy comparative logic */
	private static long adjustTimeQos(long timeliness, long unspecVal)
	{
		// Timeliness up to 0x7FFFFFFD keeps its own value as rank, so UNSPECIFIED_DELAYED_TIMELINESS
		// ranks apart from unspecified, which takes unspecVal.
		if (timeliness == REALTIME)
			return 0L; // Realtime
		else if (timeliness == 0xFFFF)
			return 131071L;
		else if (timeliness == DEFAULT_MAX_VALUE)
			return 131073L;
		else if (timeliness <= UNSPECIFIED_DELAYED_TIMELINESS)
			return timeliness;
		else
			return unspecVal;
	}

}
