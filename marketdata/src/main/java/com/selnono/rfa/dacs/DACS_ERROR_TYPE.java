package com.selnono.rfa.dacs;

/**
 * <p>
 * DACS Error information has been packaged into a single object to allow easy
 * copies in and out of the API.
 * </p>
 * 
 */

public class DACS_ERROR_TYPE 
{

    /**
     * Default Public Constructor. Setup the error structure to a default
     * <code>DACS_NO_ERROR</code>.
     */

    public DACS_ERROR_TYPE()
    {
        // Starts as DACS_NO_ERROR with no extended text and no site name, so the getters return
        // error 0, its text and empty strings.
        set_dacs_error(DACS_NO_ERROR);
    }

    /**
     * Constructor. Setup the error structure to a given <code>dacs_error</code>
     * value.
     * 
     * @param dacs_error
     *            The error to set.
     */

    public DACS_ERROR_TYPE(int dacs_error)
    {
        // An out-of-range number is stored as DACS_NO_ERROR, not rejected, so new
        // DACS_ERROR_TYPE(99) reports error 0.
        set_dacs_error(dacs_error);
    }

    /**
     * Get DACS Error number. Retrieve the DACS Error number currently set for
     * this object.
     * 
     * @return The DACS Error number currently set.
     */

    public int get_dacs_error()
    {
        // Always a valid index into both tables, because set_dacs_error clamps every value it
        // stores.
        return m_dacs_error;
    }

    /**
     * Get the sub-error category for the DACS Error set for this object.
     * 
     * @return dacs_suberr.
     */

    public int get_dacs_suberr()
    {
        // The bound is taken from m_errorTextList but the index goes into m_suberror, so both
        // arrays must keep the same length, 74 entries each. For example, error 2 gives 1 and
        // error 3 gives 3.
        if ((m_dacs_error >= 0) && (m_dacs_error < m_errorTextList.length))
            return (m_suberror[m_dacs_error]);
        else
            return (0);

    }

    /**
     * Get pre-defined DACS Error text. Retrieve the text for the DACS Error set
     * for this object.
     * 
     * @return The DACS Error text.
     */

    public String get_dacs_errorText()
    {
        // set_dacs_error already keeps m_dacs_error in range, so the else branch only guards the
        // lookup; when taken, it returns the DACS_NO_ERROR text.
        if ((m_dacs_error >= 0) && (m_dacs_error < m_errorTextList.length))
            return (m_errorTextList[m_dacs_error]);
        else
            return (m_errorTextList[DACS_NO_ERROR]);
    }

    /**
     * Extended Error text. Retrieve any extra text associated with the DACS
     * Error number set into this object. How this additional text is
     * constructed varies depending on the DACS Error. This string is not
     * guaranteed to be set.
     * 
     * @return The extended error text for this DACS Error.
     */

    public String get_dacs_errorTextExtended()
    {
        // Never returns null; text that was never set reads as "".
        if (m_dacs_textExtended != null)
            return (m_dacs_textExtended);
        else
            return "";
    }

    /**
     * Get DACS site name. Retrieve the name of the site associated with this
     * DACS Error. This string is not guaranteed to be set.
     * 
     * @return The DACS site name associated with this DACS Error.
     */

    public String get_dacs_siteName()
    {
        // Never returns null; a null or empty site name both read as "".
        if (m_siteName != null)
        {
            if (m_siteName.length() != 0)
                return (m_siteName);
            else
                return "";
        }
        else
            return "";
    }

    /**
     * Set DACS Error number. Set the supplied DACS Error number into this
     * object. This method can only be called through <code>DACS</code> API
     * methods.
     * 
     * @param dacs_error
     *            The DACS Error number to set.
     */

    protected void set_dacs_error(int dacs_error)
    {
        // The "" passed here is ignored by the two-argument form, so any earlier extended text
        // survives a plain change of error number.
        set_dacs_error(dacs_error, "");
    }

    /**
     * Set DACS Error number and extended text. Set the supplied DACS Error
     * number into this object and any optional text associated with the error
     * number. This method can only be called through <code>DACS</code> API
     * methods.
     * 
     * @param dacs_error
     *            The DACS Error number to set.
     * @param dacs_textExtended
     *            The extended text associated with the DACS Error being set.
     */

