/*
 * Requests one data dictionary for a dictionary subscription and reports the outcome through the
 * owning handler. makeRequest picks the dictionary kind from the subscription's DataDictInfo and
 * passes this entry as the callback. The service table later calls processDictionary or
 * processDictionaryError on the entry. Each of these forwards the bytes or the error text together
 * with the original request message.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.connection.md.MDDictionaryWatchEntry;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.sass3j.DictionaryClient;
import com.selnono.sass3j.DictionaryType;

public class Sass3DictionaryWatchEntry extends MDDictionaryWatchEntry implements DictionaryClient
{
	public Sass3DictionaryWatchEntry(Sass3DictHandler dh) {
		super(dh);
	}

    //
	// implementation of MDDictionaryWatchEntry
	//

	protected void makeRequest()
	{
		MarketDataDictSub interestSpec = (MarketDataDictSub)
            _requestMsg.getHandle().getInterestSpec();

		Sass3Connection connection = (Sass3Connection)_handler.connection();

        // MARKETFEED asks for MFEED through the service table when the handler's download flag is
        // set, and otherwise calls convertTibMsgFileToMsg instead of making a request. SASS maps
        // to QFORM, and any other type is failed at once.
        if (interestSpec.getDataDictInfo().getDictType() == DataDictInfo.MARKETFEED)
        {
            if (_handler.download()) {
                connection._tibServiceTable.requestDictionary
                    (DictionaryType.MFEED, this);
            } else {
                convertTibMsgFileToMsg();
            }
        }
		else if (interestSpec.getDataDictInfo().getDictType() == DataDictInfo.SASS)
			connection._tibServiceTable.requestDictionary(DictionaryType.QFORM, this);
		else
			_handler.sendFailureEventMsg("Invalid dictionary type",
                                         _requestMsg);
	}

	//
	// implementation of DictionaryClient
	//

	/**
	 * From <i>interface DictionaryClient</i>.
	 **/
	public void processDictionary(byte[] rawDictionary)
	{
		// The raw dictionary bytes are passed to the handler as received.
		_handler.sendSuccessMsg(rawDictionary, _requestMsg);
	}
	
	/**
	 * From <i>interface DictionaryClient</i>.
	 **/
	public void processDictionaryError(String error)
	{
		_handler.sendFailureEventMsg(error, _requestMsg);
	}
 }
