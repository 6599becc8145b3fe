package com.selnono.mainloop.channel;

import com.selnono.io.IOMessageKey;
import com.selnono.ipc.Options;
import com.selnono.mainloop.Dispatcher;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.NotificationPipe;
import com.selnono.mainloop.ServerSession;
import com.selnono.mainloop.Session;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.util.DBalancedTree;
import com.selnono.util.ServerInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Selector-based mainloop. One thread in run() selects on registered channels and fires timers.
 * Other threads schedule timers or change options and then call wakeup() so the loop notices.
 * Zero-offset ("null") timers fire on the next iteration; the rest fire by expiry time.
 */
public class ChannelMainLoop extends MainLoop {

	boolean _tunnelingPossible = false;
	Selector _selector;
	volatile boolean _enabled = false;
	int _trace;
	/**
	 * Milliseconds from System.nanoTime(), so it is only comparable with other values from that
	 * clock, not with wall time. For example, 5,000,000,000 ns becomes 5000 ms.
	 */
	long _now;
	/**
	 * Zero-offset timers. Additions hold both this object's monitor and the list lock; see
	 * schedule() and waitFor().
	 */
	List<TimerCmd> _nulltimers = Collections.synchronizedList(new ArrayList<TimerCmd>());
	/**
	 * Timers with a nonzero offset, ordered so that first() is the next to expire.
	 */
	SortedSet<TimerCmd> _timers = Collections.synchronizedSortedSet(new DBalancedTree());
	Logger _logger;
	final String ADD_ACTION = "Add action";
	final String REMOVE_ACTION = "Remove action";

	int _addCt;
	int _remCt;
	int _selCt;
	public ChannelMainLoop () throws IOException {
		_selector = Selector.open();
	}
	
	public void setLayer (String layer) {
		
		_layer = layer;
	}
	
	public void setLogger (Logger logger) {
		
		_logger = logger;
	}
	/*
     * Process the selection.  There's at least one "ready" AbstractSelectableChannel
     * registered.
     */
    void processSelection ()
    {
        Set<SelectionKey> keys =  _selector.selectedKeys();
        
        if ((TRACE_ML & _trace) != 0) {
        
            System.err.print ("processSelection " + keys.size() + " keys ");
        }
        
        Iterator<SelectionKey> it = keys.iterator();
        
        while (it.hasNext()) {
            
            // Only one readiness kind is handled per key per pass, with read checked first. A key
            // that is also writable stays ready and is selected again on a later pass. Each
            // attachment must be the client given to addOption, of the type its branch casts to.
            SelectionKey selKey = it.next();
            // Keys stay in the selected set until removed. Without this removal, the same key
            // would be processed again after the next select.
            it.remove();
            
            // Call the object associated with the key.  It may call back
            // to addOption or removeOption();
            if (selKey.isReadable()) {
            	if ((TRACE_ML & _trace) != 0) 
                System.err.print (" read ");
                ((ChannelReadSelectedClient) selKey.attachment()).readSelected();
            }
            else if (selKey.isWritable()) {
            	if ((TRACE_ML & _trace) != 0) 
            	System.err.print (" write ");
                ((ChannelSession) selKey.attachment()).writeSelected();
            }
            else if (selKey.isConnectable()) {
            	if ((TRACE_ML & _trace) != 0) 
            	System.err.print (" connect ");
                ((ChannelSession) selKey.attachment()).connectSelected();
            }
            else if (selKey.isAcceptable()) {
            	if ((TRACE_ML & _trace) != 0) 
                System.err.print (" accept ");
                ((ChannelServerSession) selKey.attachment()).acceptSelected();
            }

            if ((TRACE_ML & _trace) != 0) {
                System.err.println ("");
            }                    
        }
    }



	/**
	 * Wake up the select or wait in run so the mainloop does another
	 * iteration.
	 */
	public void wakeup ()
	{
		

		
	   
	        if ((TRACE_ML & _trace) != 0) 
	        System.err.println ("trying wakeup");
	    
	        // If the selector is closed, don't wake it up
	        
		try {
			if (_selector.isOpen()) {
		
				// If there are no selector keys then the mainloop is blocked on wait.  Don't wake up
				// the selector or it will cause it to get busy (bad because it maxes out the cpu)

				if (!_selector.keys().isEmpty()) {
					if ((TRACE_ML & _trace) != 0)
						System.err.println ("calling selector wakeup");
					_selector.wakeup();
				}
			}
		} catch (ClosedSelectorException e) {

		}
	    // Always wake up a thread waiting in waitFor()
	    synchronized (this) {
	        // Wakes the loop if it is blocked in waitFor(), which waits on this monitor when no
	        // keys are registered.
	        notify();
	    }
	}
	    