    protected void set_dacs_error(int dacs_error, String dacs_textExtended)
    {
        // Anything outside 0..73 becomes DACS_NO_ERROR (0), not DACS_INVALID_ERROR, so an unknown
        // code reads as no error.
        if ((dacs_error >= 0) && (dacs_error < m_errorTextList.length))
            m_dacs_error = dacs_error;
        else
            m_dacs_error = DACS_NO_ERROR;

        // Null or empty text leaves the previous extended text in place; only non-empty text
        // replaces it, so this method cannot clear it.
        if (dacs_textExtended != null)
            if (dacs_textExtended.length() > 0)
                m_dacs_textExtended = dacs_textExtended;

    }

    /**
     * Set DACS site name. Set the supplied DACS site name into this object for
     * this DACS error. This method can only be called through <code>DACS</code>
     * API methods.
     * 
     * @param name
     *            The site name to set into this object.
     */

    protected void set_dacs_sitename(String name)
    {
        /* Only set the site name once */

        if (m_siteName == null)
            m_siteName = name;
        else
        {
            // An empty name counts as unset, so the first non-empty name sticks. A null or empty
            // argument leaves the slot open for a later call.
            if (m_siteName.length() == 0)
                m_siteName = name;
        }
    }

    /**
     * set_dacs_error is the only writer, so this always holds a value from 0 to 73.
     */
    private int m_dacs_error; // DACS Error number for object
    /**
     * Null until a non-empty text is set; the getter maps null to "".
     */
    private String m_dacs_textExtended; // Extended DACS Error text
    /**
     * Write-once after the first non-empty value; see set_dacs_sitename.
     */
    private String m_siteName; // Site name for this DACS error
    
    /**
     * Sub-error category for each error number, indexed exactly like m_errorTextList. Entries are
     * 0, 1 or 3; 1 and 3 equal DACS_RESOURCES and DACS_INVALID_PARAMETER, and DACS_FAULT (2) never
     * appears. Adding an error code means adding an entry here and in m_errorTextList at the same
     * position.
     */
    private static final int m_suberror[] = new int[]
    {
	    	0, 3, 1, 3, 3,	// 0 - 4
	    	1, 3, 1, 1, 1,	// 5 - 9
	    	3, 3, 1, 1, 1,	// 10 - 14
	    	1, 1, 1, 1, 1,	// 15 - 19
	    	1, 1, 1, 1, 1,	// 20 - 24
	    	1, 1, 1, 1, 1,	// 25 - 29
	    	1, 1, 1, 1, 1,	// 30 - 34
	    	1, 1, 1, 1, 1,	// 35 - 39
		1, 3, 3, 3, 3,	// 40 - 44
		3, 3, 3, 3, 3,	// 45 - 49
		3, 3, 3, 3, 3,	// 50 - 54
		1, 1, 1, 1, 3, 	// 55 - 59
		3, 3, 3, 1, 3,	// 60 - 64
		3, 1, 3, 1, 1,	// 65 - 69
		3, 1, 3, 1		// 70 - 73
    };

