/*
 * Resolves configuration by asking an ordered list of ConfigProviders. For each provider in turn,
 * it tries every candidate path from makeAllPaths, and the first hit wins. The providers are kept
 * in a copy-on-write list, so add, addFirst and clear can run while lookups iterate over a
 * snapshot.
 */
package com.selnono.rfa.internal.config;

import com.selnono.rfa.config.ConfigProvider;
import com.selnono.rfa.internal.common.ComponentName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* Composite RfaConfigDb that uses "add"/"addFirst" ConfigProviders to determine the fallback
* order for providing config variable values.
* Namespace "_Default" must come last in lookup order.
* If present, "_Default" instance must also come last in the fallback list after
* "specific" namespace instance.
*/
public class CompositeRfaConfigDb extends AbstractRfaConfigDb {

        protected CopyOnWriteArrayList<ConfigProvider> _configImplList = 
            new CopyOnWriteArrayList<ConfigProvider>();
        
        public void add(ConfigProvider appended)
        {
            _configImplList.add(appended);
        }

        public void addFirst(ConfigProvider newFirst)
        {
            // A provider added here is consulted before all existing ones, so its values override
            // theirs for every path.
            _configImplList.add(0,newFirst);
        }

        public void clear()
        {
            _configImplList.clear();
        }
        
        protected String variable(ComponentName name, ComponentPath path, String varName, 
            String defaultValue) 
        {
            // Provider order beats path order: a "_Default" value from the first provider wins
            // over a specific-path value held only by a later provider.
            Iterator<ConfigProvider> iterator = _configImplList.iterator();
            ArrayList<String> allPaths = makeAllPaths(name.namespace(),path,name.instance());
            while(iterator.hasNext())
            {
                ConfigProvider next = iterator.next();
                for (String namePath : allPaths)
                {
                    // Providers are queried with a null default, so a miss can be told apart from
                    // a found value.
                    String found = next.variable(namePath,varName,null);
                    if (found != null)
                    {
                        return found;
                    }
                }
            }
            return defaultValue;
        }

        public ComponentName variablePathCheck(String namespace, ComponentPath path, String instance)
        {
            Iterator<ConfigProvider> iterator = _configImplList.iterator();
            ArrayList<String> allPaths = makeAllPaths(namespace, path, instance);
            while(iterator.hasNext())
            {
                ConfigProvider next = iterator.next();
                // Only PreferencesConfigProvider entries can answer this check; other providers
                // are skipped. Null means that no path matched.
                if (next instanceof PreferencesConfigProvider)
                {
                    for (String partialPath : allPaths)
                    {
                        ComponentName foundIn = ((PreferencesConfigProvider)next).variablePathCheck(partialPath);
                        if (foundIn != null)
                        {
                            return foundIn;
                        }
                    }
                }
            }
            return null;
        }
        
        public String[] childrenNames(ComponentName name, ComponentPath path) 
        {
            Iterator<ConfigProvider> iterator = _configImplList.iterator();  
            // A null instance becomes the empty instance, so the candidates are the path under the
            // given namespace and then under "_Default", with no instance part.
            ArrayList<String> pathList = makeAllPaths(name.namespace(),path,null);
            while(iterator.hasNext())
            {
                ConfigProvider next = iterator.next();
                for (String namespace : pathList)
                {
                    String[] foundNames = next.childrenNames(namespace);
                    // An empty array counts as not found, so the search moves on; if nothing
                    // matches anywhere, an empty array is returned.
                    if (foundNames!=null && foundNames.length>0)
                    {
                        return foundNames;
                    }
                }
            }
            return new String[0];
        }
};
