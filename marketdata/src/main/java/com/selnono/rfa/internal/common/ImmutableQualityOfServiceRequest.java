/*
 * A QualityOfServiceRequest fixed at construction: the constructor sets the stream property and
 * the best and worst rate and timeliness directly on the inherited fields, and each setter throws
 * UnsupportedOperationException.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.QualityOfServiceRequest;

public class ImmutableQualityOfServiceRequest extends QualityOfServiceRequest {
    
    /**
     * Argument order is best rate then best timeliness, then the worst pair, unlike
     * ImmutableQualityOfService, which takes timeliness before rate.
     */
    public ImmutableQualityOfServiceRequest(StreamProperty property, long bestRate, long bestTimeliness, long worstRate, long worstTimeliness)
    {
        _streamProperty = property;
        _bestRate = bestRate;
        _worstRate = worstRate;
        _bestTimeliness = bestTimeliness;
        _worstTimeliness = worstTimeliness;
    }
    public void setBestRate(long rate)
    {
        throw new UnsupportedOperationException();
    }
    public void setBestTimeliness(long timeliness)
    {
        throw new UnsupportedOperationException();
    }
    public void setStreamProperty(QualityOfServiceRequest.StreamProperty property)
    {
        throw new UnsupportedOperationException();
    }
    public void setWorstRate(long rate)
    {
        throw new UnsupportedOperationException();
    }
    public void setWorstTimeliness(long timeliness)
    {
        throw new UnsupportedOperationException();
    }
}
