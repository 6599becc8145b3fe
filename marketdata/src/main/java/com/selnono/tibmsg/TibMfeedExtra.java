package com.selnono.tibmsg;

/**
 * The second part of a Marketfeed dictionary entry: the long name, the size of the value as
 * text, the expanded size of an enumerated value, and isInteger (2 for INTEGER fields, 1 for the
 * other formats).
 */
public class TibMfeedExtra
{
    public String longFname;
    public int stringSize;
    public int expandedSize;
    public int isInteger;

    /**
     * Returns the entry of a FID, indexed as TibMfeedDict.Fid2Mfeed does, or null.
     */
    public static TibMfeedExtra Fid2Mextra(int fid)
    {
	TibMfeedExtra[] extra = TibMfeedMsg.mfeedExtra;
	int index = TibMfeedDict.Index(fid);
	return (extra == null || index < 0) ? null : extra[index];
    }
}
