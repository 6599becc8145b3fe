package com.selnono.rfa.dacs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to interact with an User Permissioning Authorization System.  The object is a singleton manager for
 * AuthorizationAgents.
 * <p>
 * To obtain an AuthorizationSystem object an appropriate acquire* method is called. An AuthorizationAgent is
 * created via the createAuthorizationAgent method. When finished using the AuthorizationSystem a reference must be
 * removed with the release method.
 */
public class AuthorizationSystem {

    /**
     * Only the DACS Library exists in jRFA this is here to create an object name to throw an error
     */

    private String _authName = "Unknown";

    /**
     * the singleton reference to this class used accross all the AuthorizationAgents
     */

    private static AuthorizationSystem _authSystem = null;

    /**
     * the count of the aquire/release uses of the AuthorizationSystem
     */

    private static int _authSystemCnt = 0;

    /**
     * the singleton reference to the DACS Library used accross all the AuthorizationAgents
     */

    private static AuthorizationDacsLib _authDacsLib = null;

    /**
     * collection of AuthorizationAgent references
     */

    private static Vector _authAgents = new Vector();

    /**
     * collection of AuthorizationSystem Properties
     */

    private static Hashtable _Properties = new Hashtable();

    /**
     * the event mailbox used to send messages to the AuthorizationAgent
     */

    static AuthorizationMailBox _authMailBox = new AuthorizationMailBox();

    /**
     * used to lock access to the system data areas
     */

    static Boolean _GlobalLock = Boolean.FALSE;

    /**
     * used to return the build level of this library, compared with the DACS Library
     */

    private static final String Version = "BUILD-00008";

    /**
     * used to return the build level of the supported DACS Library
     */

    private static final String jDACSVersion = "6.3";

    /**
     * This method is used to return the static value of the requested Property of the AuthorizationSystem.
     * If no value was set by setProperty the return from this will be null.
     * @param propertyName the AuthorizationSystem Property string
     * @throws AuthorizationException if the Property name is null or empty
     */

    public static String getProperty(String propertyName)
        throws AuthorizationException {

        // Lock context to this thread

        synchronized (_GlobalLock) {
            // The table is static, so every caller sees the same values set through setProperty. A
            // name that was never set returns null.
            String value = null;

            // is this a valid Property name?

            if (propertyName != null && propertyName.length() > 0) {

                // check for name in Properties

                value = (String) _Properties.get(propertyName);
            } else {
                // A null or empty name is rejected rather than looked up.
                throw new AuthorizationException("Invalid Property name supplied");
            }
            return (value);

        }

    }

    /**
     * This method is used to set a new value of the requested Property of the AuthorizationSystem.
     * A null or empty value removes the Property.
     * @param propertyName the AuthorizationSystem Property string
     * @param propertyValue the new value for this Property
     * @throws AuthorizationException if the Property name is null or empty
     */

    public static boolean setProperty(String propertyName, String propertyValue)
        throws AuthorizationException {

        // Lock context to this thread

        synchronized (_GlobalLock) {

            // is this a valid Property name?

            if (propertyName != null && propertyName.length() > 0) {

                // check if Property value is being removed

                if (propertyValue == null || propertyValue.length() <= 0) {
                    // A null or empty value deletes the entry, and this still returns true.
                    _Properties.remove(propertyName);
                    return (true);
                }

                // replace any existing value with the new one

                if (_Properties.containsKey(propertyName))
                    _Properties.remove(propertyName);
                // A later set of the same name replaces the earlier value.
                _Properties.put(propertyName, propertyValue);
            } else {
                throw new AuthorizationException("Invalid Property name supplied");
            }
            // This always returns true; failures throw instead.
            return (true);

        }

    }

    /**
     * This private constructor gets used by the static method acquire to return an object.
     */

    private AuthorizationSystem() {
        // Reached only through acquireBase, which keeps a single instance in _authSystem.
        _authName = "DACS";
    }

    /**
     * This method is used to obtain an AuthorizationSystem to use with AuthorizationAgent objects. This call
     * must be made before a call can be made to createAuthorizationAgent.  The returned object handle must be serviced
     * by the release method. If this method is called after release has returned control the re-initialisation of this
     * AuthorizationSystem will occur with this call.
     * @param systemName enforces that the system name is set to "DACS"
     * @throws AuthorizationException if "systemName" is an invalid token
     */

    public static AuthorizationSystem acquire(String systemName)
        throws AuthorizationException {

        // general worker for the acquire* methods

        AuthorizationSystem _This = acquireBase(systemName);
        // Each successful acquire raises the shared count, and each one needs a matching release.
        return (_This);

    }

    /**
     * This method is used to obtain an AuthorizationSystem to use with AuthorizationAgent objects. This call
     * must be made before a call can be made to createAuthorizationAgent.  The returned object handle must be serviced
     * by the release method. If this method is called after release has returned control the re-initialisation of this
     * AuthorizationSystem will occur with this call.
     * @throws AuthorizationException upon failure to startup the DACS Library
     */

    public static AuthorizationSystem acquire()
        throws AuthorizationException {

        // general worker for the acquire* methods

        AuthorizationSystem _This = acquireBase("DACS");
        // Same as acquire("DACS").
        return (_This);

    }

    /**
     * General method to enforce the setting of the AuthorizationSystem by overloading the acquire* methods.
     * @param systemName the authorization system name, must be "DACS"
     * @throws AuthorizationException upon failure to startup the DACS Library
     */

