package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.internal.session.md.DictReqMsg;
import com.selnono.tibmsg.TibException;
import com.selnono.tibmsg.TibMsg;

public abstract class MDDictionaryWatchEntry
{
	protected DictReqMsg _requestMsg;
	protected MDDictHandler _handler;

	/**
	 * Object that contains all data related to one dictionary request.
	 * @param handler the market data dictionary handler
	 */
	public MDDictionaryWatchEntry(MDDictHandler handler)
	{
		_handler = handler;
	}

	protected abstract void makeRequest();

	/**
	 * Reads the Marketfeed dictionary files, packs the dictionary into a TibMsg
	 * and passes the packed bytes to the handler.
	 */
	protected void convertTibMsgFileToMsg()
	{
		try
		{
			try
			{
				TibMsg.ReadMfeedDictionary( _handler._masterFidFile, _handler._enumTypeFile );
			}
			catch ( TibException tibex )
			{
				// Error 13 is not treated as a failure.
				if( tibex.error != 0x0d )
				{
					throw tibex;
				}
			}
			TibMsg dictionary = new TibMsg();
			TibMsg.PackMfeedDictionary2( dictionary );
			// The buffer is sized from PackSize so Pack can write the whole packed dictionary.
			byte[] buffer = new byte[ dictionary.PackSize() ];
			dictionary.Pack( buffer );
			//pass the dictionary to client
			_handler.sendSuccessMsg( buffer, _requestMsg );
		}
		catch ( Throwable tex )
		{
			// Throwable is caught so that any error, runtime ones included, still ends in a
			// failure event for this request. toString is used for exceptions that have no
			// message.
			_handler.sendFailureEventMsg("Exception requesting dictionary: " + (tex.getMessage() == null ? tex.toString() : tex.getMessage()), _requestMsg);
		}
	}
}
