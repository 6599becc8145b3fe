package com.selnono.proxy.authentication;

import com.selnono.ipc.Options;

/**
 * Interface for a proxy authentication scheme.
 */
public interface IProxyAuthenticator
{
   /**
    * Set the credentials.
    */
   void setCredentials(ICredentials credentials)
      throws NullPointerException;

   /**
    * @return an ICredentials instance.
    */
   ICredentials getCredentials();

   /**
    * @return the Proxy Host.
    */
   String getProxyHost();

   /**
    * Generate response.
    */
   IProxyAuthenticatorResponse processResponse(String response,
                                               Options options)
      throws ResponseCodeException,
             ProxyAuthenticationException;

   /**
    * @return true if Authentication complete, false otherwise.
    */
   boolean isAuthenticated();

   /**
    * Set flag to indicate Negotiate Scheme failed.
    */
   void setNegotiateFailed();

   /**
    * Set flag to indicate Kerberos failed.
    */
   void setKerberosFailed();

   /**
    * Set flag to indicate NTLM failed.
    */
   void setNTLMfailed();

   /**
    * @return true if Negotiate Scheme failed, false otherwise.
    */
   boolean hasNegotiateFailed();

   /**
    * @return true if Kerberos failed, false otherwise.
    */
   boolean hasKerberosFailed();

   /**
    * @return true if NTLM failed, false otherwise.
    */
   boolean hasNTLMfailed();
}
