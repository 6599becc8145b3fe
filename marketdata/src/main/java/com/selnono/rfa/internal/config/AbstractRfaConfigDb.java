/*
 * Turns raw configuration strings into typed values. Each typed lookup asks the string variable
 * method for a value, passing a default as the fallback, then parses it, and for integer keys
 * checks the key's range. An integer that is out of range or cannot be parsed is logged to the
 * CONFIG logger with the full component path, min, max and default, then replaced by a default.
 * For system-config keys, the last value seen is kept on the key, so the same bad value is not
 * logged twice in a row. makeAllPaths builds the ordered list of candidate paths that the string
 * lookup searches.
 */
package com.selnono.rfa.internal.config;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.res.ConfigKeys;

import java.util.ArrayList;

abstract class AbstractRfaConfigDb implements RfaConfigDb {

    public AbstractRfaConfigDb() {
    }

    /**
     * Trace: a configured "5000" for a key whose range excludes 5000 fails checkRange. A warning
     * is logged unless this is a system-config key whose last value was already 5000; then
     * lastValue becomes 5000 and the key's default is returned.
     */
    public int variable(ComponentName name, ComponentPath path, IntegerConfigKey key) {
        String svalue = variable(name, path, key.varName(), key.defaultValue());
        int value = ByteRoutines.toInteger(svalue);
        boolean ok = key.checkRange(value);

        if (!ok) {
            // Since systemConfig is already true in the second half, the condition reduces to
            // lastValue()!=value. Non-system keys log on every call.
            if (!key.systemConfig() || (key.systemConfig() && key.lastValue()!=value)) {
                String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();

                String[] tmpArgs = new String[5];
                tmpArgs[0] = instancePart;
                tmpArgs[1] = svalue;
                tmpArgs[2] = Integer.toString(key._minValue);
                tmpArgs[3] = Integer.toString(key._maxValue);
                tmpArgs[4] = key._defaultValue;
    
                Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
            }
            // The bad value, not the default, is stored here, so the next call with the same bad
            // value is recognised and not logged again.
            key.setLastValue(value);
            value = ByteRoutines.toInteger(key.defaultValue());
        }
        else
            key.setLastValue(value);

        return value;
    }

    // a parsed value of -1 falls back to the key's default
    public int variableDefault(ComponentName name, ComponentPath path, IntegerConfigKey key) {
        String svalue = variable(name, path, key.varName(), key.defaultValue());
        int value = ByteRoutines.toIntegerOrMinusOne(svalue);
        int retValue;

        // A -1 skips both the range check and the lastValue update. The default is then parsed
        // with Integer.parseInt, so a non-numeric default throws NumberFormatException here.
        if (value == -1) {
            retValue = Integer.parseInt(key.defaultValue());
        }
        else {
            boolean ok = key.checkRange(value);
            if (!ok) {
                if (!key.systemConfig() || (key.systemConfig() && key.lastValue()!=value)) {
                    String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();
                    String[] tmpArgs = new String[5];
                    tmpArgs[0] = instancePart;
                    tmpArgs[1] = svalue;
                    tmpArgs[2] = Integer.toString(key._minValue);
                    tmpArgs[3] = Integer.toString(key._maxValue);
                    tmpArgs[4] = key._defaultValue;

                    Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
                }
                key.setLastValue(value);
                // Out-of-range handling mirrors variable: log once per changed bad value for
                // system keys, store the bad value, and return the default.
                retValue = ByteRoutines.toInteger(key.defaultValue());
            }
            else {
                key.setLastValue(value);
                retValue = value;
            }
        }

        return retValue;        
    }

