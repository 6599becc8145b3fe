/*
 * Wraps either a segmented or a unified network description and records which one in type. Each
 * public constructor sets one network and leaves the other null, and toString picks its output
 * from type.
 */
package com.dortevan.rssl.transport;

/**
 * This is the connection info used for both unified network and segmented network
 */  
public class RsslConnectionInfo {
	
	final int SEGMENTED = 1;
	final int UNIFIED = 2;
	RsslSegmentedNetwork segmented;
    RsslUnifiedNetwork unified;
    int type;
    
    /**
     * Throwing AssertionError means an instance can only be built through one of the two network
     * constructors.
     */
    @SuppressWarnings("unused")
	private RsslConnectionInfo(){
    	throw new AssertionError();
    }
    
    public RsslConnectionInfo(RsslSegmentedNetwork segmented) {
        this.segmented = segmented;
        this.type = SEGMENTED;
    }
    
    public RsslConnectionInfo(RsslUnifiedNetwork unified) {
        this.unified = unified;
        this.type = UNIFIED;
    }

    public RsslSegmentedNetwork getSegmentedInfo() {
        return segmented;
    }

    public RsslUnifiedNetwork getUnifiedInfo() {
        return unified;
    }

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
    {
		// Only the segmented form begins with a tab.
		if (type == UNIFIED)
        	return "RsslConnectionInfo" + "\n" + 
        		    	"\t\tunified: " + unified;
		if (type == SEGMENTED)
        	return "\tRsslConnectionInfo" + "\n" + 
        	   			"\t\tsegmented: " + segmented;
		return "\tRsslConnectionInfo";        
    }
}
