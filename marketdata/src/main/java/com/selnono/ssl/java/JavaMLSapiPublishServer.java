/*
 * Runs a JavaSapiPublishServer on its own main-loop thread and passes its session events to an
 * outer SapiPublishServerClient. The constructor creates the loop, the inner server and a
 * notification pipe that has this object as its dispatcher. sourceMount only records the options,
 * sets a flag and starts the thread. On that thread, dispatch first performs the mount, then any
 * requested cleanup, and otherwise one queued message. postMsg may be called from any thread: it
 * queues the message under a lock and writes to the pipe to wake the loop. initialize must run
 * before a mount, so the client exists when requests or failures arrive.
 */
package com.selnono.ssl.java;

import com.selnono.mainloop.Dispatcher;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.NotificationPipe;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiPublishServer;
import com.selnono.ssl.SapiPublishServerClient;
import com.selnono.ssl.SapiPublisher;
import com.selnono.ssl.SourceMountOptions;
import com.selnono.util.RingQueue;

import java.util.LinkedList;
import java.util.List;

/**
 * SSL Java interface to Java Sapi Pub Server
 * 
 */
public class JavaMLSapiPublishServer
		implements SapiPublishServerClient, SapiPublishServer, Dispatcher

{
	/**
	 * Inner server that does the transport work; dispatchCleanup sets it to null, and the methods
	 * that delegate to it need it to be non-null.
	 */
	JavaSapiPublishServer _server;
	
	/**
	 * Outer client; it receives the wrapped session requests and the mount failures.
	 */
	SapiPublishServerClient _client;
	

	/* List used to store references to the wrapping publishers. */
	List<SapiPublisher> _sapiPublishers = new LinkedList<SapiPublisher>();

	MainLoop _mainloop;

	Thread _mainThread;

	SourceMountOptions _options = null;

	/**
	 * Filled by postMsg and drained by the loop thread; every access is synchronized on the queue
	 * itself.
	 */
	RingQueue _queue = new RingQueue();

	boolean _dispatchCleanup = false;

	boolean _dispatchMount = false;

	boolean _trace = false;

	NotificationPipe _pipe;

	/**
	 * Holds the message most recently taken off the queue; each dispatchMsg call overwrites it.
	 */
	SSLMsg _msg = null;

	/**
	 * Counter shared by all instances and used only to name the loop threads.
	 */
	static int Id = 0;


	public JavaMLSapiPublishServer()
	{
		_mainloop = MainLoop.create("Channel");
		_mainloop.setTrace(0);

		_server = new JavaSapiPublishServer(_mainloop);
		// postMsg writes to this pipe so the loop calls dispatch.
		_pipe = _mainloop.createNotificationPipe(this);
	}

	public void initialize(SapiPublishServerClient client) throws SapiException
	{
		// The inner server reports to this wrapper rather than to the outer client, so
		// processSessionRequest can wrap each publisher before forwarding it.
		_server.initialize(this);
		_client = client;
	}

	/**
	 *	Starts the main loop thread; the mount itself happens on the next dispatch.
	 */
	public void sourceMount(SourceMountOptions options) throws SapiException
	{
		// The options are kept until dispatchMount runs on the loop thread, so a mount error
		// reaches the client through processMountFailed and is not thrown here.
		_options = options;

		_dispatchMount = true;
		// Each call starts a new thread; successive calls are named "SSL Pub MainLoop 0", "SSL Pub
		// MainLoop 1", and so on.
		_mainThread = new Thread(_mainloop, "SSL Pub MainLoop " + getNextId());
		_mainThread.start();
	}

	public void cleanup()
	{
		// The flag is set before the loop is woken, so the next dispatch sees it and runs
		// dispatchCleanup on the loop thread.
		_dispatchCleanup = true;
		_pipe.cleanup();
		if (_mainloop != null)
		{
			_mainloop.wakeup();
		}
	}

	void postMsg(SSLMsg msg)
	{
		synchronized (_queue)
		{
			_queue.enqueue(msg);

		}
		// Written after the lock is released; this wakes the loop so that it dequeues the message.
		_pipe.write();
	}

	public boolean isListening()
	{
		return _server.isListening();
	}

	public SourceMountOptions getSourceMountOptions()
	{
		return _server.getSourceMountOptions();
	}

	public List<SapiPublisher> getSapiPublishers()
	{
		// Returns the live list, not a copy.
		return _sapiPublishers;
	}

	//
	// Dispatcher interface
	//

	/**
	 * Dispatchable.dispatch is used to process incoming messages.
	 */
	public boolean dispatch(long timeout)
	{
		// Checked in priority order. A cleanup requested before the first dispatch waits until the
		// mount has been attempted.
		if (_dispatchMount)
			return (dispatchMount());
		if (_dispatchCleanup)
			return (dispatchCleanup());
		return dispatchMsg(timeout);
	}

	private boolean dispatchMount()
	{
		try
		{
			// Cleared before the mount, so a mount that throws is not retried on the next
			// dispatch.
			_dispatchMount = false;
			_server.sourceMount(_options);
			return true;
		}
		catch (SapiException ex)
		{
			// The failure is reported to the outer client before the teardown, and the call
			// returns false.
			_client.processMountFailed(ex.getMessage());
			dispatchCleanup();
			return false;
		}
	}

	private boolean dispatchCleanup()
	{
		// Every reference is null-checked because cleanup can run after the server has been
		// dropped, or before a mount has created the logger.
		if (_server != null && _server._logger != null && _server._logger.shouldTrace(_server._trace, SSL.TRACE_DISPATCH))
			_server._logger.traceFunction(this.getClass());

		if (_server != null)
		{
			_server.cleanup();
			_server = null;
		}
		_dispatchCleanup = false;
		if (_mainThread != null)
		{
			_mainThread.stop();
			_mainThread = null;
		}

		// Returns false: no message was dispatched.
		return false;
	}

	private boolean dispatchMsg(long timeout)
	{
		// The logger is present here because dispatch only reaches this method after dispatchMount
		// has run the inner sourceMount.
		if (_server._logger.shouldTrace(_server._trace, SSL.TRACE_DISPATCH))
			_server._logger.traceFunction(this.getClass());

		synchronized (_queue)
		{
			_msg = (SSLMsg) _queue.dequeue();
		}

		if (_msg == null)
		{
			// Empty backlog message queue.
			if (_server._logger.shouldTrace(_server._trace, SSL.TRACE_DISPATCH))
				_server._logger.traceData(SSLMessageKey.DISPATCH_NO_MESSAGES.format());
			// With a timeout of 0 the method returns at once. With a timeout of 500 it blocks for
			// up to 500 ms on the loop's monitor. Interrupts are ignored.
			if (timeout > 0)
			{
				if (_server._logger.shouldTrace(_server._trace, SSL.TRACE_DISPATCH))
					_server._logger.traceData(SSLMessageKey.DISPATCH_WAIT.format((int) timeout));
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
		else
		{
			if (_server._logger.shouldTrace(_server._trace, SSL.TRACE_DISPATCH))
				_server._logger.traceData(SSLMessageKey.DISPATCH_FOUND_MESSAGE.format());

			// Every queued message must carry its JavaMLSapiPublisher in closure, otherwise this
			// cast throws. That publisher's result becomes the result of dispatch.
			JavaMLSapiPublisher publisher = (JavaMLSapiPublisher) _msg.closure;
			return publisher.dispatchMsg(_msg);

		}
	}

	public void processSessionRequest(SapiPublisher publisher)
	{
		/*
		 * Create wrapping publisher and add it to the list of wrapping
		 * publishers.
		 */
		JavaMLSapiPublisher fw = new JavaMLSapiPublisher(this, (JavaSapiPublisher) publisher);
		// The wrapper is recorded before the client sees it, so getSapiPublishers already includes
		// it during the callback.
		_sapiPublishers.add(fw);
		/* Forward to registered SapiPublishServerClient. */
		_client.processSessionRequest(fw);
	}

	public void processMountFailed(String text)
	{
		_client.processMountFailed(text);
	}

	static synchronized int getNextId()
	{
		// Post-increment, so ids start at 0. The method is synchronized on the class, so
		// concurrent mounts get distinct numbers.
		return Id++;
	}

	public String name()
	{
		return null;
	}
}
