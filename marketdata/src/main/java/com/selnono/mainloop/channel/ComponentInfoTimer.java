/*
 * Periodic timer that refreshes a session's component info. The constructor gets a timer command
 * from the session's main loop, each firing calls updateComponentInfo(true) and re-arms the
 * command, and cleanup cancels it.
 */
package com.selnono.mainloop.channel;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;

class ComponentInfoTimer
    implements TimerClient
{
    ComponentInfoTimer(TransportUPAChannelSession session)
    {
        _session = session;
        _cmd = session._rfaMainloop.createTimerCmd(this);
    }

    public void cleanup()
    {
        if (_cmd != null) {
            _cmd.cancel();
            _cmd = null;
        }
    }
    
    public void timerDispatch(TimerCmd cmd)
    {
        _session.updateComponentInfo(true);
        // Re-arming inside the dispatch keeps the timer repeating.
        cmd.activate();
    }

    //=======================================================================
    // private
    //=======================================================================

    private final TransportUPAChannelSession _session;
    TimerCmd _cmd;
}
