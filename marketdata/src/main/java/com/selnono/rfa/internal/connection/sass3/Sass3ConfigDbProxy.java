/*
 * Answers configuration queries from the sass3j library, where a component is named by a string
 * and a key by the name of a public field of Sass3JniConfigKeys. Each typed getter looks that
 * field up by reflection, casts it to the expected key type and reads the component's value under
 * the connections path from the shared configuration database. Any failure in that chain returns
 * the caller's string default, converted to the getter's type, and records the exception message.
 * The error flag and text describe only the latest call, because every getter clears them first.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.config.FloatConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.sass3j.ConfigDb;

public class Sass3ConfigDbProxy implements ConfigDb
{
	/**
	 * Set when the latest lookup fell back to its default; read through error() and errorText().
	 */
	boolean _error;
	String _errorText;

	public Sass3ConfigDbProxy( )
	{
		clearError( );
	}
	public boolean error (   )
	{
		return _error;
	}
	public String errorText (   )
	{
		return _errorText;
	}
	/**
	 * A key naming a field that exists but is not a StringConfigKey fails the cast and takes the
	 * default path, just as a missing field does.
	 */
	public String stringVal ( String compName, String key, String defaultVal )
	{
		clearError( );
		ComponentName cn = new ComponentName( compName );
		Class confkeyClass = com.selnono.rfa.internal.connection.sass3.Sass3JniConfigKeys.class;
        try
        {
			java.lang.reflect.Field field = confkeyClass.getField( key );
			// For a static field the object passed to get is ignored; a non-static field would
			// throw here and fall back to the default.
			StringConfigKey confKey = (StringConfigKey)field.get( confkeyClass );
        	return ContextImpl.configDb( ).variable( cn, ComponentPath.CONNECTIONS, confKey );
        }
        catch (Exception ex)
       	{
            _error = true;
            //didn't find the key for whatever reason
            _errorText = ex.getMessage( );
            return defaultVal;
        }
    }

	public int intVal (String compName, String key, String defaultVal )
	{
		clearError( );
		ComponentName cn = new ComponentName( compName );
		Class confkeyClass = com.selnono.rfa.internal.connection.sass3.Sass3JniConfigKeys.class;
        try
        {
			java.lang.reflect.Field field = confkeyClass.getField( key );
			IntegerConfigKey confKey = (IntegerConfigKey)field.get( confkeyClass );
			return ContextImpl.configDb( ).variable( cn, ComponentPath.CONNECTIONS, confKey );
       	}
        catch (Exception ex)
       	{
            _error = true;
            //didn't find the key for whatever reason
            _errorText = ex.getMessage( );
            return ByteRoutines.toInteger( defaultVal );
        }
	}

	public boolean boolVal (String compName, String key, String defaultVal )
	{
		clearError( );
		ComponentName cn = new ComponentName( compName );
		Class confkeyClass = com.selnono.rfa.internal.connection.sass3.Sass3JniConfigKeys.class;
        try
        {
			java.lang.reflect.Field field = confkeyClass.getField( key );
			BooleanConfigKey confKey = (BooleanConfigKey)field.get( confkeyClass );
			return ContextImpl.configDb( ).variable( cn, ComponentPath.CONNECTIONS, confKey );
        }
        catch (Exception ex)
       	{
            _error = true;
            //didn't find the key for whatever reason
            _errorText = ex.getMessage( );
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, null
            // included, gives false.
            return Boolean.valueOf( defaultVal ).booleanValue( );
        }
	}
	
	public float floatVal (String compName, String key, String defaultVal )
	{
		clearError( );
		ComponentName cn = new ComponentName( compName );
		Class confkeyClass = com.selnono.rfa.internal.connection.sass3.Sass3JniConfigKeys.class;
        try
        {
			java.lang.reflect.Field field = confkeyClass.getField( key );
			FloatConfigKey confKey = (FloatConfigKey)field.get( confkeyClass );
			return (float)ContextImpl.configDb( ).variable( cn, ComponentPath.CONNECTIONS, confKey );
        }
        catch (Exception ex)
       	{
            _error = true;
            //didn't find the key for whatever reason
            _errorText = ex.getMessage( );
            // A default that is not a valid float makes Float.parseFloat throw
            // NumberFormatException from inside this handler, so it reaches the caller.
            return Float.parseFloat( defaultVal );
        }
	}
	
	/**
	 * Called at the start of every getter so that a failure from an earlier call is not reported
	 * for this one.
	 */
	private void clearError( )
	{
		_error = false;
    	_errorText = "";
	}

}
