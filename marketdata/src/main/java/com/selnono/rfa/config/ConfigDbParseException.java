package com.selnono.rfa.config;

/**
 * Raised when a scope pattern stored in a ConfigDb cannot be parsed.
 */
public class ConfigDbParseException extends Exception
{
	private static final long serialVersionUID = 1L;
}
