package com.selnono.rfa.internal.config;

import com.selnono.rfa.config.ConfigProvider;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Provider implementation for configuration file stored in a java.util.prefs.Preferences file 
 */
public class PreferencesConfigProvider implements ConfigProvider 
{
  // top of config file hierarchy
  public static final String _prefsRoot = "com/selnono/rfa";
  
  // Node scope
  public static final int USER = 0; 
  /**
   * USER reads Preferences.userRoot(), SYSTEM reads Preferences.systemRoot().
   */
  public static final int SYSTEM = 1; 

  protected Preferences _preferences = null;
  /**
   * Static: every new provider replaces it, so loggerInstance() returns the most recently
   * constructed one.
   */
  protected static Logger.LoggerInstance _loggerInstance;
  
  /**
   * Constructor for PreferencesConfigProvider
   */
  public PreferencesConfigProvider( int type )
  {
	  if ( type == USER )
	  {
          _preferences = Preferences.userRoot();
          _loggerInstance = Logger.LoggerInstance.create( LoggerInstances.CONFIG, "configUSER" );
	  }
	  else if ( type == SYSTEM )
	  {
          _preferences = Preferences.systemRoot();
          _loggerInstance = Logger.LoggerInstance.create( LoggerInstances.CONFIG, "configSYSTEM" );
	  }
	  else // invalid type 
	  {
		  // Any type other than USER or SYSTEM is rejected.
		  throw new IllegalArgumentException();
	  }
  }
  

  /**
   * Request the value of a variable from this config provider.  
   * This call will attempt to resolve the and then return the named variable and 
   * variable value for the given config path.  
   * "null" will be returned if the config path cannot be found or 
   * the given variable is not found at the config path.
   * 
   * @param configPath the config path of the namespace and/or service name
   * @param variable the name of the variable
   */
  public String variable(String configPath, String variable)
  {
    return variable(configPath, variable, null);
  }

  /**
   * Request the value of a variable from this config provider.  
   * This call will attempt to resolve the and then return the named variable and 
   * variable value for the given config path.  
   * "null" will be returned if the config path cannot be found or 
   * the given variable is not found at the config path.
   * 
   * @param configPath the config path of the namespace and/or service name
   * @param variable the name of the variable
   * @param defaultValue not used
   */
  public String variable(String configPath, String variable, String defaultValue)
  {   
    
    // First, we must verify that there is a corresponding node for the given config path.
    try   
    {
      // Existence is tested first because Preferences.node creates missing nodes; a
      // BackingStoreException here is ignored and the lookup goes on.
      if (! _preferences.nodeExists(_prefsRoot + "/" + configPath) ) 
        return null;
    }
    catch( BackingStoreException bse )
    {}

    Preferences p = _preferences.node( _prefsRoot + "/" + configPath );
    
    // getValue follows links from this node, and an empty value comes back as null.
    return getValue(p, variable);
  }

