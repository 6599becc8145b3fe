package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DispatchableNotificationClient;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.internal.common.bean.MBeanLoader;

/**
 * Internal event queue interface.
 * 
 */

public abstract class EventQueueInt extends EventQueue implements EventQueueIntMBean
{
    /**
     * Instantiates a new instance of this class.
     * 
     * @return a new <code>EventQueue</code>.
     */
     public static EventQueue create(String name)
    {
        // Plain queue; threshold and depth calls fall to the no-op defaults below.
        return new EventQueueImpl(name);
    }
     /**
      * Instantiates a new instance of this class. When the flag is set the
      * returned queue supports size thresholds and maximum depth notifications.
      *
      * @return a new <code>EventQueue</code>.
      */
    public static EventQueue create(String name, boolean withStats)
     {
         // The stats variant adds size thresholds and maximum depth notifications.
         if (withStats)
        return new EventQueueImplStats(name);
        else
        return new EventQueueImpl(name);
     }

    abstract public int size();

    protected EventQueueInt(String name)
    {
        super(name);
        try {
            // Registers as an MBean at construction. Any failure is swallowed, so the queue still
            // exists without monitoring.
            MBeanLoader.getBeanMonitor().registerMBean(this, getMBeanObjectName());
        } catch (Exception e) {
            return;
        } 
    }
    
    
    
    abstract public void setEventQueueGroup(EventQueueGroup group);
    
    abstract public int dispatchFromGroup(boolean apiDispatch);
    
    abstract public void deactivateFromGroup();

    public String getMBeanObjectName() {
        // Appending hashCode gives queues that share a name distinct MBean names.
        return "com.selnono.rfa:type=EventQueue,name=\"" + _name + "-" + hashCode() + "\"";
    }

    public void destroy()
    {
        // Unregistering recomputes the name, so it only matches the registration while _name and
        // hashCode stay the same.
        deactivate();
        MBeanLoader.getBeanMonitor().unregisterMBean(getMBeanObjectName());
    }

    public int getQueuedEventCount()
    {
        return size();
    }

    // default stubs (overridden in EventQueueImplStats):

    public int getEventQueueCurrentSize()
    {
        return size();
    }
    public int getEventQueueMaxDepth()
    {
        return 0;
    }
    public void setEventQueueMaxDepth(int maxDepth)
    {
        return;
    }
    public void setEventQueueThreshold(int lowThreshold, int highThreshold)
    {
        return;
    }
    public int getEventQueueLowThreshold()
    {
        return 0;
    }
    public int getEventQueueHighThreshold()
    {
        return 0;
    }
    /**
     * Registration here ignores any client, including null; only the stats variant validates.
     */
    public void registerLowThresholdNotificationClient(DispatchableNotificationClient client, Object closure) throws IllegalArgumentException
    {
        //ref impl stats
    }
    public void registerHighThresholdNotificationClient(DispatchableNotificationClient client, Object closure) throws IllegalArgumentException
    {
        //ref impl stats
    }
    public void registerMaxDepthNotificationClient(DispatchableNotificationClient client, Object closure) throws IllegalArgumentException
    {
        //ref impl stats
    }
    public void unregisterLowThresholdNotificationClient(DispatchableNotificationClient client) throws IllegalArgumentException
    {
        //ref impl stats
    }
    public void unregisterHighThresholdNotificationClient(DispatchableNotificationClient client) throws IllegalArgumentException
    {
        //ref impl stats
    }
    public void unregisterMaxDepthNotificationClient(DispatchableNotificationClient client) throws IllegalArgumentException
    {
        //ref impl stats
    }
    public void resetEventQueue()
    {
        //ref impl stats
    }

    /**
     * Returns whether any streams are active on this queue.
     * @return True if the active stream count is positive, otherwise false.
     */
    public boolean hasActiveEventStreams()
    {
        return _activeEventStreams > 0;
    }

    /**
     * Internal variable for stream tracking.
     */
    volatile int _activeEventStreams;

    /**
     * Both counters synchronize on this queue, while hasActiveEventStreams reads the field without
     * the lock.
     */
    synchronized void incrementActiveStreamCount()
    {
        _activeEventStreams++;
    }

    synchronized void decrementActiveStreamCount()
    {
        // The count never goes below zero, so extra decrements have no effect.
        if (_activeEventStreams > 0)
        {
            _activeEventStreams--;
        }
    }
    
}
