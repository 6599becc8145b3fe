package com.selnono.rfa.common;

import com.selnono.rfa.config.ConfigProvider;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.RFAVersionInfoManager;
import com.selnono.rfa.internal.config.CompositeRfaConfigDb;
import com.selnono.rfa.internal.config.PreferencesConfigProvider;
import com.selnono.rfa.internal.config.RfaConfigDb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The Context initializes and uninitializes RFA, keeps the default
 * configuration database and records the registered RFA packages.
 * <p>
 * Initialize the Context with <code>Context.initialize()</code> or
 * <code>Context.initialize(configProvider)</code> before using RFA, and
 * call <code>Context.uninitialize()</code> once for each successful
 * initialize call.
 * 
 * @see ConfigProvider
 */
public class Context 
{
	/**
	 * Allowed names for the package segment right after "com.selnono.rfa.". The static block fills
	 * it once, from the fixed list below plus the optional system property.
	 */
	private static HashSet<String> validPackages = new HashSet<String>(); 
	
	protected static RfaConfigDb _rfaConfigDb;
	
	// The default RFA config database.
	protected static CompositeRfaConfigDb DefaultRfaConfigDb;

	// Flag to indicate whether the Preferences configuration has been added.
	protected static boolean _preferencesInitialized;

	// The number of users who have initialized the RFA
    protected static int _initializedCount; 

	// A record of the package names and versions.
    protected static Map<String, ContextPackage> _packageMap;
	
	
    static 
    {
	    	{
	        String[] packages = 
	        { "internal", 
	          "tests", 
	          "example", 
	          "rdc",
	          "tools",
	          "dacs",
	          "ansipage",
	          "common",
	          "config",
	          "dictionary",
	          "omm",
	          "rdm",
	          "res",
	          "session",
	          "utility",
	          "cache",
	          "legacyexample"
	          };
	        for (int i = 0; i <packages.length;i++)
	        {
	        	validPackages.add(packages[i]);
	        }
	    	}
		
		{
			// Extra names come from this property as a comma-separated list. Entries are not
			// trimmed, so "a, b" adds " b" with a leading space.
			String packageName = System.getProperty("com.selnono.rfa.validPackages");
			if (packageName != null)
			{
				String[] packages = packageName.split(",");
				for (int i = 0; i < packages.length;i++)
				{
					validPackages.add(packages[i]);
				}
			}
		}

    	
        // Runs once when the class loads, so the counter starts at zero and the package map starts
        // empty.
        DefaultRfaConfigDb = new CompositeRfaConfigDb();
        _initializedCount = 0;
        _packageMap = new HashMap<String, ContextPackage>();
    }
	
	/**
	 * <p>
	 * Initializes the Context using the Preferences configuration as the
	 * default configuration.
	 * <p>
	 * The resulting initialized count will be an incremented count.  This can 
	 * tell the user if a context has already been initialized.
	 * 
	 * @see ConfigProvider
	 * @return true if the context was initialized. 
	 */

    public static synchronized boolean initialize()
    {
    	// A false result here returns before any state changes, so the count and the config
    	// database are left as they were.
    	if (!checkPackages())
    		return false;
    	
		// Adds the Preferences providers only on the first such call after load or after the last
		// uninitialize.
		initPreferencesConfig(); 

        // Must run before the increment, because reinitPackages acts only while the count is still
        // zero.
        reinitPackages();

        _initializedCount++;

		// Runs on every successful initialize, not only the first.
		RFAVersionInfoManager.getInstance().createInitialVersionInfo();
		
		return true;
    }

    /**
     * 
     * <p> Initializes the Context with configuration values supplied by the
     * given ConfigProvider, which take precedence over the other configuration
     * sources. Note this ConfigProvider is optional. This method does not add
     * the Preferences configuration.
     * 
     * @param options ConfigProvider containing the default configuration settings 
     * @return true if successfully initialized.
     */
    public static synchronized boolean initialize(ConfigProvider options)
    {
    	if (!checkPackages())
    		return false;
    	
	    	// put the provided config defaults at the head of the Context's config list.
	    if (options!= null)
	    	DefaultRfaConfigDb.addFirst(options);

        reinitPackages();

        _initializedCount++;
        
        RFAVersionInfoManager.getInstance().createInitialVersionInfo();
        
        return true;
    }
    
    private static void reinitPackages()
    {
    	// Packages are reinitialized only on the first initialize call.
    	if (_initializedCount == 0)
		{
			for (ContextPackage cp : _packageMap.values())
			{
				cp.reinitialize();
			}
		}
    }

