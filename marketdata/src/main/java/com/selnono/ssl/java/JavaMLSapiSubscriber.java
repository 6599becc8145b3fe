/*
 * Runs a JavaSapiSubscriber on a dedicated main-loop thread. The constructor creates the loop, the
 * subscriber and a notification pipe with this object as its dispatcher. sinkMount records the
 * options, sets the mount flag and starts the thread. dispatch then mounts, or runs a requested
 * cleanup, or forwards one queued message to the subscriber. postMsg can be called from any
 * thread: it queues under a lock and writes to the pipe to wake the loop. The text passed to the
 * subscriber's cleanup comes either from cleanup or from a failed mount.
 */
package com.selnono.ssl.java;

import com.selnono.mainloop.Dispatcher;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.NotificationPipe;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiSubscriber;
import com.selnono.ssl.SinkMountOptions;
import com.selnono.util.RingQueue;

/**
 *	SSL Java interface to JavaSapiSubscriber
 * 
 */
public class JavaMLSapiSubscriber
		implements SapiSubscriber, Dispatcher
{
	/**
	 * Set to null by dispatchCleanup; the delegating getters need it to be non-null.
	 */
	JavaSapiSubscriber _subscriber;

	MainLoop _mainloop;

	Thread _mainThread;

	SinkMountOptions _options = null;

	RingQueue _queue = new RingQueue();

	/**
	 * Passed to the subscriber's cleanup. Each cleanup call overwrites it, and so does a mount
	 * failure.
	 */
	String _cleanupText = null;

	boolean _dispatchCleanup = false;

	boolean _dispatchMount = false;

	boolean _trace = false;

	NotificationPipe _pipe;

	/**
	 * Counter shared by all instances and used only in thread names.
	 */
	static int Id = 0;

	public JavaMLSapiSubscriber()
	{
		_mainloop = MainLoop.create("Channel");
		_mainloop.setTrace(0);

		_subscriber = new JavaSapiSubscriber(_mainloop);
		_pipe = _mainloop.createNotificationPipe(this);
	}

	public boolean dispatch(long timeout)
	{
		// The mount takes precedence over cleanup, and cleanup takes precedence over messages.
		if (_dispatchMount)
			return (dispatchMount());
		if (_dispatchCleanup)
			return (dispatchCleanup());

		return dispatchMsg(timeout);
	}

	private boolean dispatchMsg(long timeout)
	{
		if (_subscriber._logger.shouldTrace(_subscriber._trace, SSL.TRACE_DISPATCH))
			_subscriber._logger.traceFunction(this.getClass());

		SSLMsg msg;
		synchronized (_queue)
		{
			// Dequeued into a local variable, under the same lock that postMsg uses.
			msg = (SSLMsg) _queue.dequeue();
		}
		if (msg == null)
		{
			// Empty backlog message queue.
			if (_subscriber._logger.shouldTrace(_subscriber._trace, SSL.TRACE_DISPATCH))
				_subscriber._logger.traceData(SSLMessageKey.DISPATCH_NO_MESSAGES.format());

			// A timeout of 0 returns at once. A positive timeout blocks on the loop's monitor
			// until it expires or until a notify. Interrupts are swallowed.
			if (timeout > 0)
			{
				if (_subscriber._logger.shouldTrace(_subscriber._trace, SSL.TRACE_DISPATCH))
					_subscriber._logger.traceData(SSLMessageKey.DISPATCH_WAIT.format((int) timeout));

				try
				{
					synchronized (_mainloop)
					{
						// Wait here till timeout expires.
						_mainloop.wait(timeout);
					}
				}
				catch (InterruptedException ex)
				{
				}
			}
			return false;
		}

		// Forward message to the subscriber.
		if (_subscriber._logger.shouldTrace(_subscriber._trace, SSL.TRACE_DISPATCH))
			_subscriber._logger.traceData(SSLMessageKey.DISPATCH_FOUND_MESSAGE.format());

		try
		{
			// If forwarding fails, the subscriber is cleaned up with the exception text and false
			// is returned. The wrapper's own flags and thread are left as they are.
			_subscriber.postMsg(msg);
		}
		catch (SapiException ex)
		{
			_subscriber.cleanup(ex.getMessage());
			return false;
		}
		return true;
	}

	private boolean dispatchCleanup()
	{
		if (_subscriber != null && _subscriber._logger != null && _subscriber._logger.shouldTrace(_subscriber._trace, SSL.TRACE_DISPATCH))
			_subscriber._logger.traceFunction(this.getClass());

		if (_subscriber != null)
		{
			// Passes the stored text: the text given to cleanup, or the mount exception message.
			_subscriber.cleanup(_cleanupText);
			_subscriber = null;
		}
		_dispatchCleanup = false;
		if (_mainThread != null)
		{
			// Ends the loop thread and drops the reference, so a later cleanup does not stop it
			// again.
			_mainThread.stop();
			_mainThread = null;
		}

		return false;
	}

	private boolean dispatchMount()
	{
		try
		{
			// The mount flag is cleared only after the mount succeeds. A failing mount goes
			// through dispatchCleanup instead.
			_subscriber.sinkMount(_options);
			
			if (_subscriber._logger.shouldTrace(_subscriber._trace, SSL.TRACE_DISPATCH))
				_subscriber._logger.traceFunction(this.getClass());
			
			_dispatchMount = false;
			return true;
		}
		catch (SapiException ex)
		{
			// Saved so that dispatchCleanup hands this reason to the subscriber's cleanup.
			_cleanupText = ex.getMessage();
			dispatchCleanup();
			return false;
		}
	}

	public void setSapiSubscriberClient(SapiClient client)
	{
		_subscriber.setSapiSubscriberClient(client);
	}

	/**
	 *	Starts the main loop thread; the mount itself happens on the next dispatch.
	 * 
	 * @param options
	 * @throws SapiException
	 */
	public void sinkMount(SinkMountOptions options) throws SapiException
	{
		_options = options;
		_dispatchMount = true;
		// Each mount starts a new thread named "SSL Sub MainLoop " followed by the next id.
		_mainThread = new Thread(_mainloop, "SSL Sub MainLoop " + getNextId());
		_mainThread.start();
	}

	public void cleanup(String text)
	{
		// The flag and the text are set before the loop is woken, so the next dispatch sees both.
		_dispatchCleanup = true;
		_cleanupText = text;
		_pipe.cleanup();
		if (_mainloop != null)
		{
			_mainloop.wakeup();
		}
	}

	public boolean isConnected()
	{
		return _subscriber.isConnected();
	}

	public boolean isDictionaryDownloadSupported()
	{
		return _subscriber.isDictionaryDownloadSupported();
	}

	public boolean isCriteriaRequestSupported()
	{
		return _subscriber.isCriteriaRequestSupported();
	}

	public String getHostName()
	{
		return _subscriber.getHostName();
	}

	public SinkMountOptions getSinkMountOptions()
	{
		return _subscriber.getSinkMountOptions();
	}

	public SSLMsg getSSLMsg()
	{
		return _subscriber.getSSLMsg();
	}

	public void postMsg(SSLMsg msg) throws SapiException
	{
		synchronized (_queue)
		{
			_queue.enqueue(msg);
		}
		// Written after the queue lock is released; this wakes the loop to dequeue.
		_pipe.write();
	}

	static synchronized int getNextId()
	{
		// Post-increment under the class lock, so the numbers start at 0 and never repeat within
		// one run.
		return Id++;
	}

	public String name()
	{
		return null;
	}
}
