package com.selnono.proxy.authentication;

/**
 * Implementation of the IProxyAuthenticatorResponse interface.
 */
class ProxyAuthenticatorResponse implements IProxyAuthenticatorResponse
{
   private final boolean _proxyConnectionClose;
   private final String _proxyAuthorization;

   ProxyAuthenticatorResponse(boolean proxyConnectionClose, String proxyAuthorization)
   {
      _proxyConnectionClose = proxyConnectionClose;
      _proxyAuthorization = proxyAuthorization;
   }

   @Override
   public boolean isProxyConnectionClose()
   {
      return _proxyConnectionClose;
   }

   /**
    * @return the complete "Proxy-Authorization: ..." header line with its line end, or null.
    */
   @Override
   public String getProxyAuthorization()
   {
      return _proxyAuthorization;
   }
}
