package com.selnono.rfa.internal.common;

/**
 * A package registered with the Context: its name and version, and the hooks the Context calls
 * when it is initialized again or cleaned up. The hooks do nothing unless overridden.
 */
public class ContextPackage
{
	protected String _name;
	protected String _version;

	public ContextPackage(String name, String version)
	{
		_name = name;
		_version = version;
	}

	public String name()
	{
		return _name;
	}

	/** The version text as registered, e.g. "Version = 7.2, Date = ..., Jar Path = ...". */
	public String version()
	{
		return _version;
	}

	/**
	 * The version number alone: the text after "version =" up to the next comma when the
	 * version text has that form (e.g. "7.2" from "Version = 7.2, Date = ..."), otherwise the
	 * whole version text, trimmed.
	 */
	public String versionNumber()
	{
		if (_version == null)
			return null;
		String v = _version.trim();
		if (v.toLowerCase().startsWith("version"))
		{
			int eq = v.indexOf('=');
			if (eq != -1)
			{
				v = v.substring(eq + 1);
				int comma = v.indexOf(',');
				if (comma != -1)
					v = v.substring(0, comma);
				v = v.trim();
			}
		}
		return v;
	}

	/** Called by the Context on its first initialize after a cleanup. */
	public void reinitialize()
	{
	}

	/** Called by the Context when it is uninitialized for the last time. */
	public void cleanup()
	{
	}
}
