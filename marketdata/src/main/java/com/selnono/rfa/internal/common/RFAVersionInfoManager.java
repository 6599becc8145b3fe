/*
 * A process-wide registry of version entries keyed by name, reached through a lazily created
 * synchronized singleton. createInitialVersionInfo() seeds the "RFA" entry with the default core
 * version. addVersionInfo() only updates names that already exist. getProductVersionInfo() reads
 * the "RFA" entry back, so it returns null until seeding has run.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.RFAVersionInfo;

import java.util.Hashtable;

/**
 * Class that is used to store all of the RFA Version Info
 */

public class RFAVersionInfoManager 
{
    private static RFAVersionInfoManager _instance;
    
    private final Hashtable<String, RFAVersionInfo> _versionInfoList = new Hashtable<String, RFAVersionInfo>();        

    private RFAVersionInfoManager()
    {
    }
    
    static public synchronized RFAVersionInfoManager getInstance()
    {
       if (_instance == null)
           _instance = new RFAVersionInfoManager();
        
        return _instance;
    }

    public void createInitialVersionInfo()
    {
        // Seeding happens only while the table is empty, so repeated calls keep any version set in
        // the meantime.
        if(_versionInfoList.isEmpty() )
        {
        	// Add the RFA version into the hashtable
        	RFAVersionInfoImpl rfaVersionInfo = new RFAVersionInfoImpl();
        	rfaVersionInfo.setProductVersion(RfaConstants.DEFAULT_SESSION_CORE_VERSION);
        	_versionInfoList.put("RFA", rfaVersionInfo);
        }
    }
    
   
    public void addVersionInfo(String versionName, String versionProductVersion) 
    {  
    	RFAVersionInfoImpl versionEntry=(RFAVersionInfoImpl) _versionInfoList.get(versionName);        
        // Unknown names are ignored rather than added.
        if (versionEntry != null)
        {
            versionEntry.setProductVersion(versionProductVersion);
            _versionInfoList.put(versionName, versionEntry);
        }
    }

    public RFAVersionInfo getProductVersionInfo()
    {
    	return _versionInfoList.get("RFA");
    }

}
