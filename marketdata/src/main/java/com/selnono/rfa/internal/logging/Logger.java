package com.selnono.rfa.internal.logging;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.util.MsgKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <P>Provides objects that represent logging instances and message keys.
 *    Holders of keys can query for the severity of the log message.
 * <P>Log statements use instance/key/parameters to format the message.
 * <P>Provides an abstract class (Logger) that describes the actual
 *    implementation of the logging.  By default, it logs through java.util.logging,
 *    falling back to stdout if that implementation cannot be created.
 **/
public abstract class Logger {

	/**
	 * Each log statement is associated with a particular logger instance.
	 * <P> The name of the LoggerInstance is used as the logger name.
	 *
	 */
	public static class LoggerInstance {
		protected String _loggerName; 
        protected boolean _isDerived;
        
		/** Creates an instance of LoggerInstance with the name provided.
		 * <P> If any log statements also describe a particular instance,
		 * use {@link #create(LoggerInstance, String)} to derive a named instance.
		 * @param loggerName
		 */
		public LoggerInstance(String loggerName) { 
            this._loggerName = loggerName;
            this._isDerived  = false; 
        }
        
        /**
         * Creates an instance of LoggerInstance with a derived name using the supplied 
         * base LoggerInstance and instance.  The derived name has the format base.namespace.instance.
         * instance cannot contain ".".
         */
        public static LoggerInstance create(LoggerInstance base, String instance)
        {
            // Only one level of derivation is allowed, so a derived instance can never be used as
            // a base.
            if (base._isDerived)
                throw new IllegalArgumentException("Cannot derive a new LoggerName from a derived LoggerName");
            // Dots separate the parts of the derived name, so an instance containing one is
            // rejected before it is parsed.
            if (instance.indexOf('.') != -1)
                throw new IllegalArgumentException("Instance cannot contain \".\"");
            ComponentName componentName = new ComponentName(instance);
            // For example, base "com.selnono.rfa.session" gives
            // "com.selnono.rfa.session.<namespace>.<instance>".
            LoggerInstance derived = new LoggerInstance(base.toString() 
                    + "." 
                    + componentName.namespace()
                    + "."
                    + componentName.instance());
            derived._isDerived = true;
            return derived;      
        }
		
		public String toString() {
			return _loggerName;
		}
	}
	
	/** Holds the resource bundle used to format log messages.
	 */
	public static class LoggerContext {
		protected ResourceBundle _resourceBundle;
		public LoggerContext(String resourceBundleBaseName) {
			// Only the root properties file is loaded, with no locale variants or class-based
			// bundles. A missing bundle makes this constructor throw MissingResourceException.
			_resourceBundle = ResourceBundle.getBundle(resourceBundleBaseName, Locale.ROOT, ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		}
		/** Overriding this returned object provides a means for deriving classes
		 * to change implementation type.
		 */
		public ResourceBundle resourceBundle(){ return _resourceBundle; }
	}
	
	/**
	 * SeverityLevel does not override equals or hashCode, so filtering and conversion match by
	 * identity. Use the four shared constants; a new instance with the same text never matches.
	 */
	public static class SeverityLevel {
		protected String _severityLevelText;
		public SeverityLevel(String severityLevelText) { _severityLevelText = severityLevelText; }
		public String toString() { return _severityLevelText; }
	
	}
	public final static SeverityLevel ERROR = new SeverityLevel("error");
	public final static SeverityLevel WARNING = new SeverityLevel("warning");
	public final static SeverityLevel INFO = new SeverityLevel("info");
	public final static SeverityLevel DEBUG = new SeverityLevel("debug");
	
	public abstract static class MessageKey extends MsgKey {
		protected SeverityLevel _severity;
		protected MessageKey(String key, SeverityLevel severity) { super(key); _severity = severity; }
		public String toString() { return _key; }
		// return the SeverityLevel of this key
		public SeverityLevel getSeverityLevel() { return _severity; }
		
		/**
		 * Resolved through loggerContext() on every call, so a subclass decides which bundle is
		 * used.
		 */
		public ResourceBundle getBundle() {
			return loggerContext().resourceBundle();
		}
		public abstract LoggerContext loggerContext();
	}
	
