/*
 * Holds one quality-of-service value packed into a long and converts it to and from the public
 * QualityOfService form, mapping numeric timeliness and rate onto codes and clamping details to
 * 0xFFFF. Ordering compares adjusted timeliness before rate, with lower scores ranking better. A
 * value that came from a decoder reuses its received bytes; otherwise getBytes writes a one-byte
 * header followed by only the details the codes call for.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataArrayWriter;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQos;

public class RwfQos extends RwfData implements OMMQos
{
	/**
	 * Rate codes, kept in bits 40 to 47; only SPECIFIED_RATE carries a rateInfo on the wire.
	 */
	public final static byte UNSPECIFIED_RATE = 0x0;
	public final static byte TICK_BY_TICK = 0x1;
	public final static byte JUST_IN_TIME_RATE = 0x2;
	public final static byte SPECIFIED_RATE = 0x3;

	/**
	 * Timeliness codes, kept in bits 32 to 39; only SPECIFIED_DELAY carries a timeInfo.
	 */
	public final static byte UNSPECIFIED_DELAY = 0x0;
	public final static byte REALTIME = 0x1;
	public final static byte UNKNOWN_DELAY = 0x2;
	public final static byte SPECIFIED_DELAY = 0x3;

	/**
	 * Layout: timeInfo in bits 0 to 15, rateInfo in 16 to 31, then the timeliness and rate codes;
	 * zero reads as unspecified delay and unspecified rate.
	 */
	long _qosValue;

	/**
	 * Built through the immutable conversion path, so out-of-range inputs become unspecified codes
	 * instead of throwing.
	 */
	public final static RwfQos QOS_UNSPECIFIED = new RwfQosImmutable(
	                            QualityOfService.QOS_UNSPECIFIED);
	
	RwfQos(OMMPoolInt pool)
	{
		super(pool);
	}

	RwfQos(long qos, OMMPool pool)
	{
		super(pool);
		_qosValue = qos;
	}

	final static void convertRwfValuesToRwfQos(byte timeliness, byte rate,
	                                            int timeInfo,
	                                            int rateInfo,
	                                            RwfQos qos)
	{
		qos._qosValue = convertRwfValuesToLongValue(timeliness, rate, timeInfo,
		                                            rateInfo);
	}

	static long convertRwfValuesToLongValue(byte timeliness, byte rate,
	                               int timeInfo, int rateInfo)
	{
		// Example: SPECIFIED_DELAY (3), SPECIFIED_RATE (3), timeInfo 500 and rateInfo 1000 give
		// (0x303 << 32) | (1000 << 16) | 500; timeInfo is not masked, so callers must keep both
		// details within 16 bits.
		return (long) (timeliness | rate << 8) << 32 | 
		       (long) rateInfo << 16 | timeInfo;
	}

	static long convertRFAQosToLongValue(QualityOfService qos, boolean immutable)
	{
		return convertRfaValuesToLongValue(qos.getTimeliness(), qos.getRate(), immutable);
	}

	static long convertRfaValuesToLongValue(long timeliness, long rate, boolean immutable)
	{
		byte jitTimeliness = UNSPECIFIED_DELAY;
		int timeInfo = 0;
		// Timeliness mapping: negative or 0x7FFFFFFE is invalid; 0 is REALTIME; 1 to 0x7FFFFFFC is
		// SPECIFIED_DELAY with the delay clamped; 0x7FFFFFFD is UNKNOWN_DELAY; larger values
		// become SPECIFIED_DELAY at 0xFFFF. For example, 70000 becomes SPECIFIED_DELAY with
		// timeInfo 65535, and the rate below follows the same scheme.
		if (timeliness < 0 || timeliness == 0x7FFFFFFE)
		{
			if (immutable)
				jitTimeliness = UNSPECIFIED_DELAY;
			else
				throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(String.format("QosTimeliness = "+timeliness)));
		}
		else
		{
			if (timeliness == 0)
				jitTimeliness = REALTIME;
			else if (timeliness < 0x7FFFFFFD)
			{
				jitTimeliness = SPECIFIED_DELAY;
				timeInfo = (int) (timeliness > 0xFFFF ? 0xFFFF : timeliness);
			}
			else if (timeliness == 0x7FFFFFFD)
				jitTimeliness = UNKNOWN_DELAY;
			else
			{
				jitTimeliness = SPECIFIED_DELAY;
				timeInfo = 0xFFFF;
			}
		}

		byte jitRate = UNSPECIFIED_RATE;
		int rateInfo = 0;
		if (rate < 0 || rate == 0x7FFFFFFE)
		{
			if (immutable)
				jitRate = UNSPECIFIED_RATE;
			else
				throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(String.format("QosRate = "+rate)));
		}
		else
		{
			if (rate == 0)
				jitRate = TICK_BY_TICK;
			else if (rate < 0x7FFFFFFD)
			{
				jitRate = SPECIFIED_RATE;
				rateInfo = (int) (rate > 0xFFFF ? 0xFFFF : rate);
			}
			else if (rate == 0x7FFFFFFD)
				jitRate = JUST_IN_TIME_RATE;
			else
			{
				jitRate = SPECIFIED_RATE;
				rateInfo = 0xFFFF;
			}
		}
		return convertRwfValuesToLongValue(jitTimeliness, jitRate, timeInfo, rateInfo);
	}

	static QualityOfService convertRwfValuesToRFAQos(
	                                byte timeliness, byte rate, int timeInfo,
	                                int rateInfo)
	{
		QualityOfService qos = new QualityOfService();
		qos.setTimeliness(RwfUtil.rwfToRFATimeliness(timeliness, timeInfo));
		qos.setRate(RwfUtil.rwfToRFARate(rate, rateInfo));
		return qos;
	}

	private static QualityOfService convertLongValueToRFAQos(long qosValue)
	{
		return convertRwfValuesToRFAQos(timeliness(qosValue), rate(qosValue),
		                                timeInfo(qosValue), rateInfo(qosValue));
	}

	public byte rate()
	{
		return rate(_qosValue);
	}

	public int rateInfo()
	{
		return rateInfo(_qosValue);
	}

	public byte timeliness()
	{
		return timeliness(_qosValue);
	}

	public int timeInfo()
	{
		return timeInfo(_qosValue);
	}

	static byte rate(long qos)
	{
		// Addition binds tighter than the shift, so this is qos >> 40.
		return (byte) ((qos >> 32 + 8) & 0xFF);
	}

	static byte timeliness(long qos)
	{
		return (byte) ((qos >> 32) & 0xFF);
	}

	static int rateInfo(long qos)
	{
		return (int) ((qos >> 16) & 0xFFFF);
	}

	static int timeInfo(long qos)
	{
		return (int) ((qos >> 0) & 0xFFFF);
	}

	public short getType()
	{
		return 12;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder( 30 );
		sb.append( toQos().toString() );
		return sb.toString();
	}

	public QualityOfService toQos()
	{
		return convertLongValueToRFAQos(_qosValue);
	}

	public void encode(RwfEncoder encoder)
	{
		encoder.encodeQos( this );
	}

	public int compareTo(Object o)
	{
		RwfQos o1 = (RwfQos) o;
		if (areEqualQos(this, o1))
			return 0;
		else if (isBetterQos(this, o1))
			return 1;
		else
			return -1;
	}

	public void set(QualityOfService qos)
	{
		_blank = false;
		_qosValue = convertRFAQosToLongValue( qos, false );
	}

	void initFrom(RwfQos o)
	{
		_blank = false;
		_qosValue = o._qosValue;
	}

	public boolean equals(Object or)
	{
		if (!(or instanceof RwfQos))
			return false;
		RwfQos o = (RwfQos) or;
		return o._qosValue == _qosValue;
	}

	public int hashCode()
	{
		// Built only from _qosValue, so objects that are equal under equals always hash alike.
		return rate(_qosValue) + rateInfo(_qosValue) + (int) _qosValue;
	}

	/**
	 * Maps a rate onto one scale where smaller is better: TICK_BY_TICK scores 0, a specified rate
	 * r scores 2r - 1, JUST_IN_TIME_RATE 131070, specified 0xFFFF 131071, and anything else the
	 * fallback info. For example, a specified rate of 500 scores 999 and beats just-in-time.
	 */
	private static int adjustRateQos(RwfQos qos, int info)
	{
		if (qos.rate() == TICK_BY_TICK)
			return 0;
		else if (qos.rate() == JUST_IN_TIME_RATE)
			return 2 * 0xFFFF;
		else if (qos.rate() == SPECIFIED_RATE)
		{
			if (qos.rateInfo() == 0xFFFF)
				return (0xFFFF + 1) * 2 - 1;
			else
				return qos.rateInfo() * 2 - 1;
		}
		else
			return info;
	}

	/**
	 * Same scale for delay: REALTIME scores 0, a specified delay its timeInfo, UNKNOWN_DELAY
	 * 65536, just past the largest specified delay, and anything else the fallback.
	 */
	private static int adjustTimeQos(RwfQos qos, int info)
	{
		if (qos.timeliness() == REALTIME)
			return 0;
		else if (qos.timeliness() == UNKNOWN_DELAY)
			return 0xFFFF + 1;
		else if (qos.timeliness() == SPECIFIED_DELAY)
			return qos.timeInfo();
		else
			return info;
	}

	static boolean areEqualQos(RwfQos x, RwfQos y)
	{

		return x.rate() == y.rate() && x.timeliness() == y.timeliness() &&
		       ((x.rateInfo() == y.rateInfo()) && x.timeInfo() == y.timeInfo());
	}

	static boolean isBetterQos(RwfQos x, RwfQos y)
	{
		// The fallback 0x20001 lies above every other score, so an unspecified timeliness or rate
		// always ranks worst.
		int xRate = adjustRateQos(x, 0x20001);
		int yRate = adjustRateQos(y, 0x20001);
		int xTime = adjustTimeQos(x, 0x20001);
		int yTime = adjustTimeQos(y, 0x20001);

		if (xTime < yTime)
			return true;
		else if (xTime > yTime)
			return false;
		else
		{
			if (xRate < yRate)
				return true;
			else
				return false;
		}
	}

	public void clear()
	{
		super.clear();
		_qosValue = 0;
	}

    public boolean isImmutable()
    {
        return false;
    }

	public int getEncodedLength()
	{
		// A decoded value reports the length it was received with; only a locally set value is
		// measured from its codes.
		if (_payloadBuffer.decoder != null)
			return super.getEncodedLength();

		// One header byte plus two for each specified detail, so a specified delay with a
		// specified rate gives 5.
		int rc = 1;
		if (timeliness() > 2)
			rc += 2;
		if (rate() > 2)
			rc += 2;

		return rc;
	}

	public byte[] getBytes()
	{
		if (_payloadBuffer.decoder != null)
			return super.getBytes();

		byte[] data = new byte[ getEncodedLength() ];
	    this.getBytes( data, 0 );
		return data;
	}

	public int getBytes( byte[] data, int offset )
	{
		if( _payloadBuffer.decoder != null)
			return super.getBytes(data, offset);
		
		int pt = offset;
    	DataArrayWriter writer = new DataArrayWriter( true );
    	writer.setData( data, pt );

		byte timeliness = timeliness();
		byte rate = rate();
		
		// The header packs timeliness from bit 5 and rate from bit 1, so REALTIME with
		// TICK_BY_TICK gives 0x22; timeInfo must precede rateInfo, and data needs
		// getEncodedLength() free bytes from offset.
		byte b1 = (byte)(timeliness << 5);
		b1 |= (byte)(rate << 1);
		writer.write(b1);
		
		if (timeliness > 2)
			writer.writeUShort(timeInfo());
		
		if (rate > 2)
			writer.writeUShort(rateInfo());
		
		pt = writer.position();
		
		return pt - offset;
	}
}