    /**
     * Position is the error number: entry n is the text for the constant whose value is n.
     * Inserting a line shifts the text of every later code out of step with its constant and its
     * sub-error.
     */
    private static final String m_errorTextList[] = 
    {
	    																// Error #
	    "No DACS Library Error", 										// 0 DACS_NO_ERROR
	    "Supplied error is out of range",								// 1 DACS_INVALID_ERROR
	    "Can't malloc() memory for DACS access lock", 					// 2 DACS_MALLOC_GETLOCK
	    "Supplied operator in the Product Code list is invalid", 		// 3 DACS_BAD_OPERATOR
	    "Product Code list is not in numerical order", 				 	// 4 DACS_NOT_SORTED
	    "Supplied Lock Buffer is to small to encode the DACS access lock",// 5 DACS_SMALL_BUFFER
	    "There were no locks found to combine", 						// 6 DACS_NO_LOCKS

	    "Can't malloc() memory for DACS access lock", 					// 7 DACS_MALLOC_COMBLOCK
	    "Can't malloc() memory during Entry insertion", 				// 8 DACS_MALLOC_INENT
	    "Can't malloc() memory during Produce Code insertion", 		 	// 9 DACS_MALLOC_PCENT
	    "A Bad Access Lock Length was found in the Lock List",        	//10 DACS_BAD_INPUT_LOCK

	    /* -------------------------------- Library connection to Multiplexer errors ----------------------------------- */

	    "Network connection to DACS Multiplexer down", 				 	// 11 DACS_CS_E_NET_DOWN
	    "Bind request timed-out", 										// 12 DACS_CS_E_TIMEOUT
	    "Bind failed. Unable to allocate I/O buffers; not enough memory",// 13 DACS_E_ROOM
	    "Invalid user_id or ipc_desc for the DACS multiplexer", 		// 14 DACS_E_BAD_USER
	    "Operating system dependent error for DACS multiplexer connection",// 15 DACS_E_SYS_ERR
	    "For non-blocked or timed read, no message available for dacs.snkd", // 16 DACS_E_NO_DATA
	    "Output buffer has overflowed for dacs.snkd connection", 		// 17 DACS_E_OVERFLOW
	    "I/O error occurred in read or write system call to dacs.snkd", // 18 DACS_E_IOERR
	    "Interrupt by timer or async event during I/O to dacs.snkd", 	// 19 DACS_E_INTR
	    "No previous bind command, or channel has been closed to dacs.snkd", // 20 DACS_E_NO_SESSION
	    "Illegal argument on function call to DACS Multiplexer connection", // 21 DACS_E_ARG
	    "System has insufficient system resources for bind to dacs.snkd",// 22 DACS_E_NO_RESOURCE
	    "Buffer provided on send or recv call is too small for DACS Multiplexer connection", // 23 DACS_E_BUF_SIZE


	    /* -------------------------------- Multiplexer to Library connection errors ----------------------------------- */
	    "DACS Library exited during operation", 						// 24 DACS_E_CLI_EX
	    "DACS Multiplexer exited during operation from DACS Library", 	// 25 DACS_E_SVR_EX
	    "DACS Multiplexer is already present", 						// 26 DACS_E_SVR_THERE
	    "Too many DACS Library connections for this DACS Multiplexer", 	// 27 DACS_E_TOO_MNY_CLI

	    /* -------------------------------- All connection errors ----------------------------------- */

	    "Normal condition - no error", 	 				// 28 DACS_E_NORMAL
	    "Invalid 'timeval' arg. on select() system call to DACS Library", // 29 DACS_E_INVAL

	    "The given file descriptor is already connected to", 			// 30 DACS_E_ISCONN
	    "dacs.snkd server name not in ipcroute & /etc/services on local match", // 31 DACS_E_SVR_UNKNOWN

	    /* -------------------------------- User Information structure errors ----------------------------------- */

	    "Can't malloc() space for a new User Information structure", 	// 32 DACS_MALLOC_UINFO
	    "Can't login User due to DACS Multiplexer connection down", 	// 33 DACS_CLIENT_DOWN
	    "Can't login User due to DACS Multiplexer connection pending", 	// 34 DACS_CLIENT_PENDING
	    "Can't login User due to error sending message to DACS Multiplexer", // 35 DACS_CLIENT_SEND_FAILURE
	    "DACS Login did not have User Profile information", 			// 36 DACS_NO_PROFILE_INFO

	    /* -------------------------------- Various DACS data malloc failure errors -------------------------- */

	    "Can't malloc() space for the User Profile information", 		// 37 DACS_MALLOC_USER_PROFILE
	    "Can't malloc() space for the Position Profile information", 	// 38 DACS_MALLOC_POSITION_PROFILE
	    "Can't malloc() space for the Application Profile information", 	// 39 DACS_MALLOC_APPLICATION_PROFILE

	    /* -------------------------------- Network Management Errors -------------------------- */

	    "DACS Login denied due to forced logout", 	  				// 40 DACS_FORCE_LOGOUT
	    "DACS missing Vendor to Service Table", 						// 41 DACS_NO_SERVICE_TABLE
	    "DACS missing Mapping Table", 									// 42 DACS_NO_MAPPING_TABLE

	    /* -------------------------------- Type of DACS Profile denied for access -------------------------------- */

	    "DACS User Profile denied access", 				 				// 43 DACS_DENIED_USER_ACCESS
	    "DACS Position Profile denied access", 							// 44 DACS_DENIED_POSITION_ACCESS
	    "DACS Application Profile denied access", 						// 45 DACS_DENIED_APPLICATION_ACCESS
	    "DACS Unknown Profile type denied access", 						// 46 DACS_DENIED_UNKNOWN_ACCESS

	    /* -------------------------------- Denied vendor for the type of DACS Profile -------------------------------- */

	    "DACS User Profile denied access to vendor", 					// 47 DACS_DENIED_USER_ACCESS_FOR_SERVICE
	    "DACS Position Profile denied access to vendor", 				// 48 DACS_DENIED_POSITION_ACCESS_FOR_SERVICE
	    "DACS Application Profile denied access to vendor", 			// 49 DACS_DENIED_APPLICATION_ACCESS_FOR_SERVICE
	    "DACS denied access to Vendor due to missing Vendor table", 	// 50 DACS_DENIED_ACCESS_FOR_SERVICE
	    "DACS denied access due to missing Mapping table", 				// 51 DACS_DENIED_ACCESS_FOR_MAP

	    /* -------------------------------- User Handle or Lock was bad or couldn't be used to get User info --------------------*/

	    "An unknown User Handle has been supplied", 					// 52 DACS_UNKNOWN_HANDLE
	    "The supplied lock is not a DACS lock", 						// 53 DACS_NOT_A_DACS_LOCK
	    "The supplied lock is too small to be an access lock", 			// 54 DACS_NOT_ACCESS_LOCK

	    /* -------------------------------- Malloc() data problems -------------------------------- */

	    "Can't malloc() memory for DACS access key", 					// 55 DACS_MALLOC_ACC_KEY

	    /* -------------------------------- Error are mostly in the IPC sink calls -------------------------------- */

	    "The given type is not a SINK or SOURCE type", 					// 56 DACS_UNKNOWN_TYPE
	    "No network management processing took place in function", 		// 57 DACS_NO_PROCESSING
	    "Network Management is not available", 							// 58 DACS_NO_NM

	    /* -------------------------------- Sink error code -------------------------------- */

	    "Channel given has not been opened", 							// 59 DACS_CHANNEL_NOT_OPENED
	    "Channel given is not a source channel", 						// 60 DACS_NOT_OWNER

	    "The process that issued the initialization has died", 			// 61 DACS_NO_INIT_PROC

	    /* -------------------------------- Source error code -------------------------------- */

	    "Channel given is not a source channel", 						// 62 DACS_CHANNEL_NOT_SRC_SIDE
	    "Could not send history buffer overflow trap",					// 63 DACS_HISTORY_BUFFER_OVERFLOW
	    "Invalid channel descriptor", 									// 64 DACS_INVALID_CHANNEL

	    /* -------------------------------- lock problems -------------------------------- */

	    "The lock has an invalid format", 								// 65 DACS_INVALID_LOCK
	    "Can't malloc() memory for lock data", 							// 66 DACS_MALLOC_LOCK_FAIL
	    "Sizeof supplied lock buffer is to small", 						// 67 DACS_NOT_ENOUGH_LOCK_MEM

	    /* -------------------------------- insert source callback problems -------------------------- */

	    "Can't malloc() memory for New DACS access lock list", 			// 68 DACS_MALLOC_NEWLOCKLIST

	    /* -------------------------------- generic DACS errors -------------------------- */

	    "Can't get a Mutex called <dacs.usagelock>", 					// 69 DACS_CANNOT_GET_MUTEX
	    "A required argument was NULL",									// 70 DACS_INVALID_ARGUMENT

	    /* --------------------------------- permissioning errors ------------------------- */

	    "Permissioning is disabled", 									// 71 DACS_NOT_ENABLED
	    "Combine of V4 DACS Lock is not supported",						// 72 DACS_V4_COMBINE_NOT_ALLOWED
	    "DacsLock does not have sufficient buffer limit"				// 73 DACS_BUFFER_TOO_SMALL
	    
    };

