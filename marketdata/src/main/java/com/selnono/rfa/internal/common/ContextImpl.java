/*
 * Keeps a registry of context packages and builds version reports for classes, all under the
 * Context.class monitor. A report takes the version from the argument, the package manifest, or a
 * fallback chosen by class name. The jar path is found through the system class loader's resource
 * URL, and the jar's date and size are read from the file. Also stores the configuration database,
 * falling back to a default one when none is set.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Context;
import com.selnono.rfa.internal.config.RfaConfigDb;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

public class ContextImpl extends Context
{
	// do not allow construction ... Context is a utility class
	private ContextImpl()
	{
		// do nothing
	}

	/**
	 * Registers context info of a ContextPackage.
	 * 
	 * @param ctxPackage - package to register.
	 */
    public static void registerPackage(ContextPackage ctxPackage) 
    {
        // Every method here locks Context.class, so registration, lookups and config changes are
        // serialized; the monitor is reentrant, which lets the one-argument getJarVersion call the
        // two-argument one while it holds the lock.
        synchronized (Context.class)
        {
            // Only register once
			if (_packageMap.get(ctxPackage.name()) == null)
			{
	            // The first package registered under a name wins; later ones with the same name
	            // are ignored and add no version info.
	            _packageMap.put(ctxPackage.name(), ctxPackage);
	            RFAVersionInfoManager.getInstance().addVersionInfo(ctxPackage.name(), ctxPackage.versionNumber());
			}
        }
	}

    public static String getJarVersion(String className)
    {
        synchronized (Context.class)
        {
        	return getJarVersion(className, null);
        }
    }

    public static String getJarVersion(String className, String version)
    {
        synchronized (Context.class)
        {
            // "?" stays in every field when the class can't be loaded, giving "Version = ?, Date =
            // ?, Jar Path = ?, Jar Size = ?".
            String versionStr = "?";
            String jarFilePathStr = "?";
            String jarDateStr = "?";
            String jarSizeStr = "?";

            Class clazz =  null;

            try
            {
                clazz = Class.forName(className);
            }
            catch (ClassNotFoundException ex)
            { }

            if (clazz != null)
            {
            	if (version == null)
            	{
	                // If possible, get version specified in jar file
	                Package pack = clazz.getPackage();
	                if (pack != null)
	                {
	                    // Get Version info of jar file
	                    String implVersionStr = pack.getImplementationVersion();
	                    if (implVersionStr != null)
	                        versionStr = implVersionStr;
	                    else
	                        versionStr = getDefaultJarVersion(className);
	                }
	                else
	                    versionStr = getDefaultJarVersion(className);
            	}
            	else
            		versionStr = version;
                	
                // Find class resource path (could be jar file, directory or other)
                String jarpath = getJarFilePath(clazz);

                if (jarpath != null)
                {
                    File f = new File(jarpath);

                    // Get full path
                    jarFilePathStr = f.getAbsolutePath();
                    if (f.canRead())
                    {
                        // Get last modified date
                        long mdate = f.lastModified();
                        jarDateStr = new Date(mdate).toString();
                        jarSizeStr = "" + f.length();
                    }
                }
                else
                {
                	// Without a jar path, the date is the current time and the size is empty,
                	// which drops the "Jar Size" part from the result.
                	if (contains(className, "Session"))
                		jarFilePathStr = jar_info;
                	else
                		jarFilePathStr = bundle_info;
                    jarDateStr = new Date().toString();
                    jarSizeStr = "";
                }
            }

            // Example: "Version = 1.0, Date = <date>, Jar Path = /opt/x.jar, Jar Size = 2048".
            return "Version = "+versionStr+", Date = "+jarDateStr+", Jar Path = "+jarFilePathStr+
            		((jarSizeStr.length() == 0) ? "" : ", Jar Size = "+jarSizeStr);
        }
    }

    private static String getDefaultJarVersion(String className)
    {
    	// The checks run in this order, and the first name fragment found in the class name
    	// decides the version.
    	if (contains(className, "Session"))
    		return RFA_version;
    	else if (contains(className, "ansipage"))
    		return ANSIPAGE_version;
    	else if (contains(className, "AuthorizationRequest"))
    		return DACS_version;
    	return "Unknown Version";
    }
    
    private static boolean contains(String className, String name)
    {
    	return className.indexOf(name) > -1;
    }
    
    public static boolean hasPackage(String name)
    {
        synchronized (Context.class)
        {
            return _packageMap.get(name) != null;
        }
    }

    static String ANSIPAGE_version = ContextKeys.RFA_VERSION.format();
    public static String DACS_version = ContextKeys.DACS_VERSION.format();
    static String RFA_version = ContextKeys.RFA_VERSION.format();
    static String jar_info = "No jar file available. Executed using class files.";
    static String bundle_info = "Is bundled into rfa.jar";

    private static String getJarFilePath(Class<?> clazz)
    {
        // Get path to class resource
        String classResourceName = clazz.getName().replace('.', '/')+".class";
        // Only the system class loader is asked, so a class loaded by another loader gives null
        // here and is reported through the no-jar branch.
        URL classResourceURL = ClassLoader.getSystemResource(classResourceName);

        if (classResourceURL == null)
            return null;
        
        String classResourceURLAsString = null;
        try
        {
        	// Decoding turns escapes such as %20 into spaces so the path matches the file on disk.
        	classResourceURLAsString = URLDecoder.decode(classResourceURL.toString(), "UTF-8");
        }
        catch( UnsupportedEncodingException e )
        {
        	return null;
        }

        String sFile = "file:";
        String sJar = ".jar";

        // Is resource a file?
        int ix_file = classResourceURLAsString.indexOf(sFile);
        if (ix_file == -1)
            return null;

        // Copy everything after 'file:'
        String jarFilePath = classResourceURLAsString.substring(ix_file + sFile.length());
        if (jarFilePath.length() == 0)
            return null;

        // Is resource in a '.jar' file?
        int ix_jar = jarFilePath.indexOf(sJar);
        if (ix_jar == -1)
            return null;

        // Example: "jar:file:/opt/lib/x.jar!/a/B.class" gives "/opt/lib/x.jar";
        // "file:/dir/a/B.class" has no ".jar" and gives null.
        return jarFilePath.substring(0,ix_jar + sJar.length());
    }

    public static void setConfigDb(RfaConfigDb config)
	{
        synchronized (Context.class)
        {
 			_rfaConfigDb = config;
        }
	}

    public static RfaConfigDb configDb()
    {
        synchronized (Context.class)
    	{
            // Returns DefaultRfaConfigDb until setConfigDb is called with a non-null value.
            return _rfaConfigDb != null ? _rfaConfigDb : DefaultRfaConfigDb;
        }
    }


}
