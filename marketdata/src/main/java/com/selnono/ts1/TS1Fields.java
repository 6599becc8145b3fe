/*
 * Copies a series into one column per fact plus a shared date array, keeping at most max_frame_cnt
 * samples. The constructor resolves each fact's fid through the definition database, then walks
 * the sample iterator in order, filling dates[si] and point si of every column together. Lookup by
 * fid scans the columns and returns the first match.
 */
package com.selnono.ts1;

import java.util.Calendar;
import java.util.Iterator;

/**
 * TS1Fields
 * 
 * Provides a way to hold the values for a TS1Series.  
 * Note that this should be used carefully, since if there are several fields with the same FID
 * then only the first one will be retrievable.
 *
 */
public class TS1Fields
{
    TS1Field[] _fields;
    String _name;
    int _period;
    Calendar[] _dates;

    public TS1Fields( TS1Series tss, int max_frame_cnt, TS1DefDb defDb )
    {
        _period = tss.getPeriod();
        _name = tss.getBaseName();
        int factCnt = tss.getFactCount();

        // Example: max_frame_cnt 100 and 250 samples allocate 100 slots; if the iterator yields
        // fewer than this, trailing dates stay null while getSampleCount still reports the
        // allocated length.
        int nAllocate = Math.min( max_frame_cnt, tss.getNumberOfSamples() );
        _dates = new Calendar[nAllocate];

        _fields = new TS1Field[factCnt];
        for ( int i = 0; i < factCnt; i++ ) {
            // getDef may return null for a fid missing from the database; indexOf skips such
            // columns, so they are never found by fid.
            TS1Def def = defDb.getDef( tss.getFact( i ) );
            _fields[i] = new TS1Field( nAllocate, def );
        }

        Iterator iter = tss.sampleIterator();
        TS1Sample smpl;
        TS1Point pt;

        int si = 0;
        while ( iter.hasNext() && si < nAllocate ) {
            smpl = (TS1Sample)iter.next();
            _dates[si] = smpl.getDate();
            for ( int i = 0; i < factCnt; i++ ) {
                pt = smpl.getPoints()[i];
                _fields[i].set( si, pt );
            }
            si++;
        }
    }

    public String getName()
    {
        return _name;
    }

    public int getPeriod()
    {
        return _period;
    }

    public Calendar[] getDates()
    {
        return _dates;
    }

    public TS1Field getFields( int n )
    {
        if ( n < 0 || n >= _fields.length ) {
            return null;
        }
        return _fields[n];
    }

    public TS1Def getDataDef( int n )
    {
        return _fields[n].getDef();
    }

    public int getSampleCount()
    {
        return _dates.length;
    }

    public int getFactCount()
    {
        return _fields.length;
    }

    public TS1Field getFieldsForFid( int fid )
    {
        int i = indexOf( fid );
        return (i == -1) ? null : _fields[i];
    }

    private int indexOf( int fid )
    {
        for ( int i = 0; i < _fields.length; i++ ) {
            if ( _fields[i].getDef() != null && _fields[i].getDef().getFieldId() == fid ) {
                return i;
            }
        }
        return -1;
    }
}
