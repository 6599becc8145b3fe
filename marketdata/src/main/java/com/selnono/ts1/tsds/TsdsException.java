package com.selnono.ts1.tsds;

import com.selnono.ts1.TS1Exception;

/**
 * Raised when a TSDS record cannot be decoded; the code tells the part of the record (see Tsds),
 * the subcode the check that failed.
 */
public class TsdsException extends TS1Exception
{
    private static final long serialVersionUID = 1L;

    public TsdsException(short code, int subcode)
    {
        super(code, subcode);
    }

    public String toString()
    {
        return text();
    }
}
