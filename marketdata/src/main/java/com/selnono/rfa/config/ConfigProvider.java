package com.selnono.rfa.config;

/**
 * A ConfigProvider supplies configuration values by path and variable name.
 * A path names a component, such as "myNamespace/Sessions/mySession"; the
 * variable name is the setting within it.
 * <p>
 * Give a ConfigProvider to Context.initialize to have its values take
 * precedence over the other configuration sources.
 * 
 * @see ConfigDb
 * @see com.selnono.rfa.common.Context#initialize(ConfigProvider)
 */
public interface ConfigProvider
{
	/**
	 * Returns the value of a variable.
	 * 
	 * @param configPath
	 *          path of the component, its parts separated by '/'.
	 * @param varName
	 *          name of the variable.
	 * @return the value, or null when the variable is not set.
	 */
	public String variable(String configPath, String varName);

	/**
	 * Returns the value of a variable, or the given default when it is not set.
	 * 
	 * @param configPath
	 *          path of the component, its parts separated by '/'.
	 * @param varName
	 *          name of the variable.
	 * @param defaultValue
	 *          value returned when the variable is not set.
	 */
	public String variable(String configPath, String varName, String defaultValue);

	/**
	 * Returns the names of the components directly below the given path.
	 * 
	 * @param configPath
	 *          path of the parent component, its parts separated by '/'.
	 */
	public String[] childrenNames(String configPath);
}
