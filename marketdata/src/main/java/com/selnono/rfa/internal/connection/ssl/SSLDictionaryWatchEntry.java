/*
 * Collects the two parts of an SSL dictionary download, the field part in _appendix_a and the
 * enumeration part in _enumtype_def, and turns them into a TibMsg-format dictionary for the
 * requester. makeRequest posts one request for each part and arms the handler's timer, or calls
 * convertTibMsgFileToMsg when downloading is off. processDataReceived stores each reply and
 * optionally writes it to a dump file. Once both parts are present it calls
 * convertDownloadedArraysToMsg, and _complete stops a repeat after a successful conversion.
 * Request and parse failures are reported through the handler's failure event rather than thrown.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.rfa.dictionary.DictionaryConverter;
import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.md.MDDictionaryWatchEntry;
import com.selnono.rfa.internal.dictionary.SSLDictionaryFunctions;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.md.DictReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;
import com.selnono.tibmsg.TibException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Contains SSL Dictionary Fields for tracking.
 */
public class SSLDictionaryWatchEntry extends MDDictionaryWatchEntry
{
  boolean	_requestedFullDict = false;
  /**
   * Ensures the retry for a short full-dictionary reply happens at most once.
   */
  boolean _secondRequest = false;
  protected byte[] _appendix_a = null;
  protected byte[] _enumtype_def = null;
  // _complete needed for processDataReceived, in case a success message arrives late.
  protected boolean _complete = false;
  /**
   * Cleared when the full-format parse fails and the fallback parse is used, so the converted
   * dictionary is not flagged as full.
   */
  protected boolean _correctedResponseDict = true;
  /**
   * Time the last pair of requests was posted; SSLDictHandler.timerDispatch measures the timeout
   * from it.
   */
  protected long _timestamp;

	public SSLDictionaryWatchEntry(SSLDictHandler handler)
	{
		super(handler);
	}
	
	public void processDataReceived(SSLMsg sslMsg)
	{
	  // 52: dictionary request error
	  if (sslMsg.eventType == 52)
    {
      processDictionaryError(sslMsg);
      return;
    }
    else if (sslMsg.requestType == 1)
    {
      // The data is copied so that the stored part does not share the message's array.
      byte[] data = new byte[sslMsg.data.length];
      System.arraycopy(sslMsg.data, 0, data, 0, sslMsg.data.length);
      
      // A full dictionary was requested but the first byte is below 0x0C: request it once more.
      if (data[0] < 0x0C && _requestedFullDict && !_secondRequest)
      {
        // Setting the flag before the new request makes makeRequest pick request type 4 instead of
        // 3 and blocks any further retry.
        _secondRequest = true;
        SSLMsg.release(sslMsg);
        makeRequest();
        return;
      }
      
      // Stored only after the retry check, so a first reply that triggers a retry never counts
      // toward completion.
      _appendix_a = data;

      // When a dump file is configured, the reply is written as a 4-byte length followed by the
      // raw bytes. In full-dictionary mode the file name gets a _full suffix.
      String masterFidDumpFile = ContextImpl.configDb().variable(
          ((SSLDictHandler)_handler).getComponentName(),
          ComponentPath.CONNECTIONS,
          SSLConnectionConfigKeys.masterFidDumpFile);
      if (masterFidDumpFile != null)
      {
        FileOutputStream fos = null;
        try
        {
          if (((SSLDictHandler)_handler).downloadFullMFDict())
            fos = new FileOutputStream(masterFidDumpFile + "_full");
          else
            fos = new FileOutputStream(masterFidDumpFile);
          BufferedOutputStream bos = new BufferedOutputStream(fos);
          DataOutputStream dos = new DataOutputStream(bos);
          dos.writeInt(sslMsg.data.length);
          dos.write(sslMsg.data, 0, sslMsg.data.length);
          dos.close();
        }
        catch (Exception e)
        {
          // Dump failures are only logged; the downloaded part is still kept and the download goes
          // on.
          Object[] args = {
              "APPENDIXA_REQ",
              e.getMessage()
          };
          Logger.log(_handler.connection().loggerInstance(), ConnectionKeys.UNABLE_TO_DUMP_DICTIONARY, args);
        }
        finally
        {
          // Runs even when dos.close() was reached, and also covers cases where the stream
          // wrappers were never created or writing failed.
          closeQuietly(fos);
        }
      }
    }
    else if (sslMsg.requestType == 2)
    {
      // Enumeration part; it is stored and dumped like the field part, but with no retry and no
      // _full suffix.
      _enumtype_def = new byte[sslMsg.data.length];
      System.arraycopy(sslMsg.data, 0, _enumtype_def, 0, sslMsg.data.length);
      String enumTypeDumpFile = ContextImpl.configDb().variable(
          ((SSLDictHandler)_handler).getComponentName(),
          ComponentPath.CONNECTIONS,
          SSLConnectionConfigKeys.enumTypeDumpFile);
      if (enumTypeDumpFile != null)
      {
        FileOutputStream fos = null;
        try
        {
          fos = new FileOutputStream(enumTypeDumpFile);
          BufferedOutputStream bos = new BufferedOutputStream(fos);
          DataOutputStream dos = new DataOutputStream(bos);
          dos.writeInt(sslMsg.data.length);
          dos.write(sslMsg.data, 0, sslMsg.data.length);
          dos.close();
        }
        catch (Exception e)
        {
          Object[] args = {
              "ENUM_REQ",
              e.getMessage()
          };
          Logger.log(_handler.connection().loggerInstance(), ConnectionKeys.UNABLE_TO_DUMP_DICTIONARY, args);
        }
        finally
        {
          closeQuietly(fos);
        }
      }
    }
    
    // Conversion waits until both parts are held, in whichever order they arrive.
    if (_appendix_a != null && _enumtype_def != null)
    {
      if (!_complete)
      {
        try 
        {
          convertDownloadedArraysToMsg();
        }
        catch (DictionaryException e) 
        {
          // Parse failures reach the requester as a failure event. _complete stays false, so a
          // later reply would trigger another conversion attempt.
          _handler.sendFailureEventMsg(ConnectionKeys.DICTIONARY_PARSING_FAILURE.format(e.getMessage()), _requestMsg);
        }
        catch (TibException e) 
        {
          _handler.sendFailureEventMsg(ConnectionKeys.DICTIONARY_PARSING_FAILURE.format(e.getMessage()), _requestMsg);
        }
      }
    }
	}
	
