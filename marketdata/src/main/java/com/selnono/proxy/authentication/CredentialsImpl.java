package com.selnono.proxy.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the ICredentials interface.
 */
class CredentialsImpl implements ICredentials, Cloneable
{
   private Map<String,String> _credentials = new HashMap<String,String>();

   /**
    * Protected constructor
    */
   protected CredentialsImpl()
   {}

   /**
    * Set the credential value.
    */
   @Override
   public void set(String name, String value)
   {
      // A null name is ignored; a null value is stored, so isSet is true while get returns null.
      if (name != null)
      {
         _credentials.put(name, value);
      }
   }

   /**
    * Get the credential value.
    */
   @Override
   public String get(String name)
   {
      // A null name gives null, as for a name never set.
      return (name != null) ? _credentials.get(name) : null;
   }

   /**
    * @return true if credential has been set, false otherwise.
    */
   @Override
   public boolean isSet(String name)
   {
      return (name != null) ? _credentials.containsKey(name) : false;
   }

   /**
    * @return a cloned credential.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      CredentialsImpl cloneObj = (CredentialsImpl) super.clone();
      cloneObj._credentials = new HashMap<String,String>();
      
      for (String key : _credentials.keySet())
      {
         cloneObj._credentials.put(key, _credentials.get(key));
      }

      return cloneObj;
   }
}
