package com.selnono.util;

import java.io.StringWriter;

/**
 * Picks frames of the current thread's call stack for trace output.
 */
public class StackTrace
{
	/**
	 * Returns the class and method name of the innermost frame that runs in className. When no
	 * frame does (the method may be declared in a superclass), it returns the first frame outside
	 * the class that asked, that is, the method that called the tracing code.
	 */
	public static String[] inferCallerBeforeClass(String className)
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is this method and stack[1] the tracing code that called it.
		int first = 1;
		while (first < stack.length && stack[first].getClassName().equals(stack[1].getClassName()))
		{
			first++;
		}
		for (int i = first; i < stack.length; i++)
		{
			if (stack[i].getClassName().equals(className))
			{
				return new String[] { className, stack[i].getMethodName() };
			}
		}
		if (first < stack.length)
		{
			return new String[] { stack[first].getClassName(), stack[first].getMethodName() };
		}
		return new String[] { className, "" };
	}

	/**
	 * Writes the frame that called className.methodName, e.g. "a.b.C.run(C.java:12)". Nothing is
	 * written when that method is not on the stack.
	 */
	public static void writeCaller(String className, String methodName, StringWriter writer)
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (int i = 1; i < stack.length - 1; i++)
		{
			if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals(methodName))
			{
				writer.write(stack[i + 1].toString());
				return;
			}
		}
	}
}
