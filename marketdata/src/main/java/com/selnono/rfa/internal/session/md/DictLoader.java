package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.common.DispatchQueueInGroupException;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.InterruptibleThread;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.rfa.session.event.MarketDataDictStatus;
import com.selnono.tibmsg.TibException;
import com.selnono.tibmsg.TibMsg;
import com.selnono.util.HexDump;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Downloads each SASS or MARKETFEED dictionary once per distinct DataDictInfo, using a background
 * thread per dictionary, and shares the result with every client that registers for it.
 */
public class DictLoader
{
    /** The list of handlers that can be used for dictionary requests. */
    protected static List<DictHandler> _handlers = new ArrayList<DictHandler>();
    
    /** "Source of truth" list for dictionary requests. */
    protected static Map<DataDictInfo, DataDictInfoWatchEntry> _dictInfoMap = new HashMap<DataDictInfo, DataDictInfoWatchEntry>();

    /** Indicates whether dictionary downloads are enabled */
    protected static boolean _autoDictionaryDownload = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM,
            ComponentPath.DATADICTIONARIES, DataDictionaryConfigKeys.autoDictionaryDownload);

    static {
        if (!_autoDictionaryDownload) {
            Logger.log(LoggerInstances.SESSION, SessionKeys.DICT_DOWNLOAD_DISABLED);
        }
    }

    /** The interval between dictionary download attempts in milliseconds after they fail. */
    protected static int _recoveryRetryInterval = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM,
            ComponentPath.DATADICTIONARIES, DataDictionaryConfigKeys.recoveryRetryInterval);

    /**
     * The maximum number of times that dictionary downloads will be
     * attempted after they fail. A negative number indicates the attempt
     * should be repeated forever.
     */
    protected static int _recoveryRetryLimit = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM,
            ComponentPath.DATADICTIONARIES, DataDictionaryConfigKeys.recoveryRetryLimit);

    /**
     * Loaded entries are kept, so clients that register later still get the cached dictionary.
     */
    public static void cleanup() {
        synchronized (_handlers) {
            _handlers.clear();
            Iterator<DataDictInfoWatchEntry> iter = _dictInfoMap.values().iterator();
            while (iter.hasNext()) {
                DataDictInfoWatchEntry entry = iter.next();
                // Stop and drop loader threads whose dictionary has not been loaded.
                if (entry._dictReqStatus != 1) {
                    entry.cleanup(2000);
                    iter.remove();
                }
            }
        }
    }

    public static void addDictHandler(DictHandler handler) {
        synchronized (_handlers) {
            _handlers.add(handler);
        }
    }

    public static void removeDictHandler(DictHandler handler) {
        synchronized (_handlers) {
            _handlers.remove(handler);
            // Removing the last handler stops every loader that has not succeeded yet.
            if (_handlers.isEmpty()) {
                cleanup();
            }
        }
    }

    public static boolean isEnabled() {
        return _autoDictionaryDownload;
    }

    /**
     * Types other than SASS and MARKETFEED are never downloaded, so they count as loaded. A SASS
     * or MARKETFEED dictionary with no entry has not been requested yet.
     */
    public static boolean isDictLoaded(DataDictInfo dataDictInfo) {
        DataDictInfoWatchEntry entry;
        synchronized (_handlers) {
            entry = _dictInfoMap.get(dataDictInfo);
        }
        if (entry == null) {
            if (dataDictInfo.getDictType() == DataDictInfo.MARKETFEED || dataDictInfo.getDictType() == DataDictInfo.SASS) {
                return false;
            } else {
                return true; 
            }
        }
        return entry._dictReqStatus == entry.DICT_REQ_SUCCEEDED;
    }

    /**
     * Returns null for types that are never downloaded. Otherwise the first registration for an
     * equal DataDictInfo creates the entry and starts its loader thread.
     */
    public static Handle registerClient(EventQueue eventQ, MarketDataDictSub dictSub, Client client, Object closure) {
        DataDictInfo dataDictInfo = dictSub.getDataDictInfo();
        if (dataDictInfo.getDictType() != DataDictInfo.MARKETFEED && dataDictInfo.getDictType() != DataDictInfo.SASS) {
            return null;
        }
        synchronized (_handlers) {
            DataDictInfoWatchEntry entry = _dictInfoMap.get(dataDictInfo);
            if (entry == null) {
                entry = new DataDictInfoWatchEntry(dataDictInfo);
                _dictInfoMap.put(dataDictInfo, entry);
            }
            return entry.addClientInfo(eventQ, dictSub, client, closure);
        }
    }

    /**
     * The handle does not record its dictionary, so every entry is searched.
     */
    public static void unregisterClient(Handle dictHandle) {
        synchronized (_handlers) {
            Iterator<DataDictInfoWatchEntry> iter = _dictInfoMap.values().iterator();
            while (iter.hasNext()) {
                DataDictInfoWatchEntry entry = iter.next();
                entry.removeClientInfo(dictHandle);
            }
        }
    }
        
    /**
     * Overwrites dictName with a hex dump of dictData. Errors go to standard error and are not
     * thrown.
     */
    public static void writeDictHexToFile(String  dictName, byte[] dictData)
    {
        String dictHex = HexDump.hexDump(dictData, dictData.length);
        try
        {
             File fileOut = new File(dictName);
             FileOutputStream out = new FileOutputStream(fileOut);
             try {
                 DataOutputStream dOut = new DataOutputStream(out);
                 dOut.writeBytes(dictHex);
             } finally {
                 out.close();
             }
        }
        catch(Exception e)
        {
             System.err.println(e);
        }
    }
    
    /**
     * Writes the MARKETFEED dictionary currently held by TibMsg. It does not take a dictionary
     * from this class.
     */
    public static void writeTibMsgMfeedDictToFile(String dictName) throws TibException
    {
        try
        {
            File fo = new File(dictName);
            FileOutputStream out = new FileOutputStream(fo);
            TibMsg.PrintMfeedDictionary(new PrintWriter(out));
            out.close();        
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public static void writeTibMsgMfeedDictHexToFile(String dictHexName, TibMsg dictTibMsg)
    {
        try
        {
            File fo = new File(dictHexName);
            FileOutputStream out = new FileOutputStream(fo);
            dictTibMsg.PrintHex(new PrintWriter(out));
            out.close();        
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * ----------------------------------------------------------------
     *                       INNER CLASS
     * ----------------------------------------------------------------
     */

    static class DataDictInfoWatchEntry extends InterruptibleThread implements Client 
    {
        protected List<DictReqMsg> _clients = new LinkedList<DictReqMsg>();
        protected MarketDataDictSub _dictSub;
        protected EventQueueImpl _dictResponseQueue = new EventQueueImpl("Dictionary response queue");
        protected DictHandler _activeHandler;
        protected int _activeHandlerIndex = 0;
        protected MarketDataDictStatus _dictStatus;
        protected String _dictStatusText;
        protected byte[] _dictData;
        protected int _dictReqStatus = DICT_REQ_IN_PROGRESS;
        protected static final int DICT_REQ_IN_PROGRESS = 0;
        protected static final int DICT_REQ_SUCCEEDED = 1;
        protected static final int DICT_REQ_FAILED = 2;

        DataDictInfoWatchEntry(DataDictInfo info) {
            super(info.getDictType().toString() + " Dictionary Loader Thread");
            _dictSub = new MarketDataDictSub();
            _dictSub.setDataDictInfo(info);
            // The thread starts as soon as the entry exists, before any client has been added to
            // it.
            start();
        }

        Handle addClientInfo(EventQueue eventQ, MarketDataDictSub dictSub, Client client, Object closure) {
            HandleImpl dictHandle = new HandleImpl();
            dictHandle.setClient(client);
            dictHandle.setClosure(closure);
            dictHandle.setEventQueueInt((EventQueueInt) eventQ);
            dictHandle.setInterestSpec(dictSub);

            DictReqMsg dictReqMsg = new DictReqMsg(dictHandle, (EventQueueImpl) eventQ, client, closure);

            // If the dictionary has already been downloaded, send a response
            // message telling the client of this.
            synchronized (_clients) {
                if (_dictReqStatus == DICT_REQ_SUCCEEDED) {
                    new MarketDataDictEventMsg(dictReqMsg, _dictStatus, _dictData, true).dispatch();
                }

                // Otherwise, add the request to a list so that the client can be
                // notified when it is downloaded.
                else {
                    _clients.add(dictReqMsg);
                }
            }
            return dictHandle;
        }

        void removeClientInfo(Handle dictHandle) {
            synchronized (_clients) {
                Iterator<DictReqMsg> iter = _clients.iterator();
                while (iter.hasNext()) {
                    DictReqMsg dictReqMsg = iter.next();
                    if (dictHandle == dictReqMsg.getHandle()) {
                        iter.remove();                        
                    }
                }
            }
        }

        //
        // This is the thread loop for dictionary requests. It loops forever,
        // trying to send a dictionary request to a handler, and retrying at
        // intervals defined by _recoveryRetryInterval. It only attempts the
        // request _recoveryRetryLimit number of times. A negative number for
        // _recoveryRetryLimit indicates the attempt should be repeated
        // forever. After sending a request, it goes into a blocking
        // dispatch on its response queue. If the response indicates that
        // the dictionary has been downloaded, the loop is exited and a
        // response message is sent to each client that has requested the
        // same dictionary. Dictionaries are cached as they are downloaded.
        //
        @Override
        protected void runImpl() {
            // Counts completed passes over all handlers, not single requests.
            int count = 0;
            Object dumArr[];
            
            while (!shouldDie()) {
                // Check to see if we have reached the end of the handler list.
                if (_activeHandlerIndex >= _handlers.size()) {
                    // If we have, then the dictionary download has failed.
                    // Mark the failure and sleep a certain amount before
                    // starting over at the beginning of the list.
                    _activeHandlerIndex = 0;
                    dumArr = new Object[2];
                    dumArr[0] = _dictSub.getDataDictInfo().toString();
                    dumArr[1] = _dictStatusText;

                    // Failures whose status text contains "Expecting 12" are not logged.
                    if (_dictStatusText == null || !_dictStatusText.contains("Expecting 12"))
                        Logger.log(LoggerInstances.SESSION, SessionKeys.DICT_DOWNLOAD_FAILED, dumArr);

                    try {
                        // Check to see if we have exceeded the retry limit.
                        ++count;
                        // Keeps the counter from going negative after overflow. Since count is
                        // then at least 1, a negative _recoveryRetryLimit never matches and passes
                        // repeat forever. A limit of 1 stops after the first failed pass.
                        if (count < 0) count = 0;
                        if (count == _recoveryRetryLimit) {
                            Logger.log(LoggerInstances.SESSION, SessionKeys.DICT_RETRY_LIMIT_REACHED, _dictSub
                                    .getDataDictInfo().toString());
                            break;
                        }

                        // We have not, so try again.
                        Thread.sleep(_recoveryRetryInterval);
                    } catch (InterruptedException e) {
                    }
                }

                // Otherwise, go ahead and make a request on the next handler.
                else {
                    // Get the next handler
                    synchronized (_handlers) {
                        // The handler list may have shrunk since the unlocked check above, so the
                        // loop re-evaluates instead of indexing past the end.
                        if (_activeHandlerIndex >= _handlers.size()) continue;
                        _activeHandler = _handlers.get(_activeHandlerIndex);
                    }

                    // and make a request for the dictionary.
                    makeRequest();
                    // The previous attempt left FAILED here. Resetting after makeRequest() is safe
                    // because responses are only processed inside the dispatch below, on this
                    // thread.
                    _dictReqStatus = DICT_REQ_IN_PROGRESS;
                }

                // Block on the dispatch for a response message.
                try {
                    // After a failed pass the status is FAILED, so this loop is skipped and the
                    // next pass starts. The 1000 ms timeout lets shouldDie() be checked regularly.
                    while (_dictReqStatus == DICT_REQ_IN_PROGRESS) {
                        if (shouldDie()) {
                            break;
                        }
                        _dictResponseQueue.dispatch(1000);
                    }
                } catch (com.selnono.rfa.common.DeactivatedException e) {
                    System.err.println(e.getMessage());
                } catch (com.selnono.rfa.common.DispatchQueueInGroupException e) {
                    System.err.println(e.getMessage());
                }

                // If the dictionary was successfully retrieved, send
                // a response to each client that has requested it.
                if (_dictReqStatus == DICT_REQ_SUCCEEDED) {
                    // Success ends the thread. The entry stays in _dictInfoMap as the cache.
                    notifyAllClients();
                    break;
                }
            }
        }

        /**
         * Deactivating the queue makes a blocked dispatch() end, so the thread can exit.
         */
        @Override
        protected void cleanupImpl() {
            _dictResponseQueue.deactivate();
        }

        // This is used to send a response to the client
        protected void notifyAllClients() {
            synchronized (_clients) {
                Iterator<DictReqMsg> iter = _clients.iterator();
                while (iter.hasNext()) {
                    DictReqMsg dictReqMsg = iter.next();
                    new MarketDataDictEventMsg(dictReqMsg, _dictStatus, _dictData, true).dispatch();
                }
            }
        }

        // This creates a request message with the dictionary sub message.
        protected void makeRequest() {
            // The request carries no client closure. Its responses come back to this entry through
            // _dictResponseQueue and processEvent().
            HandleImpl dictHandle = new HandleImpl();
            dictHandle.setInterestSpec(_dictSub);
            DictReqMsg request = new DictReqMsg(dictHandle, _dictResponseQueue, this, null);
            
            _activeHandler.createWatchlistEntry(request).open();
        }

        /**************************************************************************/
        /*                            Client Interface                            */
        /**************************************************************************/
        public void processEvent(Event event) {
            ResponseMessage rsp = (ResponseMessage) event;
            switch (rsp.getMessageType()) {
            case Message.MARKET_DATA_DICT_EVENT_MSG:
                processMarketDataDictEventMsg((MarketDataDictEventMsg) event);
                break;
            default: {
                String txt = SessionKeys.DICT_RECEIVED_UNEXPECTED.format("DictLoader.processEvent()", event.getType());
                throw new RuntimeException(txt);
            }
            }
        }

        protected void processMarketDataDictEventMsg(MarketDataDictEventMsg event) {
            // NO_CHANGE is the "trying alternate connection" notice from DictHandler. Only final
            // states change the loader's state.
            if (event.getStatus().getState() == MarketDataDictStatus.NO_CHANGE) {
                return;
            }

            // If the dictionary request failed, mark it as so and go to next
            // handler.
            if (event.getStatus().getState() == MarketDataDictStatus.FAILURE) {
                _dictReqStatus = DICT_REQ_FAILED;
                _dictStatusText = event.getStatus().getStatusText();
                // Advancing the index makes runImpl() try the next handler, or end the pass when
                // none is left.
                _activeHandlerIndex++;
            } else {
                _dictData = event.getData();
                _dictStatus = event.getStatus();
                // TibMsg keeps dictionaries globally. If one of this type is already loaded,
                // unpacking is skipped and the download counts as a success.
                if (TibMsg.GetMfeedDictNumFids() > 0 && event.getDataDictInfo().getDictType() == DataDictInfo.MARKETFEED) {
                    Logger.log(LoggerInstances.SESSION, SessionKeys.DICT_ALREADY_LOADED, _dictSub.getDataDictInfo().toString());
                    _dictReqStatus = DICT_REQ_SUCCEEDED;
                    return;
                }
                if (TibMsg.GetDataDictMaxFid() > 0 && event.getDataDictInfo().getDictType() == DataDictInfo.SASS) {
                    Logger.log(LoggerInstances.SESSION, SessionKeys.DICT_ALREADY_LOADED, _dictSub.getDataDictInfo().toString());
                    _dictReqStatus = DICT_REQ_SUCCEEDED;
                    return;
                }
                
                // If the dictionary request succeeded, mark it, unpack it
                // and send it to all interested clients.
                unpackDictionary(event);

            }
        }

        /**
         * Success is set only after unpacking completes. On an exception it is logged, the request
         * is marked failed and the next handler is tried.
         */
        private void unpackDictionary(MarketDataDictEventMsg event) {
            TibMsg dictTibMsg = new TibMsg();

            try {
                dictTibMsg.UnPack(event.getData());
                if (event.getDataDictInfo().getDictType() == DataDictInfo.MARKETFEED) {
                    try {
                        TibMsg.UnPackMfeedDictionary2(dictTibMsg);
                    } catch (TibException t2e) {
                        // lets try the other unpack dictionary call
                        TibMsg.RemoveMfeedDictionary();
                        TibMsg.UnPackMfeedDictionary(dictTibMsg);
                    }
                } else if (event.getDataDictInfo().getDictType() == DataDictInfo.SASS) {
                    TibMsg.UnPackDataDictionary(dictTibMsg);
                }
                _dictReqStatus = DICT_REQ_SUCCEEDED;
            } catch (TibException | NullPointerException t1e) {
                Logger.log(LoggerInstances.SESSION, SessionKeys.DICT_UNPACK_FAILED, _dictSub.getDataDictInfo().toString());
                _dictReqStatus = DICT_REQ_FAILED;
                _activeHandlerIndex++;
            }
        }
    }
}
