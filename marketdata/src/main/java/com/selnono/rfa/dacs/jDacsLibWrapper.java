/*
 * Turns string-array commands into calls on one jDacsLib and turns each outcome back into a string
 * array whose first element is a status word or a value. FDacsCommand picks a handler from the
 * command name in element 0, and each handler reads its arguments by position from later elements
 * and parses any numbers itself. One jDacsLib, one FDACS_INFO and one DacsWarpCallback are created
 * together and shared by every call. The callback is given the same library and information
 * object, so the event lists it fills are the ones CountCallbacks and DacsGetMessages read.
 * CONNECT starts the client through DACS_ClientStart, and the user, verify and lookup handlers
 * then call that same library object, passing a dacs id where the call takes one.
 */
package com.selnono.rfa.dacs;

import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Adler32;

public class jDacsLibWrapper
{
	
	/**
	 * Library instance created once in the constructor; every handler calls it, so all commands
	 * sent to one wrapper share its state.
	 */
	jDacsLib m_jDacsLib;
	/**
	 * Built around m_jDacsLib and m_dacsInformation. Its pollConnection, pollIO and IOWait results
	 * decide whether DacsConnectRequest starts a new client and whether DacsGetMessages runs the
	 * message handler.
	 */
	DacsWarpCallback m_dacsCallback;				
	/**
	 * Holds the linked lists of F_CALLBACK entries that CountCallbacks sizes and DacsGetMessages
	 * copies out and resets.
	 */
	FDACS_INFO m_dacsInformation;
	/**
	 * Returned on its own, with no status word, by the VERSION command.
	 */
	private static final String J_LIB_VERSION = "6.3";

