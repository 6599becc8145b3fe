package com.selnono.rfa.dacs;

/**
 * One node of a callback list in FDACS_INFO. element is the user handle the event is for; the
 * error fields are filled for the failure kinds only.
 */
public class F_CALLBACK
{
    public F_CALLBACK next = null;
    public long element;
    public String sErrorMessage = "";
    public int iErrorType;
    public int iErrorCode;
}