    // a non-integer value is logged and replaced by the key's default
    public int variableDefault2(ComponentName name, ComponentPath path, IntegerConfigKey key) {
        // This reader applies no range check: any value that toIntegerUnsafe accepts is returned
        // unchanged.
        String svalue = variable(name, path, key.varName(), key.defaultValue());
        int value = -1;
        int retValue;
        try {
            value = ByteRoutines.toIntegerUnsafe(svalue);
            key.setLastValue(value);
            retValue = value;
        } catch (NumberFormatException e) {
            // value is still -1 here because the parse threw before assigning it. For a system
            // key, this logs unless the stored last value is -1.
            if (!key.systemConfig() || (key.systemConfig() && key.lastValue()!=value)) {
                String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();
                String[] tmpArgs = new String[5];
                tmpArgs[0] = instancePart;
                tmpArgs[1] = svalue;
                tmpArgs[2] = Integer.toString(key._minValue);
                tmpArgs[3] = Integer.toString(key._maxValue);
                tmpArgs[4] = key._defaultValue;

                Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
            }
            value = ByteRoutines.toInteger(key.defaultValue());
            // On this path the default, not the bad text, becomes the last value, unlike on the
            // range-failure paths.
            key.setLastValue(value);
            retValue = value;
        }
        return retValue;        
    }

    
    public int variableLong(ComponentName name, ComponentPath path, IntegerConfigKey key) {
        String tmpSValue = variable(name, path, key.varName(), key.defaultValue());
        int tmpValue = ByteRoutines.toInteger(tmpSValue);

        // The text is also read as a long, so a number too big for an int is caught before range
        // checking.
        long tmpLValue = ByteRoutines.toLong(tmpSValue);
        if (tmpLValue > Integer.MAX_VALUE) {
            String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();
            String[] tmpArgs = new String[5];
            tmpArgs[0] = instancePart;
            tmpArgs[1] = tmpSValue;
            tmpArgs[2] = Integer.toString(key._minValue);
            tmpArgs[3] = Integer.toString(key._maxValue);
            tmpArgs[4] = key._defaultValue;

            Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
            // Such a value is logged and then returned as toInteger produced it, skipping both the
            // range check and the lastValue update.
            return tmpValue;
        }

        // From here on, the handling matches variable.
        boolean ok = key.checkRange(tmpValue);

        if (!ok) {
            if (!key.systemConfig() || (key.systemConfig() && key.lastValue()!=tmpValue)) {
                String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();			
                String[] tmpArgs = new String[5];
    			tmpArgs[0] = instancePart;
    			tmpArgs[1] = tmpSValue;
    			tmpArgs[2] = Integer.toString(key._minValue);
    			tmpArgs[3] = Integer.toString(key._maxValue);
    			tmpArgs[4] = key._defaultValue;
    
    			Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
            }
            key.setLastValue(tmpValue);
            tmpValue = ByteRoutines.toInteger(key.defaultValue());
        }
        else
            key.setLastValue(tmpValue);

        return tmpValue;
    }

    /**
     * The default depends on compressionType: 300 when it is 2, otherwise 30. The key's own default
     * is not used. Only types 1 and 2 log; any other type falls back silently.
     */
    public int variableCompression(ComponentName name, ComponentPath path, IntegerConfigKey key, int compressionType) {
        int tmpValue;
        String defStr;
        if (compressionType == 1) {
            defStr = "30";
        }
        else if (compressionType == 2) {
            defStr = "300";
        }
        else {
            defStr = "30";
        }

        // defStr takes the place of key.defaultValue(), both as the lookup fallback and as the
        // default reported in the log.
        String tmpSValue = variable(name, path, key.varName(), defStr);
        tmpValue = ByteRoutines.toInteger(tmpSValue);

        boolean ok = key.checkRange(tmpValue);

        if (!ok) {
            if (!key.systemConfig() || (key.systemConfig() && key.lastValue()!=tmpValue)) {
                if (compressionType==1) {
                    String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();			
                    String[] tmpArgs = new String[5];
                    tmpArgs[0] = instancePart;
                    tmpArgs[1] = tmpSValue;
                    tmpArgs[2] = Integer.toString(key._minValue);
                    tmpArgs[3] = Integer.toString(key._maxValue);
                    tmpArgs[4] = defStr;

                    Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
                }
                else if (compressionType==2) {
                    String instancePart = name.namespace() + "/" + path + "/" + name.instance() + "/" + key.varName();			
                    String[] tmpArgs = new String[5];

                    tmpArgs[0] = instancePart;
                    tmpArgs[1] = tmpSValue;
                    tmpArgs[2] = Integer.toString(key._minValue);
                    tmpArgs[3] = Integer.toString(key._maxValue);
                    tmpArgs[4] = defStr;

                    Logger.log(LoggerInstances.CONFIG, ConfigKeys.VALUE_OUT_OF_RANGE, tmpArgs);
                }
            }
            key.setLastValue(tmpValue);
            // Trace: type 2 with a configured "5000" that the key's range excludes logs a warning,
            // stores 5000 as the last value and returns 300.
            tmpValue = ByteRoutines.toInteger(defStr);
        }
        else
            key.setLastValue(tmpValue);

        return tmpValue;
    }
    

    public double variable(ComponentName name, ComponentPath path, FloatConfigKey key) {
        return toDouble(variable(name, path, key.varName(), key.defaultValue()));
    }

