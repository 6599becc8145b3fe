/*
 * Holds one SASS dictionary entry (type code, name, size and partial flag), defines the type-code
 * constants, and looks entries up by fid in the shared table TibSassMsg.sassDict.
 */
package com.selnono.tibmsg;

/**
*
*        This class represents an entry into the SASS dictionary containing 
*  attributes for a fid placed in a SASS message. 
*/
public class TibSassDict
{
    public int ftype;
    public String fname;
    public int fsize;
    public boolean partial;
    public static final int MAX_FID = 16383;
    public static final int MAX_FSIZE = 16384;
    public static final int TSS_INTEGER = 1;
    public static final int TSS_STRING = 2;
    public static final int TSS_BOOLEAN = 3;
    public static final int TSS_BYTE = 7;
    public static final int TSS_FLOAT = 8;
    public static final int TSS_SHORT_INT = 9;
    public static final int TSS_DOUBLE = 10;
    public static final int TSS_OPAQUE = 11;
    public static final int TSS_DOUBLE_INT = 14;
    public static final int TSS_GROCERY = 15;
    public static final int TSS_SDATE = 16;
    public static final int TSS_STIME = 17;
    public static final int TSS_LONG = 18;
    public static final int TSS_U_SHORT = 19;
    public static final int TSS_U_INT = 20;
    public static final int TSS_U_LONG = 21;

    public static TibSassDict Fid2Dict(int fid)
    {
	TibSassDict fieldC=null;
	// Zero, negative and too-large ids (above TibSassMsg.sassDictMaxFid) return null without
	// indexing the table.
	if (fid > 0 && fid <= TibSassMsg.sassDictMaxFid)
	{
	    fieldC = TibSassMsg.sassDict[fid];
	    // An empty slot and an entry without a name are both treated as undefined, so callers get
	    // null for either.
	    if (fieldC == null || fieldC.fname == null)
		fieldC = null;
	}
	return fieldC;
    }
}
