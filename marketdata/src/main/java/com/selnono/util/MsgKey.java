package com.selnono.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message key whose pattern comes from the subclass's ResourceBundle and is filled in with
 * java.text.MessageFormat.
 */
public abstract class MsgKey
{
	protected String _key;

	public String format()
	{
		return this.format((Object[]) null);
	}

	public String format(int param0)
	{
		// Numbers are passed as strings so MessageFormat inserts plain digits. A Number argument
		// would get locale grouping, e.g. 12345 shown as "12,345".
		return this.format(new Object[] { Integer.toString(param0) });
	}

	public String format(long param0)
	{
		return this.format(new Object[] { Long.toString(param0) });
	}

	public String format(Object param0)
	{
		return this.format(new Object[] { param0 });
	}

	public String format(Object param0, int param1)
	{
		// param1 goes in as a string, so like the other overloads it is shown as plain digits.
		return this.format(new Object[] { param0, Integer.toString(param1) });
	}

	public String format(Object param0, Object param1)
	{
		return this.format(new Object[] { param0, param1 });
	}

	public String format(long param0, long param1, Object param2)
	{
		return this.format(new Object[] { Long.toString(param0), Long.toString(param1), param2 });
	}

	public String format(long param0, long param1, long param2, Object param3, Object param4)
	{
		return this.format(new Object[] { Long.toString(param0), Long.toString(param1), Long.toString(param2), param3,
		        param4 });
	}

	public String format(long param0, long param1, Object param2, Object param3, Object param4)
	{
		return this.format(new Object[] { Long.toString(param0), Long.toString(param1), param2, param3, param4 });
	}

	public String format(long param0, long param1, long param2)
	{
		return this.format(new Object[] { Long.toString(param0), Long.toString(param1), Long.toString(param2) });
	}

	public String format(Object param0, Object param1, Object param2)
	{
		return this.format(new Object[] { param0, param1, param2 });
	}

	public String format(Object param0, Object param1, Object param2, Object param3)
	{
		return this.format(new Object[] { param0, param1, param2, param3 });
	}

	public String format(int param0, int param1)
	{
		return this.format(new Object[] { Integer.toString(param0), Integer.toString(param1) });
	}

	public String format(long param0, int param1)
	{
		return this.format(new Object[] { Long.toString(param0), Integer.toString(param1) });
	}

	public String format(long param0, long param1)
	{
		return this.format(new Object[] { Long.toString(param0), Long.toString(param1) });
	}

	// Formats the parameters into the mesage. If the number of parameters is greater that the number of parameters
	// specified
	// in the message string the extra parameters are ignored. If the number of parameters is less than the number
	// specified, the remaining parameter markers will be displayed in the resulting string.
	public String format(Object[] params)
	{
		String msg = this.getMessage();

		// A new MessageFormat is built per call, and getString throws MissingResourceException for
		// an unknown key. Single quotes in a pattern quote text, so a literal apostrophe must be
		// doubled.
		return new MessageFormat(msg).format(params);
	}

	public MsgKey(String key)
	{
		// This runs inside the constructor, so a subclass's getBundle is called before the
		// subclass's own fields are assigned and must not depend on them.
		_key = key;

		// Fails early if the key is missing from the bundle or its pattern is invalid
		format("", "");
	}

	public String key()
	{
		return _key;
	}

	public String getMessage()
	{
		return getBundle().getString(_key);
	}

	protected abstract ResourceBundle getBundle();
}
