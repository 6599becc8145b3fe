/*
 * Principal identity for an OMM login, backed by a login attribute cache used to build requests
 * and an optional second cache holding updated credentials. useUpdatedCredentialsIfAvailable
 * promotes the second cache to the request cache, and setRequestLoginCache replaces the request
 * cache and discards any pending update. Equality and hash code follow the request cache alone, so
 * pending updates never affect them. getMsg encodes a login request from the request cache with an
 * encoder and message taken from the pool, releases both, and returns the encoded result.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;

public class OMMLoginPrincipal
    extends PrincipalIdentity
{
    /**
     * Read by equals, hashCode and getMsg without a null check, so it must be set before those are
     * called.
     */
    private LoginAttribInfoCache _loginCacheForRequest;
    /**
     * Pending credentials; null means no update is waiting.
     */
    private LoginAttribInfoCache _loginCacheWithUpdatedLoginCredentials;

    // Size passed to the encoder when building the login request
    private int _newMessageLength = 0;

    public OMMLoginPrincipal(LoginAttribInfoCache newLoginCacheForRequest)
    {
        _loginCacheForRequest = newLoginCacheForRequest;
        _loginCacheWithUpdatedLoginCredentials = null;
    }

    /**
     * The value is later increased inside getMsg rather than reset there.
     */
    void setNewMessageLength(int newMessageLength)
    {
        _newMessageLength = newMessageLength;
    }

    public void setUpdatedCredentialsLoginCache(LoginAttribInfoCache attribInfoCache)
    {
        _loginCacheWithUpdatedLoginCredentials = attribInfoCache;
    }

    public void setRequestLoginCache(LoginAttribInfoCache attribInfoCache)
    {
        _loginCacheForRequest = attribInfoCache;
        _loginCacheWithUpdatedLoginCredentials = null;
    }

    // Switches to the updated login credentials, if any.
    public void useUpdatedCredentialsIfAvailable()
    {
        if (_loginCacheWithUpdatedLoginCredentials != null)
        {
            _loginCacheForRequest = _loginCacheWithUpdatedLoginCredentials;
            _loginCacheWithUpdatedLoginCredentials = null;
        }
    }

    /**
     * True from setUpdatedCredentialsLoginCache with a non-null cache until the update is promoted
     * or discarded.
     */
    public boolean getIsLoginCredentialsUpdated()
    {
        if (_loginCacheWithUpdatedLoginCredentials != null) return true;
        else return false;        
    }
    
    public boolean getIsMainLoginCredentialsValid()
    {
        if (_loginCacheForRequest != null) return true;
        else return false;
    }

    public String getUpdatedUserName()
    {
        if (_loginCacheWithUpdatedLoginCredentials != null)
            return _loginCacheWithUpdatedLoginCredentials.get_userName();
        else return null;
    }

    @Override
    public PrincipalIdentity.PrincipalIdentityType getIdentityType()
    {
        return OMM_LOGIN_PRINCIPAL;
    }

    @Override
    public boolean equals(Object o)
    {
        // null and any other type give false; otherwise LoginAttribInfoCache.equals decides.
        if (! (o instanceof OMMLoginPrincipal))
            return false;
        
        OMMLoginPrincipal loginPrincipal = (OMMLoginPrincipal) o;
        if (_loginCacheForRequest.equals(loginPrincipal._loginCacheForRequest))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return _loginCacheForRequest.hashCode();
    }

    /**
     * Each call with non-null cred adds cred.length to the stored size permanently: starting from
     * 100 with a 20-byte cred, the first call encodes with 120 and the second with 140.
     */
    public OMMMsg getMsg(OMMPool pool, boolean clear, byte[] cred)
    {
        OMMEncoder encoder = pool.acquireEncoder();

        if (cred != null)
            _newMessageLength += cred.length;
        encoder.initialize((short) 270, _newMessageLength);
        OMMMsg requestMsg = pool.acquireMsg();
        requestMsg.setMsgType((byte) 4);
        requestMsg.setMsgModelType((short) 1);
        requestMsg
                .setIndicationFlags(1025);
        requestMsg.setAttribInfo(null, _loginCacheForRequest.get_userName(),
                _loginCacheForRequest.get_nameType());
        encoder.encodeMsgInit(requestMsg, (short) 133, 
                (short) 128);
        _loginCacheForRequest.setAttribInfoAttribElements(encoder, clear, cred);
        // The result is the encoder's output, not requestMsg, which only feeds encodeMsgInit and
        // so can go back to the pool.
        OMMMsg msg = (OMMMsg) encoder.acquireEncodedObject();        
        pool.releaseEncoder(encoder);
        pool.releaseMsg(requestMsg);
        return msg;
    }
    
    public LoginAttribInfoCache getLoginAttribInfoCache()
    {
        return _loginCacheForRequest;
    }
}
