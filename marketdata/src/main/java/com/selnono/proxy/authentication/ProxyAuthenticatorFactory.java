package com.selnono.proxy.authentication;

/**
 * For the creating of an IProxyAuthenticator instance.
 */
public class ProxyAuthenticatorFactory
{
   /**
    * Construct a proxy authenticator without a proxy host.
    */
   public static IProxyAuthenticator create(ICredentials credentials)
   {
      return new ProxyAuthenticatorImpl(credentials, null);
   }

   /**
    * Construct a proxy authenticator for the given proxy host.
    */
   public static IProxyAuthenticator create(ICredentials credentials, String proxyHost)
   {
      return new ProxyAuthenticatorImpl(credentials, proxyHost);
   }
}
