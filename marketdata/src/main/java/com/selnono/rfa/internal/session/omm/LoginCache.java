/*
 * Holds the parameters of a login request, read from an OMMAttribInfo: the user name and name
 * type, string attributes, numeric flags, capability flags, and any element whose name it does not
 * recognise. The public constructors first apply defaults through the private constructor and then
 * let decodeMsg override them from the attribute element list. Instances are compared through
 * equals, partiallyEquals, matchAttributes and matchNames, all of which use equalStrings so that
 * null and empty strings count as equal. encodeAttrib writes the strings, the numeric flags and
 * the stored extra elements back into an element list, but not the pause/resume, view or batch
 * capabilities.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMNumeric;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginCache implements Cloneable
{	
	private String _userName;
	private short _nameType;
	private String _appId;
	private String _position;
	private String _password;
	private int _singleOpen;
	private int _allowSuspect;
	private int _role;
	private String _instanceId;

	/**
	 * Elements that decodeMsg does not handle by name, keyed by element name; LinkedHashMap keeps
	 * arrival order, so encodeAttrib writes them back in that order.
	 */
	private Map<String, TypedDataCache> _otherElements;

	private int _supportPauseResume;
        /**
         * True only when the decoded SupportPauseResume value was exactly 1, unless set through
         * the setter.
         */
        private boolean _fndSupportPauseResume;
	private boolean _supportViewRequests;
	
	private boolean _supportBatchRequest;
	private boolean _supportBatchReissue;
	private boolean _supportBatchClose;

        private int _supportOptimizedPauseResume = 0;
        /**
         * Same pairing as the plain pause/resume fields: the raw decoded number and a flag set
         * only when it was 1.
         */
        private boolean _fndSupportOptimizedPauseResume = false;

	/**
	 * Applied by the private constructor: single open and suspect data default to 1, pause/resume
	 * to 0.
	 */
	static private int DEFAULT_SINGLE_OPEN = 1;
	static private int DEFAULT_ALLOW_SUSPECT_DATA = 1;
	static private int DEFAULT_PAUSE_RESUME = 0;
	
	public String getPassword(){ return _password;}

	public String getUserName(){ return _userName;}
	public short getNameType(){ return _nameType;}
	public String getAppId(){ return _appId;}
	public String getPosition(){ return _position;}
	public int getSingleOpen(){ return _singleOpen;}
	public int getAllowSuspect(){ return _allowSuspect;}
	public int getRole(){ return _role;}
	public int getSupportPauseResume(){ return _supportPauseResume;}
        public boolean isPauseResumeSupported(){ return _fndSupportPauseResume;}
	public int getSupportOptimizedPauseResume(){ return _supportOptimizedPauseResume;}
	public boolean isOptimizedPauseResumeSupported(){ return _fndSupportOptimizedPauseResume;}
        void setOptimizedPauseResumeSupported(boolean support){ _fndSupportOptimizedPauseResume = support;}


	public boolean isBatchRequestSupported() { return _supportBatchRequest;}
	public boolean isBatchReissueSupported() { return _supportBatchReissue;}
	public boolean isBatchCloseSupported() { return _supportBatchClose;}
	public boolean isViewSupported() { return _supportViewRequests;}
	
	public void setViewSupported(boolean bValue){ _supportViewRequests=bValue;}
	public void setBatchRequestSupported(boolean bFlag) { _supportBatchRequest = bFlag; }
	public void setBatchReissueSupported(boolean bFlag) { _supportBatchReissue = bFlag; }
	public void setBatchCloseSupported(boolean bFlag) { _supportBatchClose = bFlag; }
	
	public void setPassword(String password){_password = password;}
	public void setPauseResumeSupported(boolean value){_fndSupportPauseResume = value;}
	
	/**
	 * Runs before decodeMsg, so any value the attribute list lacks keeps the value set here;
	 * _userName, _nameType and _instanceId keep Java's null/0.
	 */
	private LoginCache() {
		_appId = null;
		_position = null;
		_password = null;
		_role = 0;
		_singleOpen = DEFAULT_SINGLE_OPEN;
		_allowSuspect = DEFAULT_ALLOW_SUSPECT_DATA;
		_supportPauseResume = DEFAULT_PAUSE_RESUME;
		_fndSupportPauseResume = false;
		_supportViewRequests = false;
		_supportBatchRequest = false;
		_supportBatchReissue = false;
		_supportBatchClose = false;
		this._otherElements = new LinkedHashMap<String, TypedDataCache>();
	}

	public LoginCache(OMMAttribInfo nameAttrib) {
		this();
		this.decodeMsg(nameAttrib);
	}
	
	/**
	 * Passing true forces _singleOpen to 0 after decoding, overriding any decoded SingleOpen;
	 * passing false leaves the decoded or default value.
	 */
	public LoginCache(OMMAttribInfo nameAttrib, boolean isSingleOpen) {
		this(nameAttrib);
		this.setSingleOpen(isSingleOpen);
	}
	
	/**
	 * Weights the numeric fields and adds the string hashes; e.g. singleOpen 1, allowSuspect 1,
	 * others 0 gives 3072 before strings. A null string adds nothing and "" hashes to 0, which
	 * agrees with equalStrings treating them alike.
	 */
	public int hashCode(){
		int hash = _singleOpen * 1024 +
				   _allowSuspect * 2048 +
				   _nameType * 4096 +
				   _role * 8192 + 
				   _supportPauseResume * 16384;
		if (_userName != null)
			hash += _userName.hashCode();
		if (_appId != null)
			hash += _appId.hashCode();
		if (_position != null)
			hash += _position.hashCode();
		if (_password != null)
			hash += _password.hashCode();
		return hash;
	}
	
	/**
	 * Can only switch single open off; false never resets it to 1.
	 */
	private void setSingleOpen(boolean isSingleOpen){
		if (isSingleOpen == true)
			_singleOpen = 0;
	}
	
	public void setSingleOpen(LoginCache loginCache){
		_singleOpen = loginCache._singleOpen;
	}
	
        /**
         * The two pause/resume ints are written into the argument itself and stay changed after
         * the call; the comparison then includes names.
         */
        public boolean partiallyEquals(LoginCache others)
        {
	    // copy the pause/resume settings into the other cache so they are not compared
	    others._supportPauseResume = this.getSupportPauseResume();
	    others._supportOptimizedPauseResume = this.getSupportOptimizedPauseResume();

                return this.equals(others);
        }

	/**
	 * With bNameCheck true, user name, application id and position are skipped; everything else is
	 * still compared.
	 */
	public boolean equals(Object others, boolean bNameCheck){
		if (!(others instanceof LoginCache)) return false;
		
		LoginCache loginCache = (LoginCache)others;	
		
		if (!bNameCheck) {
			if (!equalStrings(this._userName,loginCache._userName)) return false;
			if (!equalStrings(this._appId,loginCache._appId)) return false;
			if (!equalStrings(this._position,loginCache._position)) return false;
		}

		if (_nameType != loginCache._nameType) return false;

		if (_role != loginCache._role) return false;
		if (_supportPauseResume != loginCache._supportPauseResume) return false;
		if (_supportOptimizedPauseResume != loginCache._supportOptimizedPauseResume) return false;
		if(_singleOpen != loginCache._singleOpen) return false;
		if(_allowSuspect != loginCache._allowSuspect) return false;
		if (!equalStrings(this._instanceId, loginCache._instanceId)) return false;
		if (!equalStrings(this._password, loginCache._password)) return false;

		// Only keys present in both maps are compared, so an extra element on either side alone
		// does not make the caches unequal.
		for (String key : _otherElements.keySet()) {
			if (loginCache._otherElements.get(key) != null) {
				if (!loginCache._otherElements.get(key).equals(
						         _otherElements.get(key)))
					return false;
			}
		}
		
		return true;
	}

	// differing application ids only count when both are set
	public boolean matchAttributes(LoginCache loginCache){
		// Example: "A" against "" matches because one side is empty, while "A" against "B" fails;
		// position then needs equalStrings equality.
		if (!equalStrings(this._appId, loginCache._appId)
				&& _appId != null && !_appId.isEmpty()
				&& loginCache._appId != null && !loginCache._appId.isEmpty())
			return false;
		
		if (!equalStrings(this._position,loginCache._position)) return false;
		
		return true;
	}
	
	/**
	 * Name type must match exactly; user name uses the null-equals-empty rule.
	 */
	public boolean matchNames(LoginCache loginCache){
		if (_nameType != loginCache._nameType) return false;
		
		if (!equalStrings(this._userName, loginCache._userName)) return false;
	
		return true;
	}
	
	public boolean equals(Object others){
		return equals(others, false);
	}
	
	// reads the login name and the login attributes
	private void decodeMsg(OMMAttribInfo attribInfo){	
		// A null attribute leaves every default in place, including a null _appId rather than "".
		if (attribInfo == null) return;
		_userName = attribInfo.getName();
		_nameType = attribInfo.getNameType();
		// Without attributes only the name and name type are set, and _appId stays null.
		if (attribInfo.has(OMMAttribInfo.HAS_ATTRIB)) {
			OMMElementList elemList = (OMMElementList)attribInfo.getAttrib();
			boolean fndSingleOpen = false;
			boolean fndAllowSuspect = false;	
			Iterator iter = elemList.iterator();
			while(iter.hasNext()){
				OMMElementEntry elem = (OMMElementEntry)iter.next();
				OMMData data = elem.getData();
				// String elements take data.toString(); numeric ones are used only when the data
				// is OMMNumeric, otherwise the default stays, and the long is narrowed by an int
				// cast.
				if (elem.getName().equals("ApplicationId")){
					_appId = data.toString();
				} 
				else if (elem.getName().equals("Position")){
					_position = data.toString();
				}
				else if (elem.getName().equals("SingleOpen")){
					if (data instanceof OMMNumeric) {
						_singleOpen = (int)((OMMNumeric)data).toLong();
						// Recorded so the check after the loop can tell an explicit SingleOpen
						// from the default.
						fndSingleOpen = true;
					}
				}
				else if (elem.getName().equals("AllowSuspectData")){
					if (data instanceof OMMNumeric){
						_allowSuspect =	(int)((OMMNumeric)data).toLong();
						fndAllowSuspect = true;
					}
				}
				else if (elem.getName().equals("Role")){
					if (data instanceof OMMNumeric) {
						int role = (int)((OMMNumeric)data).toLong();
						_role = role;
					}
				}
				else if (elem.getName().equals("InstanceId")) {
					_instanceId = data.toString();
				}
				else if (elem.getName().equals("Password")){
					_password = data.toString();
				}
				else if (elem.getName().equals("SupportPauseResume")){
					if (data instanceof OMMNumeric){
						_supportPauseResume =	(int)((OMMNumeric)data).toLong();
                                                // Only exactly 1 turns the flag on; 0, 2 or any
                                                // other number turns it off.
                                                if (_supportPauseResume == 1) _fndSupportPauseResume = true;
                                                else _fndSupportPauseResume = false;
					}
				}
				else if (elem.getName().equals("SupportOptimizedPauseResume")){
					if (data instanceof OMMNumeric){
						_supportOptimizedPauseResume = (int)((OMMNumeric)data).toLong();
                                                if (_supportOptimizedPauseResume == 1) _fndSupportOptimizedPauseResume = true;
                                                else _fndSupportOptimizedPauseResume = false;
					}
				}
				else if (elem.getName().equals("SupportViewRequests")){
					if (data instanceof OMMNumeric){
						int ompView =	(int)((OMMNumeric)data).toLong();
						if (ompView==1) {
							_supportViewRequests = true;
						}else {
							_supportViewRequests = false;							
						}
					}
				}
				else if (elem.getName().equals("SupportBatchRequests")) {
					if ( data instanceof OMMNumeric ) {
						int batchReqCaps = (int)((OMMNumeric)data).toLong();
						// Each bit sets one capability; e.g. 5 (bits 0x1 and 0x4) gives request
						// and close true and reissue false.
						if ( (batchReqCaps & 0x0001) != 0 ) {
							_supportBatchRequest = true;
						}
						else {
							_supportBatchRequest = false;
						}

						if ( (batchReqCaps & 0x0002) != 0 ) {
							_supportBatchReissue = true;
						}
						else {
							_supportBatchReissue = false;
						}

						if ( (batchReqCaps & 0x0004) != 0 ) {
							_supportBatchClose = true;
						}
						else {
							_supportBatchClose = false;
						}
					}
				}
				else if (elem.getName().equals("DownloadConnectionConfig")) {
					// we will ignore this one
				}
				else {
					// A repeated unknown name replaces the stored value but keeps its first
					// position in the LinkedHashMap.
					TypedDataCache other = new TypedDataCache(elem.getData());
					this._otherElements.put(elem.getName(), other);
				}
			} // end of while
			
			// Normalised to "" once attributes were present, so encodeAttrib then always writes
			// ApplicationId.
			if (_appId == null)
				_appId = "";
			// if both pause/resume kinds are set, only optimized pause/resume is kept
			if (_supportPauseResume == 1 && _supportOptimizedPauseResume == 1) {
				_supportPauseResume = 0;
				_supportOptimizedPauseResume = 1;
			}
                        // The flags are resolved the same way as the numbers above, so both pairs
                        // agree that only optimized pause/resume is kept.
                        if (_fndSupportPauseResume && _fndSupportOptimizedPauseResume) {
				_fndSupportPauseResume = false;
				_fndSupportOptimizedPauseResume = true;
			}
			// Example: SingleOpen 0 with no AllowSuspectData element leaves _allowSuspect at 1; an
			// explicit AllowSuspectData is never overridden.
			if (fndSingleOpen == true && fndAllowSuspect == false)
				if (_singleOpen == 0) _allowSuspect = 1;
		} // end of if
	}
	
	/**
	 * The password and the numeric fields are left out of the text.
	 */
	public String toString(){
		return _userName + "+" + _appId + "+" + _position;
	}
	
	// encodes the login attributes as an element list
	public void encodeAttrib(OMMEncoder encoder, boolean downloadConCfg){
	    // Entries are written in a fixed order: the three optional strings, then SingleOpen,
	    // AllowSuspectData and Role always, DownloadConnectionConfig on request, InstanceId, then
	    // the stored extras.
	    encoder.encodeElementListInit(	8, 
						(short)0, 
						(short)0);
	    int iterIndex = encoder.useSize(0);
		
	    if (_appId != null) {
		encoder.encodeElementEntryInit(	"ApplicationId", 
						(short)17);
		encoder.encodeString(	_appId, 
					(short)17);
	    }

	    if (_position != null) {
		encoder.encodeElementEntryInit(	"Position", 
						(short)17);
		encoder.encodeString(	_position, 
					(short)17);
	    }
	    
	    if (_password != null) {
		encoder.encodeElementEntryInit(	"Password", 
						(short)17);
		encoder.encodeString(	_password, 
					(short)17);
	    }
	    
	    encoder.useSize(iterIndex);
	    
	    encoder.encodeElementEntryInit(	"SingleOpen", 
					    (short)4);
	    encoder.encodeUInt(_singleOpen);
		
	    encoder.encodeElementEntryInit(	"AllowSuspectData", 
					    (short)4);
	    encoder.encodeUInt(_allowSuspect);
		
	    encoder.encodeElementEntryInit(	"Role",
						(short)4);
	    encoder.encodeUInt(_role);
	    
	    // Written only on request with value 1; decodeMsg ignores this element, so it never
	    // reaches _otherElements when a cache is decoded.
	    if (downloadConCfg){
		encoder.encodeElementEntryInit(	"DownloadConnectionConfig",
						(short)4);
		encoder.encodeUInt(1L);	
	    }
	    
	    if (_instanceId != null) {
		encoder.encodeElementEntryInit(	"InstanceId", 
						(short)17);
		encoder.encodeString(	_instanceId, 
					(short)17);
	    }
	    // fill in other elements
	    Iterator iter = this._otherElements.entrySet().iterator();
	    while(iter.hasNext()){
		Map.Entry entry = (Map.Entry)iter.next();
		TypedDataCache other = (TypedDataCache) entry.getValue();
		encoder.encodeElementEntryInit(	(String) entry.getKey(),
						other._type);
		encoder.encodeBytes(other._data);
	    }
	    // Closes the element list and has to follow every entry.
	    encoder.encodeAggregateComplete();
	}
	
	private boolean equalStrings(String str1, String str2){
		// null and empty strings are treated as equal
		if (str1 == null && str2 != null && str2.length() > 0) return false;
		if (str2 == null && str1 != null && str1.length() > 0) return false;
		if (str1 != null && str2 != null && !str1.equals(str2)) return false;
		return true;
	}
	
	/**
	 * Afterwards equals compares no extra elements and encodeAttrib writes none.
	 */
	public void clearOtherElements(){
		_otherElements.clear();
	}
}
