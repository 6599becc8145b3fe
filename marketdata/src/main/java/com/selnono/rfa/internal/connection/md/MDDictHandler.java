package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.session.md.DictReqMsg;
import com.selnono.rfa.internal.session.md.MarketDataDictEventMsg;
import com.selnono.rfa.session.event.MarketDataDictStatus;

/**
 *  Market Data Dictionary Handler
 */
public abstract class MDDictHandler extends DictHandler
{ 

	// The path to the master field dictionary file.
	protected String _masterFidFile;
	// The path to the enumeration table file
	protected String _enumTypeFile;
	// True, if we need to download dictionaries
	protected boolean _download;
    // Name of component 
    protected ComponentName _componentName;
    // Connection implementation
    protected ConnectionImpl _connectionImpl;

	/**
	 * Dictionary Handler for Market Data.
	 */
	public MDDictHandler(ComponentName cn, ConnectionImpl connectionImpl)
	{
        // These fields are set before readConfiguration because it reads the config under
        // _componentName. Since it runs from this constructor, a subclass override runs before any
        // of the subclass's own fields are set.
        _componentName = cn;
		_connectionImpl = connectionImpl;
		_download = true;
		readConfiguration();
	}

    public ConnectionImpl connection()
    {
        return _connectionImpl;
    }

	/**
	 * Creates a DictionaryWatchEntry for the request and makes the request on it.
	 *
	 * @param dictReqMsg dictionary request object
	 */
	public void processDictionaryRequest(RequestMessage dictReqMsg)
	{ 
		// create DictionaryWatchEntry of appropriate type
		MDDictionaryWatchEntry item = createDictionaryWatchEntry();
		// This is set before makeRequest because the entry sends its result event with this
		// request. A request that is not a DictReqMsg fails here with ClassCastException.
		item._requestMsg = (DictReqMsg) dictReqMsg;
		item.makeRequest();
	}

	/**
	 * 
	 * @param text error description
	 * @param requestMsg the original request object
	 */
	public void sendFailureEventMsg(String text, DictReqMsg requestMsg)
	{ 
		// Failure events carry only the text and no dictionary bytes.
		MarketDataDictEventMsg eventMsg = new MarketDataDictEventMsg(
			requestMsg,
			new MarketDataDictStatus(MarketDataDictStatus.FAILURE, MarketDataDictStatus.NONE, text),
			null,
			true);

		_connectionImpl.dispatch(eventMsg);
	}

	/**
	 * 
	 * @param dictionary the requested information
	 * @param requestMsg the original request object
	 */
	public void sendSuccessMsg(byte[] dictionary, DictReqMsg requestMsg )
	{ 
		MarketDataDictEventMsg eventMsg = new MarketDataDictEventMsg(
			requestMsg,
			new MarketDataDictStatus(MarketDataDictStatus.OK, MarketDataDictStatus.NONE, ""),
			dictionary,
			true);

		_connectionImpl.dispatch(eventMsg);
	}

	/**
	 * Called once per request; the caller assigns that request's message to the returned entry.
	 */
	protected abstract MDDictionaryWatchEntry createDictionaryWatchEntry();

	/**
	 * Read configuration settings.
	 */
     protected void readConfiguration()
     {
        _masterFidFile = ContextImpl.configDb().variable(_componentName,
            ComponentPath.CONNECTIONS, ConnectionConfigKeys.masterFidFile);

        _enumTypeFile = ContextImpl.configDb().variable(_componentName,
            ComponentPath.CONNECTIONS, ConnectionConfigKeys.enumTypeFile);
    }

	/**
	 * @return true, if we need to download dictionaries
	 */
	public boolean download()
	{
		return _download;
	}
}
