package com.selnono.rfa.config;

import com.selnono.rfa.common.Context;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.rsslp.RSSLProvConnectionConfigKeys;
import com.selnono.rfa.internal.session.SessionConfigKeys;

/**
 * 
 * Utilities for modifying the RFA configuration
 */
public class ConfigUtil
{
	/**
	 * Specifies whether to use deprecated request messages.
	 * <p>
	 * The setting is applied to every RSSL_PROV connection of the listed sessions
	 * in a new {@link ConfigDb}, which is then passed to Context.initialize().
	 * 
	 * @param sessionsOfConnections Comma separated list of session names whose RSSL_PROV connections receive this setting.
	 * @param useDeprecatedRequestMsgs true to use deprecated request messages, false otherwise.
	 */
	public static void useDeprecatedRequestMsgs(String sessionsOfConnections, boolean useDeprecatedRequestMsgs)
    {
		// Same as the three-argument form, with a fresh ConfigDb.
		useDeprecatedRequestMsgs((ConfigDb)null, sessionsOfConnections, useDeprecatedRequestMsgs);
    }

	/**
	 * Specifies whether to use deprecated request messages.
	 * <p>
	 * The setting is added to the given {@link ConfigDb} for every RSSL_PROV connection of the listed sessions,
	 * and the ConfigDb is then passed to Context.initialize(). If the connection list of a session
	 * cannot be found, the method returns without initializing the Context.
	 *   
	 * @param configDb the {@link ConfigDb} object to add the deprecate request message setting; if null, then a ConfigDb object is created by this function.
	 * @param sessionsOfConnections Comma separated list of session names whose RSSL_PROV connections receive this setting.
	 * @param useDeprecatedRequestMsgs (similar to Parameter set in {@link #useDeprecatedRequestMsgs(String, boolean)}) 
	 */
	public static void useDeprecatedRequestMsgs(ConfigDb configDb, String sessionsOfConnections, boolean useDeprecatedRequestMsgs)
	{
		if(configDb == null)
			configDb = new ConfigDb();
		
		// sessionsOfConnections must not be null. Names are split on commas and trimmed.
		for( String sessionArg : sessionsOfConnections.split(","))
		{
            ComponentName sessionName = new ComponentName(sessionArg.trim());
            ComponentName testSessionName = 
                ContextImpl.configDb().variablePathCheck(sessionName.namespace(), ComponentPath.SESSIONS, sessionName.instance());
            // The name found by the path check is used when there is one; otherwise the given name
            // is kept.
            if(testSessionName != null)
            	sessionName = testSessionName;
            
            String connectionList = null;
            try
            {
            	connectionList= ContextImpl.configDb().variable(sessionName, ComponentPath.SESSIONS, SessionConfigKeys.connectionList);
            }
            catch(NoSuchFieldException nsfe)
            {
            	// The loop stops here and Context.initialize is not called, even for sessions
            	// already handled.
            	return;
            }
            
            for( String connectionArg : connectionList.split(","))
            {
            	// qualify the connection name with the session's namespace
            	connectionArg = connectionArg.trim();
            	int dotindex = connectionArg.indexOf("::", 0);
            	// "::conn" gets the session namespace put in front. A bare "conn" becomes
            	// namespace + "::conn". Names with "::" later in the string are kept as they are.
            	if(dotindex == 0) 
            		connectionArg = sessionName.namespace() + connectionArg;
            	else if(dotindex < 0)
            		connectionArg = sessionName.namespace() + "::" + connectionArg;
            	
                ComponentName connectionName = new ComponentName(connectionArg.trim());
                
                String connectionType = null;
                try
                {
                    connectionType = ContextImpl.configDb().variable(connectionName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.connectionType);
                }
                catch(NoSuchFieldException exc)
                {   
                	//catch only if NSFE
                }
                
                // A failed type lookup leaves the type null, so that connection is skipped.
                if (connectionType != null && connectionType.equals("RSSL_PROV"))
                {
	    		    // The scope is "<namespace>.Connections.<instance>". addVariable stores it
	    		    // with a leading and a trailing '*'.
	    		    configDb.addVariable(connectionName.namespace() + ".Connections." + connectionName.instance(), 
	    		                         RSSLProvConnectionConfigKeys.useDeprecatedRequestMsgs.varName(), 
	    		                         useDeprecatedRequestMsgs ? "true" : "false");
                }
            }
		} 
		// Runs once, after every listed session has been handled.
		Context.initialize(configDb);
		
	} 
}