	/**
	 * Maps a 4-bit value from 0 to 15 to its lowercase hex digit; DacsCombineLock indexes it twice
	 * per byte.
	 */
	private static final char [] lookup_tbl = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };	
	/**
	 * Bit flags tested against the log option of the verify commands. Bit value 1 asks for a usage
	 * log entry when access is denied, 2 asks for one when access is granted, 3 sets both, and 0
	 * logs nothing.
	 */
	static final int DO_USAGE_NEVER =           0; 
	static final int DO_USAGE_ONLY_IF_FAILURE = 1;
	static final int DO_USAGE_ONLY_IF_SUCCESS = 2;
	static final int DO_USAGE =                 3;
	/**
	 * DO_SNAPSHOT_REQUEST has the value 1, the same bit the verify code tests in its snapshot
	 * option through DO_USAGE_ONLY_IF_FAILURE.
	 */
	static final int DO_NORMAL_REQUEST = 0; 
	static final int DO_SNAPSHOT_REQUEST = 1; 
		
	/**
	 * First element of most results; some handlers put other words such as "UP" or "NO_MESSAGES"
	 * in that place instead.
	 */
	final String DACS_RET_SUCCESS = "SUCCESS";
	final String DACS_RET_FAILURE = "FAILURE";

	static final boolean DO_DEBUG = false;
	static final boolean DO_USAGE_DEBUG = false;
	
	/**
	 * The callback is created last because it needs both the library and the information object,
	 * and it must receive the same FDACS_INFO that DacsGetMessages later reads.
	 */
	public jDacsLibWrapper()
	{
		super();
		m_jDacsLib = new jDacsLib();
		m_dacsInformation = new FDACS_INFO();
		m_dacsCallback = new DacsWarpCallback(m_jDacsLib, m_dacsInformation);
	}	

	/**
	 * Dispatches on an exact, case-sensitive match of parameters[0]. A null or empty array, or an
	 * unknown command, yields null. dacsLock is forwarded only to VERIFY_SUBSCRIPTION,
	 * VERIFY_PUBLICATION and COMBINE_LOCK; the other handlers never see it. FLUSH, POLL and YIELD
	 * also return null, so a null result does not by itself mean the command was unknown.
	 */
	public String[] FDacsCommand(String[] parameters, byte[] dacsLock)
	{
		String [] retVal = null;

		if (parameters != null && parameters.length > 0)
		{
			if (parameters[0].compareTo("CONNECT") == 0)
			{
				retVal = DacsConnectRequest(parameters);
			}
			else if (parameters[0].compareTo("LOGIN_USER") == 0)
			{
				retVal = DacsLoginRequest(parameters);
			}
			else if (parameters[0].compareTo("LOGOUT_USER") == 0)
			{
				retVal = DacsLogoutRequest(parameters);
			}
			else if (parameters[0].compareTo("GET_CHANNEL_STATUS") == 0)
			{
				retVal = DacsGetChannelStatus(parameters);
			}
			else if (parameters[0].compareTo("SNAPSHOT_USAGE") == 0)
			{
				retVal = DacsSnapshotUsage(parameters);
			}
			else if (parameters[0].compareTo("FLUSH") == 0)
			{
				retVal = DacsFlush(parameters);
			}
			else if (parameters[0].compareTo("GET_MESSAGES") == 0)
			{
				retVal = DacsGetMessages();
			}
			else if (parameters[0].compareTo("POLL") == 0)
			{
				retVal = DacsPoll(parameters);
			}
			else if (parameters[0].compareTo("YIELD") == 0)
			{
				retVal = DacsYield(parameters);
			}
			else if (parameters[0].compareTo("VERIFY_SUBSCRIPTION") == 0)
			{
				retVal = DacsVerifySubscription(parameters, dacsLock);
			}
			else if (parameters[0].compareTo("VERIFY_PUBLICATION") == 0)
			{
				retVal = DacsVerifyPublication(parameters, dacsLock);
			}
			else if (parameters[0].compareTo("LOOKUP_SERVICE_ID") == 0)
			{
				retVal = DacsLookupServiceId(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_SERVICE_NAME") == 0)
			{
				retVal = DacsLookupServiceName(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_PE_LIST") == 0)  
			{
				retVal = DacsGetPEList(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_DOD_PE_LIST") == 0)
			{
				retVal = DacsGetODPEList(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_PUBLICATION_PE_LIST") == 0)
			{
				retVal = DacsGetPublicationPEList(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_SUBSCRIPTION_LIST") == 0)
			{
				retVal = DacsGetSubscriptionList(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_PUBLICATION_LIST") == 0)
			{
				retVal = DacsGetPublicationList(parameters);
			}
			else if (parameters[0].compareTo("VERSION") == 0)
			{
				retVal = DacsLibVersion();
			}
			else if (parameters[0].compareTo("USAGE_SETUP") == 0)
			{
				retVal = DacsUsageSetup(parameters);
			}
			else if (parameters[0].compareTo("COMBINE_LOCK") == 0)
			{
				retVal = DacsCombineLock(parameters, dacsLock);
			}
			else if (parameters[0].compareTo("GET_DICTIONARY_CHECKSUM") == 0)
			{
				retVal = DacsGetdictionaryChecksum(parameters);
			}
			else if (parameters[0].compareTo("GET_SERVICE_ATTRIBUTES") == 0)
			{
				retVal = DacsGetServiceAttributes(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_SUBSERVICE_LIST") == 0)
			{
				retVal = DacsGetUserSubServiceList(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_USER_OD_SUBSERVICE_LIST") == 0)
			{
				retVal = DacsGetUserOdSubServiceList(parameters);
			}
			else if (parameters[0].compareTo("LOOKUP_PE_SUBSERVICE_LIST") == 0)
			{
				retVal = DacsGetPeToSubServiceList(parameters);
			}
			else if (parameters[0].compareTo("SHUTDOWN") == 0)
			{
				retVal = DacsClientExit(parameters);
			}
			else if (parameters[0].compareTo("GET_PERMISSION_VARIABLE") == 0)
			{
				retVal = DacsGetPermissionVariable(parameters);
			}
		}

		return retVal;
	}

	/**
	 * Ends the client under the fixed name "dacs_lib" as a sink. The result is SUCCESS whatever
	 * the library does, and parameters is not read.
	 */
	private String [] DacsClientExit(String [] parameters)
	{
		m_jDacsLib.DACS_ClientExit("dacs_lib", DACS_TYPE.DACS_SINK);
		
		return MakeResult(DACS_RET_SUCCESS);		
	}
	
	/**
	 * parameters[1] is the mux name, and [2] and [3] are the auto sink and timeout settings. With
	 * seven or more elements and a non-null [4], elements [4] to [6] carry the lower-case user
	 * name flag, the usage path and the usage size.
	 */
	private String [] DacsConnectRequest(String [] parameters)
	{
		boolean hasStandardInit = false;
		String temp;
		String appId;
		Properties usageProps = null;
		
		// There are two set-up styles. Seven or more elements with a non-null parameters[4] select
		// the standard init: it stores the mux name only on dacsClientInfo and later passes the
		// usage settings to DACS_ClientStart as Properties. Otherwise a non-empty name other than
		// "dacs_lib" is also published as system properties.
		if (1 < parameters.length)
		{
		   temp = parameters[1];
			if (( 7 <= parameters.length ) && (null != parameters[4]))
			{
			   hasStandardInit = true;	   
			   m_jDacsLib.dacsClientInfo.m_dacsmuxname = temp;
			   m_jDacsLib.dacsClientInfo.m_dacsmuxping = "true";
			}
			else if (( null != temp ) && ( 0 < temp.length() ) && ( 0 != temp.compareTo("dacs_lib"))) 
			{
				System.setProperty("reuters.dacs.DACSMUXNAME", temp );
				System.setProperty("reuters.dacs.DACSMUXPING", "true");
				m_jDacsLib.dacsClientInfo.m_dacsmuxname = temp;
				m_jDacsLib.dacsClientInfo.m_dacsmuxping = "true";
			}
		}
		// The auto settings become system properties only outside the standard init; with the
		// standard init, elements 2 and 3 are ignored.
		if (( 2 < parameters.length ) && (null != parameters[2]) && ( !hasStandardInit )) 
		{
			System.setProperty("reuters.dacs.DACS_AUTO_SNKD", parameters[2]);
		}
		if (( 3 < parameters.length ) && (null != parameters[3]) && ( !hasStandardInit )) 
		{
			System.setProperty("reuters.dacs.DACS_AUTO_TIMEOUT", parameters[3]);
		}

		// check connection status
		if ( m_dacsCallback.pollConnection() )
		{
			// A connection that pollConnection already reports as live is answered with SUCCESS
			// without calling DACS_ClientStart again.
			return MakeResult(DACS_RET_SUCCESS);
		}
		else 
		{
			// Builds an application id of the form host.seed1.seed2.jDacsLib. The UID text is fed
			// into an Adler32 checksum one char at a time; update keeps the low eight bits of each
			// char. The checksum seeds a Random, and two draws masked with 0x7FFFFFFF give
			// non-negative decimal numbers. The mask clears only the sign bit, so a draw of -5
			// becomes 2147483643.
			UID uid = new UID();
			Adler32 adler = new Adler32();
			

			appId = uid.toString();
			for ( int i = 0; i < appId.length(); i++ )
				adler.update(appId.charAt(i));
			Random random = new Random(adler.getValue());
			int seed1, seed2;
			seed1 = random.nextInt()&0x7FFFFFFF;
			seed2 = random.nextInt()&0x7FFFFFFF;
			String appId1 = new Integer(seed1).toString();
			String appId2 = new Integer(seed2).toString();
			// If the local host cannot be resolved, appId is set to null, and that null is what
			// DACS_ClientStart receives.
			try {
				InetAddress inetAddr = InetAddress.getLocalHost();
				appId = inetAddr.getHostName() +
						"." + appId1 + 
						"." + appId2 +
						".jDacsLib";
			}
			catch(Exception ex) {
				appId = null;
			}
			DACS_ERROR_TYPE errInfo;
		
			// The standard init passes elements 4, 5 and 6 as the forceUserNameLowerCase,
			// usage-path and usage-size properties; the other branch starts the client without any
			// properties.
			if (hasStandardInit)
			{
				usageProps = new Properties();
				usageProps.setProperty("dacs.forceUserNameLowerCase", parameters[4]); 
				usageProps.setProperty("dacs.usage-path", parameters[5]);
				usageProps.setProperty("dacs.usage-size", parameters[6]);
				errInfo = m_jDacsLib.DACS_ClientStart(appId, DACS_TYPE.DACS_SINK, m_dacsCallback,  usageProps);
			}
			else
				errInfo = m_jDacsLib.DACS_ClientStart(appId, DACS_TYPE.DACS_SINK, m_dacsCallback);
		
			// A non-zero error code gives a two-element FAILURE result carrying the formatted
			// library text, with no type or code fields.
			if (errInfo.get_dacs_error() != 0)
			{
				return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(null, errInfo));
			}

			// CLIENT_START is logged with dacs id 0 and no item data, and only after a successful
			// start.
			m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.CLIENT_START, 0L, null);

			return MakeResult(DACS_RET_SUCCESS);
		}
	}
	
	
	/**
	 * Elements 1 to 4 are the application name, position, user name and path. The library returns
	 * the new dacs id through a one-slot array. Success is reported as SUCCESS, id, "", "" so its
	 * shape matches the four-element failure. On failure the third element is the sub-error and
	 * the fourth is the error code.
	 */
	private String [] DacsLoginRequest(String [] parameters)
	{
		if (parameters.length < 5)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for User Login", 2, 70);
		}
		
	   String applicationName = parameters[1];
		String positionLocation = parameters[2];
		String clientUserName = parameters[3];
		String dacsPath = parameters[4];
		
		long[] dacsIdArray = new long[1];
		dacsIdArray[0] = 0;
		
		DACS_ERROR_TYPE status;
		status = m_jDacsLib.DACS_UserLogin(applicationName, positionLocation, clientUserName, dacsPath, dacsIdArray);

		if (status.get_dacs_error() != 0)
		{
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(null, status), status.get_dacs_suberr(), status.get_dacs_error());
		}
		else
		{
			return MakeResult(DACS_RET_SUCCESS, Long.toString(dacsIdArray[0]), "", "");
		}
	}

	/**
	 * With fewer than two elements nothing is logged out and SUCCESS is still returned.
	 * Long.parseLong throws NumberFormatException for a non-numeric id, and this method does not
	 * catch it.
	 */
	private String [] DacsLogoutRequest(String [] parameters)
	{
		if (parameters.length < 2)
		{
			return MakeResult(DACS_RET_SUCCESS);
		}
		
		long dacsId = Long.parseLong(parameters[1]);

		m_jDacsLib.DACS_UserLogout(dacsId);
		
		return MakeResult(DACS_RET_SUCCESS);
	}

	/**
	 * Reads the GET_CHANNEL_STATUS special variable with dacs id 0. A library error gives DOWN,
	 * while a null or empty value leaves the result null.
	 */
	private String[] DacsGetChannelStatus(String [] parameters)
	{
 		String [] returnValue = null;
		String position[] = new String[1];
		String variable = "GET_CHANNEL_STATUS";
		DACS_ERROR_TYPE status = null;

		status = m_jDacsLib.DACS_SpecialVariables(0, variable, position);
		if (status.get_dacs_error() != 0)
		{
			return MakeResult("DOWN");
		}

		if (position[0] != null && position[0].length() > 0)		
		{
			// The switch uses the first char's numeric code: 1 gives DOWN, 2 gives PENDING, 3
			// gives UP, and anything else gives PENDING. A printable '3' has code 51, so it
			// reaches the default case.
			int pos = '\0';
			pos = (int)position[0].charAt(0);

			switch (pos)
			{
				case 1:
					returnValue = MakeResult("DOWN");
				break;
				case 2:
					returnValue = MakeResult("PENDING");
				break;
				case 3:
					returnValue = MakeResult("UP");
				break;
				default:
					returnValue = MakeResult("PENDING");
			}
		}
		return returnValue;
	}

	/**
	 * Reads SNAPSHOT_USAGE with dacs id 0. An exact "TRUE" gives TRUE; any other non-empty value
	 * or a library error gives FALSE; a null or empty value gives a null result.
	 */
	private String[] DacsSnapshotUsage(String [] parameters)
	{
		String [] returnValue = null;
		String position[] = new String[1];
		String variable = "SNAPSHOT_USAGE";
		DACS_ERROR_TYPE status = null;

		status = m_jDacsLib.DACS_SpecialVariables(0, variable, position);
		if (status.get_dacs_error() != 0)
		{
			return MakeResult("FALSE");
		}

		if (position[0] != null && position[0].length() > 0)
		{
			if (position[0].compareTo("TRUE") == 0)
			{
				returnValue = MakeResult("TRUE");
			}
			else 
			{
				returnValue = MakeResult("FALSE");
			}
		}
		return returnValue;
	}

	/**
	 * Flushes the usage log and returns null rather than a status array.
	 */
	private String[] DacsFlush(String [] parameters)
	{
		m_jDacsLib.DACS_LogFlush();
		return null;			
	}

	/**
	 * Returns queued events as one flat array of records. If nothing is queued, it first reports
	 * NO_CONNECTION or NO_MESSAGES from the callback's polls. Records are written in a fixed list
	 * order: login success (tag, id), login failure (tag, id, message, type, code), relogin
	 * success, relogin failure, then force logout. For example, one login success and one force
	 * logout give seven elements.
	 */
	private String[] DacsGetMessages()
	{
		int callbackCount = CountCallbacks();

		if (callbackCount == 0)
		{
			if (!m_dacsCallback.pollConnection())
			{
				return MakeResult("NO_CONNECTION");
			}
			if (!m_dacsCallback.pollIO())
			{
				return MakeResult("NO_MESSAGES");
			}
		}

		// With a zero count this is reached only after pollConnection and pollIO have both
		// returned true. DACS_MessageHandler then runs once, and the lists are recounted.
		if (callbackCount == 0)
		{
			m_jDacsLib.DACS_MessageHandler();
			callbackCount = CountCallbacks();
		}

		String [] retval;		
		
		if (callbackCount > 0)
		{
			// CountCallbacks sets the array size. It also counts the logout, relogin verify and
			// force repermission lists, which this method does not write, so the array can be
			// longer than the part that gets filled.
			int tempCount = 0;
			retval = new String[callbackCount];
			F_CALLBACK tempCallback;
			tempCallback = m_dacsInformation.loginSuccessCallback;			
			while (tempCallback != null)
			{
				retval[tempCount++] = "LOGIN_SUCCESS";
				retval[tempCount++] = String.valueOf(tempCallback.element);
				tempCallback = tempCallback.next;
			}

			tempCallback = m_dacsInformation.loginFailureCallback;
			while (tempCallback != null)
			{
				retval[tempCount++] = "LOGIN_FAILURE";
				retval[tempCount++] = String.valueOf(tempCallback.element);
				retval[tempCount++] = tempCallback.sErrorMessage;
				retval[tempCount++] = String.valueOf(tempCallback.iErrorType);
				retval[tempCount++] = String.valueOf(tempCallback.iErrorCode);
				tempCallback = tempCallback.next;
			}

			tempCallback = m_dacsInformation.reloginPassCallback;
			while (tempCallback != null)
			{
				retval[tempCount++] = "RELOGIN_SUCCESS";
				retval[tempCount++] = String.valueOf(tempCallback.element);
				tempCallback = tempCallback.next;
			}

			tempCallback = m_dacsInformation.reloginFailCallback;
			while (tempCallback != null)
			{
				retval[tempCount++] = "RELOGIN_FAILURE";
				retval[tempCount++] = String.valueOf(tempCallback.element);
				retval[tempCount++] = tempCallback.sErrorMessage;
				retval[tempCount++] = String.valueOf(tempCallback.iErrorType);
				retval[tempCount++] = String.valueOf(tempCallback.iErrorCode);
				tempCallback = tempCallback.next;
			}

			tempCallback = m_dacsInformation.ForceLogoutCallback;
			while (tempCallback != null)
			{
				retval[tempCount++] = "FORCE_LOGOUT";
				retval[tempCount++] = String.valueOf(tempCallback.element);
				retval[tempCount++] = tempCallback.sErrorMessage;
				retval[tempCount++] = String.valueOf(tempCallback.iErrorType);
				retval[tempCount++] = String.valueOf(tempCallback.iErrorCode);
				tempCallback = tempCallback.next;
			}
			// The reset comes after all five lists above have been walked and copied into retval.
			m_dacsInformation.ResetCallbacks();
			// tempCount stays zero when every queued entry sits in a list this method does not
			// write, and the result is then NO_MESSAGES. Otherwise the unused tail is cut off. For
			// example, one login success plus one logout success sizes the array at 4 but fills 2,
			// giving a two-element result.
			if (tempCount == 0)
			{
				retval = MakeResult("NO_MESSAGES");
			}
			else if (tempCount < retval.length)
			{
				String [] trimmed = new String[tempCount];
				System.arraycopy(retval, 0, trimmed, 0, tempCount);
				retval = trimmed;
			}
		}
		else
		{
			retval = MakeResult("NO_MESSAGES");
		}

		return retval;		
	}

	/**
	 * yield is static, so it acts on the calling thread. The method then blocks in the callback's
	 * IOWait and returns null.
	 */
	private String[] DacsPoll(String [] parameters)
	{
		Thread.currentThread().yield();
		m_dacsCallback.IOWait();
		return null;
	}

	/**
	 * Only yields the calling thread, then returns null.
	 */
	private String[] DacsYield(String [] parameters)
	{
		Thread.currentThread().yield();
		return null;
	}

	/**
	 * Element 1 is the service name, 2 the item name, 3 the dacs id and 4 the log option bits.
	 * With exactly six elements, element 5 is the snapshot option. With exactly seven, element 6
	 * is also read, and a zero there turns bSnapshot off; otherwise bSnapshot stays true. Arrays
	 * longer than seven ignore both elements 5 and 6.
	 */
	private String[] DacsVerifySubscription(String [] parameters, byte[] dacsLock)
	{
		if (parameters.length < 5)
		{
			return MakeResult("FAILURE", "Access Denied: Incorrect number of parameters for Subscription Verify", 2, 70);
		}

		DACS_ERROR_TYPE status = null;
		String serviceName = parameters[1];
		String itemName = parameters[2];

		long dacsId = 0;
		int serviceId = 0;
		int logOption = 0;
		boolean bSnapshot = true;
		int snapshotOption = 0;

		// A non-numeric id, log option, snapshot option or flag rejects the request before the
		// library is asked anything.
		try
		{
			dacsId = Long.parseLong(parameters[3]);
			logOption = Integer.parseInt(parameters[4]);

			if (parameters.length == 7)
			{
				if	(Integer.parseInt(parameters[6]) == 0)
				{
						bSnapshot = false;
				}
				snapshotOption = Integer.parseInt(parameters[5]);
			}
			else if (parameters.length == 6)
			{
				snapshotOption = Integer.parseInt(parameters[5]);
			}

		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Subscription Verify", 2, 70);
		}

		String[] position = new String[1]; 
			
		// The service name becomes a numeric id through a special variable lookup for this dacs
		// id; service "X" is looked up as "S2I_X".
		String variable = new StringBuffer("S2I_").append(serviceName).toString();
			
		status = m_jDacsLib.DACS_SpecialVariables(dacsId, variable, position);
		
		String [] retval;

		if (status.get_dacs_error() != 0)
		{
			// When the library reports a site name, it is put before the reason as "site: ".
			String site = "";

			if ((status.get_dacs_siteName()).length() != 0)
			{
				site = status.get_dacs_siteName() + ": ";
			}
			return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Undefined Service Name", 3, 50);
		}

        // A value that does not parse leaves -1, so a missing value, a non-numeric value and an id
        // of 0 all fail as Undefined Service ID.
        serviceId = -1;
		try
        {        
			serviceId = Integer.parseInt(position[0]);
        }
        catch (NumberFormatException nfe)
        { }
        
		if (serviceId <= 0)
		{
			String site = "";

			if ((status.get_dacs_siteName()).length() != 0)
			{
				site = status.get_dacs_siteName() + ": ";
			}

			return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Undefined Service ID", 3, 50);
		}
		
		// no item name and no lock: only the service key is checked
		if ((((itemName != null) && (itemName.length() == 0)) ||
			 (itemName == null)) && (dacsLock == null))
		{
			// Only DACS_CreateKey for the service is checked. This path writes no usage log
			// whatever the log option says.
			DACS_ERROR_TYPE dacsErrDetail;

			if ((dacsErrDetail = m_jDacsLib.DACS_CreateKey(dacsId, serviceId)).get_dacs_error() != 0)
			{
				String site = "";

				if ((dacsErrDetail.get_dacs_siteName()).length() != 0)
				{
					site = " " + dacsErrDetail.get_dacs_siteName() + ":";
				}
				// In these results the third element is the error code and the fourth is the
				// sub-error.
				return MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Access Denied:" + site, dacsErrDetail), dacsErrDetail.get_dacs_error(), dacsErrDetail.get_dacs_suberr());
			}
			else
			{
				return MakeResult(DACS_RET_SUCCESS);
			}
		}
		
		// With an item name, or with a lock but no name, the item first goes through
		// DACS_SubscribeVerify, and in the lock-only case the empty or null name is passed as it
		// is. The lock, if any, is checked only after this passes.
		DACS_ERROR_TYPE dacsErrorInfo;

		if ((dacsErrorInfo = m_jDacsLib.DACS_SubscribeVerify(dacsId, serviceId, itemName)).get_dacs_error() != 0) 
		{
			String site = "";

			if ((dacsErrorInfo.get_dacs_siteName()).length() != 0)
			{
				site = " " + dacsErrorInfo.get_dacs_siteName() + ":";
			}
			retval = MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Access Denied:" + site, dacsErrorInfo), dacsErrorInfo.get_dacs_error(), dacsErrorInfo.get_dacs_suberr());
			// A denial is logged as ITEM_ACCESS_DENIED only for a non-empty item name and when log
			// option bit 1 is set, for example option 1 or 3.
			if (((itemName != null) && (itemName.length() != 0)) &&
				((logOption & DO_USAGE_ONLY_IF_FAILURE) != 0))
			{
				LOGDATA data1 = new LOGDATA(serviceId, itemName, null);
				m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.ITEM_ACCESS_DENIED, dacsId, data1);
			}

			return retval;
		}
		else
		{
			// The lock must be 4 to 65535 bytes long and its first byte must be 0x03; either
			// failure returns before any library lock check.
			if (dacsLock != null)
			{
				if ((dacsLock.length < 4) || (dacsLock.length > 65535))
				{
					String site = "";
        
					if ((dacsErrorInfo.get_dacs_siteName()).length() != 0)
					{
						site = dacsErrorInfo.get_dacs_siteName() + ": ";
					}
					return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Not a valid DACS Lock length", 3, 53);
				}

				if (dacsLock[0] != 0x03)
				{
					String site = "";
        
					if ((dacsErrorInfo.get_dacs_siteName()).length() != 0)
					{
						site = dacsErrorInfo.get_dacs_siteName() + ": ";
					}
					return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Invalid DACS Lock version", 3, 53);
				}

				// The caller's array is copied, so the service-id fill below writes only into
				// thisLock.
				byte[] thisLock = new byte[dacsLock.length];
		
				System.arraycopy(dacsLock, 0, thisLock, 0, dacsLock.length);
				
				// When get1Byte reports zero for both bytes 1 and 2, they are filled with the
				// service id, high byte first. Service id 258 (0x0102) gives 0x01 and 0x02. Bits
				// above 16 are dropped, so id 65794 (0x10102) also gives 0x01 and 0x02.
				if (( jIpcUtil.get1Byte(thisLock, 1) == 0) &&
					( jIpcUtil.get1Byte(thisLock, 2) == 0))
				{
					thisLock[1] = (byte)((serviceId >> 8) & 0xFF);
					thisLock[2] = (byte)((serviceId) & 0xFF);
				}			
				
				ITEM_LOCK_TYPE lockIn;
					
				lockIn = new ITEM_LOCK_TYPE();		
				lockIn.setBinaryLock(thisLock);
				
				DACS_ERROR_TYPE dacsError;
					
				// DACS_ItemVerify receives the bSnapshot flag derived from element 6.
				if ((dacsError = m_jDacsLib.DACS_ItemVerify(dacsId, lockIn, bSnapshot)).get_dacs_error() != 0)
				{						
					String site = "";

					if ((dacsError.get_dacs_siteName()).length() != 0)
					{
						site = " " + dacsError.get_dacs_siteName() + ":";
					}
					retval = MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Access Denied:" + site, dacsError), dacsError.get_dacs_error(), dacsError.get_dacs_suberr());

					if (((itemName != null) && (itemName.length() != 0)) &&
						((logOption & DO_USAGE_ONLY_IF_FAILURE) != 0))
					{
						LOGDATA data1 = new LOGDATA(serviceId, itemName, thisLock);
					   m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.ITEM_ACCESS_DENIED, dacsId, data1);
					}
					return retval;
				}
				else
				{
					// A grant is logged only for a non-empty item and log option bit 2. Snapshot
					// option bit 1 picks ITEM_SNAPSHOT and otherwise ITEM_STARTWATCH; with log
					// option 2 and snapshot option 1, a snapshot entry carrying the lock copy is
					// written.
					if (((itemName != null) && (itemName.length() != 0)) &&
						((logOption & DO_USAGE_ONLY_IF_SUCCESS) != 0))
					{
						LOGDATA data1 = new LOGDATA(serviceId, itemName, thisLock);
						if ((snapshotOption & DO_USAGE_ONLY_IF_FAILURE) != 0 )
						{
							m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.ITEM_SNAPSHOT, dacsId, data1);
						}
						else
	  					{
							m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.ITEM_STARTWATCH, dacsId, data1);
						}	
					}
					return MakeResult(DACS_RET_SUCCESS);
				}
			}
			else
			{
				// Same success logging as the lock branch, but with null lock data.
				if (((itemName != null) && (itemName.length() != 0)) &&
					((logOption & DO_USAGE_ONLY_IF_SUCCESS) != 0))
				{
					LOGDATA data1 = new LOGDATA(serviceId, itemName, null);
					if ((snapshotOption & DO_USAGE_ONLY_IF_FAILURE) != 0)
					{
						m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.ITEM_SNAPSHOT, dacsId, data1);
					}
					else
					{
						m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.ITEM_STARTWATCH, dacsId, data1);
					}
				}
				return MakeResult(DACS_RET_SUCCESS);
			}
		}
	}

	/**
	 * Follows the same flow as subscription verify without the snapshot elements: element 1 is the
	 * service name, 2 the item, 3 the dacs id and 4 the log option bits. Unlike subscription, an
	 * empty item name takes the service-key-only path even when a lock is given, so the lock is
	 * then not examined.
	 */
	private String[] DacsVerifyPublication(String [] parameters, byte[] dacsLock)
	{
		if (parameters.length < 5)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Publication Verify", 2, 70);
		}

		DACS_ERROR_TYPE status = null;
		String serviceName = parameters[1];
		String itemName = parameters[2];

		long dacsId = 0;
		int serviceId = 0;
		int logOption = 0;

		try
		{
		  	dacsId = Long.parseLong(parameters[3]);
			logOption = Integer.parseInt(parameters[4]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Publication Verify", 2, 70);
		}

		String[] position = new String[1]; 
			
		String variable = new StringBuffer("S2I_").append(serviceName).toString();
			
		status = m_jDacsLib.DACS_SpecialVariables(dacsId, variable, position);
		
		String [] retval;

		if (status.get_dacs_error() != 0)
		{
			String site = "";

			if ((status.get_dacs_siteName()).length() != 0)
			{
				site = status.get_dacs_siteName() + ": ";
			}
			return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Undefined Service Name", 3, 50);
		}

        serviceId = -1;
		try
        {        
			serviceId = Integer.parseInt(position[0]);
        }
        catch (NumberFormatException nfe)
        { }
        
		if (serviceId <= 0)
		{
			String site = "";

			if ((status.get_dacs_siteName()).length() != 0)
			{
				site = status.get_dacs_siteName() + ": ";
			}

			return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Undefined Service ID", 3, 50);
		}
		
	   // no item name: only the service key is checked
		if (((itemName != null) && (itemName.length() == 0)) ||
			 (itemName == null))
		{
			DACS_ERROR_TYPE dacsErrDetail;
			
			if ((dacsErrDetail = m_jDacsLib.DACS_CreateKey(dacsId, serviceId)).get_dacs_error() != 0)
			{
				String site = "";
				
				if ((dacsErrDetail.get_dacs_siteName()).length() != 0)
				{
					site = " " + dacsErrDetail.get_dacs_siteName() + ":";
				}
				return MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Access Denied:" + site, dacsErrDetail), dacsErrDetail.get_dacs_error(), dacsErrDetail.get_dacs_suberr());
			}
			else
			{
				return MakeResult(DACS_RET_SUCCESS);
			}
		}
		
		DACS_ERROR_TYPE dacsErrorInfo;

		// The item is checked with DACS_InsertVerify, and denials are logged as
		// INSERT_ACCESS_DENIED under log option bit 1.
		if ((dacsErrorInfo = m_jDacsLib.DACS_InsertVerify(dacsId, serviceId, itemName)).get_dacs_error() != 0) 
		{
			String site = "";

			if ((dacsErrorInfo.get_dacs_siteName()).length() != 0)
			{
				site = " " + dacsErrorInfo.get_dacs_siteName() + ":";
			}
			retval = MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Access Denied:" + site, dacsErrorInfo), dacsErrorInfo.get_dacs_error(), dacsErrorInfo.get_dacs_suberr());
			if (((itemName != null) && (itemName.length() != 0)) &&
				((logOption & DO_USAGE_ONLY_IF_FAILURE) != 0))
			{
				LOGDATA data1 = new LOGDATA(serviceId, itemName, null);
				m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.INSERT_ACCESS_DENIED, dacsId, data1);
			}

			return retval;
		}
		else
		{
			// The lock checks and service-id fill match the subscription path. The lock then goes
			// to DACS_InsertVerifyLock, and grants are logged as INSERT_STARTWATCH under log
			// option bit 2, with no snapshot choice.
			if (dacsLock != null)
			{
				if ((dacsLock.length < 4) || (dacsLock.length > 65535))
				{
					String site = "";
        
					if ((dacsErrorInfo.get_dacs_siteName()).length() != 0)
					{
						site = dacsErrorInfo.get_dacs_siteName() + ": ";
					}
					return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Not a valid DACS Lock length", 3, 53);
				}

				if (dacsLock[0] != 0x03)
				{
					String site = "";
        
					if ((dacsErrorInfo.get_dacs_siteName()).length() != 0)
					{
						site = dacsErrorInfo.get_dacs_siteName() + ": ";
					}
					return MakeResult(DACS_RET_FAILURE, "Access Denied: " + site + "Invalid DACS Lock version", 3, 53);
				}

				byte[] thisLock = new byte[dacsLock.length];
		
				System.arraycopy(dacsLock, 0, thisLock, 0, dacsLock.length);
				
				if (( jIpcUtil.get1Byte(thisLock, 1) == 0) &&
					( jIpcUtil.get1Byte(thisLock, 2) == 0))
				{
					thisLock[1] = (byte)((serviceId >> 8) & 0xFF);
					thisLock[2] = (byte)((serviceId) & 0xFF);
				}			
				
				ITEM_LOCK_TYPE lockIn;
					
				lockIn = new ITEM_LOCK_TYPE();		
				lockIn.setBinaryLock(thisLock);
				
				DACS_ERROR_TYPE dacsError;
					
				if ((dacsError = m_jDacsLib.DACS_InsertVerifyLock(dacsId, lockIn)).get_dacs_error() != 0)
				{						
					String site = "";

					if ((dacsError.get_dacs_siteName()).length() != 0)
					{
						site = " " + dacsError.get_dacs_siteName() + ":";
					}
					retval = MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Access Denied:" + site, dacsError), dacsError.get_dacs_error(), dacsError.get_dacs_suberr());

					if (((itemName != null) && (itemName.length() != 0)) &&
						((logOption & DO_USAGE_ONLY_IF_FAILURE) != 0))
					{
						LOGDATA data1 = new LOGDATA(serviceId, itemName, thisLock);
					   m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.INSERT_ACCESS_DENIED, dacsId, data1);
					}
					return retval;
				}
				else
				{
					if (((itemName != null) && (itemName.length() != 0)) &&
							((logOption & DO_USAGE_ONLY_IF_SUCCESS) != 0))
					{
						LOGDATA data1 = new LOGDATA(serviceId, itemName, thisLock);
						m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.INSERT_STARTWATCH, dacsId, data1);
					}
					return MakeResult(DACS_RET_SUCCESS);
				}
			}
			else
			{
				if (((itemName != null) && (itemName.length() != 0)) &&
						((logOption & DO_USAGE_ONLY_IF_SUCCESS) != 0))
				{
					LOGDATA data1 = new LOGDATA(serviceId, itemName, null);
					m_jDacsLib.DACS_LogAction(DACS_LOGGING_TYPE.INSERT_STARTWATCH, dacsId, data1);
				}
				return MakeResult(DACS_RET_SUCCESS);
			}
		}
	}
	
	/**
	 * The GET_VENDOR_SERVICE_LIST value is split on spaces into vendor=id pairs. For each pair,
	 * three more special variables (I2S_, I2Q_ and I2T_ followed by the id) supply the name, QoS
	 * and type. That gives five elements per service after SUCCESS, so two pairs produce an array
	 * of 11. Any failed lookup or malformed pair discards the partial result and returns FAILURE.
	 */
	private String[] DacsGetServiceAttributes(String [] parameters)
	{
		if (parameters.length < 1)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for GetServiceAttributes", 2, 70);
		}

		String position[] = new String[1];
		String variable = "GET_VENDOR_SERVICE_LIST";
		DACS_ERROR_TYPE status = null;

		status = m_jDacsLib.DACS_SpecialVariables(0, variable, position);
		if (status.get_dacs_error() != 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Service attribute list is not available", 3, 70);
		}

		// position is reused for every lookup; each value is copied into retval before the next
		// call overwrites it.
		StringTokenizer st = new StringTokenizer(position[0], " ");
		int i = st.countTokens();

		if (i == 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Service attribute list is not available", 3, 33);
		}

		// per service: vendor, service id, service name, QoS, service type
		String[] retval = new String[1 + i * 5]; 

		retval[0] = DACS_RET_SUCCESS;
		int k;
		String st1;
		String st2;

		for (k = 0; k < i; k++)
		{
			st1 = st.nextToken();
			StringTokenizer st2k = new StringTokenizer(st1, "=");
			// A token such as "A=1=2" or "A" does not split into exactly two parts, and it fails
			// the whole request.
			if (st2k.countTokens() != 2)
			{
				return MakeResult(DACS_RET_FAILURE, "Service attribute list is not available due to vendor name lookup failure", 3, 70);
			}
			retval[1 + (k*5)] = st2k.nextToken();
			retval[1 + (k*5) + 1] = st2k.nextToken();

			st2 = "I2S_" + retval[1 + (k*5) + 1];
			if (m_jDacsLib.DACS_SpecialVariables(0, st2, position).get_dacs_error() != 0)
			{
				return MakeResult(DACS_RET_FAILURE, "Service attribute list is not available due to service name lookup failure", 3, 70);
			}
			retval[1 + (k*5) + 2] = position[0]; 

			st2 = "I2Q_" + retval[1 + (k*5) + 1];
			if (m_jDacsLib.DACS_SpecialVariables(0, st2, position).get_dacs_error() != 0)
			{
				return MakeResult(DACS_RET_FAILURE, "Service attribute list is not available due to QoS lookup failure", 3, 70);
			}
			retval[1 + (k*5) + 3] = position[0]; 

			st2 = "I2T_" + retval[1 + (k*5) + 1];
			if (m_jDacsLib.DACS_SpecialVariables(0, st2, position).get_dacs_error() != 0)
			{
				return MakeResult(DACS_RET_FAILURE, "Service attribute list is not available due to Service Type lookup failure", 3, 70);
			}
			retval[1 + (k*5) + 4] = position[0]; 
		} 
		return retval;
	}

	/**
	 * Element 1 is a decimal dacs id, left at 0 if it does not parse. Element 2 is the variable
	 * name, passed unchanged to DACS_SpecialVariables. Success returns SUCCESS followed by the
	 * value.
	 */
	private String[] DacsGetPermissionVariable(String [] parameters)
	{
		if (parameters.length < 3)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for GetPermissionVariable", 2, 70);
		}

		long localDacsId = 0;

		try
		{
			localDacsId = Long.parseLong(parameters[1], 10);
		}
		catch (NumberFormatException nfe)
		{ }

		String positionValue[] = new String[1];
		String variable = parameters[2];
		DACS_ERROR_TYPE status = null;

		status = m_jDacsLib.DACS_SpecialVariables(localDacsId, variable, positionValue);

		if (status.get_dacs_error() != 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Variable not available", 3, 70);
		}
		return MakeResult(DACS_RET_SUCCESS, positionValue[0]);
	}

	/**
	 * Reads the fixed GET_DICTIONARY_CHECKSUM variable with dacs id 0 and returns its value as the
	 * second element.
	 */
	private String[] DacsGetdictionaryChecksum(String [] parameters)
	{
		if (parameters.length < 1)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for GetdictionaryChecksum", 2, 70);
		}

		String positionValue[] = new String[1];
		String variable = "GET_DICTIONARY_CHECKSUM";
		DACS_ERROR_TYPE status = null;

		status = m_jDacsLib.DACS_SpecialVariables(0, variable, positionValue);

		if (status.get_dacs_error() != 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Dictionary Checksum not available", 3, 70);
		}
		return MakeResult(DACS_RET_SUCCESS, positionValue[0]);
	}

    /**
     * Looks up S2I_ plus element 1 with dacs id 0. A value that does not parse, or is not
     * positive, is reported as Undefined Service ID.
     */
    private String[] DacsLookupServiceId(String [] parameters)
	{
		if (parameters.length < 2)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for LookupServiceID", 2, 70);
		}

		String serviceName = parameters[1];
		String[] position = new String[1]; 
			
		String variable = "S2I_" + serviceName;
			
		DACS_ERROR_TYPE status; 
			
		status = m_jDacsLib.DACS_SpecialVariables(0, variable, position);
			
		if (status.get_dacs_error() != 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Undefined Service Name", 3, 70);
		}

		int serviceId = -1;

        try
        {        
			serviceId = Integer.parseInt(position[0]);
        }
        catch (NumberFormatException nfe)
        { }
        
		if (serviceId <= 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Undefined Service ID", 3, 70);
		}
		return MakeResult(DACS_RET_SUCCESS, String.valueOf(serviceId));
	}

	/**
	 * The id text in element 1 is appended to I2S_ as given, with no numeric check. A null or
	 * empty name from the library counts as a failure.
	 */
	private String[] DacsLookupServiceName(String [] parameters)
	{
		if (parameters.length < 2)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for LookupServiceName", 2, 70);
		}

		String stServiceId = parameters[1];

		String[] position = new String[1];
		String variable = "I2S_" + stServiceId;

		DACS_ERROR_TYPE status;

		status = m_jDacsLib.DACS_SpecialVariables(0, variable, position);
			
		if (status.get_dacs_error() != 0)
		{
			return MakeResult(DACS_RET_FAILURE, "Undefined ServiceID", 3, 70);
		}
		else
		{
			String serviceName = position[0];
			if ((serviceName == null) || (serviceName.length() == 0))
			{
				return MakeResult(DACS_RET_FAILURE, "Undefined Service Name", 3, 70);
			}
			return MakeResult(DACS_RET_SUCCESS, serviceName);
		}
	}

	/**
	 * Element 1 is the service id, 2 the PE list text and 3 the dacs id; five elements are
	 * required, though element 4 is not read. The library fills a Vector whose entries are cast to
	 * Long and returned in order as decimal strings after SUCCESS. An empty Vector yields SUCCESS
	 * alone.
	 */
	private String[] DacsGetPEList(String [] parameters)
	{
		if (parameters.length < 5)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting PE List", 2, 70);
		}

		int serviceId = 0;
		long dacsId;

		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[3]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting PE List", 2, 70);
		}

		String peList = parameters[2];
		String[] retval;

		// A null or empty PE list is replaced with the fixed range "0-4294967295" before the call.
		if (peList == null || peList.length() == 0)
		{        
			peList = "0-4294967295";
		}
		
		Vector peFlags = new Vector();
		DACS_ERROR_TYPE errInfo;                

		if ((errInfo = m_jDacsLib.DACS_GetPEList(dacsId, serviceId, peList, peFlags)).get_dacs_error() != 0)
		{
			String site = "";
        
			// The site name gets only a ":" here; DacsErrorFormat adds the space before the error
			// text.
			if ((errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}
		else  
		{
			int count;
			
			count = peFlags.size(); 
			
			if (count > 0)
			{                
				int tempCount = 0;
				retval = new String[count + 1];
				int pos = 0;
				Long l = null;
				retval[pos] = DACS_RET_SUCCESS;
				
				pos++;
				while (tempCount < count)
				{                                
					// must bang on index here
					l = (Long)peFlags.get(tempCount);
					retval[pos] = l.toString();
					tempCount++;
					pos++;
				}
				l = null;
			}
			else
			{
				retval = MakeResult(DACS_RET_SUCCESS);
			}
		}
        return retval;
	}

	/**
	 * Same layout, defaults and result shape as DacsGetPEList, but asks DACS_GetPEODList.
	 */
	private String[] DacsGetODPEList(String [] parameters)
	{
		if (parameters.length < 5)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting DOD PE List", 2, 70);
		}

		int serviceId = 0;
		long dacsId;

		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[3]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting DACS OnDemand PE List", 2, 70);
		}

		String peList = parameters[2];
		String[] retval;

		if (peList == null || peList.length() == 0)
		{        
			peList = "0-4294967295";
		}
		
		Vector peFlags = new Vector();
		DACS_ERROR_TYPE errInfo;                

		if ((errInfo = m_jDacsLib.DACS_GetPEODList(dacsId, serviceId, peList, peFlags)).get_dacs_error() != 0)
		{
			String site = "";
        
			if ((errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}
		else  
		{
			int count;
			
			count = peFlags.size();
			
			if (count > 0)
			{                
				int tempCount = 0;
				retval = new String[count + 1];
				int pos = 0;
				Long l = null;
				retval[pos] = DACS_RET_SUCCESS;
				
				pos++;
				while (tempCount < count)
				{                                
					// must bang on index here
					l = (Long)peFlags.get(tempCount);
					retval[pos] = l.toString();
					tempCount++;
					pos++;
				}
				l = null;
			}
			else
			{
				retval = MakeResult(DACS_RET_SUCCESS);
			}
		}
        return retval;
	}

	/**
	 * Same layout, defaults and result shape as DacsGetPEList, but asks DACS_GetInsertPEList.
	 */
	private String[] DacsGetPublicationPEList(String [] parameters)
	{
		if (parameters.length < 5)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting Publication PE List", 2, 70);
		}

		int serviceId = 0;
		long dacsId;

		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[3]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting Publication PE List", 2, 70);
		}

		String peList = parameters[2];
		String[] retval;

		if (peList == null || peList.length() == 0)
		{        
			peList = "0-4294967295";
		}
		
		Vector peFlags = new Vector();
		DACS_ERROR_TYPE errInfo;                

		if ((errInfo = m_jDacsLib.DACS_GetInsertPEList(dacsId, serviceId, peList, peFlags)).get_dacs_error() != 0)
		{
			String site = "";
			
			if ((errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}
		else  
		{
			int count;
			
			count = peFlags.size();
			
			if (count > 0)
			{                
				int tempCount = 0;
				retval = new String[count + 1];
				int pos = 0;
				Long l = null;
				retval[pos] = DACS_RET_SUCCESS;
				
				pos++;
				while (tempCount < count)
				{                                
					// must bang on index here
					l = (Long)peFlags.get(tempCount);
					retval[pos] = l.toString();
					tempCount++;
					pos++;
				}
				l = null;
			}
			else
			{
				retval = MakeResult(DACS_RET_SUCCESS);
			}
		}
		
		return retval;
	}	

	/**
	 * Element 1 is the PE value; four elements are required, but only element 1 is read. Each
	 * returned DACS_PE_SUBSERVICE_ELEMENT becomes four strings (PE value, operator, mapping type
	 * and names), so n entries give 1 + 4n elements. An empty list gives SUCCESS, "".
	 */
	private String[] DacsGetPeToSubServiceList(String [] parameters)
	{
		if (parameters.length < 4)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting PE to SubService List", 2, 70);
		}

		int peValue = 0;

		try
		{
			peValue = Integer.parseInt(parameters[1]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting PE to SubService List", 2, 70);
		}
		
		Vector subServiceList = new Vector();
		DACS_ERROR_TYPE errInfo;

		if ((errInfo = m_jDacsLib.DACS_PeToSubService(peValue, subServiceList)).get_dacs_error() != 0)
		{
			String site = "";
			
			if ((errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}
		
		StringBuffer buffer;
	
		if ((subServiceList != null) && (subServiceList.size() > 0))
		{
			String[] retval;
	
			int keySize = 1 +  (4 * subServiceList.size());	
			retval = new String[keySize];			
			int index =0;
						
			retval[index++] = DACS_RET_SUCCESS;
			
			// separator between sub service names
			char ch = 0xFFFF;
			
			for (Enumeration e = subServiceList.elements() ; e.hasMoreElements() ;) 
			{
				DACS_PE_SUBSERVICE_ELEMENT a_PE_SubservicePtr = (DACS_PE_SUBSERVICE_ELEMENT)e.nextElement();
								
				retval[index++] = (new Long(a_PE_SubservicePtr.getPeValue())).toString();
				retval[index++] = "" + a_PE_SubservicePtr.getSubServiceOperator(); 				
				retval[index++] = "" + a_PE_SubservicePtr.getMappingType(); 				

				buffer = new StringBuffer();
				
				int length = a_PE_SubservicePtr.getSubServiceNames().length;
				
				if (length == 0)
				{
					retval[index++] = "";
				}
				else if (length == 1)
				{
					retval[index++] = a_PE_SubservicePtr.getSubServiceNames()[0];
				}
				else
				{
					for (int i = 0; i < length; i++)
					{
						buffer.append(a_PE_SubservicePtr.getSubServiceNames()[i]);							
						if ((i + 1) < length)
						{	
							buffer.append(ch);
						}
					}				
						retval[index++] = buffer.toString();
				}			
			}
			return retval;
		}
		else
		{
			return MakeResult(DACS_RET_SUCCESS, "");
		}			
	}

	/**
	 * Element 1 is the service id and 2 the dacs id; four elements are required. Each
	 * DACS_SUBSERVICE_ELEMENT adds its name and then its type, so n sub services give 1 + 2n
	 * elements, and none gives SUCCESS, "".
	 */
	private String [] DacsGetUserSubServiceList( String [] parameters )
	{
		if (parameters.length < 4)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting User SubService List", 2, 70);
		}
		
		int serviceId = 0;
		long dacsId = 0;
			
		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[2]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting User SubService List", 2, 70);
		}
		
		Vector data2 = new Vector();
		DACS_ERROR_TYPE errInfo = null;
		
		if (( errInfo = m_jDacsLib.DACS_GetUserSubServices(dacsId, serviceId, data2)).get_dacs_error() != 0)
		{
			String site = "";
				
			if ( (errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}
		
		if ((data2 != null) && (data2.size() > 0))
		{
			String[] retval;
	
			int keySize = 1 + (2 * data2.size());
					
			retval = new String[keySize];
					
			int index = 0;
						
			retval[index++] = DACS_RET_SUCCESS;
						
			for (Enumeration e = data2.elements() ; e.hasMoreElements() ;) 
			{
				DACS_SUBSERVICE_ELEMENT it = (DACS_SUBSERVICE_ELEMENT)e.nextElement();
					
				retval[index++] = it.getSubServiceName();
				retval[index++] = "" + it.getSubServiceType(); 
			}
			return retval;
		}
		else
		{
			return MakeResult(DACS_RET_SUCCESS, "");
		}
	}
	
	/**
	 * Same argument layout and shape as DacsGetUserSubServiceList. Here the library returns plain
	 * String names, and each one is paired with the constant type "E".
	 */
	private String [] DacsGetUserOdSubServiceList( String [] parameters )
	{
		if (parameters.length < 4)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting User SubService List", 2, 70);
		}
		
		int serviceId = 0;
		long dacsId = 0;
			
		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[2]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting User OD SubService List", 2, 70);
		}
		
		Vector data2 = new Vector();
		DACS_ERROR_TYPE errInfo = null;
		
		if (( errInfo = m_jDacsLib.DACS_GetUserOdSubServices(dacsId, serviceId, data2)).get_dacs_error() != 0)
		{
			String site = "";
				
			if ( (errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}
		
		if ((data2 != null) && (data2.size() > 0))
		{
			String[] retval;
	
			int keySize = 1 + (2 * data2.size());
					
			retval = new String[keySize];
					
			int index = 0;
						
			retval[index++] = DACS_RET_SUCCESS;
						
			String ar; 
				
			for (Enumeration e = data2.elements() ; e.hasMoreElements() ;) 
			{
				ar = (String)e.nextElement();
				retval[index++] = ar;
				retval[index++] = "E"; 
			}
			return retval;
		}
		else
		{
			return MakeResult(DACS_RET_SUCCESS, "");
		}
	}
	
	/**
	 * Element 1 is the service id and 2 the dacs id. All returned strings are appended with no
	 * separator into one value, so any delimiting must already be inside the strings. The
	 * StringBuffer capacity of list size is only an initial size.
	 */
	private String[] DacsGetSubscriptionList(String [] parameters)
	{
		if (parameters.length < 4)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting Subscription List", 2, 70);
		}
		int serviceId = 0;
		long dacsId = 0;

		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[2]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting Subscription List", 2, 70);
		}
		
		Vector subscriptionList = new Vector();
		DACS_ERROR_TYPE errInfo = null;
		
		if ((errInfo =m_jDacsLib.DACS_GetSubscribeList(dacsId, serviceId, subscriptionList)).get_dacs_error() != 0) 
		{
			String site = "";
	
			if ((errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}

		StringBuffer buffer;
	
		if ((subscriptionList != null) && (subscriptionList.size() > 0))
		{
			buffer =  new StringBuffer(subscriptionList.size());
			
			int listSize = subscriptionList.size();
			        
			for (int i = 0; i < listSize; i++)
			{
				buffer.append( (String)subscriptionList.get(i) );
			}           
			return MakeResult(DACS_RET_SUCCESS, buffer.toString());
		}
		else
		{
			return MakeResult(DACS_RET_SUCCESS, "");
		}			
	}
	
    /**
     * Same arguments and single joined value as DacsGetSubscriptionList, but the list comes from
     * DACS_GetInsertList.
     */
    private String[] DacsGetPublicationList(String [] parameters)
	{
		if (parameters.length < 4)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect number of parameters for Getting Publication List", 2, 70);
		}

		int serviceId = 0;
		long dacsId = 0;

		try
		{
			serviceId = Integer.parseInt(parameters[1]);
			dacsId = Long.parseLong(parameters[2]);
		}
		catch (NumberFormatException nfe)
		{
			return MakeResult(DACS_RET_FAILURE, "Access Denied: Incorrect parameters for Getting Publication List", 2, 70);
		}
	
        Vector publicationList = new Vector();
		DACS_ERROR_TYPE errInfo = null;
		
		if ((errInfo = m_jDacsLib.DACS_GetInsertList(dacsId, serviceId, publicationList)).get_dacs_error() != 0)
		{
			String site = "";
		
			if ((errInfo.get_dacs_siteName()).length() != 0)
			{
				site = errInfo.get_dacs_siteName() + ":";
			}
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat(site, errInfo), errInfo.get_dacs_error(), errInfo.get_dacs_suberr());
		}

			
		StringBuffer buffer;
	
		if ((publicationList != null) && (publicationList.size() > 0))
		{
			buffer =  new StringBuffer(publicationList.size());
			
			int listSize = publicationList.size();
			        
			for (int i = 0; i < listSize; i++)
			{
				buffer.append( (String)publicationList.get(i) );
			}           
			return MakeResult(DACS_RET_SUCCESS, buffer.toString());
		}
		else
		{
			return MakeResult(DACS_RET_SUCCESS, "");
		}	}

	private String[] DacsLibVersion()
	{
		return MakeResult(J_LIB_VERSION);
	}

	/**
	 * Element 1 is the usage file path and must be non-empty; element 2 is the size.
	 */
	private String[] DacsUsageSetup(String [] parameters)
	{
		if (parameters.length < 3)
		{
			return MakeResult(DACS_RET_FAILURE, "Incorrect number of parameters for Usage Setup", 2, 70);
		}

		String usageFile = parameters[1];
		if ((usageFile == null) || (usageFile.length() == 0))
		{
			return MakeResult(DACS_RET_FAILURE, "Invalid usage path for Usage Setup", 2, 70);
		}

		int size;

		try
		{
			size = Integer.parseInt(parameters[2]);
		} catch (NumberFormatException nfe)
		{
			size = 512; 
		}

		// A size that does not parse, or lies outside the open range 512 to 2097192, becomes 512.
		// So 4096 stays as it is, while 512 itself and 100 both become 512.
		if ((size <= 512) ||
			(size >= 2097192))
		{
			size = 512;
		}
		
		// DACS_LogInit receives the adjusted size, and the result is SUCCESS whatever it does.
		m_jDacsLib.DACS_LogInit(size, usageFile);
		return MakeResult(DACS_RET_SUCCESS);	
	}

	/**
	 * Elements 1 and 2 give the lengths of two locks packed back to back in locks: the first
	 * lock1Length bytes, then the next lock2Length bytes. Any bytes after them are ignored.
	 * Lengths that do not parse stay 0 and fail the four-byte minimum. For example, lengths 10 and
	 * 12 need at least 22 bytes.
	 */
	private String[] DacsCombineLock(String [] parameters, byte[] locks)
	{
		if (parameters.length < 3)
		{
			return MakeResult(DACS_RET_FAILURE, "Combine Failure: Incorrect number of parameters for Combine Lock", 2, 70);
		}

		int lock1Length = 0;
		int lock2Length = 0;

		try
		{
			lock1Length = Integer.parseInt(parameters[1]);
			lock2Length = Integer.parseInt(parameters[2]);
		}
		catch (NumberFormatException nfe)
		{ }

		if ((lock1Length < 4) || (lock2Length < 4))
		{
			return MakeResult(DACS_RET_FAILURE, "Combine Failure: Lock length is invalid", 2, 70);
		}

		// A null lock buffer is rejected only after both lengths have passed their check.
		if (locks ==  null)
		{
			return MakeResult(DACS_RET_FAILURE, "Combine Failure: Lock format is invalid", 2, 70);
		}

		if (locks.length < (lock1Length + lock2Length))
		{
			return MakeResult(DACS_RET_FAILURE, "Combine Failure: Lock total length is invalid", 2, 70);
		}

		COMB_LOCK_TYPE[] lockIn = new COMB_LOCK_TYPE[2];
		byte[] bytes1 = new byte[lock1Length];
		byte[] bytes2 = new byte[lock2Length];
						
		System.arraycopy(locks, 0, bytes1, 0, lock1Length);
		System.arraycopy(locks, lock1Length, bytes2, 0, lock2Length);
		
		lockIn[0] = new COMB_LOCK_TYPE(1, null, bytes1);							
		lockIn[1] = new COMB_LOCK_TYPE(1, null, bytes2);
					
		ITEM_LOCK_TYPE thisLock = new ITEM_LOCK_TYPE();
	
		DACS_ERROR_TYPE errInfo;

		if ((errInfo = m_jDacsLib.DACS_CsLock(thisLock, lockIn)).get_dacs_error() != 0)
		{
			lockIn[1] = null;
			lockIn[0] = null;
			// Failures here carry the fixed type and error values 2 and 70 rather than the
			// library's own codes.
			return MakeResult(DACS_RET_FAILURE, DacsErrorFormat("Combine Failure:", errInfo), 2, 70 );
		}
		else
		{
			// hex encode the combined lock
			char thisChar = 'f';
			byte[] combBytes = thisLock.getBinaryLock();

			// Each byte becomes two lowercase hex digits, high nibble first. The mask is applied
			// after the byte widens to int, so a negative byte such as 0xA7 gives nibbles 10 and 7
			// and the text "a7". The text is twice as long as the combined lock.
			char [] lock = new char[combBytes.length * 2];

			int index = 0;
			
			for (int i = 0; i < combBytes.length; i++)
			{
				thisChar = (char)(((combBytes[i]) & 0xF0) >> 4);
				lock[index] = lookup_tbl[thisChar];
				thisChar = (char)((combBytes[i]) & 0x0F);
				lock[index + 1] = lookup_tbl[thisChar];
				index = index + 2;
			}		
			return MakeResult(DACS_RET_SUCCESS, String.valueOf(lock));
		}
	}

	/**
	 * The four overloads build the three result shapes: code alone; code and value; or code,
	 * message, type and error. The int overload turns type and error into decimal strings.
	 */
	private final String [] MakeResult(String code)
	{
		String [] retVal = {code};
		return retVal;
	}
	
	private final String [] MakeResult(String code,  String value)
	{
		String [] retVal = {code, value};
		return retVal;
	}

	private final String [] MakeResult(String code,  String message, int type, int error)
	{
		String [] retVal = {code, message,
									String.valueOf(type), String.valueOf(error)};
		return retVal;
	}

	private final String [] MakeResult(String code, String message, String type, String error)
	{
		String [] retVal = {code, message, type, error};
		return retVal;
	}	

	/**
	 * Counts two slots per entry in the login success, logout success, relogin success, relogin
	 * verify and force repermission lists. It counts five per entry in the login failure, logout
	 * failure, force logout and relogin failure lists. For example, two login successes and one
	 * relogin failure give 9. It only reads the lists.
	 */
	public final int CountCallbacks()
	{
		int returnSize = 0;
		F_CALLBACK tempCallback;
		
		tempCallback = m_dacsInformation.loginSuccessCallback;

		while (tempCallback != null)
		{
			returnSize = returnSize + 2;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.loginFailureCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 5;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.logoutSuccessCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 2;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.logoutFailureCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 5;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.ForceLogoutCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 5;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.reloginPassCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 2;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.reloginFailCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 5;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.reloginVerifyCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 2;
			tempCallback = tempCallback.next;
		}

		tempCallback = m_dacsInformation.ForceRepermissionCallback;
		while (tempCallback != null)
		{
			returnSize = returnSize + 2;
			tempCallback = tempCallback.next;
		}

		return returnSize;
	}

	/**
	 * Builds the prefix, a space and the error text, then adds the extended text in parentheses
	 * when it is not empty. With prefix "Access Denied:", text "T" and extended text "E", the
	 * result is "Access Denied: T (E)". A null or empty prefix adds nothing.
	 */
	private final String DacsErrorFormat(String prefix, DACS_ERROR_TYPE errorObject)
	{
		String errMsg = errorObject.get_dacs_errorText();
		String subMsg = errorObject.get_dacs_errorTextExtended();

		if ((prefix != null) && (prefix.length() > 0))
		{
			errMsg = prefix + " " + errMsg;
		}
		
		if (subMsg.compareTo("") != 0)
		{
			return errMsg + " (" + subMsg + ")";
		}
		else
		{
			return errMsg;
		}
	}
	
}
