/*
 * Mutable error holder; lock operations fill its package-visible fields on failure.
 */
package com.dortevan.upa.dacs;

public class DacsErrorImpl implements DacsError
{
    int _errorId;
    String _text;

    @Override
    public int errorId()
    {
        return _errorId;
    }

    @Override
    public String text()
    {
        return _text;
    }

}
