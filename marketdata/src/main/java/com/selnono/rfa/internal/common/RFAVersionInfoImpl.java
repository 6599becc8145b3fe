/*
 * A mutable holder for one product version string, empty until set; RFAVersionInfoManager creates
 * and updates these entries.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.RFAVersionInfo;

/**
 * Class that holds a product version string
 */
public class RFAVersionInfoImpl implements RFAVersionInfo 
{
	String _productVersion = "";
	
	public String getProductVersion()
	{
	    return _productVersion;
	}
	
	public void setProductVersion(String productVersion)
	{
	    _productVersion = productVersion;
	}
}