  /**
   * Resolves a cpp config path into a valid Java ComponentName.  This may 
   * involve a soft link or a hard link.
   * 
   * @param configPath the config path of the namespace and/or service name
   * @return the resolved ComponentName, null if not found or invalid path
   */
  public ComponentName variablePathCheck(String configPath)
  {   
    // First, we must verify that there is a corresponding node for the given config path.
    try   
    {
      if ( ! _preferences.nodeExists(_prefsRoot + "/" + configPath) ) 
        return null;
    }
    catch( BackingStoreException bse )
    {}

    Preferences p = _preferences.node( _prefsRoot + "/" + configPath );
    
    Preferences pNode = null;
 
    try
    {
      // Without a _Link child, links on ancestor nodes are still resolved by getFinalPrefNode.
      if( !p.nodeExists("_Link") )
        pNode = getFinalPrefNode(p);
      else
      {
        // the link is followed unless softLinkInstanceSharing is set to false
        String softLinkSharingFlag = 
                    _preferences.node(_prefsRoot + "/" + configPath + "/_Link").get( "softLinkInstanceSharing", null );

        // Any flag value other than case-insensitive "false" follows the link; with "false" pNode
        // stays null and configPath is used unresolved.
        if( softLinkSharingFlag == null || !softLinkSharingFlag.equalsIgnoreCase("false") )
          pNode = getFinalPrefNode(p);
      }
    }
    catch( BackingStoreException bse )
    {
      System.err.println("BackingStoreException during method PreferencesConfigDb::variablePathCeck for path: " + configPath);
    }
    
    String finalPath = "";
    
    if( pNode == null )
      finalPath = configPath;
    else
    {
        String absPath = pNode.absolutePath();
        if( absPath == null )
          return null;
        try
        {
          if( !pNode.nodeExists( absPath ) )
            return null;
        }
        catch( BackingStoreException bse )
        {
          System.out.println("BackingStoreException during method PreferencesConfigDb::variablePathCeck for path: " + configPath);

        }
          
        // "/com/selnono/rfa/ns/svc" becomes "/ns/svc"; the leftover leading '/' is dropped by the
        // tokenizer below.
        finalPath = absPath.substring( _prefsRoot.length() + 1, absPath.length() );
    }
        
    String namespacex = null;
    String componentx = "";
    String instancex = "";
    
    StringTokenizer st = new StringTokenizer( finalPath, "/" );
    
    int numTokens = st.countTokens();
    ArrayList list = new ArrayList();
    while (st.hasMoreTokens()) {
      list.add(st.nextToken());
    }

    // First segment is the component, last is the instance, middle ones are dropped: "ns/a/svc"
    // gives "ns::svc", and "svc" alone gives "svc::svc".
    componentx = (String)list.get(0);
    instancex = (String)list.get(numTokens - 1);
    String newName = componentx + "::" + instancex;

    return (new ComponentName(newName));
     
  }
  
  /**
   * Returns an array of unique identifiers for the children of the given
   * configPath.  Zero-length array means no children or an invalid path.
   * 
   * @param configPath the config path of the namespace and/or service name
   * @return an array of unique identifiers for the children of the given configPath.
   */
  public String[] childrenNames(String configPath)
  {   
    // First, we must verify that there is a corresponding node for the given config path.
    try 
    {
      // Every failure yields an empty array, never null.
      if (! _preferences.nodeExists( _prefsRoot + "/" + configPath) ) 
        return (new String[0]);
    }
    catch( BackingStoreException bse )
    {
      return (new String[0]);      
    }
    
    // The resolved path already starts with _prefsRoot and is relative, so it is checked directly
    // against the root.
    String finalNode = getFinalPath(configPath);
    
    if ( finalNode == null )
      return (new String[0]);
    
    try
    {
      if( _preferences.nodeExists(finalNode) )
        return ((_preferences.node(finalNode)).childrenNames());
      else
        return (new String[0]);
    }
    catch( BackingStoreException bse )
    {
      return (new String[0]); 
    }

  }
  
