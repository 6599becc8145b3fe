package com.selnono.proxy.authentication;

/**
 * Specifies the behavior of an object which encapsulates the response from the
 * proxy authenticator.
 */
public interface IProxyAuthenticatorResponse
{
   /**
    * @return whether the proxy connection should be closed or kept open.
    */
   boolean isProxyConnectionClose();

   /**
    * @return the proxy-authorization scheme as expected by proxy server.
    */
   String getProxyAuthorization();

}
