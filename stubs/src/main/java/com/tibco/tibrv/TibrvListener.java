// Stand-in for the RV library, which no registry serves: only the members this project calls.
package com.tibco.tibrv;

/**
 * Listens on a subject of a transport; matching messages are queued on its queue and handed to its callback when
 * that queue is dispatched.
 */
public class TibrvListener
{
	private final TibrvQueue _queue;
	private final TibrvMsgCallback _callback;
	private final TibrvTransport _transport;
	private final String _subject;
	private volatile boolean _valid = true;

	public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject,
	    Object closure) throws TibrvException
	{
		if (queue == null || callback == null || transport == null || subject == null || subject.length() == 0)
			throw new TibrvException("Invalid listener argument");
		_queue = queue;
		_callback = callback;
		_transport = transport;
		_subject = subject;
		transport.addListener(this);
	}

	public void destroy()
	{
		_valid = false;
		_transport.removeListener(this);
	}

	String getSubject()
	{
		return _subject;
	}

	TibrvQueue getQueue()
	{
		return _queue;
	}

	TibrvTransport getTransport()
	{
		return _transport;
	}

	void deliver(TibrvMsg msg)
	{
		if (_valid)
			_callback.onMsg(this, msg);
	}
}
