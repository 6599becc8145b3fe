package com.selnono.proxy.authentication;

/**
 * For the creating of an ICredentials instance.
 */
public class CredentialsFactory
{
   /**
    * Construct a credentials object.
    */
   public static ICredentials create()
   {
      // Each call returns a new, empty credentials object.
      return new CredentialsImpl();
   }
}
