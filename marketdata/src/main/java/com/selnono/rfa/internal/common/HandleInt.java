/*
 * Internal view of a stream handle, extending the public Handle with getters and setters for
 * client, closure, queue, event source, interest spec, completion-event and private-stream flags,
 * and protocol version.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;

public interface HandleInt extends Handle, Cloneable {
    
   InterestSpec getInterestSpec();

   boolean wantsCompletionEvent();

   EventQueue getEventQueue();

   EventSource getEventSource();

   Client getClient();

   Object getClosure();

   boolean isPrivateStream();

   void setInactive(boolean sendComplEvent);

   void setClient(Client client);

   void setClosure(Object closure);

   /**
    * Takes the internal queue type because the implementation adjusts that queue's active-stream
    * count.
    */
   void setEventQueueInt(EventQueueInt queue);

   void setEventSource(EventSource source);

   void setInterestSpec(InterestSpec spec);

   void setWantsCompletionEvents();

   void setWantsCompletionEvents(boolean wants);

   void setAsPrivateStream();

   /**
    * Declared here so callers can copy a handle through this interface without casting to the
    * implementation.
    */
   Object clone();
    
   void setAssociatedMetaInfo(byte major, byte minor);
   
   /**
    * Sets whether the stream's version was negotiated.
    * @param negotiated
    */
   void setNegotiatedVersion(boolean negotiated);
   
   byte getMajorVersion();
   byte getMinorVersion();
   boolean isNegotiatedVersion();

}
