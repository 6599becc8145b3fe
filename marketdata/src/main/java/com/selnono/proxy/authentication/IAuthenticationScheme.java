package com.selnono.proxy.authentication;

/**
 * Interface for Proxy Authentication scheme.
 */
public interface IAuthenticationScheme
{
   /**
    * @return a reference to an IProxyAuthenticator instance.
    */
   public IProxyAuthenticator getProxyAuthenicator();

   /**
    * Validate that credentials are correct and complete.
    */
   public void validateCredentials()
      throws ProxyAuthenticationException;

   /**
    * Process a response from an authenticationProtocol and generate the next
    * authenticationProtocol,
    */
   public String processResponse(int response, String scheme)
      throws ProxyAuthenticationException;

   /**
    * @return true if scheme is stopped, false otherwise.
    */
   public boolean stopScheme();

   /**
    * @return the Scheme name.
    */
   public String name();
}
