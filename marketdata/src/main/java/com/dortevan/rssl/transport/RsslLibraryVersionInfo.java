package com.dortevan.rssl.transport;

/**
 * Information about the RSSL library.
 * 
 */

public class RsslLibraryVersionInfo {
	
    /** product version */
    public String productVersion;
    
    /** internal version */
    public String internalVersion;
    
    /** product date */
    public String productDate;

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
        // All three fields are plain strings and print as null when unset.
        return "" +
        		"RsslLibraryVersionInfo" + "\n" + 
        		"\tproductVersion: " + productVersion + "\n" +
        		"\tinternalVersion: " + internalVersion + "\n" +
        		"\tproductDate: " + productDate;
    }
}
