package com.selnono.rfa.dacs;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is used to interact with an User Permissioning Authorization System.  The object is a manager for
 * AuthorizationAgents.  It is recommended that only one AuthorizationMCSystem object be created to handle all
 * AuthorizationAgent objects.
 * <p>
 * To obtain an AuthorizationMCSystem object an appropriate acquire* method is called. An AuthorizationAgent is
 * created via the createAuthorizationAgent method. When finished using the AuthorizationMCSystem a reference must be
 * removed with the release method.
 */
public class AuthorizationMCSystem {
    // Only the DACS Library exists in jRFA this is here to create an object name to throw an error
    private String _authName = "DACS";
    // is this system started up and running?
    private boolean _authSystemInit = false;
    // the base reference to the DACS Library exists here
    protected AuthorizationDacsLib _authDacsLib = null;
    // collection of AuthorizationAgents
    private Vector _authAgents = new Vector();
    // the Properties set by the application if found
    private Properties _Properties;
    // the event mailbox used to send messages to the agents
    protected AuthorizationMailBox _authMailBox;
    // used to lock access to the system data areas
    protected Boolean _GlobalLock = Boolean.FALSE;
    // used to return the build level of this library, compared with the DACS Library
    private static final String Version = "BUILD-00008";
    // used to return the version of the supported DACS Library
    private static final String jDACSVersion = "6.3";

    /**
     * This method is used to get the value of the requested Property of the AuthorizationMCSystem. If the
     * Property is not set the return from this will be null.
     * @param propertyName the AuthorizationMCSystem Property name
     * @throws AuthorizationException if the Property name is null or empty
     */
    public String getProperty(String propertyName) throws AuthorizationException {
        // Lock context to this thread
        synchronized (_GlobalLock) {
            // _Properties is set in the constructor and replaced on each first acquire, so before
            // acquire this looks in an empty set and returns null.
            String value = null;
            // is this a valid Property name?
            if (propertyName == null || propertyName.length() <= 0)
                throw new AuthorizationException("Invalid Property name supplied");
            // check for name in Properties
            value = _Properties.getProperty(propertyName);
            // Values normalized by acquire are found first; other names fall back to the config
            // passed to acquire, which backs the set as its defaults.
            return (value);
        }
    }

    /**
     * Creates a new, not yet acquired, AuthorizationMCSystem.
     */
    public AuthorizationMCSystem() {
        _authName = "DACS";
        _authSystemInit = false;
        _authDacsLib = null;
        _authAgents = new Vector();
        // The first successful acquire replaces this set, so values put here before then are
        // dropped.
        _Properties  = new Properties();
        _authMailBox = new AuthorizationMailBox();
    }

    /**
     * This method is used to obtain an AuthorizationMCSystem to use with AuthorizationAgent objects. This call
     * must be made before a call can be made to createAuthorizationAgent.  The returned object handle must be serviced
     * by the release method.
     * @param systemName the authorization system name, must be "DACS"
     * @param config Properties object containing AuthorizationMCSystem configuration
     * properties
     */
    public AuthorizationMCSystem acquire(String systemName,
                                      Properties config) throws AuthorizationException
    {
        // general worker for the acquire* methods
        AuthorizationMCSystem _This = acquireBase(systemName, config);
        // Once the system is initialized, a later acquire returns this object at once, and the new
        // config is ignored.
        return (_This);
    }

    /**
     * This method is used to obtain an AuthorizationMCSystem to use with AuthorizationAgent objects. This call
     * must be made before a call can be made to createAuthorizationAgent.  The returned object handle must be serviced
     * by the release method.
     * @param config Properties object containing AuthorizationMCSystem configuration
     * properties
     */
    public AuthorizationMCSystem acquire(Properties config) throws AuthorizationException
    {
        // general worker for the acquire* methods 
        AuthorizationMCSystem _This = acquireBase("DACS", config);
        // Same as acquire("DACS", config).
        return (_This);
    }

