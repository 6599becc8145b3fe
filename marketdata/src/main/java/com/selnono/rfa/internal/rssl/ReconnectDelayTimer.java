package com.selnono.rfa.internal.rssl;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;

//
//  Implements the functionality of timer to deal with reconnection wait period
//
class ReconnectDelayTimer implements TimerClient
{
    ReconnectDelayTimer(RsslClientConnection connection)
    {
        _connection = connection;
        // remountDelay is in seconds and the timer offset in milliseconds; for example, 5 becomes
        // 5000.
        _delay = connection.getConnectionManager().getOptions().remountDelay * 1000;
    }
    
    //
    //  Called when the state of the connection change to "Active".
    //   
    public void setConnected()
    {
        //	Nothing to do here - leave the timer and the cmd in place
        //	to be used for the next reconnection
    }
   
    //
    //  Called when the state of the connection change to "Dead".
    //
    
    public void setDisconnected(boolean initial_failure)
    {
        // Cancelling the pending command first keeps at most one reconnect scheduled at a time.
        if (_cmd != null)
        {
            _cmd.cancel();
            _cmd = null;
        }

        _cmd = _connection.getConnectionManager()._mainloop.createTimerCmd(this);

        if (initial_failure)
        {
            // initial failed connection: retry after at most one second
            long d = Math.min(1000, _delay);
            _cmd.setOffset(d);
            _cmd.activate();
        }
        else
        {
            // live connection failed
            _cmd.setOffset(_delay);
            _cmd.activate();
        }
    }
    
    //
    //  Cancel the cmd for the timer;
    //
    
    public void cleanup()
    {
        if (_cmd != null)
        {
            _cmd.cancel();
            _cmd = null;
        }
    }

    //
    //  Seek to reconnect the connection
    //
    
    public void timerDispatch(TimerCmd cmd)
    {
        // _cmd stays set after firing; cleanup or the next setDisconnected cancels it.
        _connection.connect();
    }
    
    int _delay;
    private final RsslClientConnection _connection;
    TimerCmd _cmd;
}
