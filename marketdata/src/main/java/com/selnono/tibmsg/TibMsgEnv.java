package com.selnono.tibmsg;

import java.util.Hashtable;

/**
 * Settings that the configuration file reader looks up, such as the directory list in
 * "cfile_path". A name not set here is looked up in the process environment.
 */
public class TibMsgEnv
{
    private Hashtable<String, String> vars = new Hashtable<String, String>();

    public void setEnv(String name, String value)
    {
	vars.put(name, value);
    }

    String getEnv(String name)
    {
	String value = vars.get(name);
	return (value != null) ? value : System.getenv(name);
    }
}
