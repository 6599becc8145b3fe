/*
 * Holds a QoS request as a dynamic flag, best and worst QoS values in the packed long layout that
 * RwfQos reads, and a pair of version bytes. setInternal turns public timeliness and rate numbers
 * into packed codes, validating both ends, and toQosReq turns them back into a
 * QualityOfServiceRequest. Equal best and worst values mean a single QoS rather than a range.
 * clear restores every field, the version bytes included, to its default.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQosReq;

class RwfQosReq implements OMMQosReq, RwfPoolableInt
{
    boolean _dynamic;
    /**
     * Both are packed with RwfQos.convertRwfValuesToLongValue; zero means unspecified delay and
     * unspecified rate.
     */
    long _bestQosValue;
    long _worstQosValue;
    OMMPoolInt _pool;
    /**
     * Default version pair, restored by clear and replaced by setAssociatedMetaInfo.
     */
    byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    
    RwfQosReq(OMMPoolInt pool)
            
    {
        _pool = pool;
    }
    
    /**
     * Copies the dynamic flag and both packed values but leaves the version bytes as they were.
     */
    void initFrom(RwfQosReq o)
            
    {
        set(o._dynamic, o._bestQosValue, o._worstQosValue);
    }
    
    public void set(boolean dynamic, long bestQosValue,
            long worstQosValue)
    {
        _dynamic = dynamic;
        _bestQosValue = bestQosValue;
        _worstQosValue = worstQosValue;
    }
    
    public void clear()
    {
        _dynamic = false;
        _bestQosValue = 0;
        _worstQosValue = 0;
        _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }
    
    public String toString()
    {
        return toQosReq().toString();
    }
    
    /**
     * Compares the packed values, so any difference in a code or a detail counts as a range.
     */
    public boolean isRange()
    {
        return _worstQosValue != _bestQosValue;
    }
    
    public QualityOfServiceRequest toQosReq()
    {
        QualityOfServiceRequest qosReq = new QualityOfServiceRequest();
        
        if (_dynamic)
            qosReq.setStreamProperty(QualityOfServiceRequest.DYNAMIC_STREAM);
        else
            qosReq.setStreamProperty(QualityOfServiceRequest.STATIC_STREAM);
        
        // Unspecified codes fall to default, which gives 0 for the best timeliness and rate but
        // 0x7FFFFFFF for the worst; a cleared request therefore reads back as best 0 and worst
        // 0x7FFFFFFF for both.
        switch(RwfQos.timeliness(_bestQosValue))
        {
            case RwfQos.REALTIME:
                qosReq.setBestTimeliness(0L);
                break;
            case RwfQos.UNKNOWN_DELAY:
                qosReq.setBestTimeliness(0x7FFFFFFFL);
                break;
            case RwfQos.SPECIFIED_DELAY:
                if (RwfQos.timeInfo(_bestQosValue) > 0xFFFF)
                    qosReq.setBestTimeliness(0x7FFFFFFFL);
                else
                    qosReq.setBestTimeliness(RwfQos.timeInfo(_bestQosValue));
                break;
            default:
                qosReq.setBestTimeliness(0L);
        }
        
        switch(RwfQos.rate(_bestQosValue))
        {
            case RwfQos.TICK_BY_TICK:
                qosReq.setBestRate(0L);
                break;
            // Just-in-time reads back as 0x7FFFFFFD, the same number setInternal turns into
            // JUST_IN_TIME_RATE, so this rate survives a round trip.
            case RwfQos.JUST_IN_TIME_RATE:
                qosReq.setBestRate(0x7FFFFFFDL);
                break;
            case RwfQos.SPECIFIED_RATE:
                if (RwfQos.rateInfo(_bestQosValue) > 0xFFFF)
                    qosReq.setBestRate(0x7FFFFFFFL);
                else
                    qosReq.setBestRate(RwfQos.rateInfo(_bestQosValue));
                break;
            default:
                qosReq.setBestRate(0L);
        }
        
        switch(RwfQos.timeliness(_worstQosValue))
        {
            case RwfQos.REALTIME:
                qosReq.setWorstTimeliness(0L);
                break;
            case RwfQos.UNKNOWN_DELAY:
                qosReq.setWorstTimeliness(0x7FFFFFFFL);
                break;
            case RwfQos.SPECIFIED_DELAY:
                if (RwfQos.timeInfo(_worstQosValue) > 0xFFFF)
                    qosReq.setWorstTimeliness(0x7FFFFFFFL);
                else
                    qosReq.setWorstTimeliness(RwfQos.timeInfo(_worstQosValue));
                break;
            default:
                qosReq.setWorstTimeliness(0x7FFFFFFFL);
        }
        
        switch(RwfQos.rate(_worstQosValue))
        {
            case RwfQos.TICK_BY_TICK:
                qosReq.setWorstRate(0L);
                break;
            case RwfQos.JUST_IN_TIME_RATE:
                qosReq.setWorstRate(0x7FFFFFFDL);
                break;
            case RwfQos.SPECIFIED_RATE:
                if (RwfQos.rateInfo(_worstQosValue) > 0xFFFF)
                    qosReq.setWorstRate(0x7FFFFFFFL);
                else
                    qosReq.setWorstRate(RwfQos.rateInfo(_worstQosValue));
                break;
            default:
                qosReq.setWorstRate(0x7FFFFFFFL);
        }
        
        return qosReq;
    }
    
    public void setInternal(boolean dynamic, long timeliness, long rate,
            long timeliness2, long rate2)
    {
        byte jitTimeliness = 0;
        byte jitRate = 0;
        int timeInfo = 0;
        int rateInfo = 0;
        // _dynamic is assigned before validation, so a call that throws still changes it; a
        // failure in the second range also leaves the new best value in place.
        _dynamic = dynamic;
        
        // Handle first set of timeliness and delay
        if(timeliness < 0)
        {
            String reasonStr = String.format("QosRequest Timeliness = "+timeliness);
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(reasonStr));
        }
        else
        {
            // Timeliness mapping: 0 is REALTIME, 1 to Integer.MAX_VALUE is SPECIFIED_DELAY clamped
            // to 0xFFFF, and only values above Integer.MAX_VALUE become UNKNOWN_DELAY; for
            // example, 100000 gives SPECIFIED_DELAY with timeInfo 65535.
            if(timeliness == 0)
                jitTimeliness = RwfQos.REALTIME;
            else
            if(timeliness <= Integer.MAX_VALUE)
            {
                jitTimeliness = RwfQos.SPECIFIED_DELAY;
                timeInfo = (int)(timeliness > 0xFFFF ? 0xFFFF : timeliness);
            }
            else
                jitTimeliness = RwfQos.UNKNOWN_DELAY;
        }
        
        // Handle first set of rate
        if(rate < 0)
        {
            String reasonStr = String.format("QosRequest Rate = "+rate);
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(reasonStr));
        }
        else
        {
            // Rate mapping: 0 is TICK_BY_TICK, 1 to 0x7FFFFFFC is SPECIFIED_RATE clamped to
            // 0xFFFF, 0x7FFFFFFD is JUST_IN_TIME_RATE, and larger values become SPECIFIED_RATE at
            // 0xFFFF.
            if(rate == 0)
                jitRate = RwfQos.TICK_BY_TICK;
            else
            if(rate < 0x7FFFFFFD)
            {
                jitRate = RwfQos.SPECIFIED_RATE;
                rateInfo = (int)(rate > 0xFFFF ? 0xFFFF : rate);
            }
            else
            if(rate == 0x7FFFFFFD)
                jitRate = RwfQos.JUST_IN_TIME_RATE;
            else
            {
                jitRate = RwfQos.SPECIFIED_RATE;
                rateInfo = 0xFFFF;
            }
        }
        _bestQosValue = RwfQos.convertRwfValuesToLongValue(jitTimeliness,
                jitRate, timeInfo, rateInfo);

        // Identical best and worst values share one encoding
        if(timeliness == timeliness2 && rate == rate2)
            _worstQosValue = _bestQosValue;
        else
        {
            // Details are reset because the second range sets them only in its specified branches;
            // otherwise the first range's timeInfo or rateInfo would carry into the worst value.
            // The codes need no reset, as every branch below assigns them.
            timeInfo = 0;
            rateInfo = 0;
            
            // 2nd range of timeliness and delay
            if(timeliness2 < 0)
            {
                String reasonStr = String.format("QosRequest Timeliness = "+timeliness2);
                throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(reasonStr));
            }
            else
            {
                if(timeliness2 == 0)
                    jitTimeliness = RwfQos.REALTIME;
                else
                if(timeliness2 <= Integer.MAX_VALUE)
                {
                    jitTimeliness = RwfQos.SPECIFIED_DELAY;
                    timeInfo = (int)(timeliness2 > 0xFFFF ? 0xFFFF : timeliness2);
                }
                else
                    jitTimeliness = RwfQos.UNKNOWN_DELAY;
            }

            // 2nd range of rate
            if(rate2 < 0)
            {
                String reasonStr = String.format("QosRequest Rate = "+rate2);
                throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(reasonStr));
            }
            else
            {

            if(rate2 == 0)
                jitRate = RwfQos.TICK_BY_TICK;
            else if(rate2 < 0x7FFFFFFD)
            {
                jitRate = RwfQos.SPECIFIED_RATE;
                rateInfo = (int)(rate2 > 0xFFFF ? 0xFFFF : rate2);
            }
            else if(rate2 == 0x7FFFFFFD)
                jitRate = RwfQos.JUST_IN_TIME_RATE;
            else
            {
                jitRate = RwfQos.SPECIFIED_RATE;
                rateInfo = 0xFFFF;
            }
            }
            // Example: best (0, 0) with worst (5000, 0x7FFFFFFD) gives REALTIME with TICK_BY_TICK,
            // and SPECIFIED_DELAY 5000 with JUST_IN_TIME_RATE.
            _worstQosValue = RwfQos.convertRwfValuesToLongValue(jitTimeliness,
                    jitRate, timeInfo, rateInfo);
        }
    }
    
    public boolean dynamic()
    {
        return _dynamic;
    }
    
    public long bestQosValue()
    {
        return _bestQosValue;
    }
    
    public long worstQosValue()
    {
        return _worstQosValue;
    }
    
    /**
     * Selects the best value when true and the worst value when false.
     */
    long getValue(boolean best)
    {
        return best ? _bestQosValue : _worstQosValue;
    }
    
    public short getType()
    {
        // Fixed type code for a QoS request, distinct from the 12 that RwfQos reports.
        return 272;
    }
    
    public OMMPool getPool()
    {
        return _pool;
    }
    
    public void setPool(OMMPoolInt pool)
    {
        _pool = pool;
    }
    
    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer typedBuffer) throws OutOfBoundsException
    {
        return null;
    }
    
    public boolean isImmutable()
    {
        return false;
    }
    
    public byte getMajorVersion(){
        return _majorVersion;
    }
    
    public byte getMinorVersion(){
        return _minorVersion;
    }
    
    /**
     * Stores the version pair returned by getMajorVersion and getMinorVersion until the next
     * clear.
     */
    public void setAssociatedMetaInfo( byte version_major, byte version_minor){
        _majorVersion = version_major;
        _minorVersion = version_minor;
    }
}