  /**
   * Reports a dictionary request error to the client.
   */
  private void processDictionaryError(SSLMsg msg)
  {
    // The reply's text is passed on as the failure reason.
    _handler.sendFailureEventMsg(msg.text, _requestMsg);
  }

  /**
   * Closes the stream if one was opened and swallows close errors, so a dump problem never reaches
   * the caller.
   */
  private static void closeQuietly(FileOutputStream fos)
  {
    if (fos == null)
      return;
    try
    {
      fos.close();
    }
    catch (IOException e)
    {
    }
  }
	
	protected void makeRequest()
	{
		// Only MARKETFEED dictionaries are handled; any other type is answered with an
		// invalid-type failure.
		MarketDataDictSub mdds = (MarketDataDictSub)_requestMsg.getHandle().getInterestSpec();
		
		if (mdds.getDataDictInfo().getDictType() == DataDictInfo.MARKETFEED)
		{
		  SSLConnection conn = (SSLConnection)_handler.connection();
		  // Downloading needs both the configuration flag and download support in the SSL API;
		  // otherwise convertTibMsgFileToMsg is used.
		  if (_handler.download() && conn._sapi.isDictionaryDownloadSupported())
		  {
        try 
        {
          SSLMsg APPENDIX_A_REQ = conn._sapi.getSSLMsg();

          // Full mode asks for the field part with request type 3, or 4 on the single retry;
          // normal mode uses 1. The enumeration request always uses type 2.
          if (((SSLDictHandler)_handler).downloadFullMFDict())
          {
            _requestedFullDict = true;
            if (_secondRequest)
              APPENDIX_A_REQ.requestType = 4;
            else
              APPENDIX_A_REQ.requestType = 3;
          }
          else
            APPENDIX_A_REQ.requestType = 1;
          APPENDIX_A_REQ.eventType = 50;

          conn._sapi.postMsg(APPENDIX_A_REQ);
          
          SSLMsg ENUM_TYPE_REQ = conn._sapi.getSSLMsg();
          ENUM_TYPE_REQ.requestType = 2;
          ENUM_TYPE_REQ.eventType = 50;
            
          conn._sapi.postMsg(ENUM_TYPE_REQ);
          // The timestamp is taken only after both posts succeed. activateDictTimer leaves a timer
          // that is already running alone.
          _timestamp = System.currentTimeMillis();
          ((SSLDictHandler)_handler).activateDictTimer();
        } 
        catch (SapiException e) 
        {
          // If either post fails, the requester gets a failure event and no timer is armed, even
          // though the field request may already have gone out.
          _handler.sendFailureEventMsg(e.getMessage(), _requestMsg);
        }
		  }
      else
        convertTibMsgFileToMsg();
		} 
		else 
		{
			_handler.sendFailureEventMsg(ConnectionKeys.SSL_INVALID_DICT_TYPE.format(mdds.getDataDictInfo().getDictType().toString()), _requestMsg);
		}		
	}
	
  /**
   * Builds a FieldDictionary from both parts and sends it as a TibMsg-format byte array. In full
   * mode the field part is parsed in full format first. If that throws, the failure is logged,
   * _correctedResponseDict is cleared and the part is parsed again in normal format into the same
   * dictionary. A TibException from any of these parse calls, including the fallback, propagates
   * to processDataReceived.
   */
  private void convertDownloadedArraysToMsg() throws TibException 
  {
    FieldDictionary fldDict = FieldDictionary.create();
    
    Throwable attemptFailedException = null;
    
    if (((SSLDictHandler)_handler).downloadFullMFDict())
    {
      try
      {
        SSLDictionaryFunctions.processAppendixA(fldDict, _appendix_a, true);
      }
      catch (Exception e)
      {
        Logger.log(_handler.connection().loggerInstance(), ConnectionKeys.ATTEMPT_FULL_DICT_FAILURE);
        _correctedResponseDict = false;
        SSLDictionaryFunctions.processAppendixA(fldDict, _appendix_a, false);
      }
    }
    else
    {
      SSLDictionaryFunctions.processAppendixA(fldDict, _appendix_a, false);      
    }
    
    SSLDictionaryFunctions.processEnumtypeDef(fldDict, _enumtype_def);
    
    // Data is now in memory, String array entries, and related objects,
    //  convert to TibMsg and deliver to user. 
    byte[] tibmsgDictionary = DictionaryConverter.toTibMsg(fldDict, ((SSLDictHandler)_handler).downloadFullMFDict() && _correctedResponseDict);
    
    // Prevents later arriving messages from converting the dictionary again.
    _complete = true;
    
    _handler.sendSuccessMsg(tibmsgDictionary, _requestMsg);
  }

	public DictReqMsg requestMsg()
	{
		return _requestMsg;
	}
}
