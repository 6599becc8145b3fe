package com.selnono.proxy.authentication;

/**
 * The proxy's response carries no HTTP response code.
 */
public class ResponseCodeException extends ProxyAuthenticationException
{
   private static final long serialVersionUID = 1L;

   public ResponseCodeException(String message)
   {
      super(message);
   }
}
