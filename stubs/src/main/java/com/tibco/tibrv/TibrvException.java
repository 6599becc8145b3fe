// Stand-in for the RV library, which no registry serves: only the members this project calls.
package com.tibco.tibrv;

public class TibrvException extends Exception
{
	public TibrvException(String message)
	{
		super(message);
	}
}