	void dumpSelector1 (String msg, String layer, Object srcObj)
    {
       
        _selCt ++;
    }
  
	
	
	 /**
     * Add an option to the selection of things to listen for.  When this option
     * is selected (e.g. readable) then the readSelection() or writeSelection()
     * (or other) call will be made according to which option has been selected.
     * 
     * @param chan is an SelectableChannel
     * @param ops is the selection option (read/write/etc).
     * @param client is the caller to be woken when the select occurs.
     * @throws IOException
     */
     public void addOption (Object client, AbstractSelectableChannel chan, int ops)
        throws IOException
    {

       // register() replaces the key's interest set, so the new ops are merged with any ops
       // already set.
       SelectionKey key = chan.keyFor(_selector);
       
       int orig = 0;
       int newOps = ops;
       // Add this option to any existing options.       
       if (key != null) {
           
           orig = key.interestOps();
           
           newOps = ops | orig;
       }
       
       if ((TRACE_ML_OPTION & _trace) != 0) {
           
           System.err.println ("add option "+ ops + ", was " + 
                   orig + ", is now " + newOps);
       }
       
       
       // The docs claim is thread safe.
       int keyCt = _selector.keys().size();

       // Registering an already registered channel updates its interest ops and attachment rather
       // than adding a second key.
       chan.register(_selector, newOps, client);

       if ((TRACE_ML & _trace) != 0) {
       
           System.err.println ("selection key count was " + keyCt + " is now " + 
                   _selector.keys().size());
       }
       
       // Makes a select in progress return so the loop picks up the change.
       wakeup();
    }

    
    /**
     * Remove the option from the selection list.
     * 
     * @param chan is a SelectableChannel, the source of the selection.
     * @param ops is the selection option (read/write/etc.)
     * @throws IOException
     */
    protected void removeOption (Object client, AbstractSelectableChannel chan, int ops)
    throws IOException
    {

        // Find the current key
        SelectionKey key = chan.keyFor(_selector);

        // If there was no key then there's nothing to do
        if (key == null) {
        	
        	return;
        }
        
        int orig = key.interestOps();
        
        // If the option is not registered then we're done
        if ((ops & orig) == 0) {
        	
        	return;	
        }
        
        // Now take away the removed option
        int remaining = key.interestOps() & ~ops;
        
        if ((TRACE_ML_OPTION & _trace) != 0) {
            
            System.err.println ("remove option " + ops + " was " 
                +  orig + " is now " + remaining);
        }        

        // Re-register with the remaining options
        if (ops != 0) {
        	
        	// Re-registering replaces the interest set. For example, OP_READ|OP_WRITE (5) minus
        	// OP_WRITE (4) leaves OP_READ (1).
        	chan.register(_selector, remaining, client);
        } else {

            key.cancel();
            
        }
 
    }