    /**
     * Any text other than a case variant of "true" reads as false.
     */
    public boolean variable(ComponentName name, ComponentPath path, BooleanConfigKey key) {
        return toBoolean(variable(name, path, key.varName(), key.defaultValue())); 
    }

    public String variable(ComponentName name, ComponentPath path, StringConfigKey key) {
        return variable(name, path, key.varName(), key.defaultValue());
    }

    /**
     * Throws NoSuchFieldException naming the variable when the lookup, with the key's default as
     * fallback, still yields null.
     */
    public String variable(ComponentName name, ComponentPath path, StringConfigKeyNoDefault key) throws NoSuchFieldException {
        String ret = variable(name, path, key.varName(),key.defaultValue());
        if (ret==null) throw new NoSuchFieldException(key.varName());
        return ret.toString();
    }

    /**
     * Every typed lookup above goes through this string lookup; CompositeRfaConfigDb implements it
     * by searching its providers.
     */
    protected abstract String variable(ComponentName name, ComponentPath path, String varName, String defaultValue);

    /**
     * @return names of the children below the given path
     */
    public abstract String[] childrenNames(ComponentName name, ComponentPath path);

    public abstract ComponentName variablePathCheck(String namespace, ComponentPath path, String instance);

    /**
     * Joins the non-empty parts with "/". For example, ("_Default", SESSIONS, "s1") gives
     * "_Default/Sessions/s1", and (ns, EMPTY, "") gives just ns. EMPTY is compared by identity,
     * not by text.
     */
    protected static String makePath(String namespace, ComponentPath path, String instance)
    {
        String tmp = namespace;
        if (path != ComponentPath.EMPTY)
        {
            tmp = tmp + "/" + path.toString();
        }
        if (!instance.equals(""))
        {
            tmp = tmp + "/" + instance;
        }
        return tmp;
    }

    protected static ArrayList<String> makeAllPaths(String namespace, ComponentPath path, String instance)
    {
        // A null namespace is rejected, while a null path or a null instance is treated as empty.
        if (namespace == null) {
            String errMsg = ConfigKeys.NULL_NAMESPACE.format();
            throw new IllegalArgumentException(errMsg);
        }
        if (path == null) {
            path = ComponentPath.EMPTY;
        }
        if (instance == null) {
            instance = "";
        }
        ArrayList<String> namespaceList = new ArrayList<String>();
        ArrayList<String> instanceList = new ArrayList<String>();
        namespaceList.add(namespace);
        // The given namespace is tried first, then "_Default". When the namespace is already
        // "_Default" or "_System", no fallback namespace is added.
        if (!namespace.equals("_Default") && !namespace.equals("_System")) {
            namespaceList.add("_Default");
        }
        // Instance fallback applies only to paths that hold component instances. Other paths use
        // an empty instance, so makePath adds no instance part.
        if (path.hasComponentInstanceChildren())
        {
            instanceList.add(instance);
            if (!instance.equals("") && !instance.equals("_Default")) {            
                instanceList.add("_Default");
            }
        }
        else
        {
            instanceList.add("");
        }
        // The namespace varies slowest. For namespace "s", SESSIONS and instance "a", the order is
        // s/Sessions/a, s/Sessions/_Default, _Default/Sessions/a, then _Default/Sessions/_Default.
        ArrayList<String> fullList = new ArrayList<String>();
        for (String n : namespaceList)
        {
            for (String instanceName : instanceList)
            {
                fullList.add(makePath(n,path,instanceName));
            }
        }
        return fullList;
    }

    /**
    * Convert string into boolean supporting all case variants of "true"(e.g. "trUe" 
    * counts as true).
    * @return boolean represented by string
    */
	public static boolean toBoolean(String s) {
		if (s == null || s.length() <= 0)
			return false;				
		if(s.compareToIgnoreCase("true") == 0)
			return true;
		else
			return false;				
	}

	/**
	 * @return double represented by string
	 */
	public static double toDouble(String x) {
		// Null or unparsable text gives 0.0 instead of an exception; toFloat below follows the
		// same rule.
		if(x == null)
			return 0.;		
		try {			
			return Double.parseDouble(x);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * @return float represented by string
	 */
	public static float toFloat(String x) {		
		if(x == null){			
			return (float) 0.0;
		}
		try {
			return Float.parseFloat(x);
		} catch (NumberFormatException e) {
			return (float) 0.0;
		}		
	}

}
