package com.selnono.rfa.dacs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>AuthorizationLockUtility</code> class contains the utility
 * methods for operating on DACS locks.
 * <p>
 * The methods return result objects carrying a status code, a status text
 * and, on success, the resulting data.
 */
public class AuthorizationLockUtility
{
	static class AuthorizationLockUtilityState
	{
		private AuthorizationLockUtilityState(){}
	}
    /**
     * The three states are distinct instances compared by identity. The private constructor of the
     * nested class keeps any other value from being made outside this file.
     */
    private static final AuthorizationLockUtilityState TRUE=new AuthorizationLockUtilityState();
    private static final AuthorizationLockUtilityState FALSE=new AuthorizationLockUtilityState();
    private static final AuthorizationLockUtilityState PENDING=new AuthorizationLockUtilityState();

    // Time limit for waiting for AuthorizationDacsLib initialization
    public static final long TRY_TO_CONNECT_TIME = 5000; // milliseconds

    /**
     * Starts FALSE. It becomes PENDING after the first successful DACS acquire, and TRUE once the
     * library reports "UP". No shown code sets it back to FALSE.
     */
    private static AuthorizationLockUtilityState _initialized = FALSE;
    /**
     * Integer service ID to String name. It is used when the DACS library cannot be acquired or is
     * not up in time. setServiceID2ServiceName keeps IDs and names one-to-one.
     */
    private static Hashtable _ID2NameMap = new Hashtable();

    private AuthorizationLockUtility(){}
    
    /* Convert service ID to name */

    /**
     * Converts a service ID to a service name.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param serviceID service ID
     * @return result object which contains service name
     */
	public static AuthorizationLockResult lookupServiceName(int serviceID)
    {
        // Waits up to TRY_TO_CONNECT_TIME (5000 ms) for the library to come up.
        return lookupServiceName(serviceID, TRY_TO_CONNECT_TIME, null);
    }

    /**
     * Converts a service ID to a service name.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param serviceID service ID
     * @return result object which contains service name
     * @param wait amount of time in ms to wait
     */
    public static AuthorizationLockResult lookupServiceName(int serviceID,
                                                            long wait)
    {
        return lookupServiceName(serviceID, wait, null);
    }

    /**
     * Converts a service ID to a service name.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param serviceID service ID
     * @return result object which contains service name
     * @param agent the <code>AuthorizationAgent</code> to use for the lock lookup
     */
    public static AuthorizationLockResult lookupServiceName(int serviceID,
                                                        AuthorizationAgent agent)
    {
        // Passes a zero wait. With a null agent this polls the library status once and does not
        // block, falling back to the local map while it is still pending.
        return lookupServiceName(serviceID, 0, agent);
    }

