/*
 * Answers a Basic proxy challenge with a Proxy-Authorization header built from the credentials'
 * username and password, and treats any further challenge as a refusal.
 */
package com.selnono.proxy.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The Basic scheme: the username and password, base64 encoded, sent once.
 */
class BasicAuthenticationScheme implements IAuthenticationScheme
{
   static final String NAME = "Basic";

   private final IProxyAuthenticator _proxyAuthenticator;
   /**
    * Set by the first processResponse call, so a later call means the proxy answered that header
    * with another 407.
    */
   private boolean _sent = false;
   /**
    * Set just before the refusal is thrown; ProxyAuthenticatorImpl rethrows Basic failures whether
    * or not this is set.
    */
   private boolean _stopped = false;

   BasicAuthenticationScheme(IProxyAuthenticator proxyAuthenticator)
   {
      _proxyAuthenticator = proxyAuthenticator;
   }

   @Override
   public IProxyAuthenticator getProxyAuthenicator()
   {
      return _proxyAuthenticator;
   }

   @Override
   public void validateCredentials() throws ProxyAuthenticationException
   {
      ICredentials credentials = _proxyAuthenticator.getCredentials();
      if (!credentials.isSet("username") || !credentials.isSet("password"))
      {
         throw new ProxyAuthenticationException("The Basic proxy authentication needs a username and a password");
      }
   }

   /**
    * A second 407 means the proxy refused the credentials.
    */
   @Override
   public String processResponse(int response, String scheme) throws ProxyAuthenticationException
   {
      if (_sent)
      {
         _stopped = true;
         throw new ProxyAuthenticationException("The proxy refused the Basic credentials");
      }
      _sent = true;

      ICredentials credentials = _proxyAuthenticator.getCredentials();
      // Username u and password p give u:p, which is turned into ISO-8859-1 bytes before base64;
      // the header ends with CRLF so it can be appended to the request as is.
      String userPass = credentials.get("username") + ":" + credentials.get("password");
      return "Proxy-Authorization: " + NAME + " "
         + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
   }

   @Override
   public boolean stopScheme()
   {
      return _stopped;
   }

   @Override
   public String name()
   {
      return NAME;
   }
}
