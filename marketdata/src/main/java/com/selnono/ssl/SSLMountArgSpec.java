package com.selnono.ssl;

/**
 * Describes one mount option: its name, value type, the platforms that support it, its integer
 * range and its defaults.
 */
public class SSLMountArgSpec
{
	public String name = "";

	/**
	 * Integer.class, Boolean.class or String.class.
	 */
	public Class type = Integer.class;

	public boolean jnisupported = false;

	public boolean javasupported = false;

	public int maximumvalue = Integer.MAX_VALUE;

	public int minimumvalue = Integer.MIN_VALUE;

	public int defaultjniint = 0;

	public int defaultjavaint = 0;

	public boolean defaultbool = false;

	public String defaultstring = "";
}
