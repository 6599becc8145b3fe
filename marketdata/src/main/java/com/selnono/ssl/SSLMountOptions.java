package com.selnono.ssl;

/**
 * Base class for Mount Options. There are class hierarchies based on each
 * non-abstract class of endpoint. Each subclass must provide a maximum
 * MountOptions value via maxMountOption() and an array of argument
 * descriptors via the getArgSpec() method, as well as adding type-specific
 * settings and gettings methods.
 * <P>
 * This class processes mount option tuples.
 */
public abstract class SSLMountOptions {
	/**
	 * Indexed directly by mount option number. A null slot means unset, and the getters then fall
	 * back to the spec defaults. Subclasses allocate it with maxMountOption() slots.
	 */
	protected Object[] _args;
	String _logFileName = null;
	/**
	 * Default maximum log file size in bytes, kept until setLogFileName replaces it.
	 */
	int _logFileSize = 200000;
	protected boolean _isJni = false;
	String _userName = null;

	/**
	 * Constructor for objects controlling mount set up, per endpoint type
	 * @param isJni whether the JNI or the Java defaults and support flags apply
	 */
	public SSLMountOptions(boolean isJni) {
		_isJni = isJni;
	}

	/**
	 * Sets the logging environment
	 * @param logFileName path to log file
	 * @param logFileSize maximum size for the log file
	 */
	public void setLogFileName(String logFileName, int logFileSize) {
		_logFileName = logFileName;
		_logFileSize = logFileSize;
	}

	/**
	 * Returns the path to the log file
	 * @return path, as a String
	 */
	public String logFileName() {
		return _logFileName;
	}

	/**
	 * Returns the maximum size of the log file
	 * @return size, in bytes.
	 */
	public int logFileSize() {
		return _logFileSize;
	}

	/**
	 * Sets the user name used for the mount.
	 * @param userName
	 */
	public void setUserName(String userName) {
		_userName = userName;
	}

	/**
	 * protected method for string argument validation.
	 * @param mountOption enumerated/bitmapped option
	 * @param value
	 * @throws SapiException in case of argument/option mismatch.
	 */
	protected void validate(byte mountOption, String value) throws SapiException {
		// Only the option's platform support and declared type are checked; the string content,
		// including null, is not.
		validate(mountOption, String.class);
	}

	/**
	 * protected method for boolean argument validation.
	 * @param mountOption enumerated/bitmapped option
	 * @param value
	 * @throws SapiException in case of argument/option mismatch.
	 */
	protected void validate(byte mountOption, boolean value) throws SapiException {
		validate(mountOption, Boolean.class);
	}

	/**
	 * Public storage method for integer mount options
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @param value The value to set
	 * @throws SapiException in case of argument mismatch
	 */
	public void setInt(byte mountOption, int value) throws SapiException {
		validate(mountOption, value);
		// validate throws before the store, so a rejected value leaves the previous setting in
		// place.
		_args[mountOption] = new Integer(value);
	}

	/**
	 * Public storage method for boolean mount options
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @param value The value to set
	 * @throws SapiException in case of argument mismatch
	 */
	public void setBoolean(byte mountOption, boolean value) throws SapiException {
		validate(mountOption, value);
		_args[mountOption] = value;
	}

	/**
	 * Public storage method for string mount options
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @param value The value to set
	 * @throws SapiException in case of argument mismatch
	 */
	public void setString(byte mountOption, String value) throws SapiException {
		validate(mountOption, value);
		// A null value empties the slot, so isSet then reports false and getString returns the
		// default.
		_args[mountOption] = value;
	}

