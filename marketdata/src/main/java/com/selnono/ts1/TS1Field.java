package com.selnono.ts1;

/**
 * The points of one fact over the samples of a series (see TS1Fields), with the fact's
 * definition.
 */
public class TS1Field
{
    TS1Def _def;
    TS1Point[] _points;

    public TS1Field( int sampleCount, TS1Def def )
    {
        _def = def;
        _points = new TS1Point[sampleCount];
    }

    public TS1Def getDef()
    {
        return _def;
    }

    public void set( int sampleIndex, TS1Point point )
    {
        _points[sampleIndex] = point;
    }

    /**
     * The point of the sample at sampleIndex; null when the series had fewer samples.
     */
    public TS1Point get( int sampleIndex )
    {
        return _points[sampleIndex];
    }
}
