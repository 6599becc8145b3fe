/*
 * Timer command stored as a node in a balanced tree ordered by absolute due time in milliseconds.
 * activate computes the due time from the monotonic clock plus the offset and schedules the node.
 * fireTimer deactivates it and dispatches to the client, passing any exception to the main loop.
 * cancel removes it from the schedule.
 */
package com.selnono.mainloop.channel;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.util.DBalancedTree;

class SelectTimerCmd extends DBalancedTree.Node
    implements TimerCmd
{
    public SelectTimerCmd(ChannelMainLoop mainloop, TimerClient client)
    {
        _client = client;
        _mainloop = mainloop;
    }

    public long key()
    {
        return _time;
    }
    
    public boolean isActive()
    {
        return _active;
    }

    /**
     * The offset.
     */
    public long offset()
    {
        return _offset;
    }

    /**
     * Set the offset before activate() is called.
     */
    public void setOffset(long offset)
    {
        _offset = offset;
    }

    public long time()
    {
        return _time;
    }

    public int compareTo(Object right)
    {
        long other = ((SelectTimerCmd)right)._time;
        // Comparing rather than subtracting gives the correct sign for any two long times.
        return _time < other ? -1 : (_time == other ? 0 : 1);
    }
    
    public void activate()
    {
        if (_active) {
            return;
        }
        _active = true;
        // Example: a nanoTime of 5,000,000,000 ns gives 5000 ms, and with offset 250 the timer is
        // due at 5250. Activating a timer that is already active keeps its earlier due time.
        _time = System.nanoTime() / 1000000L + _offset;
        _mainloop.schedule(this);
    }

    public boolean cancel()
    {
        // Returns false for an inactive timer, including one that has already fired.
        if (!_active)         return false;

        _active = false;
        _mainloop.cancel(this);
        return true;
    }

    public void fireTimer()
    {
        if (!_active)         return;

        // Deactivate before dispatching so the client can activate again
        _active = false;

        try {
            _client.timerDispatch(this);
        }
        catch (Exception e) {
            _mainloop.processException(e);
        }
    }

    //=======================================================================
    // Data
    //=======================================================================

    TimerClient _client;
    boolean _active = false;
    long _offset;
    long _time;
    ChannelMainLoop _mainloop;
}