  // getFinalPath
  // returns a path, following all softlinks and hardlinks,
  // including the prefs root, or null on an invalid link.
  String getFinalPath( String configPath )
  {
    boolean done = false;
    String pathName = configPath;
    ArrayList tempList = new ArrayList();
    String tempString = "";
    boolean foundSL = false;
    int foundLength = 0;
    String foundkey = "";
    
    while ( done == false )
    {
      String checknode = "";
      boolean check = false;
      
      // Search for a link and get the current logical path if we
      // previously found a SoftLink
      if( foundSL )
      {
        // foundLength is the length of the linked prefix, so the rest of the old path is appended:
        // "ns/svc/x" linked at "ns/svc" to "ns/other" gives "ns/other/x".
        pathName = foundkey + tempString.substring( foundLength, tempString.length());
        foundSL = false;
      }
      
      tempString = pathName;
      
      // tokenize path
      StringTokenizer st = new StringTokenizer( pathName, "/" );
      ArrayList pathList = new ArrayList();
      // iterate through tokenized path, checking each node and subnode for a link
      while (st.hasMoreTokens()) 
      {
        if ( checknode.equals(""))
        {  
          checknode = st.nextToken();
        } 
        else
        {
          checknode = checknode + "/" +  st.nextToken();
        }
        
        pathList.add(checknode);
      }

        
      // iterate through elements of the path until one with a link is found
      foundLength = 0;
      String key = "";     
       
      for ( Iterator it = pathList.iterator(); it.hasNext() && (check == false) ; )
      {
        key = (String)it.next();
        foundLength = key.length();
        key = (_prefsRoot + "/" + key );
        if (checkForLink(key)== true)
          check = true;
      }
      
      // When no prefix links, key is the last prefix with _prefsRoot prepended, so the result
      // includes the root.
      if ( check == true )
      {  
        // check for link loop
        if( tempList.contains(key) )
        {
          return null;
        }
        else
        {
          tempList.add(key);
        }
          
        // get link type and path
        String linkType = getLinkType(key);
        
        if (linkType == null)
        {
          return null;
        }
        else
        {
         if (linkType.equals("SoftLink"))
         {
           // soft link
           String linkPath = getLinkPath(key);
           if (linkPath == null)
             return null;
           else  // path is relative -- get new path
           {
            // Soft link targets are resolved relative to the linking node's path without the root.
            pathName = getNewPath(key.substring(_prefsRoot.length() + 1, key.length()), linkPath);
             if ( pathName == null ) 
               return null;
             else // new path is valid
             {
              foundSL = true;
              foundkey = pathName;
             }
           }
        }
        else
        {
          if (linkType.equals("HardLink"))
          {
            // hard link
            pathName = getLinkPath(key);
            pathName = checkForHLpathErrors(pathName);
            if ( pathName == null ) // invalid
            {
              return null;
            }
            // Hard link paths are absolute; cutting the 17 characters of "/com/selnono/rfa/"
            // leaves "x/y" from "/com/selnono/rfa/x/y".
            pathName = pathName.substring(_prefsRoot.length() + 2, pathName.length());
            // Hard links also set foundSL so the remainder after the linked prefix is reattached.
            foundSL = true;
            foundkey = pathName;
          }  
        }
       }
        
      } 
      else
      {
        // no link found ... we are done
        pathName = key;
        done = true;
      }
    }
    return pathName;
  }

  
  // getFinalPrefNode
  // returns a Preferences node, following all softlinks and hardlinks,
  // and return the first non-invalid node. 
  public static Preferences getFinalPrefNode( Preferences pNode )
  {
      
      boolean done = false;
      Preferences p = null;

      // which root?
      if( pNode.isUserNode() )
        p = Preferences.userRoot();
      else
        p = Preferences.systemRoot();
      
      String pathNameAbs = pNode.absolutePath();
      String pathName = pathNameAbs.substring( _prefsRoot.length() + 2, pathNameAbs.length() );
      ArrayList tempList = new ArrayList();
      String tempString = "";
      boolean foundSL = false;
      int foundLength = 0;
      String foundkey = "";
      
      while ( done == false )
      {
        String checknode = "";
        boolean check = false;
        
        // Search for a link and get the current logical path if we
        // previously found a SoftLink
        if( foundSL )
        {
          pathName = foundkey + tempString.substring( foundLength, tempString.length());
          foundSL = false;
        }
        
        tempString = pathName;
        
        // tokenize path
        StringTokenizer st = new StringTokenizer( pathName, "/" );
        ArrayList pathList = new ArrayList();
        // iterate through tokenized path, checking each node and subnode for a link
        while (st.hasMoreTokens()) 
        {
          if ( checknode.equals(""))
          {  
            checknode = st.nextToken();
          } 
          else
          {
            checknode = checknode + "/" +  st.nextToken();
          }
  
          pathList.add(checknode);
        }
  
          
        // iterate through elements of the path until one with a link is found
        foundLength = 0;
        String key = "";        
        for ( Iterator it = pathList.iterator(); it.hasNext() && (check == false) ; )
        {
          key = (String)it.next();
          foundLength = key.length();
          key = ("/" + _prefsRoot + "/" + key );
          try
          {
            // Existence is tested before node() so resolution never creates nodes.
            if( p.nodeExists(key ) )
            {
              if ( checkForLink( p.node(key) ) == true)
                check = true;
            }
          }
          catch( BackingStoreException bse )
          {
            System.err.println("BackingStoreException");
          }
        }
        
        if ( check == true )
        {  
          // check for link loop
          if( tempList.contains(key) )
          {
            // A link cycle ends resolution with a null path.
            done = true;
            pathName = null;
            continue;
          }
          else
          {
            tempList.add(key);
          }
          
          
          // get link type and path
          Preferences keyNode = p.node(key + "/_Link");
          
          String linkType = getLinkType( keyNode );

          
          if (linkType == null)
          {
            done = true;
            pathName = null;
          }
          else
          {
           if (linkType.equals("SoftLink"))
           {
             // soft link
             String linkPath = getLinkPath(keyNode);
             if (linkPath == null)
             {
               done = true;
               pathName = null;
             }
             else  // path is relative -- get new path
             {
               pathName = getNewPath(key.substring(_prefsRoot.length() + 2, key.length()), linkPath);              
               if ( pathName == null ) 
               {
                 done = true;
               }
               else // new path is valid
               {
                 foundSL = true;
                 foundkey = pathName;
               }
             }
          }
          else
          {
            if (linkType.equals("HardLink"))
            {
              // hard link
              pathName = getLinkPath(keyNode);
              pathName = checkForHLpathErrors(pathName);
              if ( pathName == null ) // invalid
              {
                done = true;
              }
              else
              {
                pathName = pathName.substring(_prefsRoot.length() + 2, pathName.length());
                foundSL = true;
                foundkey = pathName;
              }
            }  
          }
         }
       }
        else
        {
          // no link found ... we are done
          pathName = key;
          done = true;
        }
      }
      
      
      // make sure node exists
      try
      {
        // For a user node whose final path is missing in the user tree, the system tree is tried
        // and resolved again there.
        if (p.isUserNode())
        {
          if( pathName == null )
            return null;
          if ( p.nodeExists( pathName ) )
          {
            // Identity comparison: resolving back to pNode itself yields null, and getValue then
            // reads pNode directly.
            if( p.node(pathName) == pNode )
              return ( null );
            return (p.node(pathName));
          }
          else // check system
          {
            Preferences pRoot = Preferences.systemRoot();
            if ( pRoot.nodeExists( pathName) )
            {
              return ( PreferencesConfigProvider.getFinalPrefNode( pRoot.node(pathName)));
            }
            else
            {
              return ( null );
            }
          }
        }
      }
      catch( BackingStoreException bse )
      {
        System.err.println("BackingStoreException in PreferencesConfigDb.getFinalPrefNode(pNode)");
      }

        // System nodes have no fallback tree.
        if( pathName == null )
          return null;
        try
        {
          if( p.nodeExists( pathName ) )
          {
            return ( p.node(pathName) );
          }
          else
          {
            return ( null );
          }
        }
        catch( BackingStoreException bse )
        {
          System.err.println("BackingStoreException in PreferencesConfigDb.getFinalPrefNode(pNode)");
        }
        
        return (null);

  }

