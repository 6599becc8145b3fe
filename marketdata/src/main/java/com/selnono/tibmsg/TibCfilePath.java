package com.selnono.tibmsg;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Finds configuration files along a directory list.
 */
class TibCfilePath
{
    /**
     * Returns the path of the first readable (with writable set: writable) file of that name in
     * the directories of env's pathVar setting, separated by the platform's path separator, or
     * null. Without the setting the working directory is searched. A name with a directory part is
     * taken as it is. searchType is the parser's, and the lookup is the same for every value.
     */
    static String path_do(String fileName, String pathVar, TibMsgEnv env,
			  int searchType, boolean writable)
    {
	if (fileName == null)
	    return null;
	if (new File(fileName).getParent() != null)
	    return Usable(new File(fileName), writable) ? fileName : null;

	String path = (env != null) ? env.getEnv(pathVar) : null;
	if (path == null)
	    path = ".";
	StringTokenizer dirs = new StringTokenizer(path, File.pathSeparator);
	while (dirs.hasMoreTokens()) {
	    File f = new File(dirs.nextToken(), fileName);
	    if (Usable(f, writable))
		return f.getPath();
	}
	return null;
    }

    private static boolean Usable(File f, boolean writable)
    {
	return f.isFile() && (writable ? f.canWrite() : f.canRead());
    }
}
