package com.selnono.sass3j;

/**
 * The configuration lookups that sass3j and its native adapter make. Defaults are passed as
 * strings; error() and errorText() describe the last lookup.
 */
public interface ConfigDb {

	public boolean error();

	public String errorText();

	public String stringVal(String section, String entry, String defaultVal);

	public int intVal(String section, String entry, String defaultVal);

	public boolean boolVal(String section, String entry, String defaultVal);
}