    /* DACS Error enum values */

    public static final int DACS_NO_ERROR = 0; // No DACS Error
    /**
     * Each value doubles as the index into m_errorTextList and m_suberror. Renumbering a constant
     * without moving its table entries pairs it with the wrong text and category. Sub-errors for 1
     * to 10 are 3, 1, 3, 3, 1, 3, 1, 1, 1, 3.
     */
    public static final int DACS_INVALID_ERROR = 1; // Supplied error is out of range
    public static final int DACS_MALLOC_GETLOCK = 2; // Can't malloc() memory for DACS access lock
    public static final int DACS_BAD_OPERATOR = 3; // Supplied operator in the Product Code list is invalid
    public static final int DACS_NOT_SORTED = 4; // Product Code list is not in numerical order
    public static final int DACS_SMALL_BUFFER = 5; // Supplied Lock Buffer is to small to encode the DACS
                                                   // access lock
    public static final int DACS_NO_LOCKS = 6; // There were no locks found to combine
    public static final int DACS_MALLOC_COMBLOCK = 7; // Can't malloc() memory for DACS access lock
    public static final int DACS_MALLOC_INENT = 8; // Can't malloc() memory during Entry insertion
    public static final int DACS_MALLOC_PCENT = 9; // Can't malloc() memory during Produce Code insertion
    public static final int DACS_BAD_INPUT_LOCK = 10; // A Bad Access Lock Length was found in the Lock List

