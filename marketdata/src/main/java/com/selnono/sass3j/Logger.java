package com.selnono.sass3j;

/**
 * Receives the log messages of sass3j and its native adapter.
 */
public interface Logger {

	public void log(String prefix, int level, String msg);
}