  // local protected methods
  
  boolean checkForLink(String path)
  {
    try
    {
      if (! _preferences.nodeExists(path) ) 
        return false;
      if ( _preferences.node(path).nodeExists("_Link") )
        return true;
      else
        return false;
     }
     catch( BackingStoreException bse )
     {
         System.err.println("BackingStoreException during checkForLink for path: " + path);
       return (false);
     }

  }
  
  
  // returns true if node has a _Link sub-node
  static boolean checkForLink( Preferences node )
  {    
          try
      {
              if ( node.nodeExists("_Link") )
            return true;
        else
            return false;
      }
        catch( BackingStoreException bse )
        {
            System.err.println("BackingStoreException during checkForLink for path: " + node.absolutePath());
            return (false);
        }  
  }
  
  
  /**
   * Only "SoftLink" and "HardLink" are accepted; any other text, empty included, gives null.
   */
  String getLinkType(String path)
  {
    String newPath = path + "/_Link";
    String retval = _preferences.node(newPath).get("type", null);
    if ( retval == null )
      return ( null );
    else if ( retval.length() == 0 )
    {
        return (null);
    }
    else if (retval.equals("SoftLink") || retval.equals("HardLink"))
      return (retval);
    else return (null);
  }

  // returns link type given the /_Link Preferences node
  static String getLinkType( Preferences node )
  {
      String retval = node.get( "type", null );
      if ( retval == null )
      {
        return ( null );
      }
      else if ( retval.length() == 0 )
      {
          return (null);
      }
      else if (retval.equals("SoftLink") || retval.equals("HardLink"))
      {
        return (retval);
      }
      else return (null);
      
  }
  /**
   * An empty path value is treated like a missing one.
   */
  String getLinkPath(String path)
  {
    String newPath = path + "/_Link";
    String retval = _preferences.node(newPath).get("path", null);
    if ( retval == null )
    {
      return (null);
    }
    else if ( retval.length() == 0 )
    {
      return (null);
    }
    return (retval);   
  }
  
