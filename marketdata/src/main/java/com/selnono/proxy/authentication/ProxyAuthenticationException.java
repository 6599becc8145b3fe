/*
 * Thrown by the schemes and by ProxyAuthenticatorImpl when a scheme cannot start, the proxy
 * refuses, or authentication cannot go on.
 */
package com.selnono.proxy.authentication;

/**
 * Proxy authentication failed or cannot go on.
 */
public class ProxyAuthenticationException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ProxyAuthenticationException(String message)
   {
      super(message);
   }

   public ProxyAuthenticationException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