    /**
     * Code 11 has sub-error 3; codes 12 through 40 all give 1.
     */
    public static final int DACS_CS_E_NET_DOWN = 11; // Network connection to DACS Multiplexer down
    public static final int DACS_CS_E_TIMEOUT = 12; // Bind request timed-out
    public static final int DACS_E_ROOM = 13; // Bind failed. Unable to allocate I/O buffers; not enough memory
    public static final int DACS_E_BAD_USER = 14; // Invalid user_id or ipc_desc for the DACS multiplexer
    public static final int DACS_E_SYS_ERR = 15; // Operating system dependent error for DACS multiplexer connection
    public static final int DACS_E_NO_DATA = 16; // For non-blocked or timed read, no message available for dacs.snkd
    public static final int DACS_E_OVERFLOW = 17; // Output buffer has overflowed for dacs.snkd connection
    public static final int DACS_E_IOERR = 18; // I/O error occurred in read or write system call to dacs.snkd
    public static final int DACS_E_INTR = 19; // Interrupt by timer or async event during I/O to dacs.snkd
    public static final int DACS_E_NO_SESSION = 20; // No previous bind command, or channel has been closed to dacs.snkd
    public static final int DACS_E_ARG = 21; // Illegal argument on function call to DACS Multiplexer connection
    public static final int DACS_E_NO_RESOURCE = 22; // System has insufficient system resources for bind to dacs.snkd
    public static final int DACS_E_BUF_SIZE = 23; // Buffer provided on send or recv call is too small for DACS Multiplexer
                                                  // connection

    public static final int DACS_E_CLI_EX = 24; // DACS Library exited during operation
    /**
     * Sub-error 1 for each of these.
     */
    public static final int DACS_E_SVR_EX = 25; // DACS Multiplexer exited during operation from DACS Library
    public static final int DACS_E_SVR_THERE = 26; // DACS Multiplexer is already present
    public static final int DACS_E_TOO_MNY_CLI = 27; // Too many DACS Library connections for this DACS Multiplexer

    /**
     * Sub-error 1 for each of these, including DACS_E_NORMAL.
     */
    public static final int DACS_E_NORMAL = 28; // Normal condition - no error
    public static final int DACS_E_INVAL = 29; // Invalid 'timeval' arg. on select() system call to DACS Library
    public static final int DACS_E_ISCONN = 30; // The given file descriptor is already connected to
    public static final int DACS_E_SVR_UNKNOWN = 31; // dacs.snkd server name not in ipcroute & /etc/services on local match

    public static final int DACS_MALLOC_UINFO = 32; // Can't malloc() space for a new User Information structure
    public static final int DACS_CLIENT_DOWN = 33; // Can't login User due to DACS Multiplexer connection down
    public static final int DACS_CLIENT_PENDING = 34; // Can't login User due to DACS Multiplexer connection pending
    public static final int DACS_CLIENT_SEND_FAILURE = 35; // Can't login User due to error sending message to
                                                            // DACS Multiplexer
    public static final int DACS_NO_PROFILE_INFO = 36; // DACS Login did not have User Profile information

    public static final int DACS_MALLOC_USER_PROFILE = 37; // Can't malloc() space for the User Profile information
    public static final int DACS_MALLOC_POSITION_PROFILE = 38; // Can't malloc() space for the Position Profile information
    public static final int DACS_MALLOC_APPLICATION_PROFILE = 39; // Can't malloc() space for the Application Profile information

    /**
     * DACS_FORCE_LOGOUT (40) gives sub-error 1, while 41 through 54 all give 3.
     */
    public static final int DACS_FORCE_LOGOUT = 40; // DACS Login denied due to forced logout
    public static final int DACS_NO_SERVICE_TABLE = 41; // DACS missing Vendor to Service Table
    public static final int DACS_NO_MAPPING_TABLE = 42; // DACS missing Mapping Table