    private static AuthorizationLockResult lookupServiceName(int serviceID,
                                long wait,
                                AuthorizationAgent agent)
    {
        synchronized(AuthorizationLockUtility.class) 
        {
            if (agent == null) {
                if (_initialized == FALSE) 
                {
                    // Farmer in the AuthorizationDacsLib as soon as possible
                    try 
                    {
                        // _initialized changes only after acquire returns, so a failed acquire
                        // leaves it FALSE and every later call tries again. The state moves to
                        // PENDING whatever release reports.
                        AuthorizationSystem authSystem =
                            AuthorizationSystem.acquire("DACS");
                        _initialized = PENDING;
                        authSystem.release(); // ignore status code
                    } 
                    catch(AuthorizationException ae) 
                    {
                        // When DACS cannot be acquired, only a locally set mapping can answer.
                        // Without one, the acquire error text is returned.
                        String name = (String)_ID2NameMap.get(new Integer(serviceID));
                        if (name != null) 
                        {
                            String text = "Successful lookup of (" + serviceID + ") to "+name;
                            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_String, name);
                        } 
                        else
                        {
                            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ae.getMessage(), AuthorizationLockResult.AS_String, null);
                        }
                    }
                }
            } 
            else {
                // A zero dictionary checksum is treated as no connection. This is reported as
                // INVALID rather than a VALID failure.
                if (agent.authorizationDictionaryChecksum() == 0) {
                    return new AuthorizationLockResult(AuthorizationLockResult.INVALID, AuthorizationLockResult.FAILURE, "DACS connection has not been established", AuthorizationLockResult.AS_String, null);
                }
            }
        if (agent == null) {
            if (_initialized == PENDING) { // not connected yet
                // Wait until initialized or not connectable
                long start = System.currentTimeMillis();
                // Exits on "UP", on any status other than "PENDING", or at the deadline. With wait
                // 0 the status is read only once.
                while (true) {
                    String CLibStatus = AuthorizationDacsLib._GetCLibStatus();
                    if (CLibStatus.equals("UP")) {
                        _initialized = TRUE;
                        break;
                    }
                    else if (CLibStatus.equals("PENDING") && wait != 0) {
                        try {
                            Thread.sleep(10); // 10 milliseconds wakeup
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    else {
                        break;
                    }
                    
                    // The deadline is checked only after a sleep, so the total wait can exceed
                    // wait by about one 10 ms tick.
                    if (start + wait <= System.currentTimeMillis()) {
                        break;
                    }
                }
            }
            // Still PENDING means the library did not come up in time, so only the local map is
            // consulted.
            if (_initialized == PENDING) { // couldn't connect
                String name = (String)_ID2NameMap.get(new Integer(serviceID));
                if (name != null) {
                    String text = "Successful lookup of ("+serviceID+") to "+name;
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_String, name);
                } 
                else {
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Undefined ServiceID (" + serviceID + ")", AuthorizationLockResult.AS_String, null);
                }	
            }
            // One-slot out parameter: the library leaves slot 0 null on success and puts error
            // text there on failure.
            String[] ErrorMsg = new String[1]; ErrorMsg[0] = null;
            String serviceName = AuthorizationDacsLib._LookupServiceName(serviceID, ErrorMsg);
            if (ErrorMsg[0] != null) {
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ErrorMsg[0]+" ("+serviceID+")", AuthorizationLockResult.AS_String, null);
            }
            String text = "Successful lookup of (" + serviceID + ") to " + serviceName;
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_String, serviceName);
        }
        else {
            String[] ErrorMsg = new String[1]; ErrorMsg[0] = null;
            String serviceName;
            // An agent without a multi-connection system uses the static library. Otherwise the
            // lookup goes through that system's own library instance.
            if (agent._authMCSystem == null) {
                serviceName = AuthorizationDacsLib._LookupServiceName(serviceID, ErrorMsg);
            }
            else {
                serviceName = agent._authMCSystem._authDacsLib._LookupServiceNameMC(serviceID, ErrorMsg);
            }
            if (ErrorMsg[0] != null) {
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ErrorMsg[0]+" ("+serviceID+")", AuthorizationLockResult.AS_String, null);
            }
            String text = "Successful lookup of (" + serviceID + ") to " + serviceName;
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_String, serviceName);
        }
        }
    }
    
    /* Convert service name to ID */
    
    /**
     * Converts a service name to a service ID.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param serviceName service name
     * @return result object which contains service ID
     */
	public static AuthorizationLockResult lookupServiceID(String serviceName) 
    {
        return lookupServiceID(serviceName, TRY_TO_CONNECT_TIME, null);
    }

    /**
     * Converts a service name to a service ID.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param serviceName service name
     * @return result object which contains service ID
     * @param wait amount of time in ms to wait
     */
    public static AuthorizationLockResult lookupServiceID(String serviceName, long wait)
    {
        return lookupServiceID(serviceName, wait, null);
    }

    /**
     * Converts a service name to a service ID.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param serviceName service name
     * @return result object which contains service ID
     * @param agent the <code>AuthorizationAgent</code> to use for the lock lookup
     */
    public static AuthorizationLockResult lookupServiceID(String serviceName,
                                                            AuthorizationAgent agent)
    {
        return lookupServiceID(serviceName, 0, agent);
    }

    private static AuthorizationLockResult lookupServiceID(String serviceName,
                                long wait,
                                AuthorizationAgent agent)
    {
        synchronized(AuthorizationLockUtility.class) 
        {
            if (agent == null) 
            {
                if (_initialized == FALSE) 
                {
                    // Farmer in the AuthorizationDacsLib as soon as possible
                    try 
                    {
                        AuthorizationSystem authSystem =
                            AuthorizationSystem.acquire("DACS");
                        _initialized = PENDING;
                        authSystem.release(); // ignore status code
                    } 
                    catch(AuthorizationException ae) 
                    {
                        // Reverse scan of the local map. It finds at most one ID because names are
                        // kept unique.
                        Integer serviceID = lookupServiceID2ServiceName(serviceName);
                        if (serviceID != null) 
                        {
                            String text = "Successful lookup of " +serviceName + " to (" + serviceID.intValue() + ")";
                            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_Integer, serviceID);	
                        } 
                        else 
                        {
                            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ae.getMessage(), AuthorizationLockResult.AS_Integer, null);	
                        }
                    }
                }
            } 
            else 
            {
                if (agent.authorizationDictionaryChecksum() == 0) 
                {
                    return new AuthorizationLockResult(AuthorizationLockResult.INVALID, AuthorizationLockResult.FAILURE, "DACS connection has not been established", AuthorizationLockResult.AS_String, null);
                }
            }
        if (agent == null) 
        {
            if (_initialized == PENDING) 
            { // not connected yet
                // Wait until initialized or not connectable
                long start = System.currentTimeMillis();
                while (true) 
                {
                    String CLibStatus = AuthorizationDacsLib._GetCLibStatus();
                    if (CLibStatus.equals("UP")) 
                    {
                        _initialized = TRUE;
                        break;
                    }
                    else if (CLibStatus.equals("PENDING") && wait != 0) 
                    {
                        try 
                        {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    else 
                    {
                        break;
                    }
                    if (start + wait <= System.currentTimeMillis())
                    {
                        break;
                    }
                }
            }
            
            if (_initialized == PENDING) { // couldn't connect
                Integer serviceID = lookupServiceID2ServiceName(serviceName);
                if (serviceID != null) 
                {
                    String text = "Successful lookup of "+serviceName+" to ("+ serviceID.intValue()+")";
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_Integer, serviceID);
                } 
                else 
                {
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Undefined Service Name for "+serviceName, AuthorizationLockResult.AS_Integer, null);
                }
            }		
            String[] ErrorMsg = new String[1]; ErrorMsg[0] = null;
            // Same wait and fallback rules as lookupServiceName, keyed by name instead of ID.
            int serviceID = AuthorizationDacsLib._LookupServiceID(serviceName, ErrorMsg);
            if (ErrorMsg[0] != null) 
            {
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ErrorMsg[0]+" for "+serviceName, AuthorizationLockResult.AS_Integer, null);
            }
            String text = "Successful lookup of "+serviceName+" to ("+serviceID+")";
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_Integer, new Integer(serviceID));
        }
        else 
        {
            String[] ErrorMsg = new String[1]; ErrorMsg[0] = null;
            int serviceID;
            if (agent._authMCSystem == null) 
            {
                serviceID = AuthorizationDacsLib._LookupServiceID(serviceName, ErrorMsg);
            }
            else 
            {
                serviceID = agent._authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, ErrorMsg);
            }
            if (ErrorMsg[0] != null) 
            {
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ErrorMsg[0]+" for "+serviceName, AuthorizationLockResult.AS_Integer, null);
            }
            String text = "Successful lookup of "+serviceName+" to ("+serviceID+")";
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, text, AuthorizationLockResult.AS_Integer, new Integer(serviceID));
        }
        }
    }

    /*
     * Build names DACS Lock
     */
    /**
     * Builds a structured service name lock.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock data to build name lock from
     * @return result object which contains desired data on success
     */
    public static AuthorizationLockResult getStructuredServiceNameLock(AuthorizationLock lock)
    {
        return getStructuredServiceNameLock(lock, null);
    }

    /**
     * Builds a structured service name lock.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock data to build name lock from
     * @return result object which contains desired data on success
     * @param agent the <code>AuthorizationAgent</code> to use to acquire the data
     */
    public static AuthorizationLockResult getStructuredServiceNameLock(AuthorizationLock lock,
                                                        AuthorizationAgent agent)
    {
        // Parsing is local and does not use the agent. Only the name lookups below do.
        AuthorizationLockResult lockResult = getStructuredServiceIDLock(lock);
        // Check to see if we were successful
        if (lockResult.getStatusCode() == AuthorizationLockResult.FAILURE) 
        {
            // The failed result is reused but retyped, so callers see the name-lock type.
            lockResult.setType(AuthorizationLockResult.AS_AuthorizationStructuredServiceNameLock);
            return lockResult;    
        }
        AuthorizationStructuredServiceIDLock[] lockData = (AuthorizationStructuredServiceIDLock[])lockResult.getData();
        AuthorizationStructuredServiceNameLock[] retn = 
            new AuthorizationStructuredServiceNameLock[lockData.length];
        for (int i=0; i<retn.length; i++) 
        {
            retn[i] = new AuthorizationStructuredServiceNameLock();
            // With a null agent this overload uses a zero wait, not TRY_TO_CONNECT_TIME.
            AuthorizationLockResult nameResult = 
                lookupServiceName(lockData[i].getServiceID(), agent);
            if (nameResult.getStatusCode() == AuthorizationLockResult.FAILURE) 
            {
                // One unresolved service ID fails the whole conversion, and the partly built array
                // is dropped.
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, nameResult.getStatusText(), AuthorizationLockResult.AS_AuthorizationStructuredServiceNameLock, null);
            }
            retn[i].setServiceName((String)nameResult.getData());
            retn[i].setOperator(lockData[i].getOperator());
            retn[i].setvPEList(lockData[i].getvPEList());
        }
        return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, "AuthorizationStructuredServiceNameLock array built", AuthorizationLockResult.AS_AuthorizationStructuredServiceNameLock, retn);
    }
    
    /*
     * Build IDs DACS Lock
     */
    /**
     * Builds a structured service ID lock.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock data to build ID lock from
     * @return result object which contains desired data on success
     */    
    //PreCond: valid dacs lock (version 3) w/ correct format
    //PostCond: returns array of AuthorizationStructuredServiceIDLock
    //each entry contains {<serviceID, operator, vPE>}
    public static AuthorizationLockResult getStructuredServiceIDLock(AuthorizationLock lock)
    {
        if (lock == null)
        {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Supplied AuthorizationLock, was null", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
        }
        
        // Nibble indices run over these bytes, with the even index taking the high half and the
        // odd index the low half.
        byte[] lockBytes = lock.getAuthorizationLock();
        Vector vec = new Vector();
        long vPE =0;
        AuthorizationStructuredServiceIDLock item; 
        int currentIndex;
        int bPE;
        int serviceID;
        int nextNibble;
        
        // check for valid dacs_lock of version 3 (0x03)
        if (lockBytes.length < 4) {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, bad length", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
        }
        // Nibble 1 is the low half of the first byte and must hold the version 3. The 4-byte
        // minimum checked above gives 8 nibbles, which is room for the version pair, a 4-nibble
        // service ID and a terminator.
        if (getNibble(1, lockBytes) != 3) {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, wrong version", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
        }
        // This fails only when neither of the last two nibbles is 12, so the 12 may sit in either
        // half of the final byte.
        if (getNibble(lockBytes.length*2-2, lockBytes) != 12
            && getNibble(lockBytes.length*2-1, lockBytes) != 12)
        {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, no termination", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
        }
        
        currentIndex = 2;  // go past version/length nibbles
        // Each outer pass parses one section: a service ID followed by PE digits and operators.
        while (goodLockLength(currentIndex, lockBytes.length)) 
        {
            item = new AuthorizationStructuredServiceIDLock();
            // All four service ID nibbles, currentIndex through currentIndex+3, must lie inside
            // the lock.
            if (!goodLockLength(currentIndex+3, lockBytes.length))  
            {
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, wrong format", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
            }
            // Service ID is four nibbles, most significant first: nibbles 1, 2, 3, 4 give 0x1234
            // (4660).
            serviceID = get4nibbles(currentIndex, lockBytes);
            currentIndex = currentIndex+4;
            item.setServiceID(serviceID);
            // PE accumulation is reset for each section.
            bPE = 0;
            vPE=0;
            while (!false)
            {
                // Running past the end without an EOS or EOF nibble fails the whole parse.
                if (!goodLockLength(currentIndex, lockBytes.length))  
                {
                    vec.removeAllElements();
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, wrong format", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
                }
                nextNibble = getNibble(currentIndex, lockBytes);
                // A terminator ends this section's PE run. currentIndex stays on it so the code
                // after the loop can tell EOS from EOF.
                if (nextNibble == AuthorizationLock.LOCK_EOF_OPERATOR.value() || nextNibble == AuthorizationLock.LOCK_EOS_OPERATOR.value()) 
                {
                    break;
                }
                if (nextNibble == AuthorizationLock.LOCK_AND_OPERATOR.value() || nextNibble == AuthorizationLock.LOCK_OR_OPERATOR.value())
                {
                    // The operator repeats the current group, so the finished PE joins the same
                    // item.
                    if (item.equals(nextNibble)) 
                    {
                        // bPE is 1 only when a digit has been read since the last operator, so two
                        // operators in a row never record a spurious PE of 0.
                        if (bPE == 1) 
                        {
                            item.setPE(vPE);
                            bPE = 0;
                        }
                        vPE = 0;
                    }
                    else 
                    {  // different operator, new service name || sequence
                        serviceID = item.getServiceID();
                        // On AND, the pending PE goes to the item being closed. The new item for
                        // the same service ID starts with no PEs and the AND operator.
                        if (nextNibble == AuthorizationLock.LOCK_AND_OPERATOR.value()) 
                        { // new with AND
                            if (bPE == 1) 
                            {
                                item.setPE(vPE);
                                bPE = 0;
                            }
                            vPE = 0;
                            vec.addElement(item);
                            item = new AuthorizationStructuredServiceIDLock();
                            item.setServiceID(serviceID);
                            item.setOperator(nextNibble);
                        }
                        else 
                        { // got 'OR,'
                            // An OR starts a new item only if the current one already holds PEs.
                            // The PE pending before the OR is then stored on that new item, so it
                            // becomes the first PE of the OR group.
                            if (item.getvPEList().size() != 0) 
                            {
                                vec.addElement(item);
                                item = new AuthorizationStructuredServiceIDLock();
                                item.setServiceID(serviceID);
                            }
                            item.setOperator(nextNibble);
                            if (bPE == 1) 
                            {
                                item.setPE(vPE);
                                bPE = 0;
                            }
                            vPE = 0;
                        }
                    }
                }
                else if (nextNibble == AuthorizationLock.LOCK_EXTEND_OPERATOR.value()) 
                {
                    vec.removeAllElements();
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, extend not supported", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
                }
                else 
                {
                    // Other nibbles are decimal digits of a PE, most significant first: digits 1,
                    // 2, 3 give 123. vPE is a long, so one more step past the 32-bit limit (up to
                    // 4294967295*10+15) cannot overflow before the check.
                    vPE = (vPE*10) + getNibble(currentIndex, lockBytes);
                    if (vPE > 0xFFFFFFFFL) 
                    {
                        vec.removeAllElements();
                        return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, PE too large", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
                    }
                    bPE = 1;
                }
                currentIndex++;
            }
            // Flush the PE that ran up to the terminator before the item is stored.
            if (bPE == 1) 
            {
                item.setPE(vPE);
                bPE = 0;
            }
            vec.addElement(item);
            if (!goodLockLength(currentIndex, lockBytes.length))  
            {
                vec.removeAllElements();
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, wrong format", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
            }
            if (getNibble(currentIndex, lockBytes) == AuthorizationLock.LOCK_EOS_OPERATOR.value()) 
            {
                // Sections start on byte boundaries. An EOS at even nibble 10 (high half) skips
                // its pad nibble, so the next section starts at 12. An EOS at odd nibble 11 moves
                // straight to 12.
                if ((currentIndex & 1) == 0) 
                {
                    currentIndex +=2;
                } 
                else 
                {
                    currentIndex++;
                }
            } 
            else if (getNibble(currentIndex, lockBytes) == AuthorizationLock.LOCK_EOF_OPERATOR.value()) 
            {
                //done
                if (vec.size() == 0) 
                {
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, bad length", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
                }
                else 
                {
                    // Results are fresh objects carrying the parsed service ID, operator and PE
                    // list.
                    AuthorizationStructuredServiceIDLock[] retn = new AuthorizationStructuredServiceIDLock[vec.size()];
                    for (int i=0; i<retn.length; i++) 
                    {
                        retn[i] = new AuthorizationStructuredServiceIDLock();
                        retn[i].setServiceID(((AuthorizationStructuredServiceIDLock)vec.elementAt(i)).getServiceID());
                        retn[i].setOperator(((AuthorizationStructuredServiceIDLock)vec.elementAt(i)).getOperator());
                        retn[i].setvPEList(((AuthorizationStructuredServiceIDLock)vec.elementAt(i)).getvPEList());
                    }
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, "AuthorizationStructuredServiceIDLock array built",AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, retn);
                } 
            }
        } //while (goodLockLength
        // Reached when the nibbles run out after an EOS without an EOF.
        return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Invalid DACS Lock, wrong format", AuthorizationLockResult.AS_AuthorizationStructuredServiceIDLock, null);
    }

    /*
     * Compare two Dacs locks
     */
    /**
     * Compares a pair of locks.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock to compare
     * @param compareTo another lock to compare to
     * @return result object which contains on success if locks were different
     */	
    public static AuthorizationLockResult compareLock(AuthorizationLock lock, AuthorizationLock compareTo)
    {
        // Two null locks count as the same. Exactly one null counts as different.
        if (lock == null && compareTo == null)
        {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, "Both DACS Locks are the same", AuthorizationLockResult.AS_null, null);
        }
        else if (lock == null || compareTo == null)
        {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.DIFFERENT, "DACS locks are different", AuthorizationLockResult.AS_null, null);
        }
        
        byte[] lock_data = lock.getAuthorizationLock();
        byte[] compare_data = compareTo.getAuthorizationLock(); 

        // Equality is byte for byte, so locks with the same meaning but different encodings are
        // reported as DIFFERENT.
        if (lock_data.length != compare_data.length)
        {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.DIFFERENT, "DACS locks are different", AuthorizationLockResult.AS_null, null);
        }
        else
        {
            for (int i=0; i<lock_data.length;i++)
            {
                if (lock_data[i] != compare_data[i])
                {
                    return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.DIFFERENT, "DACS locks are different", AuthorizationLockResult.AS_null, null);
                }
            }
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, "Both DACS Locks are the same", AuthorizationLockResult.AS_null, null);
        }
    }
    /*
     * Combine two Dacs locks
     */
    /**
     * Combines a pair of locks to form a single representative lock.
     * The representative lock requires that both input locks be satisfied.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock to compare
     * @param compareTo another lock to compare to
     * @return result object which contains on success representative lock
     */				
    public static AuthorizationLockResult combineLock(AuthorizationLock lock, AuthorizationLock compareTo)
    {
        return combineLock(lock,compareTo,null);
    }

    /**
     * Combines a pair of locks to form a single representative lock.
     * The representative lock requires that both input locks be satisfied.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock to compare
     * @param compareTo another lock to compare to
     * @return result object which contains on success representative lock
     * @param agent the <code>AuthorizationAgent</code> to use to acquire the data
     */				
    public static AuthorizationLockResult combineLock(AuthorizationLock lock, 
                                                    AuthorizationLock compareTo,
                                                    AuthorizationAgent agent)
    {
        if (lock == null || lock.getAuthorizationLock() == null)
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "The first AuthorizationLock is null", AuthorizationLockResult.AS_AuthorizationLock, null);
        if (compareTo == null  || compareTo.getAuthorizationLock() == null)
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "The second AuthorizationLock is null", AuthorizationLockResult.AS_AuthorizationLock, null);

        // Only the initialization step is synchronized. The combine call below runs outside the
        // block.
        synchronized(AuthorizationLockUtility.class) 
        {
            if (agent == null) 
            {
                // Unlike the lookups, this neither waits for "UP" nor falls back to a local table.
                // A failed acquire fails the combine.
                if (_initialized == FALSE) 
                {
                    // Farmer in the AuthorizationDacsLib as soon as possible
                    try 
                    {
                        AuthorizationSystem authSystem =
                            AuthorizationSystem.acquire("DACS");
                        _initialized = PENDING;
                        authSystem.release(); // ignore status code
                    } 
                    catch(AuthorizationException ae) 
                    {
                        return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ae.getMessage(), AuthorizationLockResult.AS_AuthorizationLock, null);
                    }
                }
            } 
            else {
                if (agent.authorizationDictionaryChecksum() == 0) {
                    return new AuthorizationLockResult(AuthorizationLockResult.INVALID, AuthorizationLockResult.FAILURE, "DACS connection has not been established", AuthorizationLockResult.AS_String, null);
                }
            }
        }

        byte[] retn = null;
        String[] ErrorMsg = new String[1];
        if (agent == null || agent._authMCSystem == null) {
            retn = AuthorizationDacsLib._CombineDacsLock(lock.getAuthorizationLock(), compareTo.getAuthorizationLock(), ErrorMsg);
        }
        else {
            retn = agent._authMCSystem._authDacsLib._CombineDacsLockMC(lock.getAuthorizationLock(), compareTo.getAuthorizationLock(), ErrorMsg);
        }
        // A null return means the library failed, with its reason in ErrorMsg[0].
        if (retn == null) {
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ErrorMsg[0], AuthorizationLockResult.AS_AuthorizationLock, null);
        }
        else
        {
            // Bytes the library returns may still be rejected by the AuthorizationLock
            // constructor. That case is reported with a fixed text.
            try {
              AuthorizationLock dcLock = new AuthorizationLock(retn);
              return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, "Combine of AuthorizationLock successful", AuthorizationLockResult.AS_AuthorizationLock, dcLock); 
            }
            catch (AuthorizationException ae)  {
                return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Cannot combine lock", AuthorizationLockResult.AS_AuthorizationLock, null);
            }
        }
    }

    /*
     * Change the ServiceName for a DACS lock
     * from fromServiceID to toServiceID
     */
    /**
     * Changes a service ID in a lock.
     * <p>
     * AuthorizationLockResult.SUCCESS is returned only with valid data.
     * <p>
     * @param lock to change
     * @param fromServiceID old ID
     * @param toServiceID new ID
     * @return result object which contains on success changed lock
     */				
    public static AuthorizationLockResult changeLockServiceID(AuthorizationLock lock, int fromServiceID, int toServiceID)
    {
        if (lock == null || lock.getAuthorizationLock() == null)
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, "Supplied lock is null", AuthorizationLockResult.AS_AuthorizationLock, null);
        try 
        {
            AuthorizationLock futureLock = null;
            // Equal IDs skip parsing entirely, so even a malformed lock is copied unchanged.
            if (fromServiceID == toServiceID)
            {  // return copy of lock
                futureLock = new AuthorizationLock(lock);
            }
            else 
            {
                // Parse failures are rethrown so that the single catch below turns them into a
                // FAILURE result.
                AuthorizationLockResult _lockResult = getStructuredServiceIDLock(lock);
                if (_lockResult.getStatusCode() == AuthorizationLockResult.FAILURE) 
                {
                    throw new AuthorizationException(_lockResult.getStatusText());
                }
                AuthorizationStructuredServiceIDLock[] serviceIdLocks = (AuthorizationStructuredServiceIDLock[])_lockResult.getData();
                // Every section with fromServiceID is changed, not just the first. If none match,
                // the lock is still rebuilt from its parsed sections.
                for (int i=0; i<serviceIdLocks.length; i++) 
                {
                    if (serviceIdLocks[i].getServiceID() == fromServiceID)
                    {
                        serviceIdLocks[i].setServiceID(toServiceID);
                    }
                }
                // Rebuilds the lock from the first section, then folds in each further section
                // with combineLock using no agent, so the static library path and its
                // initialization apply.
                futureLock = new AuthorizationLock(serviceIdLocks[0].getServiceID(), serviceIdLocks[0].getOperator(), serviceIdLocks[0].getPEList());
                for (int i=1; i<serviceIdLocks.length; i++) 
                {
                    AuthorizationLockResult lockResult = combineLock(futureLock, new AuthorizationLock(serviceIdLocks[i].getServiceID(), serviceIdLocks[i].getOperator(), serviceIdLocks[i].getPEList()));
                    if (lockResult.getStatusCode() == AuthorizationLockResult.FAILURE) 
                    {
                        throw new AuthorizationException(lockResult.getStatusText());
                    }
                    else 
                    {
                        futureLock = (AuthorizationLock)lockResult.getData();
                    }
                }
            }
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.SUCCESS, "Successful change of AuthorizationLock", AuthorizationLockResult.AS_AuthorizationLock, futureLock);	
        } 
        catch (AuthorizationException ae) 
        {            
            return new AuthorizationLockResult(AuthorizationLockResult.VALID, AuthorizationLockResult.FAILURE, ae.getMessage(), AuthorizationLockResult.AS_AuthorizationLock, null);	
        }
    }
    
    /**
     * Clears the set of pre-built Service IDs to Name mapping.
     * <p>
     * The <code>lookupServiceName()</code> call can be used when services
     * are running.
     * <p>
     */    	  
    public static void resetAllServiceID2ServiceName()
    {
        // After this, lookups that fall back to the local map fail until mappings are set again.
        _ID2NameMap.clear();
    }

    /**
     * Resets a mapping of a service ID to a service name, removing
     * all its information.
     * <p>
     * The <code>lookupServiceName()</code> call can be used when services
     * are running.
     * <p>
     * @param serviceID service ID to reset
     * @return true if removed, false otherwise
     */    
    public static boolean resetServiceID2ServiceName(int serviceID)
    {
        // Negative IDs are never stored, so they are rejected without searching.
        if (serviceID < 0)
            return false;
        synchronized(AuthorizationLockUtility.class) {
            if (_ID2NameMap.containsKey(new Integer(serviceID))) {
                _ID2NameMap.remove(new Integer(serviceID));
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Resets a mapping from a service name to a service ID, removing
     * all its information.
     * <p>
     * The <code>lookupServiceName()</code> call can be used when services
     * are running.
     * <p>
     * @param serviceName service name to reset
     * @return true if removed, false otherwise
     */    
    public static boolean resetServiceID2ServiceName(String serviceName)
    {
        if (serviceName == null || serviceName.length() == 0)
            return false;
        // Names are unique in the map, so removing the first match removes the only one. Returning
        // right after the remove avoids going on with the enumeration.
        for (Enumeration e = _ID2NameMap.keys() ; e.hasMoreElements() ;) {
            Integer obj = (Integer)e.nextElement();
         	 if (serviceName.equals((String)_ID2NameMap.get(obj))) {
         	     _ID2NameMap.remove(obj);
         	     return true;
         	 }
        }
        return false;
    }
    
    /**
     * Sets a mapping from a service ID to a service name.
     * <p>
     * The <code>lookupServiceName()</code> call can be used when services
     * are running.
     * <p>
     * @param serviceID service ID to reset
     * @param serviceName service name to reset
     * @return true if set, false otherwise
     */        
    public static boolean setServiceID2ServiceName(int serviceID, String serviceName)
    {
        // Negative IDs and null or empty names are never stored.
        if (serviceID < 0)
            return false;
        if (serviceName == null || serviceName.length() == 0)
            return false;
        synchronized(AuthorizationLockUtility.class) {
            // An existing ID is never overwritten; it must be reset first.
            if (_ID2NameMap.containsKey(new Integer(serviceID))) {
                return false;
            }
            // A name already mapped to another ID is refused, which keeps the reverse lookup
            // unambiguous.
            for (Enumeration e = _ID2NameMap.elements() ; e.hasMoreElements() ;) {
 	         if (serviceName.equals((String)e.nextElement())) {
 	             return false;
 	         }
            }
            _ID2NameMap.put(new Integer(serviceID),serviceName);
            return true;
        }
    }
    
    /**
     * Returns null for a null or empty name, or when no ID maps to the name.
     */
    private static Integer lookupServiceID2ServiceName(String serviceName)
    {
        if (serviceName == null || serviceName.length() == 0)
            return null;
        for (Enumeration e = _ID2NameMap.keys() ; e.hasMoreElements() ;) {
            Integer obj = (Integer)e.nextElement();
         	 if (serviceName.equals((String)_ID2NameMap.get(obj))) {
         	     return obj;
         	 }
        }
        return null;
    }
    
    // Used to decode Dacs locks
    private static boolean goodLockLength(int currentIndex, int length)
    {
        // An empty lock has no valid index.
        if (length == 0)
            return false;
        // currentIndex counts nibbles and length counts bytes, so a 4-byte lock has valid indices
        // 0 to 7.
        if (currentIndex >= (length*2))
            return false;
        return true;
    }
    
    // used to decode Dacs locks
    private static int getNibble(int currentIndex, byte[] Bytes)
    {
        // An odd index takes the low 4 bits of byte index/2. An even index takes the high 4 bits.
        if ((currentIndex & 1) == 1) {
            int i = (int)(Bytes[currentIndex/2]);
            return (i &0xF);
        }
        else {
            int i = (int)(Bytes[currentIndex/2]);
            // The mask after the shift drops sign extension: byte 0xF3 is -13 as an int, >>4 gives
            // -1, and &0xF gives 15.
            return ((i>>4) & 0xF);
        }
    }
    
    // used to decode Dacs locks
    private static int get4nibbles(int currentIndex, byte[] Bytes)
    {
        int n1 = getNibble(currentIndex++, Bytes);
        int n2 = getNibble(currentIndex++, Bytes);
        int n3 = getNibble(currentIndex++, Bytes);
        int n4 = getNibble(currentIndex++, Bytes);
        // Packs the four nibbles big-endian into 16 bits.
        int p1 = (n1 << 4) | n2;
        int p2 = (p1 << 4) | n3;
        return ((p2 << 4) | n4);
    }
	
}	  // end class AuthorizationLockUtility
