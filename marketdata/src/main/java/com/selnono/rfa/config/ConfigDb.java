package com.selnono.rfa.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Database objects that maintain settings for a component. These settings are
 * interpreted based on a scope matching scheme and returned as strings.
 * <p>
 * This class implements the {@link ConfigProvider} interface.
 */
public class ConfigDb implements ConfigProvider
{
    /**
     * Hashtable containing a list of variable names as keys along with the
     * associated value
     */
    private Hashtable<String, ConfigVarRepresentation> _config_ht = new Hashtable<String, ConfigVarRepresentation>();

    /**
     * Constructor. Create an empty ConfigDB. Use {@link #addVariable} to add
     * multiple variables.
     */
    public ConfigDb()
    {

    }

    /**
     * A '/' in the scope becomes '.', so "RV/SessionEnv" and "RV.SessionEnv" look up the same id.
     * A null scope is looked up as an empty id.
     */
    public String variable(String scope, String varName)
    {
        if (scope == null)
        {
            return variable((ObjectId) null, varName);
        }
        return variable(new ObjectId(scope.replace('/','.')), varName);

    }

    /**
     * Same as the two-argument lookup, but returns defaultValue when nothing matches.
     */
    public String variable(String scope, String varName, String defaultValue)
    {
        if (scope == null)
            return variable((ObjectId) null, varName, defaultValue);
        return variable(new ObjectId(scope.replace('/','.')), varName, defaultValue);
    }

    /**
     * scope must not be null. Each matching scope instance adds one name, and duplicates are not
     * removed.
     */
    public String[] childrenNames(String scope)
    {
        LinkedList<String> childrenNames = new LinkedList<String>();

        String scopePrefix = "*" + scope.replace('/','.');

        for (Iterator<ConfigVarRepresentation> it = _config_ht.values().iterator(); it.hasNext();)
        {
            ConfigVarRepresentation varRep = it.next();
            for (ConfigVarRepresentation.ScopeInstance scopeInstance : varRep._scopeInstances)
            {
                if (scopeInstance._scope.startsWith(scopePrefix)
                        && scopeInstance._scope.length() > scopePrefix.length()
                        && (scopeInstance._scope.charAt(scopePrefix.length()) == '.'
                            || scopeInstance._scope.charAt(scopePrefix.length()) == '*'))
                {
                    // The +1 skips the separator after the prefix. For scope "RV.SessionEnv" the
                    // prefix is "*RV.SessionEnv" (14 chars), so a stored "*RV.SessionEnv.B1."
                    // gives startIndex 15 and child "B1".
                    int startIndex = scopePrefix.length() + 1;
                    int endIndex = scopeInstance._scope.indexOf('.', startIndex + 1);
                    if (endIndex == -1)
                        endIndex = scopeInstance._scope.length();

                    int endIndex2 = scopeInstance._scope.indexOf('*', startIndex + 1);
                    if (endIndex2 == -1)
                        endIndex2 = scopeInstance._scope.length();

                    // The child name ends at whichever of '.' or '*' comes first, or at the end of
                    // the scope.
                    endIndex = Math.min(endIndex, endIndex2);

                    String childName = scopeInstance._scope.substring(startIndex, endIndex);
                    childrenNames.add(childName);
                }
            }
        }

        String[] childrenNamesArray = new String[childrenNames.size()];
        Object[] childNamesObjArray = childrenNames.toArray();
        for (int i = 0; i < childrenNamesArray.length; i++)
            childrenNamesArray[i] = (String) childNamesObjArray[i];

        return childrenNamesArray;
    }

    /*
     * Return value variable variable based on an object identifier for the
     * object, variable name.
     */
    private String variable(ObjectId oid, String variableName)
    {
        return getValue(oid, variableName, null);
    }

    /*
     * Return value of a variable based on an object identifier for the object,
     * variable name and a fallback default value.
     */
    private String variable(ObjectId oid, String varName, String defaultValue)
    {
        return getValue(oid, varName, defaultValue);
    }

    /**
     * Overridden version of Object's toString method 
     */
    public String toString()
    {
        String result = new String();
        ConfigVarRepresentation var;

        Enumeration varObjs = _config_ht.elements();

        while (varObjs.hasMoreElements())
        {
            var = (ConfigVarRepresentation) varObjs.nextElement();            
            //mask password values during display
            if(!var.toString().contains("tunnelingHTTPproxyPasswd")) 
            	result = result.concat(var.toString());       
            else 
            	result = result.concat( var.toString().substring(0, var.toString().indexOf(':') + 2)).concat("********"); //value 
            
        }

        return result;
    }

