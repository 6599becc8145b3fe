/*
 * Holds a process-wide map from configured service name to feed name, built from the system
 * services configuration when the class loads and again on each init call. A service with no
 * configured feed name maps to its own name.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;

import java.util.HashMap;
import java.util.Map;

public abstract class ServiceInfo {
	public abstract String name();

	public abstract boolean isServiceUp();

	protected static Map<String, String> _feedNameMap = new HashMap<String, String> ();

	public static void clearFeedNames ( ) {
		synchronized ( _feedNameMap ) {
			_feedNameMap.clear();
		}
	}

	public static  String getFeedNameForService ( String serviceName) {
		// Returns null when nothing is loaded, for example after clearFeedNames, and also for any
		// unknown service name.
		if ( _feedNameMap.size() == 0 )
			return null;
		String name;
		synchronized ( _feedNameMap ) {
			name = _feedNameMap.get(serviceName);
		}
		return name;
	}

	public static synchronized void init()
	{
	
	    String[] serviceNames = ContextImpl.configDb().childrenNames(ComponentName.CN_SYSTEM,ComponentPath.SERVICES);

	    if (serviceNames != null){
		  for (int i = 0; i < serviceNames.length; i++)
		  {
	
		      ComponentPath servicePath = new ComponentPath(ComponentPath.SERVICES.toString()+"/"+serviceNames[i]);
		      String feedName = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM,servicePath,ServiceConfigKeys.feedName);
		      
		      if (feedName == null)
		      {
		    	  feedName = serviceNames[i];
		      }
		      synchronized ( _feedNameMap ) {
		    	  _feedNameMap.put(serviceNames[i],feedName);
		    
		      }
		  }
		} 

	}

	static {
		// Runs when the class is first initialized, so the config database must be ready by then.
		init();
	}
}
