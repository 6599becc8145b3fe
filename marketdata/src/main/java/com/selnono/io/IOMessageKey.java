package com.selnono.io;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

/**
    I/O subsystem message keys
 */
public class IOMessageKey extends com.selnono.util.MsgKey
{

   static String ResourceFile = "com.selnono.io.IOMessages";
   /**
    * The bundle is loaded once, during class initialisation. If the properties are missing,
    * getBundle throws MissingResourceException and no key in this class can be used.
    */
   static ResourceBundle Bundle = ResourceBundle.getBundle(ResourceFile);


   /**
      Unexpected exception encountered
   */
   public static final MsgKey CAUGHT_EXCEPTION = new IOMessageKey("CAUGHT_EXCEPTION");


   /**
      Insufficient length
   */
   public static final MsgKey INSUFFICIENT_LENGTH = new IOMessageKey("INSUFFICIENT_LENGTH");


   /**
      Out of Range
   */
   public static final MsgKey OUT_OF_RANGE = new IOMessageKey("OUT_OF_RANGE");


   /**
      Value greater than maximum
   */
   public static final MsgKey VALUE_GREATER_THAN_MAXIMUM = new IOMessageKey("VALUE_GREATER_THAN_MAXIMUM");


   /**
      Value less than zero
   */
   public static final MsgKey VALUE_LESS_THAN_ZERO = new IOMessageKey("VALUE_LESS_THAN_ZERO");


   /**
      Negative bytes available
   */
   public static final MsgKey NEGATIVE_BYTES_AVAILABLE = new IOMessageKey("NEGATIVE_BYTES_AVAILABLE");


   /**
      Get the ResourceBundle for object
   */
   public ResourceBundle getBundle()
   {
      return (Bundle);
   }


   /**
    * The constructor is private, so the only keys are the constants declared above.
    */
   private IOMessageKey(String s)
   {
      super(s);
   }

}