    public static final int DACS_DENIED_USER_ACCESS = 43; // DACS User Profile denied access
    public static final int DACS_DENIED_POSITION_ACCESS = 44; // DACS Position Profile denied access
    public static final int DACS_DENIED_APPLICATION_ACCESS = 45; // DACS Application Profile denied access
    public static final int DACS_DENIED_UNKNOWN_ACCESS = 46; // DACS Unknown Profile type denied access

    public static final int DACS_DENIED_USER_ACCESS_FOR_SERVICE = 47; // DACS User Profile denied access to vendor
    public static final int DACS_DENIED_POSITION_ACCESS_FOR_SERVICE = 48; // DACS Position Profile denied access to vendor
    public static final int DACS_DENIED_APPLICATION_ACCESS_FOR_SERVICE = 49; // DACS Application Profile denied access to
                                                                            // vendor
    public static final int DACS_DENIED_ACCESS_FOR_SERVICE = 50; // DACS denied access to Vendor due to missing Vendor table
    public static final int DACS_DENIED_ACCESS_FOR_MAP = 51; // DACS denied access due to missing Mapping table

    public static final int DACS_UNKNOWN_HANDLE = 52; // An unknown User Handle has been supplied
    public static final int DACS_NOT_A_DACS_LOCK = 53; // The supplied lock is not a DACS lock
    public static final int DACS_NOT_ACCESS_LOCK = 54; // The supplied lock is too small to be an access lock

    /**
     * Codes 55 to 58 give sub-error 1.
     */
    public static final int DACS_MALLOC_ACC_KEY = 55; // Can't malloc() memory for DACS access key

    public static final int DACS_UNKNOWN_TYPE = 56; // The given type is not a SINK or SOURCE type
    public static final int DACS_NO_PROCESSING = 57; // No network management processing took place in function
    public static final int DACS_NO_NM = 58; // Network Management is not available

    /**
     * These carry no trailing text here; their messages are entries 59 to 61 of m_errorTextList,
     * and all three give sub-error 3.
     */
    public static final int DACS_CHANNEL_NOT_OPENED = 59;
    public static final int DACS_NOT_OWNER = 60;
    public static final int DACS_NO_INIT_PROC = 61; // The process that issued the initialization has died

    /**
     * Messages are entries 62 to 64; the sub-errors are 3, 1, 3.
     */
    public static final int DACS_CHANNEL_NOT_SRC_SIDE = 62;
    public static final int DACS_HISTORY_BUFFER_OVERFLOW = 63;
    public static final int DACS_INVALID_CHANNEL = 64;

    /**
     * Sub-errors are 3, 1, 3.
     */
    public static final int DACS_INVALID_LOCK = 65; // The lock has an invalid format
    public static final int DACS_MALLOC_LOCK_FAIL = 66; // Can't malloc() memory for lock data
    public static final int DACS_NOT_ENOUGH_LOCK_MEM = 67; // Sizeof supplied lock buffer is to small

    /**
     * Sub-errors are 1, 1, 3.
     */
    public static final int DACS_MALLOC_NEWLOCKLIST = 68; // Can't malloc() memory for New DACS access lock list
    public static final int DACS_CANNOT_GET_MUTEX = 69; // Can't get a Mutex called <dacs.usagelock>
    public static final int DACS_INVALID_ARGUMENT = 70; // A required argument was NULL

    /**
     * The highest code is 73, so the tables have 74 entries. A code added after this must extend
     * both tables, or set_dacs_error maps it to 0. The sub-errors here are 1, 3, 1.
     */
    public static final int DACS_NOT_ENABLED = 71; // Permissioning is disabled
    public static final int DACS_V4_COMBINE_NOT_ALLOWED = 72; // Combine of V4 DACS Lock is not supported 
    public static final int DACS_BUFFER_TOO_SMALL = 73; // DacsLock does not have sufficient buffer limit
    
    /**
     * Sub-error categories form a separate number space from the error numbers. DACS_RESOURCES and
     * DACS_INVALID_ERROR are both 1 but are compared against different getters.
     */
    public static final int DACS_RESOURCES = 1;
    public static final int DACS_FAULT = 2;
    public static final int DACS_INVALID_PARAMETER = 3;

}
