package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;

/**
 * Conversions of the item message types and reason codes of Sass3 connections, the sibling of
 * SSLConversions. Message types: 0 data, 1 initial, 2 snapshot, 3 correction, 4 status, 5 rename,
 * 6 closing. Reason codes: 0 none, 1 bad name, 6 bad access, 17 not found; any other is a
 * failure.
 */
public class TibConversions
{
  /**
   * Initial and snapshot messages are images, data and corrections updates.
   */
  public static MarketDataItemEvent.MarketDataMessageType getMarketDataMsgType(int msgType)
  {
    switch (msgType)
    {
      case 1:
      case 2:
        return MarketDataItemEvent.IMAGE;

      case 0:
      case 3:
        return MarketDataItemEvent.UPDATE;

      case 5:
        return MarketDataItemEvent.RENAME;

      default:
        return MarketDataItemEvent.STATUS;
    }
  }

  public static boolean isInitialOrSnapshot(int msgType)
  {
    return msgType == 1 || msgType == 2;
  }

  /**
   * Data received before the initial message stands for it: it becomes a snapshot when a snapshot
   * was asked for, else an initial. Empty messages and other types are left as they are.
   */
  public static int transformInitialMsgType(int msgType, boolean snapshotRequested, byte[] msgBuf)
  {
    if ((msgType == 0 || msgType == 3) && msgBuf != null && msgBuf.length > 0)
      return snapshotRequested ? 2 : 1;
    return msgType;
  }

  /**
   * A bad name or bad access may be cured by asking again in another sector.
   */
  public static boolean canRetrySector(int reasonCode, byte[] msgBuf)
  {
    return (reasonCode == 1 || reasonCode == 6) && msgBuf.length == 0;
  }

  /**
   * Status of an item message. A reason code makes the item closed, except not found when it is
   * to be reported as stale; a status message is stale, a closing message closed, and the rest OK
   * unless a not found was received before (stale).
   */
  public static MarketDataItemStatus getMarketDataItemStatus(int msgType, int reasonCode, String text,
      boolean notFoundAsStale, boolean receivedNotFound)
  {
    if (text == null)
      text = "";
    if (reasonCode == 17)
      return new MarketDataItemStatus(notFoundAsStale ? MarketDataItemStatus.STALE : MarketDataItemStatus.CLOSED,
          MarketDataItemStatus.NONE, text);
    if (reasonCode == 1 || reasonCode == 6)
      return new MarketDataItemStatus(MarketDataItemStatus.CLOSED, MarketDataItemStatus.NO_PERMISSION, text);
    if (reasonCode != 0)
      return new MarketDataItemStatus(MarketDataItemStatus.CLOSED, MarketDataItemStatus.NONE, text);
    if (msgType == 6)
      return new MarketDataItemStatus(MarketDataItemStatus.CLOSED, MarketDataItemStatus.NONE, text);
    if (msgType == 4 || (receivedNotFound && !isInitialOrSnapshot(msgType)))
      return new MarketDataItemStatus(MarketDataItemStatus.STALE, MarketDataItemStatus.NONE, text);
    return new MarketDataItemStatus(MarketDataItemStatus.OK, MarketDataItemStatus.NONE, text);
  }
}
