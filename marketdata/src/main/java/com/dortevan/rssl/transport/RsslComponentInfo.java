package com.dortevan.rssl.transport;

/**
 * Information about each version of a particular RSSL Channel  component.
 *
 */

public class RsslComponentInfo {
	
    /** Version */
    public String componentVersion;

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        // Indented three tabs, deeper than the single tab used by the other dumps.
        return  "RsslComponentInfo" + "\n" + 
        		"\t\t\tcomponentVersion: " + componentVersion;
    }
}
