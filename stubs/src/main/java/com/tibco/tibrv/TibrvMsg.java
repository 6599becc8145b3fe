// Stand-in for the RV library, which no registry serves: only the members this project calls.
package com.tibco.tibrv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message: a send subject and named fields.
 */
public class TibrvMsg
{
	private String _sendSubject;
	private final Map<String, Object> _fields = new LinkedHashMap<String, Object>();

	public TibrvMsg()
	{
	}

	TibrvMsg(TibrvMsg other)
	{
		_sendSubject = other._sendSubject;
		_fields.putAll(other._fields);
	}

	public String getSendSubject()
	{
		return _sendSubject;
	}

	public void setSendSubject(String subject) throws TibrvException
	{
		if (subject == null || subject.length() == 0)
			throw new TibrvException("Invalid send subject");
		_sendSubject = subject;
	}

	public void add(String name, Object data)
	{
		_fields.put(name, data);
	}

	public Object get(String name)
	{
		return _fields.get(name);
	}
}
