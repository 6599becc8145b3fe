package com.selnono.rfa.common;

/**
 * Encapsulates version information for RFA product. 
 *
 */
public interface RFAVersionInfo 
{

	/**
	 * Get the product version string.
	 *  
     * @return the product version string 
     */
    public String getProductVersion();

}
