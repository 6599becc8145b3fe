/*
 * Translates integer codes from the SSL layer into RFA market data types: item state, status code,
 * event type and data format. getMarketDataItemStatus combines the state and code mappings with a
 * text. Every mapping sends unlisted inputs to a default: NO_CHANGE, NONE, STATUS or
 * RMDS_DATA_UNDEFINED.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.common.Status;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;
import com.selnono.ssl.SSL;

public class SSLConversions
{
  public static MarketDataItemStatus getMarketDataItemStatus(int state, int code, String text)
  {
    Status.State tempState = internalGetState(state);
    Status.StatusCode tempCode = internalGetStatusCode(code);
    // An absent or empty text is replaced by SSL's description of the code, after the code is
    // narrowed to a byte, so a code of 256 is looked up as 0.
    if (text == null || text.length() == 0)
    {
       text = SSL.infoCodeString((byte)code);
    }
    return new MarketDataItemStatus(tempState, tempCode, text);
  }

  /**
   * Event types 1 and 25 are both updates. Any event type not listed is delivered as STATUS.
   */
  public static MarketDataItemEvent.MarketDataMessageType getMarketDataMsgType(int eventType)
  {
    switch (eventType)
    {
      case 0:
         return MarketDataItemEvent.IMAGE;

      case 1:
      case 25:
         return MarketDataItemEvent.UPDATE;

      case 42:
         return MarketDataItemEvent.RENAME;
      
      case 24:
         return MarketDataItemEvent.PERMISSION_DATA;

      case 2:
         return MarketDataItemEvent.UNSOLICITED_IMAGE;

      default:
         return MarketDataItemEvent.STATUS;
    }
  }

  protected  static Status.State internalGetState(int state)
  {
    // Any state outside 0 to 3 maps to NO_CHANGE.
    switch (state)
    {
      case 0:
        return MarketDataItemStatus.OK;

      case 3:
        return MarketDataItemStatus.CLOSED;

      case 2:
        return MarketDataItemStatus.CLOSED_RECOVER;

      case 1:
        return MarketDataItemStatus.STALE;

      default:
        return MarketDataItemStatus.NO_CHANGE;
    }
  }
      
  protected static Status.StatusCode internalGetStatusCode(int code)
  {
    // Codes 1 and 7 both give PREEMPTED, and 2 and 8 both give NO_RESOURCES; any other code,
    // including 0, gives NONE.
    switch (code)
    {
      case 1:
      case 7:
        return MarketDataItemStatus.PREEMPTED;

      case 2:
      case 8:
        return MarketDataItemStatus.NO_RESOURCES;

      case 3:
        return MarketDataItemStatus.NO_PERMISSION;

      default:
        return MarketDataItemStatus.NONE;
    }
  }

  public static int convertToMarketDataEnums(int dataformat)
  {
    int format ;

    // The result uses TibSourceTable's RMDS_DATA values, so inputs 1, 4 and 5 come back unchanged,
    // 3 becomes 2, and anything else becomes 0.
    switch(dataformat) 
    {
      case 1 : 
        format = TibSourceTable.RMDS_DATA_ANSIPAGE;
        break ;
      case 2 : 
      case 3 : 
        format = TibSourceTable.RMDS_DATA_MFEED;
        break ;
      case 4 : 
        format = TibSourceTable.RMDS_DATA_QFORM;
        break ;
      case 5 :
        format = TibSourceTable.RMDS_DATA_TIBMSG;
        break ;
      default:
        format = TibSourceTable.RMDS_DATA_UNDEFINED;
        break;
    }	
    return format ;
  }

}