	/**
	 * Public accessor for a boolean mount option
	 * @param mountOption Enumerated value defining which argument is to be accessed
	 * @return the value set, or the default
	 * @throws SapiException in case of argument mismatch
	 */
	public boolean getBoolean(byte mountOption) throws SapiException {
		// The range is checked before indexing _args, so a bad option number gives a SapiException
		// instead of an array index error.
		if (isOutOfRange(mountOption))
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(mountOption));
		Object arg = _args[mountOption];
		// Reading does not check platform support, so an unsupported option still yields its
		// default here.
		if (arg == null)
			return getArgSpec(mountOption).defaultbool;
		// The setters store only the declared type; this guards against values placed in _args
		// directly.
		if (!(arg instanceof Boolean)) {
			Object[] args = { arg.getClass().toString(), Integer.toString(mountOption),
					"Boolean" };
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(args));
		}
		return ((Boolean) arg).booleanValue();
	}

	/**
	 * Get the name from the spec for this argument
	 * @param mountOption Enumerated value defining which argument is to be accessed
	 * @return the name, empty if none is set.
	 * @throws SapiException in case of argument mismatch
	 */
	public String getName(byte mountOption) throws SapiException {
		// A missing spec gives an empty name rather than an exception.
		if (isOutOfRange(mountOption))
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(mountOption));
		else if (getArgSpec(mountOption) == null)
			return "";
		else
			return getArgSpec(mountOption).name;
	}

	/**
	 * Public accessor for a string mount option
	 * @param mountOption Enumerated value defining which argument is to be accessed
	 * @return the value set, or the default
	 * @throws SapiException in case of argument mismatch
	 */
	public String getString(byte mountOption) throws SapiException {
		if (isOutOfRange(mountOption))
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(mountOption));
		Object arg = _args[mountOption];
		if (arg == null)
			return getArgSpec(mountOption).defaultstring;
		if (!(arg instanceof String)) {
			Object[] args = { arg.getClass().toString(), Integer.toString(mountOption),
					"String" };
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(args));
		}
		return (String) arg;
	}

	/**
	 * Public accessor for an integer mount option
	 * @param mountOption Enumerated value defining which argument is to be accessed
	 * @return the value set, or the default
	 * @throws SapiException in case of argument mismatch
	 */
	public int getInt(byte mountOption) throws SapiException {
		if (isOutOfRange(mountOption))
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(mountOption));
		Object arg = _args[mountOption];
		// Unset integers default per platform, and the JNI and Java defaults can differ for the
		// same option.
		if (arg == null)
			return (_isJni) ? getArgSpec(mountOption).defaultjniint
					: getArgSpec(mountOption).defaultjavaint;
		if (!(arg instanceof Integer)) {
			Object[] args = { arg.getClass().toString(), Integer.toString(mountOption),
					"Integer" };
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(args));
		}
		return ((Integer) arg).intValue();
	}

	/**
	 * Numeric check on length of _args
	 * @param mountOption Enumerated value defining which argument is to be checked
	 * @return Whether the argument is out of range or not.
	 */
	protected boolean isOutOfRange(byte mountOption) {
		// A byte is signed, so option numbers above 127 arrive negative and are rejected. Valid
		// options run from 0 to maxMountOption() - 1.
		return ((mountOption >= maxMountOption()) || (mountOption < 0));
	}

	/**
	 * Checks to see if the given argument type is supported on the current
	 * endpoint, and whether the requested arg type matches the expected one.
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @param type
	 * @throws SapiException in case of unsupported value or argument mismatch
	 */
	protected void validate(byte mountOption, Class type) throws SapiException {
		if (isOutOfRange(mountOption))
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPTION.format(mountOption));
		SSLMountArgSpec argSpec = getArgSpec(mountOption);
		// Support is checked before type, so an unsupported option reports not-supported even when
		// its type is also wrong.
		if (_isJni) {
			if (!argSpec.jnisupported) {
				throw new SapiException(
						SSLMessageKey.MOUNT_OPT_NOT_SUPPORTED.format(argSpec.name));
			}
		} else {
			if (!argSpec.javasupported) {
				throw new SapiException(
						SSLMessageKey.MOUNT_OPT_NOT_SUPPORTED.format(argSpec.name));
			}
		}
		// Compares the wrapper classes by identity, so specs must use Integer.class, Boolean.class
		// or String.class, never primitive class objects.
		if (argSpec.type != type) {
			Object[] args = { type.toString(), Integer.toString(mountOption),
					argSpec.type.toString() };
			throw new SapiException(SSLMessageKey.INVALID_MOUNT_OPT_TYPE.format(args));
		}
	}

	/**
	 * Does type/argument checking similar to the other validate() methods, and
	 * checks for numeric value ranges vs those allowed by a given mount arg.
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @param value
	 * @throws SapiException in case of unsupported value or argument mismatch
	 */
	protected void validate(byte mountOption, int value) throws SapiException {
		validate(mountOption, Integer.class);
		SSLMountArgSpec argSpec = getArgSpec(mountOption);
		// Both bounds are inclusive. A spec spanning Integer.MIN_VALUE to Integer.MAX_VALUE
		// accepts every int.
		if ((value > argSpec.maximumvalue) || (value < argSpec.minimumvalue)) {
			Object[] args = { argSpec.name, Integer.toString(value),
					Integer.toString(argSpec.minimumvalue),
					Integer.toString(argSpec.maximumvalue) };
			throw new SapiException(SSLMessageKey.MOUNT_OPT_OUT_OF_RANGE.format(args));
		}
	}

	/**
	 * Determine if a given argument has been set yet.
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @return whether it has been set or not
	 */
	public boolean isSet(byte mountOption) {
		// Out-of-range options count as unset rather than throwing.
		if (isOutOfRange(mountOption))
			return false;
		return (_args[mountOption] != null);
	}

	/**
	 * Compiles the current argument list into a String, in tuple form.
	 * @return the supported options as "name: value, " tuples, four per line
	 */
	public String toString() {
		StringBuilder toReturn = new StringBuilder(500);
		int j = 0;
		// Starts at 1, skipping option 0. j counts only non-empty tuples, and a newline follows
		// every fourth one. For ten listed options that gives lines of 4, 4 and 2, and each tuple
		// keeps its trailing ", ".
		for (byte i = 1; i < maxMountOption(); i++) {
			String s = toString(i);
			if (!s.equals("")) {
				j++;
				toReturn.append(s);
				if ((j % 4) == 0)
					toReturn.append("\n");
			}
		}
		return toReturn.toString();
	}

	/**
	 * Produces a tuple-value String for a single mount option.
	 * @param mountOption Enumerated value defining which argument is to be set
	 * @return the "name: value, " tuple, or empty if unsupported or unreadable
	 */
	protected String toString(byte mountOption) {
		// Options unsupported on the current platform are left out of the listing entirely.
		if ((_isJni && !getArgSpec(mountOption).jnisupported)
				|| (!_isJni && !getArgSpec(mountOption).javasupported))
			return "";
		Class type = getArgSpec(mountOption).type;
		try {
			if (type == String.class)
				return getName(mountOption) + ": " + getString(mountOption) + ", ";
			else if (type == Integer.class)
				return getName(mountOption) + ": "
						+ Integer.toString(getInt(mountOption)) + ", ";
			else if (type == Boolean.class)
				return getName(mountOption) + ": "
						+ Boolean.toString(getBoolean(mountOption)) + ", ";
			else
				return "";
		} catch (SapiException e) {
			// Any read error yields an empty tuple, so one bad option cannot stop the whole
			// listing.
			return "";
		}
	}

	/**
	 * Abstract method for validating a given mountOption
	 * @return The maximum value of the mount option enumeration for this type of endpoint.
	 */
	protected abstract byte maxMountOption();

	/**
	 * Retrieves the mount arg descriptor for a given mount option
	 * @param mountOption Enumerated mount option presumed to have already been validated.
	 * @return the descriptor for the provided mount option.
	 */
	protected abstract SSLMountArgSpec getArgSpec(byte mountOption);

}
