package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.rdm.RDMUser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginAttribInfoCache
{
	// caches mandatory elements like name, name type for graceful credential
	// match failure handling
	private String		_userName;
	private boolean		_userNameSet;
	private short		_nameType;
	private boolean		_nameTypeSet;

	// application authorization information
	private String		_appId;
	private boolean		_appIdSet;

	private String		_appName;
	private boolean		_appNameSet;

	private String		_position;
	private boolean		_positionSet;

	private byte[] _authToken;	// XOR-obfuscated token
	private boolean _authTokenSet;

	private String		_password;
	private boolean		_passwordSet;

	// cache policy
	private int			_singleOpen;
	private int			_singleOpenRequest;
	private boolean		_singleOpenSet;

	// data quality
	private int			_allowSuspectData;
	private boolean		_allowSuspectDataSet;

	// role
	private int			_role;
	private boolean		_roleSet;

	private String		_instanceId;
	private boolean		_instanceIdSet;

	// Provide Permission Query and Expressions
	private int			_providePermissionProfile;
	private boolean		_providePermissionProfileSet;
	private int			_providePermissionExpressions;
	private boolean		_providePermissionExpressionsSet;

	//	Pause and Resume support
	private int			_supportPauseResume;
	private boolean		_supportPauseResumeSet;

	//	Optimized Pause and Resume support
	private int			_supportOptimizedPauseResume;
	private boolean		_supportOptimizedPauseResumeSet;

	// OMM Post Support
	private int			_supportOmmPost;
	private boolean		_supportOmmPostSet;

	// OMM Batch Support
	private int			_supportOmmBatch;
	private boolean		_supportOmmBatchSet;

	// OMM Advanced Symbol List Support
	private int			_supportAdvancedSymList;
	private boolean		_supportAdvancedSymListSet;

	// Provider Dictionary Download
	private int			_supportProvDownloadDict;
	private boolean		_supportProvDownloadDictSet;

	// OMM View Requests
	private int			_supportOmmView;
	private boolean		_supportOmmViewSet;

	// recovery
	private int			_sequenceRetryInterval;
	private boolean		_sequenceRetryIntervalSet;
	private int			_updateBufferLimit;
	private boolean		_updateBufferLimitSet;
	private int			_sequenceNumberRecovery;
	private boolean		_sequenceNumberRecoverySet;

	// caches other typed elements
	private Map<String,TypedDataCache>		_otherElements;

	/**
	 * clear() sets every default and allocates the other-elements map, so a new cache is never
	 * left without one.
	 */
	public LoginAttribInfoCache()
	{
		_otherElements = null;
		clear();
	}

	/**
	 * The name and name type are cached apart from the element list so that matchName can report a
	 * mismatch. A null attribInfo leaves every field at its clear() default.
	 */
	public LoginAttribInfoCache( OMMAttribInfo attribInfo)
	{
		this();

		// cache mandatory name and name type for graceful matching failure
		if( attribInfo != null)
		{
			if( attribInfo.has( 2))
			{
				_userNameSet = true;
				_userName = attribInfo.getName();
			}

			if( attribInfo.has( 4))
			{
				_nameTypeSet = true;
				_nameType = attribInfo.getNameType();
			}
		}

		getAttribInfoAttribElements( attribInfo);
	}

	/**
	 * _singleOpenRequest keeps the value that was parsed, because set_failover changes only
	 * _singleOpen.
	 */
	public LoginAttribInfoCache( OMMAttribInfo attribInfo, boolean isFailover)
	{
		this( attribInfo);
		set_failover( isFailover);
	}

	/**
	 * Empties the current map in place, so any reference obtained from get_otherElements sees the
	 * change.
	 */
	public void clearOtherElements()
	{
		if( _otherElements != null)
			_otherElements.clear();
	}

	/**
	 * The defaults set here are SingleOpen 1, AllowSuspectData 1, permission profile and
	 * expressions 1, SequenceRetryInterval 5, UpdateBufferLimit 500 and SequenceNumberRecovery 1.
	 * All flag-style features default to 0, and every Set flag is false.
	 */
	public void clear()
	{
		_userName = "";
		_userNameSet = false;
		_nameType = 0;
		_nameTypeSet = false;
		_appId = "";
		_appIdSet = false;
		_position = "";
		_positionSet = false;
		_password = "";
		_passwordSet = false;
		_singleOpen = 1;
		// Keeps the requested SingleOpen in step with the default, so it matches _singleOpen until
		// set_failover changes the latter.
		_singleOpenRequest = _singleOpen;
		_singleOpenSet = false;
		_allowSuspectData = 1;
		_allowSuspectDataSet = false;
		_role = 0;
		_roleSet = false;
		_instanceId = "";
		_instanceIdSet = false; 
		_appName = "";
		_appNameSet = false;
		_providePermissionProfile = 1;
		_providePermissionProfileSet = false;
		_providePermissionExpressions = 1;
		_providePermissionExpressionsSet = false;
		_supportPauseResume = 0;
		_supportPauseResumeSet = false;
		_supportOptimizedPauseResume = 0;
		_supportOptimizedPauseResumeSet = false;
		_supportOmmPost = 0;
		_supportOmmPostSet = false;
		_supportOmmBatch = 0;
		_supportOmmBatchSet = false;
		_supportAdvancedSymList = 0;
		_supportAdvancedSymListSet = false;
		_supportOmmView = 0;
		_supportOmmViewSet = false;
		_supportProvDownloadDict = 0;
		_supportProvDownloadDictSet = false;
		_sequenceRetryInterval = 5;
		_sequenceRetryIntervalSet = false;
		_updateBufferLimit = 500;
		_updateBufferLimitSet = false;
		_sequenceNumberRecovery = 1;
		_sequenceNumberRecoverySet = false;
		_authToken = null;
		_authTokenSet = false;

		// A new map replaces the old one rather than emptying it. Any map obtained earlier through
		// get_otherElements no longer reflects this cache. clearOtherElements empties the current
		// map in place instead.
		if( _otherElements != null)
			_otherElements = null;
		_otherElements = new LinkedHashMap<String,TypedDataCache>();
	}

	/**
	 * This does not reset anything first. Fields for names that appear are overwritten, and all
	 * other fields keep their current values. Only entries whose attrib is an element list are
	 * read, and every entry is cast to OMMElementEntry.
	 */
	public void getAttribInfoAttribElements( OMMAttribInfo attribInfo)
	{
		Iterator i;
		OMMData d;

		// The attrib is cast to OMMElementList without a type check.
		if( attribInfo != null && attribInfo.has( 32))
			for( i = ((OMMElementList) attribInfo.getAttrib()).iterator(); i.hasNext();)
			{
				OMMElementEntry e = (OMMElementEntry) i.next();
				d = e.getData();

				if( e.getName().compareTo( "ApplicationId") == 0)
				{
					_appIdSet = true;
					// String elements take d.toString() whatever the data type, and unlike the
					// numeric elements they are always marked as set.
					_appId = d.toString();
				}
				else if( e.getName().compareTo( "Position") == 0)
				{
					_positionSet = true;
					_position = d.toString();
				}
				else if( e.getName().compareTo( "SingleOpen") == 0)
				{
					// Non-numeric data for this name is ignored, leaving both the value and its
					// Set flag untouched. The same rule applies to every numeric element below.
					// The long is narrowed with (int), which keeps only its low 32 bits.
					if( d instanceof OMMNumeric)
					{
						_singleOpenSet = true;
						_singleOpen = (int) ((OMMNumeric) d).toLong();
						_singleOpenRequest = _singleOpen;
					}
				}
				else if( e.getName().compareTo( "AllowSuspectData") == 0)
				{
					if( d instanceof OMMNumeric)
					{
						_allowSuspectDataSet = true;
						_allowSuspectData = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().compareTo( "Role") == 0)
				{
					if( d instanceof OMMNumeric)
					{
						_roleSet = true;
						_role = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().compareTo( "InstanceId") == 0)
				{
					_instanceIdSet = true;
					_instanceId = d.toString();
				}
				else if( e.getName().compareTo( "Password") == 0)
				{
					_passwordSet = true;
					_password = d.toString();
				}
				else if( e.getName().equals( "SupportPauseResume"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportPauseResumeSet = true;
						_supportPauseResume = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SupportOptimizedPauseResume"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportOptimizedPauseResumeSet = true;
						_supportOptimizedPauseResume = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SupportOMMPost"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportOmmPostSet = true;
						_supportOmmPost = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SupportViewRequests"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportOmmViewSet = true;
						_supportOmmView = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SupportBatchRequests"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportOmmBatchSet = true;
						_supportOmmBatch = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SupportEnhancedSymbolList"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportAdvancedSymListSet = true;
						_supportAdvancedSymList = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "DownloadConnectionConfig"))
				{
					// Both DownloadConnectionConfig and SupportProviderDictionaryDownload write
					// the same field. If both are present, the later entry in the list wins.
					if( d instanceof OMMNumeric)
					{
						_supportProvDownloadDictSet = true;
						_supportProvDownloadDict = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SupportProviderDictionaryDownload"))
				{
					if( d instanceof OMMNumeric)
					{
						_supportProvDownloadDictSet = true;
						_supportProvDownloadDict = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().compareTo( "ProvidePermissionProfile") == 0)
				{
					if( d instanceof OMMNumeric)
					{
						_providePermissionProfileSet = true;
						_providePermissionProfile = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().compareTo( "ProvidePermissionExpressions") == 0)
				{
					if( d instanceof OMMNumeric)
					{
						_providePermissionExpressionsSet = true;
						_providePermissionExpressions = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().compareTo( "ApplicationAuthorizationToken") == 0)
				{
					_authTokenSet = true;
					
					// getBytes() uses the platform default charset. Each byte is then XORed with
					// 0x5D, so XORing the cached bytes with 0x5D again gives back those original
					// bytes.
					byte[] tmpBytes = d.toString().getBytes();
					
					if (_authToken != null)
						_authToken = null;
					
					// A fresh array is allocated for each token entry, so a later entry fully
					// replaces an earlier one.
					_authToken = new byte[tmpBytes.length];
					
					// obfuscate the token before caching it
					for (int i_token = 0; i_token < tmpBytes.length; i_token++)
					{
						_authToken[i_token] = (byte) (tmpBytes[i_token] ^ 0x5D);
					}
				}
				else if( e.getName().equals( "SequenceRetryInterval"))
				{
					if( d instanceof OMMNumeric)
					{
						_sequenceRetryIntervalSet = true;
						_sequenceRetryInterval = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "UpdateBufferLimit"))
				{
					if( d instanceof OMMNumeric)
					{
						_updateBufferLimitSet = true;
						_updateBufferLimit = (int) ((OMMNumeric) d).toLong();
					}
				}
				else if( e.getName().equals( "SequenceNumberRecovery"))
				{
					if( d instanceof OMMNumeric)
					{
						_sequenceNumberRecoverySet = true;
						_sequenceNumberRecovery = (int) ((OMMNumeric) d).toLong();
					}
				}
				else
				{
					TypedDataCache custom = new TypedDataCache( e.getData());
					// The other-elements map always exists here, because every constructor runs
					// clear() first.
					_otherElements.put( e.getName(), custom);
				}
			}
	}

	/**
	 * Element order follows the code below. The optional string and permission entries come first,
	 * then the fixed entries, the optional recovery entries, and finally the custom elements.
	 */
	public void setAttribInfoAttribElements( OMMEncoder encoder, boolean enableConnProprietaryExt, byte[] authToken)

	{
		encoder.encodeElementListInit( 8, (short) 0, (short) 0);
		// Every entry written before useSize( pSize) is encoded after useSize( 0). The value this
		// call returns is passed back afterwards, so the entries from SingleOpen onward go out
		// under that returned setting.
		int pSize = encoder.useSize( 0);

		if( _appIdSet)
		{
			encoder.encodeElementEntryInit( "ApplicationId", (short) 17);
			encoder.encodeString( _appId, (short) 17);
		}

		if( _appNameSet)
		{
			encoder.encodeElementEntryInit( "ApplicationName", (short) 17);
			encoder.encodeString( _appName, (short) 17);
		}

		if( _positionSet)
		{
			encoder.encodeElementEntryInit( "Position", (short) 17);
			encoder.encodeString( _position, (short) 17);
		}

		if( _passwordSet)
		{
			encoder.encodeElementEntryInit( "Password", (short) 17);
			encoder.encodeString( _password, (short) 17);
		}

		if( _instanceIdSet)
		{
			encoder.encodeElementEntryInit( "InstanceId", (short) 17);
			encoder.encodeString( _instanceId, (short) 17);
		}

		if( _providePermissionProfileSet)
		{
			encoder.encodeElementEntryInit( "ProvidePermissionProfile", (short) 4);
			encoder.encodeUInt( _providePermissionProfile);
		}

		if( _providePermissionExpressionsSet)
		{
			encoder.encodeElementEntryInit( "ProvidePermissionExpressions", (short) 4);
			encoder.encodeUInt( _providePermissionExpressions);
		}

		encoder.useSize( pSize);

		// SingleOpen, AllowSuspectData and Role are always encoded, even when not set. In that
		// case they carry the clear() defaults 1, 1 and 0. For a failover cache, SingleOpen goes
		// out as 0.
		encoder.encodeElementEntryInit( "SingleOpen", (short) 4);
		encoder.encodeUInt( _singleOpen);

		encoder.encodeElementEntryInit( "AllowSuspectData", (short) 4);
		encoder.encodeUInt( _allowSuspectData);

		encoder.encodeElementEntryInit( "Role", (short) 4);
		encoder.encodeUInt( _role);

		// This entry always carries 1 and does not depend on the cached _supportProvDownloadDict.
		if( enableConnProprietaryExt)
		{
			encoder.encodeElementEntryInit( "DownloadConnectionConfig", (short) 4);
			encoder.encodeUInt( 1L);
		}

		// The token written here is the caller's authToken argument, not the cached _authToken. It
		// is sent only when the login data carried a token and the argument is non-null.
		if (_authTokenSet && authToken != null)
		{
			encoder.encodeElementEntryInit("ApplicationAuthorizationToken", (short) 16);
			encoder.encodeBytes(authToken);
		}

		// Recovery entries are written only when the login data carried them. Otherwise the
		// defaults 5, 500 and 1 stay local.
		if( _sequenceRetryIntervalSet)
		{
			encoder.encodeElementEntryInit( "SequenceRetryInterval", (short) 4);
			encoder.encodeUInt( _sequenceRetryInterval);
		}

		if( _updateBufferLimitSet)
		{
			encoder.encodeElementEntryInit( "UpdateBufferLimit", (short) 4);
			encoder.encodeUInt( _updateBufferLimit);
		}

		if( _sequenceNumberRecoverySet)
		{
			encoder.encodeElementEntryInit( "SequenceNumberRecovery", (short) 4);
			encoder.encodeUInt( _sequenceNumberRecovery);
		}

		// encode custom elements
		for( Map.Entry<String,TypedDataCache> entry : _otherElements.entrySet())
		{
			TypedDataCache dc = entry.getValue();
			encoder.encodeElementEntryInit( entry.getKey(), dc._type);
			encoder.encodeBytes( dc._data);
		}

		encoder.encodeAggregateComplete();
	}

	/**
	 * Returns false on the first difference found. Name type is checked before user name.
	 */
	boolean matchName( LoginAttribInfoCache requestCache, String[] error)
	{
		// A name type missing on one side is treated as USER_NAME, so the match fails only when
		// the side that has it holds something else. When neither side has it, the name type is
		// not checked at all.
		if( _nameTypeSet && requestCache._nameTypeSet)
		{
			if( _nameType != requestCache._nameType)
			{
				// When error is non-null, it needs room for two entries. This cache's value goes
				// to error[0] and the request's value goes to error[1].
				if( error != null)
				{
					error[0] = "NameType " + RDMUser.NameType.toString( get_nameType());
					error[1] = "Nametype " + RDMUser.NameType.toString( requestCache.get_nameType());
				} // if( error != null)
				return false;
			}
		}
		else if( !_nameTypeSet && requestCache._nameTypeSet)
		{
			// "If elements do not appear in the response, default values are assumed.""
			if( requestCache._nameType != RDMUser.NameType.USER_NAME)
			{
				if( error != null)
				{
					error[0] = "NameType " + RDMUser.NameType.toString( RDMUser.NameType.USER_NAME);
					error[1] = "Nametype " + RDMUser.NameType.toString( requestCache.get_nameType());
				} // if( error != null)
				return false;
			}
		}
		else if( _nameTypeSet && !requestCache._nameTypeSet)
		{
			// "If elements do not appear in the response, default values are assumed.""
			if( _nameType != RDMUser.NameType.USER_NAME)
			{
				if( error != null)
				{
					error[0] = "NameType " + RDMUser.NameType.toString( get_nameType());
					error[1] = "Nametype " + RDMUser.NameType.toString( RDMUser.NameType.USER_NAME);
				} // if( error != null)
				return false;
			}
		}
		// else both not defined
		if( _userNameSet && requestCache._userNameSet)
		{
			if( _userName.compareTo( requestCache._userName) != 0)
			{
				if( error != null)
				{
					error[0] = "Name '" + get_userName() + "'";
					error[1] = "Name '" + requestCache.get_userName() + "'";
				} // if( error != null)
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as matchName with no error output.
	 */
	boolean matchName( LoginAttribInfoCache requestCache)
	{
		return matchName( requestCache, null);
	}

	/**
	 * Returns false on the first differing attribute, in the order AppId, position, password.
	 */
	public boolean matchResponseAttributes( LoginAttribInfoCache requestCache, String[] error, boolean doCheckPassword)
	{
		// Only error[0] is written here, and it holds just the name of the attribute that
		// differed.
		if( _appIdSet && requestCache._appIdSet)
		{
			if( _appId.compareTo( requestCache._appId) != 0)
				// an empty AppId on either side is not a mismatch
				if (!requestCache._appId.isEmpty() && !_appId.isEmpty())
				{
					if( error != null)
						error[0] = "AppID";

					return false;
				}
		}

		if( _positionSet && requestCache._positionSet)
		{
			if( _position.compareTo( requestCache._position) != 0)
			{
				if( error != null)
					error[0] = "Position";

				return false;
			}
		}

		// The password is compared only when the caller asks for it and both sides carry one.
		// matchResponseAttributes( requestCache) never checks it.
		if( doCheckPassword && _passwordSet)
			if( requestCache._passwordSet)
				if( _password.compareTo( requestCache._password) != 0)
				{
					if( error != null)
						error[0] = "Password";

					return false;
				}

		return true;
	}

	/**
	 * Same as the three-argument form with no error output and no password check.
	 */
	public boolean matchResponseAttributes( LoginAttribInfoCache requestCache)
	{
		return matchResponseAttributes( requestCache , null, false);
	}

	/**
	 * This cache is compared with answersCache, while requestCache only decides whether the
	 * permission checks apply.
	 */
	boolean matchAttributes( LoginAttribInfoCache answersCache, LoginAttribInfoCache requestCache)
	{
		// This runs without a password check and without error text, comparing this cache against
		// answersCache.
		if( !matchResponseAttributes( answersCache))
			return false;

		// a requested value of 0 means the permission profile is ignored
		if( !requestCache._providePermissionProfileSet || requestCache._providePermissionProfile != 0)
		{
			if( _providePermissionProfileSet && answersCache._providePermissionProfileSet)
			{
				if( _providePermissionProfile != answersCache._providePermissionProfile)
					return false;
			}
			else if( !_providePermissionProfileSet && answersCache._providePermissionProfileSet)
			{
				if( 1 != answersCache._providePermissionProfile)
					return false;
			}
			else if( _providePermissionProfileSet && !answersCache._providePermissionProfileSet)
			{
				if( 1 != _providePermissionProfile)
					return false;
			}
		}

		// a requested value of 0 means the permission expressions are ignored
		if( !requestCache._providePermissionExpressionsSet || requestCache._providePermissionExpressions != 0)
		{
			if( _providePermissionExpressionsSet && answersCache._providePermissionExpressionsSet)
			{
				if( _providePermissionExpressions != answersCache._providePermissionExpressions)
					return false;
			}
			else if( !_providePermissionExpressionsSet && answersCache._providePermissionExpressionsSet)
			{
				if( 1 != answersCache._providePermissionExpressions)
					return false;
			}
			else if( _providePermissionExpressionsSet && !answersCache._providePermissionExpressionsSet)
			{
				if( 1 != _providePermissionExpressions)
					return false;
			}
		}

		// InstanceId only decides the result when both this cache and the answers cache carry it.
		if( _instanceIdSet && answersCache._instanceIdSet)
			if( _instanceId.compareTo( answersCache._instanceId) != 0)
				return false;

		return true;
	}

	/**
	 * @return the user name
	 */
	public String get_userName()
	{
		return _userName;
	}

	/**
	 * set userName (informational only)
	 * 
	 * @param userName
	 *            - the userName to set
	 */
	public void set_userName( String userName)
	{
		this._userName = userName;
	}

	/**
	 * @return true if user name is set
	 */
	public boolean is_userNameSet()
	{
		return _userNameSet;
	}

	/**
	 * @return the auth token
	 */
	public byte[] get_authToken()
	{
		return _authToken;
	}

	/**
	 * set the authentication token
	 * 
	 * @param authToken
	 *            - the token to be set
	 */
	public void set_authToken(byte[] authToken)
	{
		this._authToken = authToken;
	}

	/**
	 * @return true if auth token is set
	 */
	public boolean is_authTokenSet()
	{
		return _authTokenSet;
	}

	/**
	 * set if userName is set
	 * 
	 * @param userNameSet
	 *            - true if userName is set
	 */
	public void set_userNameSet( boolean userNameSet)
	{
		this._userNameSet = userNameSet;
	}

	/**
	 * @return user name type
	 */
	public short get_nameType()
	{
		return _nameType;
	}

	/**
	 * set name Type (Information only)
	 * 
	 * @param nameType
	 *            - the nameType to set
	 */
	public void set_nameType( short nameType)
	{
		this._nameType = nameType;
	}

	/**
	 * @return true if user name type is set
	 */
	public boolean is_nameTypeSet()
	{
		return _nameTypeSet;
	}

	/**
	 * @param nametypeset
	 *            - the nameTypeSet to set
	 */
	public void set_nameTypeSet( boolean nametypeset)
	{
		this._nameTypeSet = nametypeset;
	}

	/**
	 * @return the Application Id
	 */
	public String get_appId()
	{
		return _appId;
	}

	/**
	 * set Application Id
	 * 
	 * @param appId
	 *            - the application Id
	 */
	public void set_appId( String appId)
	{
		this._appId = appId;
	}

	/**
	 * @return true if Application Id is set
	 */
	public boolean is_appIdSet()
	{
		return _appIdSet;
	}

	/**
	 * set if the Application Id is set
	 * 
	 * @param appidset
	 *            - true is the Application Id is set
	 */
	public void set_appIdSet( boolean appidset)
	{
		this._appIdSet = appidset;
	}

	/**
	 * @return User position
	 */
	public String get_position()
	{
		return _position;
	}

	/**
	 * set user position
	 * 
	 * @param position
	 *            - user position to set
	 */
	public void set_position( String position)
	{
		this._position = position;
	}

	/**
	 * @return true if user position is set
	 */
	public boolean is_positionSet()
	{
		return _positionSet;
	}

	/**
	 * set if position is set
	 * 
	 * @param positionset
	 *            - true is position is set
	 */
	public void set_positionSet( boolean positionset)
	{
		this._positionSet = positionset;
	}

	/**
	 * @return password
	 */
	public String get_password()
	{
		return _password;
	}

	/**
	 * set password
	 * 
	 * @param password
	 *            - the password
	 */
	public void set_password( String password)
	{
		this._password = password;
	}

	/**
	 * @return true if password is set
	 */
	public boolean is_passwordSet()
	{
		return _passwordSet;
	}

	/**
	 * set if password is set
	 * 
	 * @param passwordset
	 *            - true if password is set
	 */
	public void set_passwordSet( boolean passwordset)
	{
		this._passwordSet = passwordset;
	}

	/**
	 * @return the singleOpen
	 */
	public int get_singleOpen()
	{
		return _singleOpen;
	}

	/**
	 * Returns the value parsed from the login data, or the default 1 from clear(). set_singleOpen
	 * and set_failover never change it.
	 */
	public int get_singleOpenRequest()
	{
		return _singleOpenRequest;
	}

	/**
	 * Failover forces SingleOpen to 0. Without failover the value is left as it is. In both cases
	 * SingleOpen is marked as set.
	 */
	public void set_failover( boolean failover)
	{
		if( failover)
			set_singleOpen( 0);

		set_singleOpenSet( true);
	}

	/**
	 * set single open
	 * 
	 * @param singleOpen
	 *            - the singleOpen to set
	 */
	public void set_singleOpen( int singleOpen)
	{
		this._singleOpen = singleOpen;
	}

	/**
	 * @return true if singleOpen is set
	 */
	public boolean is_singleOpenSet()
	{
		return _singleOpenSet;
	}

	/**
	 * @param singleOpenSet
	 *            - the singleOpenSet to set
	 */
	public void set_singleOpenSet( boolean singleOpenSet)
	{
		this._singleOpenSet = singleOpenSet;
	}

	/**
	 * @return the allow suspect data
	 */
	public int get_allowSuspectData()
	{
		return _allowSuspectData;
	}

	/**
	 * set allow suspect data
	 * 
	 * @param allowSuspectData
	 *            - the allowSuspectData to set
	 */
	public void set_allowSuspectData( int allowSuspectData)
	{
		this._allowSuspectData = allowSuspectData;
	}

	/**
	 * @return true if allowSuspectData is set
	 */
	public boolean is_allowSuspectDataSet()
	{
		return _allowSuspectDataSet;
	}

	/**
	 * @param allowSuspectDataSet
	 *            - the allowSuspectDataSet to set
	 */
	public void set_allowSuspectDataSet( boolean allowSuspectDataSet)
	{
		this._allowSuspectDataSet = allowSuspectDataSet;
	}

	/**
	 * @return the role
	 */
	public int get_role()
	{
		return _role;
	}

	/**
	 * set role
	 * 
	 * @param role
	 *            - the role to set
	 */
	public void set_role( int role)
	{
		this._role = role;
	}

	/**
	 * @return true if role is set
	 */
	public boolean is_roleSet()
	{
		return _roleSet;
	}

	/**
	 * @param roleSet
	 *            - the roleSet to set
	 */
	public void set_roleSet( boolean roleSet)
	{
		this._roleSet = roleSet;
	}

	/**
	 * @return instanceId
	 */
	public String get_instanceId()
	{
		return _instanceId;
	}

	/**
	 * set instanceId
	 * 
	 * @param instanceId
	 *            the instanceId to set
	 */
	public void set_instanceId( String instanceId)
	{
		this._instanceId = instanceId;
	}

	/**
	 * @return true if instanceId is set
	 */
	public boolean is_instanceIdSet()
	{
		return _instanceIdSet;
	}

	/**
	 * @param instanceIdset
	 *            - the instanceIdset to set
	 */
	public void set_instanceIdSet( boolean instanceIdset)
	{
		this._instanceIdSet = instanceIdset;
	}

	/**
	 * @return the application name
	 */
	public String get_appName()
	{
		return _appName;
	}

	/**
	 * set application name (informational only)
	 * 
	 * @param appName
	 *            - the application to set
	 */
	public void set_appName( String appName)
	{
		this._appName = appName;
	}

	/**
	 * @return true if application name is set
	 */
	public boolean is_appNameSet()
	{
		return _appNameSet;
	}

	/**
	 * @param appNameSet
	 *            - the appNameSet to set
	 */
	public void set_appNameSet( boolean appNameSet)
	{
		this._appNameSet = appNameSet;
	}
	

	/**
	 * @return provide permission profile
	 */
	public int get_providePermissionProfile()
	{
		return _providePermissionProfile;
	}

	/**
	 * set provide permission profile
	 * 
	 * @param providePermProfile
	 *            - the providePermProfile to set
	 */
	public void set_providePermissionProfile( int providePermProfile)
	{
		this._providePermissionProfile = providePermProfile;
	}

	/**
	 * @return true if provide permission profile is set
	 */
	public boolean is_providePermissionProfileSet()
	{
		return _providePermissionProfileSet;
	}

	/**
	 * set if provide permission profile is set
	 * 
	 * @param providePermProfileSet
	 *            - the providePermProfileSet to set
	 */
	public void set_providePermissionProfileSet( boolean providePermProfileSet)
	{
		this._providePermissionProfileSet = providePermProfileSet;
	}

	/**
	 * @return the provide permission expression
	 */
	public int get_providePermissionExpressions()
	{
		return _providePermissionExpressions;
	}

	/**
	 * set the provide permission expressions
	 * 
	 * @param providePermExpr
	 *            - the value to set
	 */
	public void set_providePermissionExpressions( int providePermExpr)
	{
		this._providePermissionExpressions = providePermExpr;
	}

	/**
	 * @return true if provide permission expression is set
	 */
	public boolean is_providePermissionExpressionsSet()
	{
		return _providePermissionExpressionsSet;
	}

	/**
	 * set if provide permission expression is set
	 * 
	 * @param providePermExprSet
	 *            - value to set
	 */
	public void set_providePermissionExpressionsSet( boolean providePermExprSet)
	{
		this._providePermissionExpressionsSet = providePermExprSet;
	}

	/**
	 * @return pause resume support
	 */
	public int get_supportPauseResume()
	{
		return _supportPauseResume;
	}

	/**
	 * set pause-resume support
	 * 
	 * @param supportPauseResume
	 *              - the pause-resume support to set
	 */
	public void set_supportPauseResume( int supportPauseResume)
	{
		this._supportPauseResume = supportPauseResume;
	}

	/**
	 * @return true if pause-resume support is set
	 */
	public boolean is_supportPauseResumeSet()
	{
		return _supportPauseResumeSet;
	}

	/**
	 * @param supportPauseResumeSet
	 *               - true to set pause-resume support
	 */
	public void set_supportPauseResumeSet( boolean supportPauseResumeSet)
	{
		this._supportPauseResumeSet = supportPauseResumeSet;
	}

	/**
	 * @return optimized pause-resume support
	 */
	public int get_supportOptimizedPauseResume()
	{
		return _supportOptimizedPauseResume;
	}

	/**
	 * set optimized pause-resume support
	 * 
	 * @param supportOptimizedPauseResume
	 *               - the optimized pause-resume support to set
	 */
	public void set_supportOptimizedPauseResume(int supportOptimizedPauseResume)
	{
		this._supportOptimizedPauseResume = supportOptimizedPauseResume;
	}

	/**
	 * @return true if optimized pause-resume support is set
	 */
	public boolean is_supportOptimizedPauseResumeSet()
	{
		return _supportOptimizedPauseResumeSet;
	}

	/**
	 * @param supportOptimizedPauseResumeSet
	 *               - true to set optimized pause-resume support
	 */
	public void set_supportOptimizedPauseResumeSet( boolean supportOptimizedPauseResumeSet)
	{
		this._supportOptimizedPauseResumeSet = supportOptimizedPauseResumeSet;
	}

	/**
	 * @return OMM post support
	 */
	public int get_supportOmmPost()
	{
		return _supportOmmPost;
	}

	/**
	 * set OMM post support
	 * 
	 * @param supportOmmPost
	 *            - the OMM post support to set
	 */
	public void set_supportOmmPost(int supportOmmPost)
	{
		this._supportOmmPost = supportOmmPost;
	}

	/**
	 * @return true if OMM post support is set
	 */
	public boolean is_supportOmmPostSet()
	{
		return _supportOmmPostSet;
	}

	/**
	 * @param supportOmmPostSet
	 *            - the supportOmmPostSet to set
	 */
	public void set_supportOmmPostSet(boolean supportOmmPostSet)
	{
		this._supportOmmPostSet = supportOmmPostSet;
	}

	/**
	 * @return batch support
	 */
	public int get_supportOmmBatch()
	{
		return _supportOmmBatch;
	}

	/**
	 * set batch support
	 * 
	 * @param supportOmmBatch
	 *            - the batch support to set
	 */
	public void set_supportOmmBatch(int supportOmmBatch)
	{
		this._supportOmmBatch = supportOmmBatch;
	}

	/**
	 * @return true if OMM batch support is set
	 */
	public boolean is_supportOmmBatchSet()
	{
		return _supportOmmBatchSet;
	}

	/**
	 * @param supportOmmBatchSet
	 *            - the supportOmmBatchSet to set
	 */
	public void set_supportOmmBatchSet(boolean supportOmmBatchSet)
	{
		this._supportOmmBatchSet = supportOmmBatchSet;
	}
	
	/**
	 * @return OMM view support
	 */
	public int get_supportOmmView()
	{
		return _supportOmmView;
	}

	/**
	 * set OMM view support
	 * 
	 * @param supportOmmView
	 *            - the view support to set
	 */
	public void set_supportOmmView(int supportOmmView)
	{
		this._supportOmmView = supportOmmView;
	}

	/**
	 * @return true if OMM view support is set
	 */
	public boolean is_supportOmmViewSet()
	{
		return _supportOmmViewSet;
	}

	/**
	 * @param supportOmmViewSet
	 *            - the supportOmmViewSet to set
	 */
	public void set_supportOmmViewSet(boolean supportOmmViewSet)
	{
		this._supportOmmViewSet = supportOmmViewSet;
	}

	/**
	 * @return the supports the advanced symbol list
	 */
	public int get_supportAdvancedSymList()
	{
		return _supportAdvancedSymList;
	}

	/**
	 * set advanced symbol list support
	 * 
	 * @param supportAdvancedSymList
	 *            - the advanced symbol list support
	 */
	public void set_supportAdvancedSymList(int supportAdvancedSymList)
	{
		this._supportAdvancedSymList = supportAdvancedSymList;
	}

	/**
	 * @return true if advanced symbol list is set
	 */
	public boolean is_supportAdvancedSymListSet()
	{
		return _supportAdvancedSymListSet;
	}

	/**
	 * @param supportAdvancedSymListSet
	 *            - the supportAdvancedSymListSet to set
	 */
	public void set_supportAdvancedSymListSet(boolean supportAdvancedSymListSet)
	{
		this._supportAdvancedSymListSet = supportAdvancedSymListSet;
	}

	/**
	 * @param supportProvDownloadDictSet
	 *                 - the supportProvDownloadDictSet to set
	 */
	public void set_supportProvDownloadDictSet( boolean supportProvDownloadDictSet)
	{
		this._supportProvDownloadDictSet = supportProvDownloadDictSet;
	}

	/**
	 * @return true if supports provider dictionary download
	 */
	public boolean is_supportProvDownloadDictSet()
	{
		return _supportProvDownloadDictSet;
	}

	/**
	 * @return the supports provider dictionary download
	 */
	public int get_supportProvDownloadDict()
	{
		return _supportProvDownloadDict;
	}

	/**
	 * set supports provider dictionary download
	 * 
	 * @param supportProvDownloadDict
	 *            - the supportProvDownloadDict
	 */
	public void set_supportProvDownloadDict(int supportProvDownloadDict)
	{
		this._supportProvDownloadDict = supportProvDownloadDict;
	}
	
	/**
	 * @return the sequenceRetryInterval
	 */
	public int get_sequenceRetryInterval()
	{
		return _sequenceRetryInterval;
	}

	/**
	 * set sequence retry interval
	 * 
	 * @param sequenceRetryInterval
	 *            - the sequenceRetryInterval to set
	 */
	public void set_sequenceRetryInterval(int sequenceRetryInterval)
	{
		this._sequenceRetryInterval = sequenceRetryInterval;
	}

	/**
	 * @return true if sequence retry interval is set
	 */
	public boolean is_sequenceRetryIntervalSet()
	{
		return _sequenceRetryIntervalSet;
	}

	/**
	 * @param sequenceRetryIntervalSet
	 *            true if sequence retry interval is set
	 */
	public void set_sequenceRetryIntervalSet( boolean sequenceRetryIntervalSet)
	{
		this._sequenceRetryIntervalSet = sequenceRetryIntervalSet;
	}

	/**
	 * @return return update buffer limit
	 */
	public int get_updateBufferLimit()
	{
		return _updateBufferLimit;
	}

	/**
	 * set update buffer limit
	 * 
	 * @param updateBufferLimit
	 *            - the updateBufferLimit to set
	 */
	public void set_updateBufferLimit(int updateBufferLimit)
	{
		this._updateBufferLimit = updateBufferLimit;
	}

	/**
	 * @return true if update buffer limit is set
	 */
	public boolean is_updateBufferLimitSet()
	{
		return _updateBufferLimitSet;
	}

	/**
	 * @param updateBufferLimitSet
	 *            true if updateBufferLimit is set
	 */
	public void set_updateBufferLimitSet( boolean updateBufferLimitSet)
	{
		this._updateBufferLimitSet = updateBufferLimitSet;
	}

	/**
	 * @return Sequence number recovery
	 */
	public int get_sequenceNumberRecovery()
	{
		return _sequenceNumberRecovery;
	}

	/**
	 * set sequence number recovery
	 * 
	 * @param sequenceNumberRecovery
	 *            - the sequenceNumberRecovery to set
	 */
	public void set_sequenceNumberRecovery(int sequenceNumberRecovery)
	{
		this._sequenceNumberRecovery = sequenceNumberRecovery;
	}

	/**
	 * @return true if Sequence number recovery is set
	 */
	public boolean is_sequenceNumberRecoverySet()
	{
		return _sequenceNumberRecoverySet;
	}

	/**
	 * @param sequenceNumberRecoverySet
	 *            - the sequenceNumberRecoverySet to set
	 */
	public void set_sequenceNumberRecoverySet(boolean sequenceNumberRecoverySet)
	{
		this._sequenceNumberRecoverySet = sequenceNumberRecoverySet;
	}


	/**
	 * @return other elements specified in the map
	 */
	public Map<String,TypedDataCache> get_otherElements()
	{
		return _otherElements;
	}

	/**
	 * set other elements specified in the map
	 * 
	 * @param otherElements
	 *            - the element(s) to set
	 */
	public void set_otherElements( Map<String,TypedDataCache> otherElements)
	{
		this._otherElements = otherElements;
	}
	
	/**
	 * Fields are joined with "+". A cleared cache gives "++".
	 */
	public String toString()
	{
		return _userName + "+" + _appId + "+" + _position;
	}
	
	/**
	 * Equivalent to equals( objClient, false), which compares the user name, AppId and position
	 * along with the other fields.
	 */
	public boolean equals( Object objClient)
	{
		return this.equals( objClient, false);
	}
	
	/**
	 * With shouldIgnoreAppId true, the user name and position are skipped as well as the AppId.
	 * Other elements are compared only under keys present in both maps, so a key held by just one
	 * side never makes the objects unequal.
	 */
	public boolean equals( Object objClient, boolean shouldIgnoreAppId)
	{
		if (!(objClient instanceof LoginAttribInfoCache))
			return false;
		
		LoginAttribInfoCache loginInfo = (LoginAttribInfoCache) objClient;
		
		if (!shouldIgnoreAppId)
		{
			if (!equalStrings( _userName, loginInfo._userName))
				return false;
			
			if (!equalStrings( _appId, loginInfo._appId))
				return false;
			
			if (!equalStrings( _position, loginInfo._position))
				return false;
		}
		
		// Name type, role, pause-resume, optimized pause-resume, SingleOpen and AllowSuspectData
		// are compared by value, with no regard to their Set flags.
		if ( _nameType != loginInfo._nameType)
			return false;
		
		if ( _role != loginInfo._role)
			return false;
			
		if ( _supportPauseResume != loginInfo._supportPauseResume)
		    return false;

		if ( _supportOptimizedPauseResume != loginInfo._supportOptimizedPauseResume)
		    return false;

		if ( _singleOpen != loginInfo._singleOpen)
		    return false;
		
		if ( _allowSuspectData != loginInfo._allowSuspectData)
			return false;
		
		if (!equalStrings( _instanceId, loginInfo._instanceId))
			return false;
		
		// Passwords take part in equality, using the same null-equals-empty rule as the other
		// strings.
		if (!equalStrings( _password, loginInfo._password))
			return false;

		// Keys are taken from this cache only, and a key missing from loginInfo is skipped rather
		// than treated as a difference.
		for (String key : _otherElements.keySet())
		{
			TypedDataCache dc;
			dc = loginInfo._otherElements.get(key);
			if (dc != null)
			{
				if (!dc.equals(_otherElements.get(key)))
					return false;
			}
		}
		
		return true;
	}
	
	public int hashCode()
	{
		int retCode;
		
		// Each numeric attribute is scaled before summing, then the string hashes are added. For
		// example, a cleared cache has singleOpen 1 and allowSuspectData 1, which gives 1024 +
		// 2048 = 3072 before the strings. A null string adds nothing, and so does "" because its
		// hash is 0, which matches equalStrings treating null and "" as equal.
		retCode = _singleOpen * 1024 + _allowSuspectData * 2048 + _nameType * 4096 +
		          _role * 8092 + _supportPauseResume * 16384;
				
		// Null checks keep hashing from failing when a setter stored null.
		if (_userName != null)
			retCode += _userName.hashCode();
		
		if (_appId != null)
			retCode += _appId.hashCode();
		
		if (_password != null)
			retCode += _password.hashCode();

		return retCode;
	}
	
	/*
	 * compare two strings when they may or may not be null. 
	 */
	private boolean equalStrings( String s1, String s2)
	{
		// Null and empty count as the same value, so null vs "" is equal. Null vs "x" is unequal,
		// and two non-null strings must be equal by equals().
		if (s1 == null)
			if (s2 != null)
				if (s2.length() > 0)
					return false;
		
		if (s2 == null)
			if (s1 != null)
				if (s1.length() > 0)
					return false;
				
		if (s1 != null && s2 != null)
			if (s1.equals(s2) != true)
				return false;
				
		return true;
	}
}
