package com.selnono.tibmsg;

/**
 * One field of the Marketfeed dictionary: name, TibMsg type (2 string, 3 opaque, 5 integer, 7
 * price), size, hint (258 date, 259 time, 260 time with seconds, 261 enumerated), the FID it
 * ripples to and the index of its enum table (0 for none).
 */
public class TibMfeedDict
{
    public String fname;
    public int fnameSize;
    public int ftype;
    public int fsize;
    public int fhint;
    public int rippleInd;
    public int enumsInd;

    /**
     * Returns the entry of a FID, or null when no dictionary is loaded or the FID has none.
     * Negative FIDs sit after the positive ones, at mfeedPosFids - fid.
     */
    public static TibMfeedDict Fid2Mfeed(int fid)
    {
	TibMfeedDict[] dict = TibMfeedMsg.mfeedDict;
	int index = Index(fid);
	return (dict == null || index < 0) ? null : dict[index];
    }

    static int Index(int fid)
    {
	if (fid == 0 || fid > TibMfeedMsg.mfeedPosFids)
	    return -1;
	int index = (fid > 0) ? fid : TibMfeedMsg.mfeedPosFids - fid;
	return (index > TibMfeedMsg.mfeedNumFids) ? -1 : index;
    }
}
