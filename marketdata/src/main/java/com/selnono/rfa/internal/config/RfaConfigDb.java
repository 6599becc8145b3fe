package com.selnono.rfa.internal.config;

import com.selnono.rfa.internal.common.ComponentName;

/**
 * Interface for reading specific rfa config variables.
 */
public interface RfaConfigDb
{

  /** value in the given base by path/instance/key
   */
  public int variable( ComponentName name, ComponentPath path, IntegerConfigKey key );

  /** value in the given base by path/instance/key.
   * If value is invalid, use default value from key.
   */
  public int variableDefault( ComponentName name, ComponentPath path,
      IntegerConfigKey key );

  /** value in the given base by path/instance/key.
   * If value is invalid, use default value from key
   * and note this in the logs.
   */
  public int variableDefault2( ComponentName name, ComponentPath path,
      IntegerConfigKey key );

  /** value in the given base by path/instance/key
   */
  public int variableLong( ComponentName name, ComponentPath path, IntegerConfigKey key );

  /** value in the given base by path/instance/key, for the given compression type
   */
  public int variableCompression( ComponentName name, ComponentPath path, IntegerConfigKey key, int compressionType );

  /**
   * Floating-point value by path/instance/key.
   */
  public double variable( ComponentName name, ComponentPath path, FloatConfigKey key );

  /**
   * Boolean value by path/instance/key.
   */
  public boolean variable( ComponentName name, ComponentPath path, BooleanConfigKey key );

  public String variable( ComponentName name, ComponentPath path, StringConfigKey key );
  
  /**
   * No default applies here; an unset variable raises NoSuchFieldException instead.
   */
  public String variable( ComponentName name, ComponentPath path, StringConfigKeyNoDefault scknd )
  throws NoSuchFieldException;

  /** for name, ensure that component/instance fits into component and service
   */
  public ComponentName variablePathCheck( String namespace, ComponentPath path, String componentName );

  /**
   * Names of the children of the given component; the default implementation returns null.
   */
  public String[] childrenNames( ComponentName name, ComponentPath path );
}