    private String getValue(ObjectId oid, String varName, String defaultValue)
    {
        // Variables are keyed by bare name; the scope decides which stored value applies.
        ConfigVarRepresentation scVar = _config_ht.get(varName);
        if (scVar == null)
        {
            return (defaultValue == null) ? null : defaultValue;
        }
        if (oid == null)
        {
            // A null id is matched as the empty id, which conforms to a lone "*" scope.
            oid = new ObjectId("");
        }
        // Null means no stored scope conforms to the id, so the default is used.
        String value = scVar.getVariable(oid);
        if (value == null)
            return (defaultValue == null) ? null : defaultValue;
        return value;
    }

    /**
     * Adds a variable to the config database. The full name is split at its
     * last '.' or '*' into the scope and the variable name.
     * 
     * <pre>
     * Calling :     addVariable(&quot;RV.SessionEnv.BrokerService&quot;, &quot;broker1&quot;).
     * 
     * Sets the variable &quot;BrokerService&quot; to &quot;broker1&quot; in the scope &quot;RV.SessionEnv.&quot;.
     * </pre>
     * 
     * @param fullName a full variable name such as
     *            RV.SessionEnv.ConnectionType or RV.SessionEnv.B1.
     *            BrokerService
     * @param value the value for the specific variable.
     */
    public void addVariable(String fullName, String value)
    {
        // A null name or value is ignored silently.
        if (fullName == null || value == null)
            return;

        int lastStar, lastDot;

        lastStar = fullName.lastIndexOf('*');
        lastDot = fullName.lastIndexOf('.');

        int splitIndex;
        // The split is after the last '.' or '*', whichever is later. For
        // "RV.SessionEnv.BrokerService" the last '.' is at 13, giving scope "RV.SessionEnv." and
        // name "BrokerService". With no separator the whole string is the name and the scope is
        // "".
        if (lastStar == -1 && lastDot == -1)
            splitIndex = 0;
        else if (lastStar == -1)
            splitIndex = lastDot + 1;
        else if (lastDot == -1)
            splitIndex = lastStar + 1;
        else if (lastDot >= lastStar)
            splitIndex = lastDot + 1;
        else
            splitIndex = lastStar + 1;

        String name = fullName.substring(splitIndex);
        addVariable(fullName.substring(0, splitIndex), name, value);
    }

    /**
     * Adds a variable to the config database.
     * 
     * <pre>
     * Calling :     addVariable(&quot;RV.SessionEnv.&quot;, &quot;BrokerService&quot;, &quot;broker1&quot;).
     * 
     * Sets the variable &quot;BrokerService&quot; to &quot;broker1&quot; in the scope &quot;RV.SessionEnv.&quot;.
     * </pre>
     * 
     * @param namespace the namespace for the variable.
     * @param varName the name of the variable to enter into the config
     *            database.
     * @param value the value for the specific variable.
     */
    public void addVariable(String namespace, String varName, String value)
    {
        varName = varName.trim();
        value = value.trim();

        if (varName == null || value == null)
            return;

        // A null namespace is the global scope and ends up stored as "*".
        if (namespace == null)
            namespace = "";

        StringBuilder temp = new StringBuilder(namespace);

        // prepend wildcard if first char isn't wildcard
        if (temp.length() == 0 || temp.charAt(0) != '*')
            temp.insert(0, '*');

        // append wildcard if last char isn't wildcard or dot
        char lastc = temp.charAt(temp.length() - 1);
        // A trailing bind is required because getConformity only counts a segment that is followed
        // by '.' or '*'. "RV" becomes "*RV*", and "" becomes "*".
        if (lastc != '.' && lastc != '*')
        {
            temp.append('*');
        }

        ConfigVarRepresentation configVar = _config_ht.get(varName);

        if (configVar == null)
        {
            configVar = new ConfigVarRepresentation(varName);
            _config_ht.put(varName, configVar);
        }

        // Adding the same name and scope again replaces the value instead of adding a second
        // entry.
        configVar.addScopeInstance(temp.toString(), value);
    }

}