    /*
     * Debug routine to display the contents of a SelectableChannel option.
     * 
     * @param mode is the title to print for what happened
     * @param chan is the AbstractSelectableChannel object
     */
    void debugOption (String mode, Object client, int ops, AbstractSelectableChannel chan, int keyCt)
    {
        // Names one option only. When several bits are set, the last match in this order wins.
        String opt = null;
        if ((SelectionKey.OP_READ & ops) != 0) 
            opt = "OP_READ";
        if ((SelectionKey.OP_WRITE & ops) != 0) 
            opt = "OP_WRITE";
        if ((SelectionKey.OP_ACCEPT & ops) != 0) 
            opt = "OP_ACCEPT";
        if ((SelectionKey.OP_CONNECT & ops) != 0) 
            opt = "OP_CONNECT";
        
        PrintStream ps = System.err;
        ps.println (String.format (
                                "=>%d) %s: %s - %s; %s\n", keyCt, mode, client.toString(), opt, chan));


    }
    
   
    public void cancel (TimerCmd timerCmd)
    {
        if ((TRACE_ML & _trace) != 0) 
        System.err.println ("cancelled timer for " + timerCmd.offset() +
            ": " + timerCmd + " to " + ((SelectTimerCmd) timerCmd)._client);
           
        
        // The offset determines which collection holds the timer: zero goes in _nulltimers,
        // anything else in _timers.
        if (timerCmd.offset() == 0L) {
            
            _nulltimers.remove(timerCmd);
        } else {
            
            _timers.remove(timerCmd);
        }
        
        // Lets the loop recompute its wait without the cancelled timer.
        wakeup();
    }    
    
/*
     * The run loop which will continue looping as long as there is any activity to
     * monitor.
     */
    public void run ()
    {
    	// Set before looping, so that stop() from another thread ends the loop by clearing the
    	// flag.
    	_enabled = true;
        _now = System.nanoTime() / 1000000;
        
        // An IOException from selecting ends run() and skips the reference clearing below.
        try {
        while (_enabled)
        {
        	try {
        		
        	
            boolean dispatched = false;

            // _enabled is rechecked after each step because a handler or timer may have called
            // stop().
            if (!_enabled) {
            	continue;
            }
            // Listen for socket activity.
            int selectCt = selectFor(0L);
            // The first select is a non-blocking poll. Handlers run during it may have scheduled
            // null timers, so those fire immediately.
            boolean firedNull = selectCt != 0;
            if (firedNull) {
                fireNullTimers();
            }
            dispatched |= firedNull;
            if (!_enabled) {
            	continue;
            }
                        
            boolean fired = fireExpiredTimers ();
            
            // A timer may have caused a null timer to dispatch (hopefully);
            if (fired) {
                fireNullTimers();
            }
            
            dispatched |= fired;
            if (!_enabled) {
            	continue;
            }
          
            // The loop blocks only when nothing was dispatched; otherwise it polls again at once.
            if (!dispatched && _enabled) {
                
                // Integer.MAX_VALUE means no timer is pending. Zero or negative means the head
                // timer is already due.
                long interval = nextInterval();
    
                if (interval <= 0) {
                	if ((TRACE_ML & _trace) != 0) 
                    System.err.println ("does not need wait, restarting loop");
                    continue;
                }
                
                // Nulltimers will have been scheduled by a client while calling
                // a selected IO function.  Those need to fire now;
                fireNullTimers();
    
                // Selecting needs registered keys. With none, the thread waits on this monitor
                // instead, and notify() in wakeup() ends the wait early.
                if (!_selector.keys().isEmpty()) {
                
                    selectFor (interval);
                } else {    
                    // No selections registered, so wait.
                    
                	waitFor (interval);
                }
                // Fires null timers scheduled by handlers or other threads during the wait.
                fireNullTimers();
            }
  
            
        	} catch (CancelledKeyException | ClosedSelectorException e) {
        		
        		// The session is closing and the next iteration will find that the selector
        		// key is gone. So this is ok. A selector closed by stop() from another thread
        		// ends the loop at the next check of _enabled.
        	}
    
        }
        
        
        if ((TRACE_ML & _trace) != 0) 
            System.err.println ("mainloop ended");

         // Don't keep any references so the mainloop's memory can be reclaimed. Under the lock
         // that stop() holds, so a stop() from another thread never sees them half cleared.
         synchronized (this) {
         _selector = null;
         _nulltimers = null;
         _timers = null;
         }
         
        
        	
        } catch (IOException ignore) {}
    }
    
    
         /*
         * Return the next time interval for which something is scheduled.
         */
        private long nextInterval()
        {
            // Sentinel for no pending timer. selectFor() treats it as an untimed select();
            // waitFor() waits up to 2,147,483,647 ms, about 24.8 days.
            long interval = Integer.MAX_VALUE;
            
            _now = System.nanoTime() / 1000000;
            
            if (!_timers.isEmpty()) {
                
                // Another thread can empty _timers between isEmpty() and first(); that case keeps
                // the sentinel.
                try {
                    SelectTimerCmd timerCmd = (SelectTimerCmd) _timers.first();
                    
                    // Negative when the head timer is overdue. For example, time 1000 with now
                    // 1005 gives -5, which run() treats as no wait.
                    interval = timerCmd.time() - _now;

                } catch (NoSuchElementException ignored) {}

            }
            
            return interval;
        }
        
        
        private void waitFor (long interval)
        {
            try {
            	if ((TRACE_ML & _trace) != 0) 
                System.err.println ("wait for " + interval);
                // Object.wait(0) would wait with no timeout, so a zero interval returns instead.
                if (interval == 0) {
                	return;
                }
                // schedule() holds this same monitor while adding a null timer, so an addition
                // cannot fall between the empty check and the wait.
                synchronized (this) {
                   
                    // Make sure no null timers got added in the meantime
                    
                    if (_nulltimers.isEmpty()) {
                        // Recomputed under the monitor, so a timer scheduled since run() read
                        // the interval shortens this wait.
                        long next = Math.min(interval, nextInterval());
                        if (next > 0) {
                            wait (next);
                        }
                    }
                    
                }
            } catch (InterruptedException ignore) {}

        	if ((TRACE_ML & _trace) != 0) 
            System.err.println ("waited");

        }
        
