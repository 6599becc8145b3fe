package com.dortevan.rssl.transport;

/**
 * Accept options used when accepting an indication of connection request.     
 */
public class RsslAcceptOptions {

    /** Used to indicate the accept is part of the NAKD code path */
	public boolean nakMount;

    /** User object specified with the accept */
	public Object userSpecObject;

		/**
		 *
		 * @see java.lang.Object#toString()
		 */
		public String toString()
	    {
	        // Multi-line dump, one tab-indented field per line; a null userSpecObject prints as
	        // "null".
	        return "" + "RsslAcceptOptions" + "\n" + "\tnakMount: " + nakMount + "\n" + "\tuserSpecObject: " + userSpecObject;
	    }
}