  // returns link path given the /_Link node
  static String getLinkPath( Preferences node )
  {
    String retval = node.get( "path", null ); 

    if ( retval == null )
    {
      return (null);
    }
    else if ( retval.length() == 0 )
    {
      return (null);
    }
    return (retval);   
  }
  

  /**
   * Two or more levels: "a/b/c" with "x" gives "a/b/x", with "x::y" gives "x/b/y". One level: "a"
   * with "x::" gives "x", and "x::y" gives null.
   */
  static String getNewPath( String oldPath, String newPath )
  {
    
    String finalPath = "";
    // this will take a path with the refernce delimeter (::) in it and
    // provide a full length path based on the component::directory 
    // and the old path parameter  
    
    // New path cannot contain any occurence of '/' character; null is returned then.
    if (newPath.indexOf("/") != -1)
    {
      return (null);
    }
    
    StringTokenizer st1 = new StringTokenizer( oldPath, "/" );
   
    int numOldTokens = st1.countTokens();
    
    ArrayList pathList = new ArrayList();
    
    while ( st1.hasMoreTokens())
    {
      pathList.add(st1.nextToken());
    }

    // The delimiter string is a set of characters, so tokens split on every ':'.
    StringTokenizer st = new StringTokenizer( newPath, "::" );
    int numRefTokens = st.countTokens();
    
    if ( numOldTokens == 1 )
    {
      // a single-level old path takes the part of the new path before "::"
        if ( ( numRefTokens == 1 ) && (newPath.indexOf("::") != -1) )
      {
        return( newPath.substring(0, newPath.indexOf("::") ));
      }
      else  
      {
        return (null);
      }
    }
    else
    {
      if ( newPath.endsWith("::") )
      {
        return (null);
      }
      if ( newPath.indexOf("::") == -1 )
      {
        pathList.set(numOldTokens - 1, newPath);
      }
      else 
      {
        pathList.set(0, newPath.substring(0, newPath.indexOf("::")));
        pathList.set(numOldTokens - 1, newPath.substring(newPath.indexOf("::") + 2));
      }
    }
    
    for (Iterator it = pathList.iterator(); it.hasNext() ; ) 
    { 
      finalPath = (finalPath +(String)it.next());
      if (it.hasNext() )
      {
        finalPath = (finalPath + "/");
      }
    }
    
    return(finalPath);
        
  }
  
  // returns null if invalid
  static String checkForHLpathErrors( String path )
  {
    // path must lie below the prefs root and not end with '/'
    if ( path != null )
    {
      if ( ! path.startsWith("/" + _prefsRoot ))
        return ( null );
      else if ( path.equals("/" + _prefsRoot) )
        return ( null );
      else if ( path.endsWith("/") )
        return ( null );
    }
    return ( path );   
  }

  

  
  // returns Value of key if node exists in the tree
  // otherwise return null
  static String getValue( Preferences p, String key )
  {
      Preferences prefNode = getFinalPrefNode(p);

      if ( prefNode == null )
      prefNode = p;
      
      String value = prefNode.get(key, null);
      
      // An empty value counts as unset.
      if( value == null || value.equals("") == true )
      {
      	return (null);
      }
      else
      {     
         return (value);   
      }   
      
  }
  
  static Logger.LoggerInstance loggerInstance()
  {
    return _loggerInstance;
  }

}