	public static void log(LoggerInstance loggerInstance, MessageKey messageKey) {
		// These overloads walk the stack to find the caller. The overloads taking class and method
		// names skip that cost.
		String[] callerClassMethod = inferCaller();
		log(loggerInstance, callerClassMethod[0], callerClassMethod[1], messageKey);
	}
	public static void log(LoggerInstance loggerInstance, MessageKey messageKey, Object param) {
		String[] callerClassMethod = inferCaller();
		log(loggerInstance, callerClassMethod[0], callerClassMethod[1], messageKey, param);
	}
	public static void log(LoggerInstance loggerInstance, MessageKey messageKey, Object[] params) {
		String[] callerClassMethod = inferCaller();
		log(loggerInstance, callerClassMethod[0], callerClassMethod[1], messageKey, params);
	}
	public static void log(LoggerInstance loggerInstance, String classOfCaller, String methodFromCaller, MessageKey messageKey) {
		// An empty array means the key is formatted with no parameters.
		log(loggerInstance, classOfCaller, methodFromCaller, messageKey, new Object[0]);
	}
	public static void log(LoggerInstance loggerInstance, String classOfCaller, String methodFromCaller, MessageKey messageKey, Object param) {
		log(loggerInstance, classOfCaller, methodFromCaller, messageKey, new Object[]{param});
	}
	
	/** Formats the message of the key with the given parameters and passes it
	 * to the current logger implementation.
	 * @param classOfCaller Typically a name of the class which called the log.
	 * @param methodFromCaller Typically a name of the method which caused the log.
	 */
	public static void log(LoggerInstance loggerInstance, String classOfCaller, String methodFromCaller,
						   MessageKey messageKey, Object[] params) {
		
		// An explicitly set _loggerImpl wins; otherwise the default chosen when the class loaded
		// is used.
		Logger implementation = (_loggerImpl == null)?_defaultLoggerImpl:_loggerImpl;
		String message = messageKey.format(params);
		// The logger name heads the text, and the text ends with a newline.
		message = loggerInstance.toString() + "\n" + message + "\n";
		implementation.logImpl(
				loggerInstance.toString(),
				messageKey.getSeverityLevel(),
				classOfCaller, 
				methodFromCaller, 
				message);
	}
	
	/** The default level map may be used to set filters across all
	 * logging instances until they are removed.
	 * Calling this method will cause a hash probe to be done even
	 * if the level being set is already present.
	 * @param defaultLevel
	 */
	public static void setLevel(SeverityLevel defaultLevel) {
		// The map is created lazily. While it is null nothing is filtered, so the first call
		// switches filtering on and only the levels set afterwards are logged.
		if (_defaultLevelMap == null)
			_defaultLevelMap = new HashMap<SeverityLevel, SeverityLevel>();
		_defaultLevelMap.put(defaultLevel, defaultLevel);
	}
	/** Removes the filtering of a previously filtered SeverityLevel instance.
	 * @param level
	 */
	public static void clearLevel(SeverityLevel level) {
		// Removing every level leaves an empty, non-null map, under which Jdk14Logger logs
		// nothing.
		if (_defaultLevelMap != null)
			_defaultLevelMap.remove(level);
		// the map itself is kept in case other levels are set again
	}
	
	/**
	 * Each key maps to itself; only whether a key is present matters.
	 */
	static HashMap<SeverityLevel, SeverityLevel> _defaultLevelMap; 
	
	/**
	 * Receives the fully formatted text. Any filtering is up to the implementation.
	 */
	protected abstract void logImpl(String loggerName, SeverityLevel severityLevel, String classOfCaller, String methodFromCaller, String message);
	
	/** Returns the class (index 0) and method (index 1) of the caller of Logger. */
	protected static String[] inferCaller() {
		// Both entries stay "" if no Logger frame is found or no other frame follows it.
		String[] classMethod = { "","" };
		StackTraceElement[] lineItems = new Throwable().getStackTrace();
		int i = 0;
		// Exact match, so subclasses and nested classes such as Logger$LoggerInstance count as
		// callers.
		final String localClass = "com.selnono.rfa.internal.logging.Logger";
		// find first occurrence of Logger
		for (; i < lineItems.length; ++i) {
			if (lineItems[i].getClassName().equals(localClass)) break;
		}
		// now find first frame after it that is not Logger, that is the caller
		for (; i < lineItems.length; ++i) {
			StackTraceElement lineItem = lineItems[i];
			String className = lineItem.getClassName();
			if (!className.equals(localClass)) {
				classMethod[0] = className;
				classMethod[1] = lineItem.getMethodName();
				break;
			}
		}
		return classMethod;
	}

	// The default implementation is Jdk14Logger; stdout is used
	// if Jdk14Logger cannot be created
	protected static Logger _loggerImpl = null;
	/**
	 * Set exactly once by the static initializer below, so it is non-null after class
	 * initialization.
	 */
	protected static Logger _defaultLoggerImpl = null;
	static {
		try {
			// Created by reflection so that any Exception during loading or construction falls
			// back to StdoutLogger instead of failing class initialization.
			_defaultLoggerImpl = (Logger) Class.forName("com.selnono.rfa.internal.logging.Jdk14Logger").getConstructor().newInstance();
		}
		catch (Exception e) {
			_defaultLoggerImpl = new StdoutLogger();
			System.out.println("Cannot create JDK 1.4 logger.  Using System.out");
		}
	}

}
