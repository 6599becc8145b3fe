package com.selnono.rfa.common;

import com.selnono.rfa.internal.common.ImmutableQualityOfServiceRequest;

/**
 * QualityOfService request
 * <p>
 * A QualityOfService Request specifies the requested quality of service as a
 * range from a best to a worst rate and timeliness; when best and worst are
 * equal the request is a single point.
 * </P>
 * 
 * <P>
 * A StreamProperty, static or dynamic, is also part of the request. The
 * default is STATIC_STREAM.
 * </P>
 * 
 */
public class QualityOfServiceRequest implements Cloneable
{
	public static final long TICK_BY_TICK = 0;
	public static final long FASTEST_FILTERED_RATE = 1;
	/**
	 * Equal to QualityOfService.JUST_IN_TIME_FILTERED (0x7FFFFFFD). SLOWEST_RATE and DELAYED both
	 * equal QualityOfService.DEFAULT_MAX_VALUE (0x7FFFFFFF).
	 */
	public static final long JUST_IN_TIME_FILTERED_RATE = 2147483645;
	public static final long SLOWEST_RATE = 2147483647;

	public static final long REALTIME = 0;
	public static final long DELAYED = 2147483647;

	/**
	 * Static stream property.
	 */
	public static final StreamProperty STATIC_STREAM = new StreamProperty();
	/**
	 * Dynamic stream property.
	 */
	public static final StreamProperty DYNAMIC_STREAM = new StreamProperty();

	/**
	 * Immutable request for any static stream quality of service:
	 * [{@link #STATIC_STREAM}, {@link #TICK_BY_TICK} to {@link #SLOWEST_RATE}, 
	 * {@link #REALTIME} to {@link #DELAYED}]
	 */
	public static final QualityOfServiceRequest QOSR_ANY_STATIC = new ImmutableQualityOfServiceRequest(STATIC_STREAM, TICK_BY_TICK, TICK_BY_TICK, SLOWEST_RATE, SLOWEST_RATE);
	/**
	 * Immutable request for any dynamic stream quality of service:
	 * [{@link #DYNAMIC_STREAM}, {@link #TICK_BY_TICK} to {@link #SLOWEST_RATE}, 
	 * {@link #REALTIME} to {@link #DELAYED}]
	 */	
	public static final QualityOfServiceRequest QOSR_ANY_DYNAMIC = new ImmutableQualityOfServiceRequest(DYNAMIC_STREAM, TICK_BY_TICK, TICK_BY_TICK, SLOWEST_RATE, SLOWEST_RATE);	
	/**
	 * Immutable realtime tick by tick request:
	 * [{@link #STATIC_STREAM}, {@link #TICK_BY_TICK}/{@link #REALTIME}]
	 */
	public static final QualityOfServiceRequest QOSR_REALTIME_TICK_BY_TICK = new ImmutableQualityOfServiceRequest(STATIC_STREAM, TICK_BY_TICK, TICK_BY_TICK, TICK_BY_TICK, TICK_BY_TICK);

	/**
	 * The defaults cover the widest range, so a new request reports isRange() as true.
	 */
	protected long _bestRate = TICK_BY_TICK;
	protected long _worstRate = SLOWEST_RATE;
	protected long _bestTimeliness = REALTIME;
	protected long _worstTimeliness = DELAYED;
	protected StreamProperty _streamProperty = STATIC_STREAM;

	public QualityOfServiceRequest()
	{
	}

	public StreamProperty getStreamProperty()
	{
		return _streamProperty;
	}

	public void setStreamProperty(StreamProperty streamProperty)
	{
		// A null argument is ignored and the previous property is kept.
		if (streamProperty != null)
			_streamProperty = streamProperty;
	}

	public long getBestRate()
	{
		return _bestRate;
	}

	public void setBestRate(long bestRate)
	{
		_bestRate = bestRate;
		// An out-of-range best value falls back to 0, the best end. An out-of-range worst value
		// falls back to the maximum. Either way the range widens rather than narrows.
		if (_bestRate > QualityOfService.DEFAULT_MAX_VALUE || _bestRate < QualityOfService.DEFAULT_MIN_VALUE)
			_bestRate = REALTIME;
	}

	public long getWorstRate()
	{
		return _worstRate;
	}