    private static AuthorizationSystem acquireBase(String systemName)
        throws AuthorizationException {

        // Lock context to this thread

        synchronized (_GlobalLock) {

            // check if the name is DACS

            if (systemName.equals("DACS") == false) {
                // The name is checked before any state changes, so a rejected name does not count
                // as an acquire.
                String errMsg = "Unknown authorization system (" + systemName + ")";
                throw new AuthorizationException(errMsg);
            }

            // if this is the first acquire

            if (_authSystemCnt == 0) {
                // create a new object

                if (_authSystem == null) {
                    // The instance survives a full release, because release never clears
                    // _authSystem. A later first acquire therefore returns the same object.
                    _authSystem = new AuthorizationSystem();
                }

                // if the DACS Library has not been created yet
                if (_authDacsLib == null) {
                    try {
                        // If the library cannot be built, the singleton is cleared and the count
                        // stays 0, so the next acquire starts over.
                        _authDacsLib = new AuthorizationDacsLib(_authSystem);
                    } catch (AuthorizationException e) {
                        // indicates setup of the DACS Library failed

                        _authDacsLib = null;
                        _authSystem = null;
                        throw new AuthorizationException("Cannot start the DACS Library thread due to" + " - " + e.getMessage());
                    }

                    // and start it up

                    Thread authDacsLibThr = new Thread(_authDacsLib);
                    authDacsLibThr.setName("jRfaDacsLib");
                    // As a daemon thread it does not keep the JVM alive.
                    authDacsLibThr.setDaemon(true);
                    authDacsLibThr.start();
                }

                // check which version of native library we are bound to

                int cmpRes = 0;
                // The version check runs only on a first acquire, while the count is 0.
                String sysDACSVersion = AuthorizationDacsLib._GetVersion();
                // An exact match with Version is accepted. Otherwise the first three characters
                // must equal jDACSVersion: "6.3.1" passes, "6.2.0" gives 2, and a string shorter
                // than three characters gives 1.
                if (sysDACSVersion.equals(Version) == false) {
                    try {
                        String token = sysDACSVersion.substring(0, 3);
                        if (token.equals(jDACSVersion) == false) {
                            cmpRes = 2;
                        }

                    } catch (IndexOutOfBoundsException bndexc) {
                        // version string too short to be compared
                        cmpRes = 1;
                    }
                }
                // Result 1 means the version string was too short to compare.
                if (cmpRes == 1) {
                    // DACS Library native code can NOT be Versioned

                    if (_authDacsLib != null) {
                        _authDacsLib.doShutdown();
                        _authDacsLib = null;
                    }
                    _authSystem = null;
                    String errMsg = "Incompatable AuthorizationSystem and native library (" + Version + "," + sysDACSVersion + ")";
                    throw new AuthorizationException(errMsg);
                }
                // Result 2 means the version prefix differs from jDACSVersion.
                if (cmpRes == 2) {
                    // DACS Java version not compatable

                    if (_authDacsLib != null) {
                        _authDacsLib.doShutdown();
                        _authDacsLib = null;
                    }
                    _authSystem = null;
                    String errMsg = "Incompatable AuthorizationSystem and Dacs Java library (" + jDACSVersion + "," + sysDACSVersion + ")";
                    throw new AuthorizationException(errMsg);
                }
            }

            // record number of acquires

            _authSystemCnt++;

            // The count is raised only after every check passed, so a failed acquire needs no
            // release.
            return (_authSystem);

        }

    }

    /**
     * This method is used to obtain an AuthorizationAgent using the AuthorizationSystem methods. The
     * returned AuthorizationAgent must be destroyed when no longer needed. If this method is called
     * while the AuthorizationSystem is not acquired null is returned.
     * @param mappingName the mapping name for this agent
     * @param incFwdEnable flag passed on to the created AuthorizationAgent
     * @return AuthorizationAgent specific to this app
     */

    public AuthorizationAgent createAuthorizationAgent(String mappingName, boolean incFwdEnable) {

        // Returns null while no acquire is outstanding.
        AuthorizationAgent authAgent = null;

        // Lock context to this thread

        synchronized (_GlobalLock) {
            // if the system has not been started up return null

            if (_authSystemCnt == 0)
                return (null);

            // create a new agent and return it to the caller after adding an entry for it

            authAgent = new AuthorizationAgent(this, mappingName, incFwdEnable);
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
     * This method should be called when the AuthorizationSystem is being finished with by the calling
     * thread. When the last acquired reference is released this method calls each active agent's
     * destroy method and shuts down the DACS Library; otherwise it only decrements the acquire count.
     */

    public void release() {
        // Lock context to this thread

        synchronized (_GlobalLock) {
            // if the system has already been released or never started up return

            if ((_authSystemCnt == 0) || (_authSystem == null))
                return;

            // release the contained AuthorizationAgents on the last release

            if (_authSystemCnt == 1) {
                // The loop walks a copy, because an agent's destroy removes it from _authAgents
                // through removeAuthorizationAgentRef, re-entering the lock on the same thread.
                Vector vec = new Vector(_authAgents);
                Enumeration agents = vec.elements();
                while (agents.hasMoreElements()) {
                    AuthorizationAgent authAgent = (AuthorizationAgent) agents.nextElement();
                    authAgent.destroy();
                    // remove the object if still referenced

                    if (_authAgents.contains(authAgent))
                        _authAgents.remove(authAgent);
                }
                vec.removeAllElements();
                // and stop the DACS Library

                if (_authDacsLib != null) {
                    // The library is stopped only on the last release, after every agent has been
                    // destroyed.
                    _authDacsLib.doShutdown();
                    // indicate that the _authDacsLib is stopped 
                    _authDacsLib = null;
                }
                // This drops the count to 0, so the next acquire builds the library again and
                // checks the version again.
                _authSystemCnt--;
            } else {
                // Earlier releases only lower the count; agents and the library keep running.
                _authSystemCnt--;
            }

        }

    }

}
