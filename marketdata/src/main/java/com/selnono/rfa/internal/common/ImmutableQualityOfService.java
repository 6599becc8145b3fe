/*
 * A QualityOfService fixed at construction: the constructor writes the inherited fields directly,
 * and both setters throw UnsupportedOperationException.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.QualityOfService;

public class ImmutableQualityOfService extends QualityOfService {
    
    public ImmutableQualityOfService(long timeliness, long rate)
    {
        _rate = rate;
        _timeliness = timeliness;
    }
    
    public void setRate(long rate)
    {
        throw new UnsupportedOperationException();
    }
    public void setTimeliness(long timeliness)
    {
        throw new UnsupportedOperationException();
    }

}