    /**
     * General method to enforce the setting of the AuthorizationMCSystem by overloading the acquire* methods.
     * @param systemName the authorization system name, must be "DACS"
     * @param config Properties object containing AuthorizationMCSystem configuration properties
     * @throws AuthorizationException on an unknown system name, an invalid dacs.daemon parameter or a failure
     * to start the DACS Library
     */
    private AuthorizationMCSystem acquireBase(String systemName, Properties config) throws AuthorizationException {
        // if already initialized just return
        if (_authSystemInit == true)
            return (this);
        // Lock context to this thread
        synchronized (_GlobalLock) {
            // If the Properties are null then create a new set of Properties
            if (_Properties == null)
                _Properties = new Properties();
            else
                _Properties = new Properties(config);
            // check if the name is DACS
            if (systemName.equals("DACS") == false) {
                // The config has already been stored by this point, even though an unknown name is
                // rejected.
                String errMsg = "Unknown authorization system (" + systemName + ")";
                throw new AuthorizationException(errMsg);
            }
            // Ensure the basic Properties are set correctly
            String value = _Properties.getProperty("dacs.daemon");
            // dacs.daemon must be present and contain a colon. Without it the system stays
            // uninitialized, so a later acquire runs every check again.
            if (value == null || value.length() == 0 || value.indexOf(':') == -1) {
                // indicates setup of the DACS Library failed
                _authDacsLib = null;
                _authSystemInit = false;
                throw new AuthorizationException("Cannot start the DACS Library thread due to" +
                                                 " - Invalid dacs.daemon parameter");
            }
            // Enforce the restriction on the retry rate
            value = _Properties.getProperty("dacs.retry-rate");
            // A missing or empty retry rate becomes "30".
            if (value == null || value.length() == 0) {
                _Properties.remove("dacs.retry-rate");
                _Properties.setProperty("dacs.retry-rate", "30");
            } else {
                try {
                    // the value set default if not high enough
                    int defaultValue = 5;
                    // A value below 5 is raised to 5 (for example "2" becomes "5", while "10" is
                    // kept). A value that does not parse becomes "30".
                    int _val = Integer.parseInt(value);
                    if (_val < 5) {
                        _Properties.remove("dacs.retry-rate");
                        _Properties.setProperty("dacs.retry-rate", String.valueOf(defaultValue));
                    }
                } catch (NumberFormatException e) {
                    _Properties.remove("dacs.retry-rate");
                    _Properties.setProperty("dacs.retry-rate", "30");
                }
            }
            // Make sure the usage Properties were set up correctly
            value = _Properties.getProperty("dacs.usage-path");
            // A missing or empty usage path becomes "./".
            if (value == null || value.length() == 0) {
                _Properties.remove("dacs.usage-path");
                _Properties.setProperty("dacs.usage-path", "./");
            }
            value = _Properties.getProperty("dacs.usage-size");
            if (value == null || value.length() == 0) {
                _Properties.remove("dacs.usage-size");
                _Properties.setProperty("dacs.usage-size", "600");
            } else {
                try {
                    // the value set default if not high enough
                    int defaultValue = 600;
                    // A usage size below 600 is raised to 600 (for example "100" becomes "600"). A
                    // value that does not parse also becomes "600".
                    int _val = Integer.parseInt(value);
                    if (_val < 600) {
                        _Properties.remove("dacs.usage-size");
                        _Properties.setProperty("dacs.usage-size", String.valueOf(defaultValue));
                    }
                } catch (NumberFormatException e) {
                    _Properties.remove("dacs.usage-size");
                    _Properties.setProperty("dacs.usage-size", "600");
                }
            }
            value = _Properties.getProperty("dacs.forceUserNameLowerCase");
            if (value == null || value.length() == 0) {
                _Properties.remove("dacs.forceUserNameLowerCase");
                _Properties.setProperty("dacs.forceUserNameLowerCase", "false");
            }
            else {
                // Only "true" or "false", in any case, is kept; "TRUE" stays as written. Any other
                // value, such as "yes", becomes "false".
                if ( (value.compareToIgnoreCase("true") != 0) && 
                     (value.compareToIgnoreCase("false") != 0) ) {
                    _Properties.remove("dacs.forceUserNameLowerCase");
                    _Properties.setProperty("dacs.forceUserNameLowerCase", "false");
                }
            }
            // if the DACS Library has not been created yet
            if (_authDacsLib == null) {
                // create a new object
                try {
                    // The library is built only after every property above is normalized, and only
                    // once per object. If construction fails, the system stays uninitialized and
                    // the cause's message is rethrown.
                    _authDacsLib = new AuthorizationDacsLib(this);
                }
                catch (AuthorizationException e) {
                    // indicates setup of the DACS Library failed
                    _authDacsLib = null;
                    _authSystemInit = false;
                    throw new AuthorizationException("Cannot start the DACS Library thread due to" +
                                                     " - " + e.getMessage());
                }
                // and start it up
                Thread authDacsLibThr = new Thread(_authDacsLib);
                // This name differs from the one AuthorizationSystem uses ("jRfaDacsLib"), so the
                // two library threads can be told apart.
                authDacsLibThr.setName("jRfaDacsLibMC");
                // As a daemon thread it does not keep the JVM alive after the application's own
                // threads end.
                authDacsLibThr.setDaemon(true);
                authDacsLibThr.start();
            }
            // This is set last, so it is true only when all checks passed and the library thread
            // was started.
            _authSystemInit = true;
        }
        return (this);
    }