    private static boolean checkPackages() 
    {
	    try {
    		// Setting this property to any value skips the whole package scan.
    		if (System.getProperty("com.selnono.rfa.allowAllPackages") != null)
    			return true;
    		
	        // Only packages that the class loader already knows about at this moment are seen.
	        final Package[] pkgs = Package.getPackages();
	        final int rfaPrefix = "com.selnono.rfa".length();
	        final int legacyPrefix = "com.dortevan.rfa.valueadd.cache".length();

	        for ( int i = 0; i < pkgs.length; i++ )
	        {
	        	    final Package pkg = pkgs[i];
	
	        	    final String pkgName = pkg.getName();
	        	
	        	    // Example: for "com.selnono.rfa.omm.impl", rfaPrefix is 15, the next dot is at
	        	    // 19, and tail is "omm". The bare "com.selnono.rfa" fails the length test and
	        	    // is skipped.
	        	    if (pkgName.startsWith("com.selnono.rfa") && pkgName.length() > rfaPrefix)
	        	    {
	        	    	int nextPeriod = pkgName.indexOf('.', rfaPrefix + 1);
	        	    	if (nextPeriod == -1)
	        	    		nextPeriod = pkgName.length();
	        			String tail = pkgName.substring(rfaPrefix + 1, nextPeriod);

	        			if (!validPackages.contains(tail))
	
	        			{
	        				System.err.println("ILLEGAL PACKAGE NAME FOUND: " + pkgName );
	        				return false;
	        			}
	        	    }
	        	    // legacyPrefix is 37. The last dot at or before index 38 is at 31, so tail is
	        	    // substring(32, 37), "cache". That name is in the fixed list.
	        	    if (pkgName.startsWith("com.dortevan.rfa.valueadd.cache") && pkgName.length() >= legacyPrefix )
	        	    {
	        	    	int nextPeriod = pkgName.lastIndexOf('.', legacyPrefix + 1);
	        	    	if (nextPeriod == -1)
	        	    		nextPeriod = pkgName.length();
	        			String tail = pkgName.substring(nextPeriod + 1, legacyPrefix);

						if (!validPackages.contains(tail)) {
							System.err.println("ILLEGAL PACKAGE NAME FOUND: "
									+ pkgName);
							return false;
						}
	        	    }
	            }
	        // A visible com.selnono.rfa.toolkit package fails the check even when the loop above
	        // passed.
	        Package tkPackage = Package.getPackage("com.selnono.rfa.toolkit");
	        if (tkPackage==null) return true;
			System.err.println("ILLEGAL PACKAGE NAME FOUND: " + tkPackage.getName());
	        return false;
		
		}
		catch (Exception ex)
		{
			// Any exception during the scan lets initialize go on as if every package were
			// allowed.
			return true;
		}
	}

	/**
     * Dispose of any resources held by RFA.  Since a single
     * context is used within an environment,  the last call to uninitialize
     * will fully clean up all related objects.
     * @return true if context successfully uninitialized.
     */
     
     public static synchronized  boolean uninitialize()
     {
         // The count never drops below zero. Only the call that takes it from 1 to 0 cleans up;
         // every other call returns false.
         if (_initializedCount == 0 || --_initializedCount > 0)
             return false;
     
         // Packages are cleaned up before the config database is cleared.
         for (ContextPackage cp : _packageMap.values())
         {
              cp.cleanup();
         }
     
         // Also resets the Preferences flag, so the next initialize() adds those providers again.
         clearConfigDb();
         
 		return true;

     }

    /**
     * Returns the name of the Context (RFA).
     * @return String Name of the package.
     */
    public static String getName() { return "RFA";}

    /**
     * The default namespace for mounts to RFA.
     * @return String Default Namespace for  RFA mounts.
     */
    public static String getDefaultNamespace() { return "_Default";}

    /**
     * the package version string for a given input package.
     * @param packageName Name of package.
     * @return String Version string for the named package.
     */
    public static String getPackageVersion(String packageName)
    {
        // packageName must be registered. For an unknown name cp is null and version() throws
        // NullPointerException.
        ContextPackage cp = _packageMap.get(packageName);
        return cp.version();
    }

    /**
     * Registered package names.
     * @return String[] Array of package names.
     */
    public static  String[] getPackageNames()
    {
	    	// The order follows HashMap iteration, not registration order.
	    	Object[] packageKeys = _packageMap.keySet().toArray();
	    	String[] packageNameArray = new String[packageKeys.length];
	    	for (int i = 0 ; i < packageKeys.length; i++)
	    	{
	    		packageNameArray[i] = (String)packageKeys[i];
	    	}   	
	        
	    	return packageNameArray;
    }
    
    /**
     * Returns the registered packages and their versions, one
     * "name: version" line per package.
     * @return String of packages and versions
     */
    public static  String string() 
    {
    	StringBuilder sb = new StringBuilder(200);
        String[] keys = getPackageNames();
        
        for (int i = 0; i < keys.length; i++)
        {
             String pkgVersion = getPackageVersion(keys[i]);

             sb.append(keys[i]);
             sb.append(": ");
             sb.append(pkgVersion);
             sb.append('\n');
        }
        
        return sb.toString();

    }
    
    /** 
     * Number of times Context.initialize has been called. 
     * Context.uninitialize will decrement this number.
     */
    public static long getInitializedCount()
    {
    	// The int count is widened to long.
    	return _initializedCount;
    }
    
    /**
     * Return a reference to the versioning information
     */
    public static RFAVersionInfo getRFAVersionInfo ()
    {
    		return RFAVersionInfoManager.getInstance().getProductVersionInfo();
    }

    /**
     * Adds the Preferences config providers to the default config database
     * once.
     */
    private static void initPreferencesConfig()
    {
        if (_preferencesInitialized)
            return;

        DefaultRfaConfigDb.add(new PreferencesConfigProvider(0));
        DefaultRfaConfigDb.add(new PreferencesConfigProvider(1));
        
        _preferencesInitialized = true;
    }

    /**
     * Uses the same class lock as initialize and uninitialize, which already hold it when calling
     * this.
     */
    private static synchronized void clearConfigDb()
    {
        _rfaConfigDb = null;
        DefaultRfaConfigDb.clear();
        _preferencesInitialized = false;
    }
    
    /**
     * Every member is static; the protected constructor only permits subclassing.
     */
    protected Context()
    {
    }
}