        /**
         * Select for the time specified in the argument.
         * 
         * @param interval is ms to select
         */
        private int selectFor(long interval)
        throws IOException {
            
            int numKeys = _selector.keys().size();
            
            // If there are no selection keys registered then there's nothing to do.
            // This may happen if the mainloop was woken up due to a timer, for example.
            if (numKeys == 0) {
                
                return 0;
            }

            if ((TRACE_ML & _trace) != 0) {
            
                System.err.println ("select " + numKeys + 
                    " keys for " + interval + " ms");
            }

            
            int selectCt = 0;
            // 0 polls without blocking. Integer.MAX_VALUE blocks until a key is ready or wakeup()
            // is called. A positive value blocks for up to that many ms. A negative value selects
            // nothing and returns 0.
            if (interval == 0)                
                selectCt = _selector.selectNow();
            else if (interval == Integer.MAX_VALUE) {
                    selectCt = _selector.select();
            }
            else if (interval > 0) {
                selectCt = _selector.select(interval);
            }

            
            if ((TRACE_ML & _trace) != 0) {
            
                if (selectCt > 0) {
                    System.err.println ("selected " + selectCt + " keys");
                }                
            }
            
            if (selectCt > 0)
            {

                processSelection();
            }
            
            return selectCt;
        }
        
	/**
	 * Create a Session object.
	 * 
	 * @param host is name of server to which to connect.
	 * @param port is service port.
	 * @param tcpNoDelay set to true for minimum latency, false for some batching
	 * of small packets.
	 */
	public Session createSession (String host, int port, boolean tcpNoDelay) {
		
		return new ChannelSession (this, host, port, tcpNoDelay);
	}
	
	
	public Session createUPASession (Options opts) {
		return new TransportUPAChannelSession(this, opts);
	}
	
	/**
	 * Create a ServerSession for listening.
	 * 
	 * @param host bound to this network interface.  Null if not important.
	 * @param port listen on this IP port.
	 * @param tcpNoDelay set to true for minimum latency, false for some batching
	 * of small packets.
	 */
	public ServerSession createServerSession (String host, int port, boolean tcpNoDelay) {
		
		// The constructor takes port before host, the reverse of this method's parameters.
		return new ChannelServerSession (this, port, host, tcpNoDelay);
	}
	
	public ServerSession createTunnelingServerSession (String host, int port, boolean tcpNoDelay,
			Options options) {
		return new TunnelChannelServerSession (this, port, host, tcpNoDelay, options);
	}
	
	public NotificationPipe createNotificationPipe(Dispatcher dispatcher) {
		
		return new ChannelNotificationPipe (this, dispatcher);
		
	}
    
	public synchronized void stop() {
		
		// run() has already ended and released everything
		if (_selector == null)
			return;
		// Cleared first so that the loop and fireNullTimers() stop at their next check. Closing
		// the selector below also makes a blocked select return.
		_enabled = false;
		_nulltimers.clear();
		_timers.clear();
		wakeup();
		try {
			_selector.close();
		} catch (IOException ignore) {}
	}


    /*
     * Fire any null timers.
     */
    void fireNullTimers ()
    {
        // Holding the list lock makes schedule() on other threads wait during firing. The size is
        // reread on each pass, so null timers scheduled on this thread while firing also fire
        // before the clear.
        synchronized (this) {
        synchronized (_nulltimers) {
            for (int i = 0; _enabled && (i < _nulltimers.size()); ++i) {
                
                ((SelectTimerCmd) _nulltimers.get(i)).fireTimer();
            }
            
            // Clearing happens even when stop() ended the loop early, so timers that had not fired
            // are dropped.
            _nulltimers.clear();
        }
        }
    }
    