    /**
     * This method is used to obtain an AuthorizationAgent using the AuthorizationMCSystem methods. The
     * returned AuthorizationAgent must be destroyed when no longer needed. If this method is called
     * before acquire has been called null is returned.
     * @param mappingName the mapping name for this agent
     * @param incFwdEnable flag passed on to the created AuthorizationAgent
     */
    public AuthorizationAgent createAuthorizationAgent(String mappingName,
                                                       boolean incFwdEnable) {
        // Returns null until acquire has succeeded. The agent is registered under the lock so that
        // release will destroy it.
        AuthorizationAgent authAgent = null;
        // Lock context to this thread
        synchronized (_GlobalLock) {
            // if the system has not been started up return null
            if (_authSystemInit == false)
                return (null);
            // create a new agent and return it to the caller after adding an entry for it
            authAgent = new AuthorizationAgent(this, mappingName, incFwdEnable);
            // Agents created here stay listed until they are removed through
            // removeAuthorizationAgentRef or destroyed by release.
            _authAgents.add(authAgent);
        }
        return (authAgent);
    }

    /**
     * This utility method is used to allow the specified AuthorizationAgent to remove its reference when destroy is
     * called to stop other members of the system from using that agent again.
     * @param authAgent the AuthorizationAgent to remove
     */
    void removeAuthorizationAgentRef(AuthorizationAgent authAgent) {
        // Lock context to this thread
        synchronized (_GlobalLock) {
            // remove the AuthorizationAgent from the collection
            _authAgents.remove(authAgent);
        }
    }

    /**
     * This method should be called when the AuthorizationMCSystem is being finished with by the calling
     * thread. It calls each active agent's destroy method and then shuts down the DACS Library.
     */
    public void release() {
        // Lock context to this thread
        synchronized (_GlobalLock) {
            // if the system has never started up just return
            if (_authSystemInit == false)
                return;
            // release the contained AuthorizationAgents
            Vector vec = new Vector(_authAgents);
            // The loop walks a copy, because an agent's destroy removes it from _authAgents
            // through removeAuthorizationAgentRef. That re-entry works because the lock is
            // re-entrant for the same thread.
            Enumeration agents = vec.elements();
            while (agents.hasMoreElements()) {
                AuthorizationAgent authAgent = (AuthorizationAgent) agents.nextElement();
                // After destroy, the agent is also removed here in case it did not remove itself.
                authAgent.destroy();
                // remove the object if still referenced
                if (_authAgents.contains(authAgent))
                    _authAgents.remove(authAgent);
            }
            // Only the copy is cleared; _authAgents has already been emptied entry by entry.
            vec.removeAllElements();
            // and stop the DACS Library
            if (_authDacsLib != null) {
                // Agents are destroyed before the library is shut down.
                _authDacsLib.doShutdown();
                _authSystemInit = false;
                // indicate that the _authDacsLib is stopped 
                _authDacsLib = null;
            }
        }
    }
}