	public void setWorstRate(long worstRate)
	{
		_worstRate = worstRate;
		if (_worstRate > QualityOfService.DEFAULT_MAX_VALUE || _worstRate < QualityOfService.DEFAULT_MIN_VALUE)
			_worstRate = SLOWEST_RATE;
	}

	public long getBestTimeliness()
	{
		return _bestTimeliness;
	}

	public void setBestTimeliness(long bestTimeliness)
	{
		_bestTimeliness = bestTimeliness;
		if (_bestTimeliness > QualityOfService.DEFAULT_MAX_VALUE || _bestTimeliness < QualityOfService.DEFAULT_MIN_VALUE)
			_bestTimeliness = REALTIME;
	}

	public long getWorstTimeliness()
	{
		return _worstTimeliness;
	}

	public void setWorstTimeliness(long worstTimeliness)
	{
		_worstTimeliness = worstTimeliness;
		if (_worstTimeliness > QualityOfService.DEFAULT_MAX_VALUE || _worstTimeliness < QualityOfService.DEFAULT_MIN_VALUE)
			_worstTimeliness = DELAYED;
	}

	/**
	 * Two Requests are considered equivalent if all of their attributes are
	 * identical.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof QualityOfServiceRequest)
		{
			QualityOfServiceRequest _o = (QualityOfServiceRequest) o;
			// The stream property is compared by reference. Its constructor is private, so only
			// STATIC_STREAM and DYNAMIC_STREAM exist.
			return _o._streamProperty == _streamProperty && _o._bestTimeliness == _bestTimeliness && _o._bestRate == _bestRate && _o._worstRate == _worstRate
			        && _o._worstTimeliness == _worstTimeliness;
		}
		else
			return false;
	}

	public int hashCode()
	{
		// The long sum is truncated to int, plus 1 for a dynamic stream. Example: the default
		// static request sums to 0x7FFFFFFF*2, which truncates to -2.
		return (int) (_bestTimeliness + _bestRate + _worstRate + _worstTimeliness) + (_streamProperty == DYNAMIC_STREAM ? 1 : 0);
	}

	/**
	 * Returns a copy of the QualityOfServiceRequest.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
	/**
	 * Return true if QualityOfServiceRequest is a range of values rather than a single point.
	 */
	public boolean isRange()
	{
		// Any difference in rate or timeliness makes a range; the stream property plays no part.
		return (_bestRate != _worstRate || _bestTimeliness != _worstTimeliness);
	}
	
	/**
	 * Returns a string representation of the QualityOfServiceRequest
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(60);
		// A static stream adds no prefix.
		if (_streamProperty == DYNAMIC_STREAM)
			sb.append("Dynamic, ");

		sb.append(toString(_bestTimeliness, _bestRate));

		if (isRange())
		{
			sb.append("|");
			sb.append(toString(_worstTimeliness, _worstRate));
		}

		return sb.toString();
	}

	/**
	 * Returns a string representation of a timeliness and rate pair.
	 */
	protected String toString(long timeliness, long rate)
	{
		StringBuilder sb = new StringBuilder(30);
		sb.append("(");
		if (timeliness == REALTIME)
			sb.append("RT");
		else
		{
			sb.append("Delayed ");
			// Timeliness values other than REALTIME and DELAYED print in minutes; filtered rates
			// print in seconds.
			if (timeliness == DELAYED)
				sb.append(" Unspecified Delayed Timeliness");
			else
			{
				sb.append(timeliness);
				sb.append("min");
			}
		}

		sb.append(", ");

		if (rate == TICK_BY_TICK)
			sb.append("TbT");
		else if (rate == FASTEST_FILTERED_RATE)
			sb.append("Fastest JIT Filt.");
		else if (rate == JUST_IN_TIME_FILTERED_RATE)
			sb.append("JIT Filt.");
		else if (rate == SLOWEST_RATE)
			sb.append("Slowest rate.");
		else
		{
			sb.append("Filt. ");
			sb.append(rate);
			sb.append("sec");
		}

		sb.append(")");
		return sb.toString();
	}

	/**
	 * Stream property of a request: {@link QualityOfServiceRequest#STATIC_STREAM}
	 * or {@link QualityOfServiceRequest#DYNAMIC_STREAM}.
	 */
	public static class StreamProperty
	{
		/**
		 * The private constructor keeps the two shared constants the only instances, which the
		 * reference comparisons rely on.
		 */
		private StreamProperty()
		{
		}
	}

}