	/*
     * Dispatch the expired timers at the head of the time queue, removing
     * each one before it fires.
	 * @return true if any dispatching was done.
     */
    boolean fireExpiredTimers ()
    {
        
        SelectTimerCmd timerCmd;
        
        if (!_enabled) {
        	return false;
        }
   
        
        if ((TRACE_TIMER & _trace) != 0) {
            
            System.err.println ("dispatching " + _timers.size() + " timers");
        }
        
        boolean fired = false;
        
        if (_timers.size() == 0) {
            
            return fired;
        }
        
        _now = System.nanoTime() / 1000000L;
        
        if ((TRACE_ALL_TIMERS & _trace) != 0) {
            
            traceTimers();
        }
        
        // first() throws on an empty set, which another thread can cause; that ends this pass.
        try {
            
            timerCmd = (SelectTimerCmd) _timers.first();
                     
            long time = timerCmd.time();
            
            // Timers due at exactly _now also fire. The loop ends at the first timer still in the
            // future, since _timers is ordered by time.
            while (time <= _now) {
                
                fired = true;
                
                // Remove before firing in case the timer causes this mainloop
                // to call stop(), which clears _timers.
                
                _timers.remove(timerCmd);
                
                timerCmd.fireTimer();
                
                if ((TRACE_TIMER & _trace) != 0) {
                    
                    System.err.println ("timer dispatched: " + 
                        timerCmd + " to " + timerCmd._client);
                }
                
               
                // A fired timer may call stop() and empty _timers, so the size is checked before
                // calling first().
                if (_timers.size() == 0) {
                    return fired;
                }
                
                timerCmd = (SelectTimerCmd) _timers.first();
                          
                time = timerCmd.time();
                
                if ((TRACE_ALL_TIMERS & _trace) != 0) {
                    
                    traceTimers();
                }           
            }

        } catch (NoSuchElementException e) {
            
            
        }
        
        return fired;
    }
    



	/*
     * Utility function to compute the endtime and add the timer.
     */
    public void schedule (TimerCmd timerCmd)
    {
        // A zero offset means fire on the next loop iteration rather than at a set time.
        if (timerCmd.offset() == 0L) {
            if ((TRACE_TIMER & _trace) != 0) {
                
                System.err.println("scheduled null timer:" + timerCmd + " to " + 
                    ((SelectTimerCmd) timerCmd)._client);
            }

            // Two threads access this so needs two locks.
            synchronized (this) {
                synchronized (_nulltimers) {   
                    _nulltimers.add (timerCmd);
                    
                    // Only wake up if we added the first timer.  If _nulltimers
                    // has more than one element then the mainloop has already been woken.
                    if (_nulltimers.size() == 1) {
                        
                        wakeup();
                    }
				}
            }
        } else {
            if ((TRACE_TIMER & _trace) != 0) {
                
                System.err.println("scheduled timer for " + 
                    timerCmd.offset() + ": " + timerCmd +
                    " to " + ((SelectTimerCmd) timerCmd)._client);
            }
            
            if ((TRACE_ALL_TIMERS & _trace) != 0) {
            
               traceTimers();
            }
    
            // Wakes only if the new timer became the head, because an earlier head already bounds
            // the loop's current wait.
            _timers.add (timerCmd);
            
            // Only wake up if the new timer is the first to expire.
            if (_timers.first() == timerCmd) {
              
                wakeup();
            }
        }
        
    }



	public void setTrace(int trace) {
		
		_trace = trace;
	}

	public int getTrace() {
	
	    return _trace;
	}


	public TimerCmd createTimerCmd(TimerClient client) {
		return new SelectTimerCmd (this, client);
	}
	
	
    
	   private void traceTimers() {
	       
	        Iterator<TimerCmd> it = _timers.iterator();
	        System.err.println("Timers (" + _timers.size() + "):");
	        
	        while (it.hasNext()) {
	            
	            SelectTimerCmd cmd = (SelectTimerCmd) it.next();
	            
	            System.err.println (cmd + " for " + cmd._offset 
	                	+ " at " + cmd._time + " to " + cmd._client);
	        }

	        System.err.println("");
	    }

	/**
	 * Don't allow exceptions to kill the mainloop.
	 * Catch the exceptions and log them.
	 * 
	 * @param e is exception.
	 */
	public void processException(Exception e) {
		
		// Without a logger, the exception is dropped.
		if(_logger == null) 
			return;
		
		// Only the top three frames are logged; any missing frames are logged as empty strings.
		StackTraceElement[] st = e.getStackTrace();
		
		String threadName = Thread.currentThread().getName();
		String stTrace0 = "";
		String stTrace1 = "";
		String stTrace2 = "";
		
		if(st != null && st.length > 0)
			stTrace0 = st[0].toString();
		if(st != null && st.length > 1)
			stTrace1 = st[1].toString();
		if(st != null && st.length > 2)
			stTrace2 = st[2].toString();
		
	
		Object[] args = {e.toString(), threadName, stTrace0, stTrace1,
				stTrace2};
	    
	    _logger.log(Level.SEVERE, IOMessageKey.CAUGHT_EXCEPTION.format(args));
		
	}

	public Session createTunnelingSession(Options options, ServerInfo info) {
		
		return new TunnelChannelSession (this, options, info);
	}

	public boolean getTunnelingPossible() {
		return _tunnelingPossible;
	}
	
}
