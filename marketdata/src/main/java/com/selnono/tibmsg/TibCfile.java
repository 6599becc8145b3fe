package com.selnono.tibmsg;

/**
 * The root of a parsed configuration file; its children are the file's top-level entries.
 * Files are looked up in the directories of the "cfile_path" setting of its env.
 */
public class TibCfile extends TibCfileToken
{
    TibMsgEnv env;

    public TibCfile()
    {
	this(null);
    }

    public TibCfile(TibMsgEnv env)
    {
	this.env = (env != null) ? env : new TibMsgEnv();
    }

    public TibMsgEnv getCfileEnv()
    {
	return env;
    }

    /**
     * Reads the file, and the files it includes, into this tree. Returns false when the file is
     * not found.
     */
    public boolean ReadCfile(String fileName) throws TibException
    {
	TibCfileParser parser = new TibCfileParser(this, "cfile_path", 0, null);
	return parser.ReadFile(fileName, false);
    }
}
