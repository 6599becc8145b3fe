/*
 * Supplies Sass3DictionaryWatchEntry objects for dictionary requests and adds this connection's
 * downloadDataDict setting to the base configuration.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.md.MDDictHandler;
import com.selnono.rfa.internal.connection.md.MDDictionaryWatchEntry;

public class Sass3DictHandler extends MDDictHandler
{
	public Sass3DictHandler(ComponentName ncn, Sass3Connection c)
	{
		super(ncn, c);
	}

	/**
	 * From <i>class MDDictHandler</i>.
	 **/
	protected MDDictionaryWatchEntry createDictionaryWatchEntry()
	{
		return new Sass3DictionaryWatchEntry(this);
	}

	/**
	 * From <i>class MDDictHandler</i>.
	 **/
	protected void readConfiguration()
	{
		// Base settings are read first; _download is then set from this connection's own key.
		super.readConfiguration();

		_download = ContextImpl.configDb().variable
            (_componentName,ComponentPath.CONNECTIONS,Sass3ConnectionConfigKeys.downloadDataDict);
	}
}
