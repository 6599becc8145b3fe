package com.selnono.rfa.dacs;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One user of the library, from DACS_UserLogin until DACS_UserLogout. pUserProfile maps each
 * service id (Integer) the user may use to the user's PEs for it (long[]), as the login answer
 * gave them; it stays null until that answer arrives.
 */
class SinkUserInfo
{
    public long UserHandle;
    public long PendingMessNum;
    public String UserName;
    public boolean LoggedIn = false;

    public byte[] pApplicationProfile = null;
    public int pApplicationVariables = 0;
    public byte[] pPositionProfile = null;
    public int pPositionVariables = 0;
    public Hashtable pUserProfile = null;
    public int pUserVariables = 0;
    public byte[] pRDSBitmap = null;
    public int RDSBitMapLen = 0;
    public Vector RDSServiceList = null;
    public int RDSBitMapStart = 0;
    public Hashtable serviceAllowList = null;
    public Hashtable serviceNameToServiceAIS = null;
}
