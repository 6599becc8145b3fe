package com.selnono.rfa.internal.common;

/** Interruptible thread. */
public abstract class InterruptibleThread
    implements
        ThreadCleanup,
        Runnable
{
    /**
     * Set once in the constructor; start, join, interrupt and getName all go through it.
     */
    private Thread  _thread; // underlying thread running this Runnable
   
    /** If true, the thread should die at the next opportunity */
    protected volatile boolean _shouldDie = false;             
   
    public InterruptibleThread(String name)
    {
        this(name, -1);
    }
   
    public InterruptibleThread(String name, int priority)
    {
       	// A negative priority, including the one-argument constructor's -1, always gives a plain
       	// java.lang.Thread.
       	if (priority >= 0)
		{
			// The real-time classes are loaded by reflection, so this class loads and runs where
			// javax.realtime is absent. Any failure is printed and falls through to a plain
			// thread.
			try
			{
                String rtPrefix = "javax.realtime.";
				Class realtimeThreadCls = Class.forName(rtPrefix + "RealtimeThread");
				Class priorityParamCls = Class.forName(rtPrefix + "PriorityParameters");
				Class[] priorityParamArgTypes = { int.class };
				Object[] priorityParamArgs = { new Integer(priority) };
				Object priorityParamObj = priorityParamCls.getConstructor(priorityParamArgTypes).newInstance(priorityParamArgs);

				Class schedulingParamCls = Class.forName(rtPrefix + "SchedulingParameters");
				Class releaseParamCls = Class.forName(rtPrefix + "ReleaseParameters");
				Class memoryParamCls = Class.forName(rtPrefix + "MemoryParameters");
				Class memoryAreaCls = Class.forName(rtPrefix + "MemoryArea");
				Class processingGroupCls = Class.forName(rtPrefix + "ProcessingGroupParameters");

				Class[] constructorArgTypes = { schedulingParamCls, releaseParamCls, memoryParamCls, memoryAreaCls, processingGroupCls, Runnable.class };
				// Only scheduling parameters are supplied. The thread name is not passed, so a
				// real-time thread keeps its default name.
				Object[] constructorArgs = { priorityParamObj, null, null, null, null, this };
				_thread = (Thread)realtimeThreadCls.getConstructor(constructorArgTypes).newInstance(constructorArgs);
				
				// Skips the plain-thread fallback below.
				return;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		_thread = new Thread(this, name);
    }
   
    /**
     * Runs the generic logic for a thread.  Implementation should not be overridden. Calls runImpl().
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run()
    {
        // Interrupts and runtime exceptions end the thread quietly. Errors still propagate, but
        // only after cleanupImpl has run.
        try
        {
            runImpl();
        }
        catch (InterruptedException ex)
        {
            // Ignore.
        }
        catch (RuntimeException ex)
        {
            // Ignore.
        }
        finally
        {
           cleanupImpl();
        }
    }
   
    /** Stops this thread and waits up to the given time for it to finish. */
    public void cleanup(int timeoutMillis)
    {
        // The flag is set before the interrupt so that runImpl, once woken, sees that it must
        // stop.
        die();
        _thread.interrupt();
        try {
        	// A timeout of 0 waits without limit. An interrupt of the calling thread ends the wait
        	// early.
        	_thread.join(timeoutMillis);
        } catch (InterruptedException ex) {}
    }
   
    /** Starts this thread by calling the {@link Thread#start()} method. */ 
    public void start()
    {
        _thread.start();
    }

    /** Returns the name of this thread. */
    public String getName()
    {     
        return _thread.getName();
    }
   
    /** Returns if the _shouldDie flag is set. */
    public boolean shouldDie()
    {
        return _shouldDie;
    }
     
    /** Sets the flag indicating the thread should die. */
    protected void die()
    {
        _shouldDie = true;
    }
   
    /** Implementation specific run logic. */
    protected abstract void runImpl() throws InterruptedException;

    /** Cleans up this Thread run logic that have not been freed up in the runImpl method. */
    protected abstract void cleanupImpl();

}
