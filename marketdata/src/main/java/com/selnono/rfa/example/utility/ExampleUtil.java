package com.selnono.rfa.example.utility;

/**
 * Small helpers for the example and test tools.
 */
public class ExampleUtil
{
	/**
	 * Parses a whole number given as text, e.g. a port or a count from the command line.
	 */
	public static long convertStringToNumeric(String value)
	{
		return Long.parseLong(value.trim());
	}

	/**
	 * Sleeps for the given number of milliseconds; an interrupt ends the sleep early.
	 */
	public static void slowDown(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
