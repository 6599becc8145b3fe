/*
 * Checked exception carrying a numeric code and subcode; the protected constructor leaves creation
 * to subclasses and this package, and text() formats both numbers, e.g. code 3, subcode 7 gives
 * TSDS Decode error: 3/7.
 */
package com.selnono.ts1;

/**
 *
 * TS1 exception definition
 *
 * <br>
 *
 */
public class TS1Exception extends Exception
{
    private static final long serialVersionUID = 1L;
    protected int _code;
    protected int _subcode;

    protected TS1Exception(int code, int subcode)
    {
        super();
        _code = code;
        _subcode = subcode;
    }

    /**
     * exception code
     */
    public int code()
    {
        return _code;
    }

    /**
     * the subcode element
     */
    public int subcode()
    {
        return _subcode;
    }

    /**
     * exception text
     */
    public String text()
    {
        StringBuilder s = new StringBuilder("TSDS Decode error: ");
        s.append(code());
        s.append("/"); //$NON-NLS-1$
        s.append(subcode());
        return s.toString();
    }
}
