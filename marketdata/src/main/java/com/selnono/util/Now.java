package com.selnono.util;

import java.lang.reflect.Method;

/**
 * Class handles calls to nanotime and falls back to milli time if System.nanoTime() is not available
 */
public class Now
{
	static Method NanoMethod = null;
	static boolean IsNano = false;

	/**
	 * nanoTime is looked up by reflection so the class still loads without it; now() then returns
	 * milliseconds instead.
	 */
	static
	{
		Class<System> sclass = System.class;
		try
		{
			IsNano = false;
			NanoMethod = sclass.getMethod("nanoTime", (Class[]) null);
			IsNano = true;
		}
		catch (NoSuchMethodException ex)
		{
		}
	}

	/**
	 * Retrieve the current time in microseconds. If System.nanoTime() is not available this time is derived from
	 * System.currentTimeMillis()
	 */
	public static long microTime()
	{
		// now() is in nanoseconds or milliseconds depending on IsNano. For example, 1,500,000 ns
		// becomes 1500 microseconds, and 3 ms becomes 3000.
		long t = now();
		if (IsNano)
			return t / 1000;
		return t * 1000;
	}

	/**
	 * Retrieve the system nanotime if available, otherwise the system clock approximation converted to nano-seconds,
	 * which is only accurate to the millisecond.
	 */
	public static long nanoTime()
	{
		long t = now();
		if (IsNano)
			return t;
		return t * 1000000;
	}

	public static long now()
	{
		if (NanoMethod != null)
			try
			{
				// nanoTime values have an arbitrary origin, so they are only meaningful as
				// differences, unlike the millisecond fallback.
				return ((Long) NanoMethod.invoke(null, (Object[]) null)).longValue();
			}
			catch (Exception ex)
			{
			}

		return System.currentTimeMillis();
	}

	public static void main(String[] argv)
	{
	}
}
