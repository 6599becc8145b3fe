package com.selnono.proxy.authentication;

/**
 * Credentials
 */
public interface ICredentials
{
   /**
    * Set the credential value.
    */
   void set(String name, String value);

   /**
    * Get the credential value.
    */
   String get(String name);

   /**
    * @return true if credential has been set, false otherwise.
    */
   boolean isSet(String name);

   /**
    * @return a cloned credential.
    */
   Object clone() throws CloneNotSupportedException;
}
