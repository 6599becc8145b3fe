/*
 * Answers typed configuration lookups from two in-memory string tables, which are filled through
 * the set and setSystem overloads. Each typed reader calls a private get that picks a table by the
 * name's namespace. "_Default" reads the config table under path/instance/variable, and "_System"
 * reads the system table under path/variable. Any other namespace, or a missing entry, yields the
 * key's default string. The reader then converts that string to an int, double or boolean, or
 * returns it as is. A stored value is found only if its key matches the form that lookups build.
 */
package com.selnono.rfa.internal.config;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.res.ConfigKeys;

import java.util.Hashtable;

/**
 * Default RfaConfigDb implementation backed by in-memory tables.
 */
public class DefaultRfaConfigDb implements RfaConfigDb
{
  /**
   * Both get overloads look entries up here as path/instance/variable, while set stores whatever
   * key string it receives.
   */
  private final Hashtable<String, String> _configVars = new Hashtable<String, String>();
  /**
   * Read only for the "_System" namespace, keyed path/variable with no instance part.
   */
  private final Hashtable<String, String> _systemVars = new Hashtable<String, String>();

  public int variable( ComponentName name, ComponentPath path, IntegerConfigKey key )
  {
    return ByteRoutines.toInteger( get( name, path, key ).toString() );
  }

  public int variableDefault( ComponentName name, ComponentPath path, IntegerConfigKey key )
  {
    int result = ByteRoutines.toIntegerOrMinusOne( get( name, path, key ).toString() );
    // A parsed -1 is treated as unusable and replaced by the parsed default, so a stored -1 is
    // returned only when the default is also -1.
    if( result == -1 )
      result = Integer.parseInt( key.defaultValue() );
    return result;
  }

  public int variableDefault2( ComponentName name, ComponentPath path,
      IntegerConfigKey key )
  {
    String value = get( name, path, key ).toString();
    int result = -1;

    try
    {
      result = ByteRoutines.toIntegerUnsafe( value );
      // Reached only on a successful parse; a NumberFormatException skips this and falls through
      // to the default below.
      key.setLastValue( result );
    }
    catch( NumberFormatException ne )
    {
      // result is still -1 here because the failed assignment never completed, so the test reduces
      // to logging unless the key is a system key whose last value is -1.
      if( !key.systemConfig() || ( key.systemConfig() && key.lastValue() != result ) )
      {
        // Log arguments are the full variable name as namespace/path/instance/variable, the raw
        // text, the key's min and max, and its default.
        String logmsg[] = { name.namespace() + "/" + path + "/" + name.instance() + "/"
            + key.varName(), value, Integer.toString( key._minValue ), Integer
            .toString( key._maxValue ), key._defaultValue };

        Logger.log( LoggerInstances.CONFIG,
            ConfigKeys.VALUE_OUT_OF_RANGE, logmsg );
      }

      result = ByteRoutines.toInteger( key.defaultValue() );
      // The default is stored as the last value too, so a later check on a system key compares
      // against it.
      key.setLastValue( result );
    }

    return result;
  }

  public int variableLong( ComponentName name, ComponentPath path, IntegerConfigKey key )
  {
    // long values are not read; always 0
    return 0;
  }

  public int variableCompression( ComponentName name, ComponentPath path,
      IntegerConfigKey key, int compressionType )
  {
    // compressionType is not used
    return ByteRoutines.toInteger( get( name, path, key ).toString() );
  }

  public double variable( ComponentName name, ComponentPath path, FloatConfigKey key )
  {
    return AbstractRfaConfigDb.toDouble( get( name, path, key ).toString() );
  }

  public boolean variable( ComponentName name, ComponentPath path, BooleanConfigKey key )
  {
    // Only the exact lowercase "true" gives true; "TRUE", "yes" or "1" all give false.
    return get( name, path, key ).toString().equals( "true" );
  }

  public String variable( ComponentName name, ComponentPath path, StringConfigKey key )
  {
    return get( name, path, key ).toString();
  }

  public String variable( ComponentName name, ComponentPath path,
      StringConfigKeyNoDefault scknd ) throws NoSuchFieldException
  {
    return get( name, path, scknd ).toString();
  }
  
  public ComponentName variablePathCheck( String namespace, ComponentPath path, String componentName )
  {
    String name = componentName;
      // Keeps only the text after the first '/', so "svc/inst" becomes "inst"; a name without '/'
      // is passed through, and namespace and path are ignored.
      if (componentName.indexOf('/') != -1)
      {
        name = componentName.substring(componentName.indexOf('/') + 1);
      }
   
    
    return new ComponentName( name );
  }

  public String[] childrenNames( ComponentName name, ComponentPath path )
  {
    // Returns null, not an empty array.
    return null;
  }

  private String get( ComponentName name, ComponentPath path, StringConfigKeyNoDefault scknd ) 
    throws NoSuchFieldException
  {
    // Unlike the other get, this one ignores the namespace and has no default fallback, so a
    // missing entry throws.
    String key = path.toString() + "/" + name.instance() + "/" + scknd.varName();
    
    String var = _configVars.get( key );
    if ( var == null )
    {
      throw new NoSuchFieldException( scknd.varName() );
    }
    return var;
  }


  private String get( ComponentName name, ComponentPath path, ConfigKey key )
  {
    if( name.namespace().equals( "_Default" ) )
    {
      // For example, path "a/b", instance "x" and variable "v" read the entry "a/b/x/v".
      String occurrenceKey = path.toString() + "/" + name.instance() + "/"
          + key.varName();
      String retval = _configVars.get( occurrenceKey );
      if( retval == null )
        // fall back to default value
        retval = key.defaultValue();

      return retval;
    }
    else
    if( name.namespace().equals( "_System" ) )
    {
      String pathKey = path.toString() + "/" + key.varName();
      String retval = _systemVars.get( pathKey );
      if( retval == null )
        // fall back to default value
        retval = key.defaultValue();

      return retval;
    }

    // Any other namespace never consults either table.
    return key.defaultValue();
  }

  /**
   * Store a value under the given key of the database.
   */
  public void set( String key, String value )
  {
    _configVars.put( key, value );
  }

  /**
   * Store a value under the given key of the database, value is an integer.
   */
  public void set( String key, int i )
  {
    // Numbers and booleans are stored as their String.valueOf text, so the typed readers can parse
    // them back.
    _configVars.put( key, String.valueOf( i ) );
  }

  /**
   * Store a value under the given key of the database, value is a floater.
   */
  public void set( String key, double f )
  {
    _configVars.put( key, String.valueOf( f ) );
  }
  
  /**
   * Store a value under the given key of the database, value is a boolean.
   */
  public void set( String key, boolean b )
  {
    _configVars.put( key, String.valueOf( b ) );
  }
  
  public void setSystem( String key, String value )
  {
    _systemVars.put( key, value );
  }
  
  public void setSystem( String key, int i )
  {
    _systemVars.put( key, String.valueOf( i ) );
  }
  
  public void setSystem( String key, double f )
  {
    _systemVars.put( key, String.valueOf( f ) );
  }

  public void setSystem( String key, boolean b )
  {
    _systemVars.put( key, String.valueOf( b ) );
  }
}
