/*
 * Puts the market data messages for one multicast item into order when they arrive on two
 * channels: unicast, with a nonzero stream id, and broadcast, with stream id 0. processMsg sends
 * private-stream messages, final messages and messages without a sequence number straight to
 * forward, which delivers through the parent RSSLSubscription. Other messages go to
 * processUnicastMsg or processBroadcastMsg. These two share the sequence fields and a size-limited
 * queue of pooled copies: broadcast messages wait until the first unicast message sets a baseline,
 * copies at or below that baseline are discarded, and later copies are forwarded in order. Broken
 * sequences start a gap timer on the McastSubHandler, and a part-number gap calls
 * processItemRecover. Once the FT group id has been stored, broadcast messages from other groups
 * are dropped.
 */
package com.selnono.rfa.internal.connection.rssl.mcast;

import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLSubscription;
import com.selnono.rfa.internal.connection.rssl.RSSLWLEntry;
import com.selnono.rfa.internal.connection.rssl.RSSLWList;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.util.MDJAVDevTools;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Reuses RSSLSubscription.processMsg as the only delivery step for every message this class lets
 * through. All fields below describe the sequencing state of this single item.
 */
public class MCastSubscription extends RSSLSubscription
{
	/**
	 * Holds pooled copies rather than the caller's messages. Every removal must hand the copy back
	 * to _singleThreadPool, and the push methods keep the length at or below the connection's
	 * update buffer limit.
	 */
	private Queue<OMMMsg> _msgQueue = new LinkedList<OMMMsg>();// Queue used for storing broadcast and unicast messages
	/**
	 * Creates and takes back every copy stored in _msgQueue; each subscription builds its own pool
	 * in the constructor.
	 */
	OMMPool _singleThreadPool = null;
	/**
	 * The _incoming fields are captured in processMsg before the message is dispatched. This lets
	 * the unicast and broadcast handlers and the FT group checks read the same values without
	 * unpacking the message again.
	 */
	int _incomingStreamId;
	int _incomingPartNumber;
	ReadArgs _incomingRA;
	int _incomingSequenceNumber;						// set to readArgs.getSequenceNumber()
	int _incomingFTGroupId;							// set to readArgs.getFTGroupId()
	/**
	 * While true, both handlers forward messages directly instead of queueing them or checking
	 * them against the baseline.
	 */
	private boolean _solicitedRefreshCompleteForwarded = false;// set once a solicited complete refresh has been
															// forwarded
	private boolean _partialRefresh;
	/**
	 * In practice this becomes true in processUnicastMsg only for the first unicast message that
	 * is not an update. Unicast updates that arrive earlier are dropped without setting it.
	 */
	private boolean _hasFirstUcSeqNum = false; // set to true once a msg arrives on the unicast channel
	/**
	 * Baseline: queued or arriving broadcast messages at or below this number count as already
	 * covered by the unicast refresh and are discarded. It is set back to 0 when unicast sequence
	 * 0 arrives.
	 */
	private int _firstUcSeqNum = 0; // set to the sequence number of the first msg on the unicast
									// channel
	private int _lastUcSeqNum = 0; // set to the last sequence number arrived on the unicast channel
	/**
	 * Starts at 0 and is never reset in this class. The first partial refresh part must carry part
	 * number 0, and each later part must be exactly one higher; any other value calls
	 * processItemRecover.
	 */
	private int _nextUcPartNum = 0; // set to the next expected part number on the unicast channel
	/**
	 * Only nextSeqNum sets this flag, and nothing here clears it. Any call to nextSeqNum therefore
	 * switches on the checked broadcast path for good.
	 */
	private boolean _hasNextBcSeqNum = false; // set to true when _nextBcSeqNum is set
	private int _nextBcSeqNum = 0; // the next bc seq number the controller expects to receive on the broadcast
									// channel
	private boolean _msgQueue_hasUcMsg = false; // true if one of the msg's in the msgQueue came from the unicast channel
	/**
	 * Turned on in the constructor from the connection's traceMulticastCons option; every trace
	 * call in this class depends on it.
	 */
	private boolean DEBUG = false;
	private String _debugText = null;
	/**
	 * _FTGroupIdIsSet and _myFTGroupId are written only by setFTGroupId. Once set, broadcast
	 * messages carrying a different FT group id are discarded.
	 */
	private boolean _FTGroupIdIsSet = false;
	private int _myFTGroupId;

	public MCastSubscription(RSSLConnection connection, String msgKey)
	{
		super(connection, msgKey);

		this._singleThreadPool = OMMPool.create(OMMPool.SINGLE_THREADED);

		if (_connection.getOptions().traceMulticastCons)
			DEBUG = true;
	}

	/**
	 * The cast expects the connection's sub handler to be a McastSubHandler; with any other
	 * handler type it throws ClassCastException.
	 */
	public void addEntry()
	{
		// register with the multicast sub handler
		((McastSubHandler) _connection._subHandler).addEntry(this);
	}

	/**
	 * The entry is unregistered first, then every queued copy is released, so no pooled message
	 * stays held after removal.
	 */
	@Override
	public void doRemove()
	{
		// unregister from the multicast sub handler
		((McastSubHandler)_connection._subHandler).removeEntry(this);

		// drop all queued messages
		msgQueue_releaseAll();
	}

	/**
	 * _partialRefresh is cleared on every call, so a part-number flag from an earlier message
	 * never carries over. Only messages that have a sequence number reach the per-channel
	 * handlers.
	 */
	@Override
	public void processMsg(OMMMsg msg)
	{
		_partialRefresh = false;
		// private streams, messages flagged with 128 and final messages bypass sequence handling
		if (_isPrivateStream || msg.isSet(OMMMsg.Indication.PRIVATE_STREAM) || msg.isFinal())
		{

			// Messages on this bypass path never reach processUnicastMsg, so their refresh part
			// numbers are checked here. A mismatch recovers the item, and the message is not
			// delivered.
			if (msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP) // REFRESH_RESP
			{
				// has part number and refresh is not complete
				if (msg.has(OMMMsg.HAS_PART_NUM) && !msg.isSet(4))
				{
					// Example: with _nextUcPartNum at 0, parts 0, 1 and 2 move it to 3. If part 1
					// is lost, part 2 meets an expected 1 and recovery starts.
					int ucPartNum = ((OMMMsgInt) msg).getPartNum();
					if (ucPartNum != _nextUcPartNum)
					{
						if (DEBUG)
						{
							_debugText = "PrivateStream - Unicast Refresh PartNumber Gap detected";
							MDJAVDevTools.printTrace(_debugText);
						}
						processItemRecover(new String("PrivateStream - Unicast Refresh PartNumber Gap detected"));
						return;
					}
					else
					{
						_nextUcPartNum = ucPartNum + 1;
					}
				}
			}
			super.processMsg(msg);
			return;
		}
		// Without a sequence number the message cannot be placed in order. It is delivered at once
		// and leaves all sequence state unchanged.
		if (!((OMMMsgInt) msg).getReadArgs().hasSequenceNumber())
		{
			if (DEBUG)
			{
				_debugText = "msg does not contain a sequenceNumber";
				MDJAVDevTools.printTrace(_debugText);
			}
			forward(msg);
			return;
		}

		// set class params from the recognized incoming msg
		_incomingStreamId = ((OMMMsgInt) msg).getStreamId();
		// The part number is captured for the unicast trace text; the actual part check reads it
		// again from the message.
		_incomingPartNumber = ((OMMMsgInt) msg).getPartNum();
		_incomingRA = ((OMMMsgInt) msg).getReadArgs();
		_incomingSequenceNumber = _incomingRA.getSequenceNumber();
		_incomingFTGroupId = _incomingRA.getFTGroupId();

		// The stream id chooses the channel. Both tests use the same captured value, so exactly
		// one of the two handlers runs for each message.
		if (_incomingStreamId != 0)
		{
			if (DEBUG)
			{
				_debugText = "unicast stream   streamId==" + _incomingStreamId + "  partNumber==" + _incomingPartNumber
				                + "  FTGroupId==" + _incomingFTGroupId + "  sequenceNumber==" + _incomingSequenceNumber;
				MDJAVDevTools.printTrace(_debugText);
				printStream(msg);
			}

			// Any unicast message that carries a part number is handled as a partial refresh part,
			// which makes processUnicastMsg check its part sequence.
			if (msg.has(OMMMsg.HAS_PART_NUM))
			{
				if (DEBUG)
				{
					_debugText = "msg HAS_PART_NUM";
					MDJAVDevTools.printTrace(_debugText);
					printStream(msg);
				}
				_partialRefresh = true;
			}

			// The FT group is offered to the handler after the message has been processed, and
			// only while no group is set for this subscription.
			processUnicastMsg(msg, _incomingSequenceNumber, _partialRefresh);

			// add to FTGroupIdHashtable if FTGroupId is not set
			if (!isFTGroupIdSet())
			{
				((McastSubHandler) _connection._subHandler).addFTGrpId(this, _incomingFTGroupId);
			}
		}

		if (_incomingStreamId == 0)
		{
			if (DEBUG)
			{
				_debugText = "broadcast stream   streamId==" + _incomingStreamId + "  FTGroupId==" + _incomingFTGroupId
				                + "  sequenceNumber==" + _incomingSequenceNumber;
				MDJAVDevTools.printTrace(_debugText);
				printStream(msg);
			}
			processBroadcastMsg(msg, _incomingSequenceNumber);
		}
	}

	/**
	 * Puts a unicast message in order against the broadcast copies held in _msgQueue. The steps
	 * are: part-number check, stale-message drop, reset on sequence 0, pass-through after the
	 * solicited complete refresh, first-message baseline handling, and then ordering against the
	 * broadcast expectation. Returning early at any step means the message is neither forwarded
	 * nor queued.
	 */
	public void processUnicastMsg(OMMMsg msg, int ucSeqNum, boolean partialRefresh)
	{
		if (DEBUG)
		{
			_debugText = "processUnicastMsg   ucSeqNum==" + ucSeqNum;
			MDJAVDevTools.printTrace(_debugText);
		}
		// Same part rule as on the bypass path. Part numbers 0, 1, 3 fail at 3, because 2 was
		// expected.
		if (partialRefresh)
		{
			int ucPartNum = ((OMMMsgInt) msg).getPartNum();
			if (ucPartNum != _nextUcPartNum)
			{
				if (DEBUG)
				{
					_debugText = "ucPartNum != _nextUcPartNum (Unicast Refresh PartNumber Gap detected)";
					MDJAVDevTools.printTrace(_debugText);
				}
				processItemRecover(new String("Unicast Refresh PartNumber Gap detected"));
				return;
			}
			else
			{
				_nextUcPartNum = ucPartNum + 1;
			}
		}

		// If an old message arrives.
		if (_hasFirstUcSeqNum && ((_lastUcSeqNum != 0) && (ucSeqNum < _lastUcSeqNum)))
		{
			if (DEBUG)
			{
				_debugText = "ucSeqNum <= _lastUcSeqNum(==" + _lastUcSeqNum + ")";
				MDJAVDevTools.printTrace(_debugText);
			}
			return;
		}

		if (DEBUG)
		{
			_debugText = "_lastUcSeqNum=ucSeqNum";
			MDJAVDevTools.printTrace(_debugText);
		}
		// Only messages that pass the stale check get here. That check is skipped while
		// _lastUcSeqNum is 0, so after a reset any number is accepted. Example: with last 10,
		// incoming 9 is dropped, but 10 passes because the test is strict.
		_lastUcSeqNum = ucSeqNum;

		// Sequence 0 restarts unicast numbering. The gap timer is cancelled, the baseline is
		// cleared, the FT group is registered again, and the queued copies are released because
		// their numbers belong to the old run.
		if (ucSeqNum == 0) // sequence number reset
		{
			// cancel any pending gap timer
			((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);

			if (DEBUG)
			{
				_debugText = "_firstUcSeqNum=0  and _msgQueue.clear()";
				MDJAVDevTools.printTrace(_debugText);
			}
			_firstUcSeqNum = 0;
			((McastSubHandler) _connection._subHandler).addFTGrpId(this, _incomingFTGroupId);
			msgQueue_releaseAll();

			// The broadcast expectation is moved only if one already exists; nextSeqNum(0) returns
			// 1.
			if (_hasNextBcSeqNum)
			{
				if (DEBUG)
				{
					_debugText = "_nextBcSeqNum = nextSeqNum(ucSeqNum)";
					MDJAVDevTools.printTrace(_debugText);
				}
				_nextBcSeqNum = nextSeqNum(ucSeqNum);
			}

		}

		// After the solicited complete refresh has gone out, unicast messages are delivered as
		// they arrive, with no ordering against the queue.
		if (_solicitedRefreshCompleteForwarded)
		{
			if (DEBUG)
			{
				_debugText = "processUnicastMsg   _solicitedRefreshCompleteForwarded is true, so forward(msg) and return";
				MDJAVDevTools.printTrace(_debugText);
			}
			forward(msg);
			return;
		}

		// The first unicast message accepted here becomes the baseline for broadcast ordering.
		if (_hasFirstUcSeqNum == false)
		{
			if (DEBUG)
			{
				_debugText = "_solicitedRefreshCompleteForwarded==false  and  _hasFirstUcSeqNum==false";
				MDJAVDevTools.printTrace(_debugText);
			}

			// unicast updates are dropped until the first unicast refresh arrives
			if (msg.getMsgType() == OMMMsg.MsgType.UPDATE_RESP) // UPDATE_RESP
			{
				if (DEBUG)
				{
					_debugText = "received inicast update";
					MDJAVDevTools.printTrace(_debugText);
				}
				return;
			}

			if (DEBUG)
			{
				_debugText = "msgQueue_discardUpTo(ucSeqNum)";
				MDJAVDevTools.printTrace(_debugText);
			}
			// drop queued messages that came from other FT groups
			if(!_msgQueue.isEmpty())
			{
				// The queue is filtered by FT group first, so the discard below compares sequence
				// numbers from this message's group only.
				msgQueue_removeAllNotFromFTGroup(_incomingFTGroupId);
			}
			// Broadcast copies numbered at or below the unicast sequence are already reflected in
			// this message. Example: a queue of 5, 6, 7 with ucSeqNum 6 keeps only 7.
			msgQueue_discardUpTo(ucSeqNum);

			if (DEBUG)
			{
				_debugText = "_hasFirstUcSeqNum=true";
				MDJAVDevTools.printTrace(_debugText);
			}
			_hasFirstUcSeqNum = true;

			if (DEBUG)
			{
				_debugText = "_firstUcSeqNum=ucSeqNum";
				MDJAVDevTools.printTrace(_debugText);
			}
			_firstUcSeqNum = ucSeqNum;

			// if REFRESH_COMPLETE and SOLICITED -> _solicitedRefreshCompleteForwarded=true
			if (msg.isSet(4))
			{
				// Pass-through mode starts only when isSet(4) holds and respTypeNum is 0. Any
				// other first message leaves the queue waiting.
				if (msg.getRespTypeNum() == 0)
				{
					if (DEBUG)
					{
						_debugText = "REFRESH_COMPLETE and SOLICITED so _solicitedRefreshCompleteForwarded=true";
						MDJAVDevTools.printTrace(_debugText);
					}
					_solicitedRefreshCompleteForwarded = true;
				}
			}

			if (DEBUG)
			{
				_debugText = "forward(msg)";
				MDJAVDevTools.printTrace(_debugText);
			}
			// The baseline message goes to the parent before any queued broadcast copies, so later
			// sequence numbers follow it.
			forward(msg);

			// only do this once the solicited refresh is complete, and if the msgQueue is not empty
			if (_solicitedRefreshCompleteForwarded && !_msgQueue.isEmpty())
			{
				// Queued copies are replayed only after the solicited complete refresh. Otherwise
				// they stay queued for later unicast or broadcast messages to release.
				if (DEBUG)
				{
					_debugText = "!_msgQueue.isEmpty()  so do msgQueue_forwardAllAndSetNextBcSeqNum()";
					MDJAVDevTools.printTrace(_debugText);
				}
				msgQueue_forwardAllAndSetNextBcSeqNum();
			}

			if (DEBUG)
			{
				_debugText = "return";
				MDJAVDevTools.printTrace(_debugText);
			}
			return;
		}// end if (_hasFirstUcSeqNum == false)

		if (DEBUG)
		{
			_debugText = "_hasFirstUcSeqNum==true";
			MDJAVDevTools.printTrace(_debugText);
		}

		// forward queued messages up to this unicast sequence number
		if (DEBUG)
		{
			_debugText = "msgQueue_forwardUpTo(ucSeqNum)";
			MDJAVDevTools.printTrace(_debugText);
		}
		// Queued entries up to this unicast number are delivered first, so they reach the parent
		// ahead of this message.
		msgQueue_forwardUpTo(ucSeqNum);

		// Unicast has moved past the baseline. If broadcast has no expectation yet, or expects a
		// number below ucSeqNum, broadcast is behind. In that case this message is queued as
		// unicast and a gap timer is started. Example: expected 15, ucSeqNum 18 queues the
		// message.
		if(ucSeqNum > _firstUcSeqNum)
		{
			if (DEBUG)
			{
				_debugText = "ucSeqNum > _firstUcSeqNum(==" + _firstUcSeqNum + ")";
				MDJAVDevTools.printTrace(_debugText);
			}
			if (!(hasNextBcSeqNum()))
			{
				if (DEBUG)
				{
					_debugText = "msgQueue_pushBackUc(msg)";
					MDJAVDevTools.printTrace(_debugText);
				}
				msgQueue_pushBackUc(msg);
	
				if (DEBUG)
				{
					_debugText = "addGapItemTimer and return";
					MDJAVDevTools.printTrace(_debugText);
				}
				((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
				return;
			}
			else if (_nextBcSeqNum < ucSeqNum)
			{
				if (DEBUG)
				{
					_debugText = "msgQueue_pushBackUc(msg)";
					MDJAVDevTools.printTrace(_debugText);
				}
				msgQueue_pushBackUc(msg);
	
				if (DEBUG)
				{
					_debugText = "addGapItemTimer and return";
					MDJAVDevTools.printTrace(_debugText);
				}
	
				((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
				return;
			}
			else
			{
				if (DEBUG)
				{
					_debugText = "Broadcast stream is equal/ahead";
					MDJAVDevTools.printTrace(_debugText);
				}
				// broadcast stream was equal/ahead
				if (msg.isSet(4))
				{
					if (msg.getRespTypeNum() == 0)
					{
						if (DEBUG)
						{
							_debugText = "REFRESH_COMPLETE and SOLICITED so _solicitedRefreshCompleteForwarded=true";
							MDJAVDevTools.printTrace(_debugText);
						}
						_solicitedRefreshCompleteForwarded = true;
					}
				}
				// The expectation is moved to ucSeqNum + 1 only when the queue is empty. Example:
				// ucSeqNum 20 with nothing queued sets it to 21.
				if (hasNextBcSeqNum() && _msgQueue.isEmpty())
				{
					if (DEBUG)
					{
						_debugText = "hasNextBcSeqNum() and _msgQueue.isEmpty() so _nextBcSeqNum = nextSeqNum(ucSeqNum)";
						MDJAVDevTools.printTrace(_debugText);
					}
					_nextBcSeqNum = nextSeqNum(ucSeqNum);
				}
	
				if (DEBUG)
				{
					_debugText = "forward(msg)";
					MDJAVDevTools.printTrace(_debugText);
				}
				forward(msg);
			}
		}
		else //Looks like the unicast sequence number has not changed so we just forward it
		{
			if (DEBUG)
			{
				_debugText = "ucSeqNum <= _firstUcSeqNum   (i.e. unicast sequence number has not moved. Just forward this message)";
				MDJAVDevTools.printTrace(_debugText);
			}
			// This is the same solicited complete check as in the first-message branch, applied
			// when the unicast number has not moved past the baseline.
			if (msg.isSet(4))
			{
				if (msg.getRespTypeNum() == 0)
				{
					if (DEBUG)
					{
						_debugText = "REFRESH_COMPLETE and SOLICITED so _solicitedRefreshCompleteForwarded=true";
						MDJAVDevTools.printTrace(_debugText);
					}
					_solicitedRefreshCompleteForwarded = true;
				}
			}
			forward(msg);
		}

		if (DEBUG)
		{
			_debugText = "msgQueue_forwardAll()";
			MDJAVDevTools.printTrace(_debugText);
		}
		// Reached after forwarding in both the equal-or-ahead branch and the unchanged branch.
		// Whatever is still queued is forwarded in order without any sequence check.
		msgQueue_forwardAll();

	}// end processUnicastMsg method

	/**
	 * Orders a broadcast message. In turn it handles a reset on sequence 0, the checked path when
	 * gap recovery is on, queueing or setting the expectation before one exists, and then either
	 * pass-through or waiting on a queued unicast message.
	 */
	public void processBroadcastMsg(OMMMsg msg, int bcSeqNum)
	{
		if (DEBUG)
		{
			_debugText = "bcSeqNum==" + bcSeqNum;
			MDJAVDevTools.printTrace(_debugText);
		}

		// On a reset, both branches cancel the gap timer, set the expectation to 1, release the
		// queue and forward the message. Only the branch before the solicited complete refresh
		// registers the FT group.
		if (bcSeqNum == 0) // sequence number reset
		{
			if (_solicitedRefreshCompleteForwarded == false)
			{
				// cancel any pending gap timer
				((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);// remove the addGapItemTimer

				if (DEBUG)
				{
					_debugText = "!_solicitedRefreshCompleteForwarded so:  _nextBcSeqNum=nextSeqNum(bcSeqNum), addFTGrpId(_incomingFTGroupId), _msgQueue.clear(), forward(msg) and return";
					MDJAVDevTools.printTrace(_debugText);
				}
				_nextBcSeqNum = nextSeqNum(bcSeqNum);
				((McastSubHandler) _connection._subHandler).addFTGrpId(this, _incomingFTGroupId);

				msgQueue_releaseAll();

				forward(msg);
				return;
			}
			else
			{
				if (DEBUG)
				{
					_debugText = "_solicitedRefreshCompleteForwarded so:  _nextBcSeqNum=nextSeqNum(bcSeqNum), _msgQueue.clear(), forward(msg) and return";
					MDJAVDevTools.printTrace(_debugText);
				}
				// cancel any pending gap timer
				((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);// remove the addGapItemTimer

				_nextBcSeqNum = nextSeqNum(bcSeqNum);
				msgQueue_releaseAll();
				forward(msg);

				return;
			}
		}

		// With gap recovery on and an expectation set, a message from another group is dropped,
		// and any number other than the expected one starts a timer and is dropped. Example:
		// expecting 8, an incoming 9 is dropped; an incoming 8 cancels the timer, moves the
		// expectation to 9 and continues below.
		if (((MCastConnection) _connection).get_gapRecoveryEnabled())
		{
			if (_hasNextBcSeqNum)
			{
				if (DEBUG)
				{
					_debugText = "gapRecoveryEnabled && hasNextBcSeqNum   and _nextBcSeqNum==" + _nextBcSeqNum;
					MDJAVDevTools.printTrace(_debugText);
				}
				if (isFTGroupIdSet() && (_myFTGroupId != _incomingFTGroupId)) // if this msg is from wrong FTgroup - discard it
				{
					if (DEBUG)
					{
						_debugText = "my FTGroup is " + _myFTGroupId + " but this msg was form FTgroup " + _incomingFTGroupId + " so discard it";
						MDJAVDevTools.printTrace(_debugText);
					}
					return;
				}

				if (bcSeqNum != _nextBcSeqNum) // if this msg is out of synch
				{
					if (DEBUG)
					{
						_debugText = "bcSeqNum != nextSeqNum(_nextBcSeqNum) so addGapItemTimer and return";
						MDJAVDevTools.printTrace(_debugText);
					}
					((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
					return;
				}
				else
				// if this msg is in sync
				{
					if (DEBUG)
					{
						_debugText = "bcSeqNum == _nextBcSeqNum  so removeGapItemTimer and do:  _nextBcSeqNum=nextSeqNum(bcSeqNum)   not done yet";
						MDJAVDevTools.printTrace(_debugText);
					}
					((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);
					_nextBcSeqNum = nextSeqNum(bcSeqNum);
				}
			}// end if (_hasNextBcSeqNum)
		}// end if(_gapRecoveryEnabled)

		// With no expectation yet and no unicast baseline, broadcast messages are queued. The
		// exception is a solicited status arriving on an empty queue, which passes straight
		// through.
		if (_hasNextBcSeqNum == false)
		{
			if (DEBUG)
			{
				_debugText = "_hasNextBcSeqNum==false";
				MDJAVDevTools.printTrace(_debugText);
			}
			if (_hasFirstUcSeqNum == false)
			{
				if (DEBUG)
				{
					_debugText = "!_hasFirstUcSeqNum";
					MDJAVDevTools.printTrace(_debugText);
				}

				// SOLICITED STATUS_RESP
				if ((msg.getRespTypeNum() == 0) && (msg.getMsgType() == OMMMsg.MsgType.STATUS_RESP) && (_msgQueue.isEmpty()))
				{
					if (DEBUG)
					{
						_debugText = "SOLICITED STATUS_RESP and _msgQueue.isEmpty() so forward(msg) and return";
						MDJAVDevTools.printTrace(_debugText);
					}
					forward(msg);
					return;
				}
				else
				{
					if (DEBUG)
					{
						_debugText = "msgQueue_pushBackBc(msg) and return";
						MDJAVDevTools.printTrace(_debugText);
					}
					msgQueue_pushBackBc(msg);
					return;
				}
			}
			else
			{
				// After the baseline exists, the FT group either filters this message or is
				// registered from it if none was stored.
				if (isFTGroupIdSet())
				{
					if ((_myFTGroupId != _incomingFTGroupId)) // if this msg is from wrong FTgroup - discard it
					{
						if (DEBUG)
						{
							_debugText = "my FTGroup is " + _myFTGroupId + " but this msg was form FTgroup " + _incomingFTGroupId + "  so discard it";
							MDJAVDevTools.printTrace(_debugText);
						}
						return;
					}
				}
				else
				{
					if (DEBUG)
					{
						_debugText = "my FTGroup is uknown after having already received a refresh?";
						MDJAVDevTools.printTrace(_debugText);
					}
					((McastSubHandler) _connection._subHandler).addFTGrpId(this, _incomingFTGroupId);
				}

				// continue processing if correct FTgroup or the FTgroup was just registered
				if (bcSeqNum <= _firstUcSeqNum)
				{
					if (DEBUG)
					{
						_debugText = "bcSeqNum <= _firstUcSeqNumn";
						MDJAVDevTools.printTrace(_debugText);
					}
					// Messages at or below the baseline are never forwarded. A number below the
					// baseline starts a timer; a number equal to it cancels the timer, unless a
					// unicast message is still waiting in the queue.
					if (bcSeqNum < _firstUcSeqNum)
					{
						if (DEBUG)
						{
							_debugText = "bcSeqNum < _firstUcSeqNum   so do addGapItemTimer";
							MDJAVDevTools.printTrace(_debugText);
						}
						((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
					}
					else
					{
						if (msgQueue_hasUcMsg() == false)
						{
							if (DEBUG)
							{
								_debugText = "(bcSeqNum < _firstUcSeqNum) is false  and  !hasUcMsg()   so do removeGapItemTimer";
								MDJAVDevTools.printTrace(_debugText);
							}
							((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);
						}
					}

					if (DEBUG)
					{
						_debugText = "return";
						MDJAVDevTools.printTrace(_debugText);
					}
					return;
				}// end if (bcSeqNum <= _firstUcSeqNum)
				else
				// (bcSeqNum > _firstUcSeqNum)
				{
					if (DEBUG)
					{
						_debugText = "bcSeqNum > _firstUcSeqNum";
						MDJAVDevTools.printTrace(_debugText);
					}
					// The timer is cancelled unless a queued unicast message still waits on
					// broadcast.
					if (msgQueue_hasUcMsg() == false)
					{
						if (DEBUG)
						{
							_debugText = "!hasUcMsg() so do removeGapItemTimer";
							MDJAVDevTools.printTrace(_debugText);
						}
						((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);
					}

					// The queue is replayed, which sets the expectation, and then the expectation
					// is raised by one, with MAX_VALUE wrapping to 1. Example: if the replay
					// leaves 12, it becomes 13.
					if (_msgQueue.isEmpty() == false)
					{
						if (DEBUG)
						{
							_debugText = "!_msgQueue.isEmpty()  so do msgQueue_forwardAllAndSetNextBcSeqNum() and increment _nextBcSeqNum";
							MDJAVDevTools.printTrace(_debugText);
						}
						msgQueue_forwardAllAndSetNextBcSeqNum();

						if (_nextBcSeqNum == Integer.MAX_VALUE)
						{
							_nextBcSeqNum = 1;
						}
						else
						{
							_nextBcSeqNum++;
						}
					}
					else
					// _msgQueue is empty
					{
						if (DEBUG)
						{
							_debugText = "_msgQueue.isEmpty()";
							MDJAVDevTools.printTrace(_debugText);
						}
						// With an empty queue, the expectation starts from this broadcast number.
						// Once the solicited complete refresh has gone out, it starts from the
						// last unicast number instead. Example: bcSeqNum 15 gives 16;
						// _lastUcSeqNum 20 gives 21.
						if (_hasFirstUcSeqNum && !_hasNextBcSeqNum)
						{
							if (DEBUG)
							{
								_debugText = "(_hasFirstUcSeqNum) && (!_hasNextBcSeqNum)";
								MDJAVDevTools.printTrace(_debugText);
							}
							// in this situation try to move the stream ahead
							if (!_solicitedRefreshCompleteForwarded)
							{
								if (DEBUG)
								{
									_debugText = "!_solicitedRefreshCompleteForwarded  so do _nextBcSeqNum=nextSeqNum(bcSeqNum)";
									MDJAVDevTools.printTrace(_debugText);
								}
								_nextBcSeqNum = nextSeqNum(bcSeqNum);
							}
							else
							{
								if (DEBUG)
								{
									_debugText = "_solicitedRefreshCompleteForwarded  so do _nextBcSeqNum=nextSeqNum(_lastUcSeqNum)";
									MDJAVDevTools.printTrace(_debugText);
								}
								_nextBcSeqNum = nextSeqNum(_lastUcSeqNum);
							}
						}
						else
						{
							if (DEBUG)
							{
								_debugText = "((_hasFirstUcSeqNum) && (!_hasNextBcSeqNum)) is false  so do _nextBcSeqNum=nextSeqNum(bcSeqNum)";
								MDJAVDevTools.printTrace(_debugText);
							}
							_nextBcSeqNum = nextSeqNum(bcSeqNum);
						}
					}// end _msgQueue is empty

					if (DEBUG)
					{
						_debugText = "_nextBcSeqNum is now:  " + _nextBcSeqNum;
						MDJAVDevTools.printTrace(_debugText);
					}

					// A broadcast number above the new expectation starts a timer when gap
					// recovery is on, and the message is dropped. Example: expecting 21, an
					// incoming 25 is dropped.
					if (((MCastConnection) _connection).get_gapRecoveryEnabled())
					{
						if (bcSeqNum > _nextBcSeqNum)
						{
							if (DEBUG)
							{
								_debugText = "((MCastConnection)_connection).get_gapRecoveryEnabled() && (bcSeqNum > _nextBcSeqNum)  so do addGapItemTimer and return";
								MDJAVDevTools.printTrace(_debugText);
							}
							((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
							return;
						}
					}
				}//End if (bcSeqNum >= _firstUcSeqNum)
			}// end if (_hasFirstUcSeqNum == true)
		}
		else
		// if (_hasNextBcSeqNum == true)
		{
			if (DEBUG)
			{
				_debugText = "_hasNextBcSeqNum==true";
				MDJAVDevTools.printTrace(_debugText);
			}
		}

		//if a solicited complete refresh has already been forwarded
		if (_solicitedRefreshCompleteForwarded)
		{
			// Pass-through mode: after the FT group check, the expectation follows this message
			// and the message is forwarded.
			if (isFTGroupIdSet())
			{
				if ((_myFTGroupId != _incomingFTGroupId)) // if this msg is from wrong FTgroup - discard it
				{
					if (DEBUG)
					{
						_debugText = "my FTGroup is " + _myFTGroupId + " but this msg was form FTgroup " + _incomingFTGroupId;
						MDJAVDevTools.printTrace(_debugText);
					}
					return;
				}
			}
			else
			{
				if (DEBUG)
				{
					_debugText = "my FTGroup is uknown after having already received a refresh?";
					MDJAVDevTools.printTrace(_debugText);
				}
				((McastSubHandler) _connection._subHandler).addFTGrpId(this, _incomingFTGroupId);
			}

			if (DEBUG)
			{
				_debugText = "_refreshCompleteForwarded==true  so do _nextBcSeqNum = nextSeqNum(bcSeqNum)";
				MDJAVDevTools.printTrace(_debugText);
			}
			_nextBcSeqNum = nextSeqNum(bcSeqNum);

			if (DEBUG)
			{
				_debugText = "_nextBcSeqNum is now:  " + _nextBcSeqNum;
				MDJAVDevTools.printTrace(_debugText);
			}

			if (DEBUG)
			{
				_debugText = "forward(msg) and return";
				MDJAVDevTools.printTrace(_debugText);
			}
			forward(msg);
			return;
		} // end if (_solicitedRefreshCompleteForwarded == true)
		else
		// if (_solicitedRefreshCompleteForwarded == false)
		{
			// Before the solicited complete refresh, a queued unicast message means delivery is
			// waiting on broadcast. Queue entries ahead of this message are flushed, the message
			// itself is forwarded, then queued entries up to its number follow.
			if (msgQueue_hasUcMsg())
			{
				if (DEBUG)
				{
					_debugText = "msgQueue_hasUcMsg()  so do  msgQueue_forwardBefore(bcSeqNum), forward(msg), msgQueue_forwardUpTo(bcSeqNum), msgQueue_forwardUpTo(bcSeqNum), _nextBcSeqNum=nextSeqNum(bcSeqNum) and return";
					MDJAVDevTools.printTrace(_debugText);
				}
				// controller is waiting on update
				msgQueue_forwardBefore(bcSeqNum);
				forward(msg);
				msgQueue_forwardUpTo(bcSeqNum);
				_nextBcSeqNum = nextSeqNum(bcSeqNum);

				if (msgQueue_hasUcMsg() == false)
				{
					System.out.println("processBroadcastMsg    msgQueue_hasUcMsg()==false, so unsetBcBehindUc()");
					((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);
				}
				return;
			}
			else
			// !msgQueue_hasUcMsg()
			{
				// When no unicast message is waiting, the broadcast copy is queued until a unicast
				// message releases it.
				if (DEBUG)
				{
					_debugText = "!msgQueue_hasUcMsg()  so do msgQueue_pushBackBc(msg) and return";
					MDJAVDevTools.printTrace(_debugText);
				}
				// controller is NOT waiting on update. Add to queue and return
				msgQueue_pushBackBc(msg);
				return;
			}
		}
	}// end processBroadcastMsg method

	/**
	 * Calls RSSLSubscription.processMsg directly, because calling this class's override would send
	 * the message back into sequencing.
	 */
	public void forward(OMMMsg msg)
	{
		super.processMsg(msg);
	}

	private boolean hasNextBcSeqNum()
	{
		return _hasNextBcSeqNum;
	}

	/**
	 * Side effect: every call marks the broadcast expectation as known. Example: 5 gives 6, and
	 * Integer.MAX_VALUE wraps to 1 rather than overflowing to a negative value.
	 */
	private int nextSeqNum(int seqNum)
	{
		_hasNextBcSeqNum = true;

		// Handle wrap condition on 32 bit seq number
		if (seqNum == Integer.MAX_VALUE)
			return 1;
		else
			return (seqNum) + 1;
	}

	/**
	 * The flag is reset only here, when the queue is found empty. While any entry remains, it
	 * keeps the value set by msgQueue_pushBackUc.
	 */
	private boolean msgQueue_hasUcMsg()
	{
		if (_msgQueue.isEmpty())
			_msgQueue_hasUcMsg = false;
		return _msgQueue_hasUcMsg;
	}

	private void msgQueue_releaseAll()
	{
		while (!_msgQueue.isEmpty())
			_singleThreadPool.releaseMsg(_msgQueue.remove());
	}

	/**
	 * Removing through the iterator keeps the traversal valid while entries are dropped, and each
	 * dropped copy is returned to the pool.
	 */
	private void msgQueue_removeAllNotFromFTGroup(int fTGroupId)
	{
		if (!_msgQueue.isEmpty())
		{
			for (Iterator<OMMMsg> it = _msgQueue.iterator(); it.hasNext();)
			{
				OMMMsg tempMsg = it.next();
				{
					if(((OMMMsgInt) tempMsg).getReadArgs().getFTGroupId() != fTGroupId)
					{
						it.remove();
						if (DEBUG)
						{
							_debugText = "discarded msg in msgQueue that was not from FTGroup " + fTGroupId;
							MDJAVDevTools.printTrace(_debugText);
						}
						_singleThreadPool.releaseMsg(tempMsg);
					}
				}
			}
		}		
	}
	
	/**
	 * Drops entries from the front while their number is at or below upTo and stops at the first
	 * larger one. Example: with front 5 and upTo 6, i is 2, allowing three passes; 5 and 6 are
	 * removed and 7 stops the loop.
	 */
	private void msgQueue_discardUpTo(int upTo)
	{
		if (!_msgQueue.isEmpty())
		{
			OMMMsg tempMsg = ((LinkedList<OMMMsg>) _msgQueue).peekFirst();

			int i = (upTo - ((OMMMsgInt) tempMsg).getReadArgs().getSequenceNumber()) + 1;

			for (int cnt = 0; cnt <= i; cnt++)
			{
				if (tempMsg == null)
					break;

				int queuedSequence = ((OMMMsgInt) tempMsg).getReadArgs().getSequenceNumber();
				if (DEBUG)
				{
					_debugText = "queuedSequence==" + queuedSequence;
					MDJAVDevTools.printTrace(_debugText);
				}

				if (queuedSequence <= upTo)
				{
					tempMsg = ((LinkedList<OMMMsg>) _msgQueue).remove();

					if (DEBUG)
					{
						_debugText = "discarded msg in msgQueue with sequenceNumber==" + queuedSequence;
						MDJAVDevTools.printTrace(_debugText);
					}
					_singleThreadPool.releaseMsg(tempMsg);
				}
				else
				{
					break;
				}
				tempMsg = ((LinkedList<OMMMsg>) _msgQueue).peekFirst();
			}
		}
	}

	/**
	 * Forwards (upTo - front) entries by count, not by comparing each number. Example: front 10
	 * and upTo 12 forwards two entries, and upTo at or below the front forwards none.
	 */
	private void msgQueue_forwardBefore(int upTo)
	{
		if (!_msgQueue.isEmpty())
		{
			OMMMsg tempMsg = ((LinkedList<OMMMsg>) _msgQueue).peekFirst();
			int upFrom = ((OMMMsgInt) tempMsg).getReadArgs().getSequenceNumber();// sets the first sequence number
																					// available
			int i = (upTo - upFrom);

			for (int cnt = 0; cnt < i; cnt++)
			{
				if (_msgQueue.isEmpty())
					break;

				tempMsg = ((LinkedList<OMMMsg>) _msgQueue).remove();

				forward(tempMsg);

				_singleThreadPool.releaseMsg(tempMsg);
			}
		}
	}

	/**
	 * Forwards (upTo - front) + 1 entries by count, stopping early if the queue empties. Example:
	 * front 5 and upTo 7 forwards up to three entries. Each copy is released after the parent has
	 * processed it.
	 */
	private void msgQueue_forwardUpTo(int upTo)
	{
		if (!_msgQueue.isEmpty())
		{
			OMMMsg tempMsg = ((LinkedList<OMMMsg>) _msgQueue).peekFirst();
			int upFrom = ((OMMMsgInt) tempMsg).getReadArgs().getSequenceNumber();// sets the first sequence number
																					// available
			int i = (upTo - upFrom);

			for (int cnt = 0; cnt <= i; cnt++)
			{
				if (_msgQueue.isEmpty())
					break;

				// Removes the next queued message and forwards it.
				tempMsg = ((LinkedList<OMMMsg>) _msgQueue).remove();

				forward(tempMsg);

				if (DEBUG)
				{
					int queuedSequence = ((OMMMsgInt) tempMsg).getReadArgs().getSequenceNumber();
					_debugText = "forwarded msg in msgQueue with sequenceNumber==" + queuedSequence;
					MDJAVDevTools.printTrace(_debugText);
				}
				// Returns the object back to the object pool for resuse.
				_singleThreadPool.releaseMsg(tempMsg);
			}
		}
	}

	/**
	 * The bound of size + 1 passes never runs short, and the empty check ends the loop, so every
	 * entry is forwarded once.
	 */
	private void msgQueue_forwardAll()
	{
		if (!_msgQueue.isEmpty())
		{
			int i = _msgQueue.size();
			OMMMsg tempMsg = ((LinkedList<OMMMsg>) _msgQueue).peekFirst();

			for (int cnt = 0; cnt <= i; cnt++)
			{
				if (_msgQueue.isEmpty())
					break;
				tempMsg = ((LinkedList<OMMMsg>) _msgQueue).remove();
				forward(tempMsg);
				if (DEBUG)
				{
					_debugText = "forwarded msg in msgQueue";
					MDJAVDevTools.printTrace(_debugText);
				}

				_singleThreadPool.releaseMsg(tempMsg);
			}
		}
	}

	/**
	 * Replays the whole queue. Once an expectation exists, only the matching entry is forwarded
	 * and moves the expectation on; any other entry starts a timer and is released without being
	 * forwarded. Example: baseline 10 and queue 9, 11, 12, 14: 9 is dropped, 11 and 12 are
	 * forwarded leaving 13 expected, and 14 starts a timer and is dropped.
	 */
	private void msgQueue_forwardAllAndSetNextBcSeqNum()
	{
		if (!_msgQueue.isEmpty())
		{
			int i = _msgQueue.size();
			OMMMsg tempMsg = ((LinkedList<OMMMsg>) _msgQueue).peekFirst();
			int queuedSequence = 0;

			for (int cnt = 0; cnt <= i; cnt++)
			{
				if (_msgQueue.isEmpty())
					break;

				tempMsg = ((LinkedList<OMMMsg>) _msgQueue).remove();
				queuedSequence = ((OMMMsgInt) tempMsg).getReadArgs().getSequenceNumber();
				if (DEBUG)
				{
					_debugText = "queuedSequence==" + queuedSequence;
					MDJAVDevTools.printTrace(_debugText);
				}

				if (_hasNextBcSeqNum)
				{
					if (queuedSequence != _nextBcSeqNum)
					{
						if (DEBUG)
						{
							_debugText = "queuedSequence!=_nextBcSeqNum  so do addGapItemTimer and discard msg with sequenceNumber==" + queuedSequence;
							MDJAVDevTools.printTrace(_debugText);
						}
						((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
					}
					else
					{
						if (DEBUG)
						{
							_debugText = "queuedSequence==_nextBcSeqNum  so do removeGapItemTimer, _nextBcSeqNum=nextSeqNum(queuedSequence) and forward(msg)";
							MDJAVDevTools.printTrace(_debugText);
						}
						((McastSubHandler) _connection._subHandler).removeGapItemTimer(this);
						_nextBcSeqNum = nextSeqNum(queuedSequence);
						forward(tempMsg);
					}
					_singleThreadPool.releaseMsg(tempMsg);
				}
				else
				{// if(!hasNextBcSeqNum)
					if (DEBUG)
					{
						_debugText = "_hasNextBcSeqNum==false";
						MDJAVDevTools.printTrace(_debugText);
					}
					// Entries at or below the baseline are released without forwarding. The first
					// entry above it sets the expectation, so every later entry takes the checked
					// path.
					if (queuedSequence <= _firstUcSeqNum)
					{
						if (DEBUG)
						{
							_debugText = "(queuedSequence <= _firstUcSeqNum)  so discard msg with sequenceNumber==" + queuedSequence;
							MDJAVDevTools.printTrace(_debugText);
						}
						// do nothing, msg is already forwarded on uniCast chann
					}
					else
					// (queuedSequence > _firstUcSeqNum)
					{
						if (DEBUG)
						{
							_debugText = "(queuedSequence > _firstUcSeqNum)";
							MDJAVDevTools.printTrace(_debugText);
						}
						if (DEBUG)
						{
							_debugText = "_nextBcSeqNum=nextSeqNum(queuedSequence)";
							MDJAVDevTools.printTrace(_debugText);
						}
						_nextBcSeqNum = nextSeqNum(queuedSequence); // queued
																							// message
						if (queuedSequence > _nextBcSeqNum)
						{
							if (DEBUG)
							{
								_debugText = "(queuedSequence > _nextBcSeqNum)  so do addGapItemTimer";
								MDJAVDevTools.printTrace(_debugText);
							}
							((McastSubHandler) _connection._subHandler).addGapItemTimer(this);
						}
						if (DEBUG)
						{
							_debugText = "forward msg in msgQueue with sequenceNumber==" + queuedSequence;
							MDJAVDevTools.printTrace(_debugText);
						}
						forward(tempMsg);
					}
					_singleThreadPool.releaseMsg(tempMsg);
				}// end _hasNextBcSeqNum==false
			}// end for
		}
	}

	private void msgQueue_pushBackUc(OMMMsg msg)
	{
		// When the queue already holds get_updateBufferLimit entries, the oldest copy is released
		// first, so the size stays at the limit.
		if (_msgQueue.size() == ((MCastConnection)_connection).get_updateBufferLimit())
		{
			_singleThreadPool.releaseMsg(_msgQueue.remove());
		}

		// The queued copy gets a new ReadArgs filled from the incoming one. The queue's sequence
		// and FT group checks read these values from the copy.
		OMMMsg queuedMsg = _singleThreadPool.acquireCopy(msg, true);

		// copy the sequencing info onto the queued copy
		ReadArgs readArgs = new ReadArgs();
		readArgs.clear();
		readArgs.setFTGroupId(((OMMMsgInt) msg).getReadArgs().getFTGroupId());
		readArgs.setHashId(((OMMMsgInt) msg).getReadArgs().getHashId());
		readArgs.setNodeId(((OMMMsgInt) msg).getReadArgs().getNodeId());
		readArgs.setSequenceNumber(((OMMMsgInt) msg).getReadArgs().getSequenceNumber());

		((OMMMsgInt) queuedMsg).setReadArgs(readArgs);

		_msgQueue.add(queuedMsg);
		// Marks that a unicast message is waiting, which changes how later broadcast messages
		// release the queue.
		_msgQueue_hasUcMsg = true;
	}

	/**
	 * Same limit and ReadArgs handling as msgQueue_pushBackUc, but the unicast marker is left
	 * unchanged.
	 */
	private void msgQueue_pushBackBc(OMMMsg msg)
	{
		if (_msgQueue.size() == ((MCastConnection)_connection).get_updateBufferLimit())
		{
			_singleThreadPool.releaseMsg(_msgQueue.remove());
		}

		OMMMsg queuedMsg = _singleThreadPool.acquireCopy(msg, true);
		
		// copy the sequencing info onto the queued copy
		ReadArgs readArgs = new ReadArgs();
		readArgs.clear();
		readArgs.setFTGroupId(((OMMMsgInt) msg).getReadArgs().getFTGroupId());
		readArgs.setHashId(((OMMMsgInt) msg).getReadArgs().getHashId());
		readArgs.setNodeId(((OMMMsgInt) msg).getReadArgs().getNodeId());
		readArgs.setSequenceNumber(((OMMMsgInt) msg).getReadArgs().getSequenceNumber());

		((OMMMsgInt) queuedMsg).setReadArgs(readArgs);

		_msgQueue.add(queuedMsg);
	}

	/**
	 * Dispatches a status message carrying the given reason to every watchlist entry,
	 * removes the entries, closes the stream and removes the item from the watchlist
	 * and the throttle queue.
	 */
	public void processItemRecover(String reason)
	{
		if (DEBUG)
		{
			_debugText = "reason: " + reason;
			MDJAVDevTools.printTrace(_debugText);
		}
		_state = 2;

		// build a status message with the reason and dispatch it to every entry
		OMMMsg stateMsg = _connection.getFastDataPool().acquireMsg();
		// The status message comes from the connection's fast data pool. It is used for every
		// entry's event and released only once, after the loop.
		stateMsg.setMsgType((byte) 7);
		stateMsg.setMsgModelType(_key.getMessageModelType());
		stateMsg.setState((byte) 3, (byte) 2, (short) 12, reason);
		stateMsg.setAttribInfo(_key);

		// Each entry is removed through the iterator and its handle is removed from the handler
		// after its event is dispatched, so no entries remain when the loop ends.
		for (Iterator e = _watchlistEntries.iterator(); e.hasNext();)
		{
			RSSLWLEntry rsslEntry = (RSSLWLEntry) e.next();
			OpenReqMsg reqMsg = rsslEntry.requestMsg();
			OMMItemEventMsg itemEvent = _connection.acquireOMMItemEventMsgForRwfMsgImpl(reqMsg, true, stateMsg);
			_connection.dispatch(itemEvent);
			e.remove();
			_connection._subHandler.remove(rsslEntry.getHandle());
		}

		// release stateMsg to pool
		_connection.getFastDataPool().releaseMsg(stateMsg);

		if (_needsSolicitedRefreshComplete)
		{
			_connection._subHandler.indicateReceived();
		}

		sendClose();

		// remove from watchlist
		((RSSLWList) _connection._subHandler.watchlist()).remove(this);

		// must remove item from throttle queue
		if (isThrottled())
			_connection._subHandler.throttleQueue().cancelWaitingAction(this);
	}

	/**
	 * Trace output only; it reads the message and changes no state.
	 */
	private void printStream(OMMMsg msg)
	{

		if (msg.getRespTypeNum() == 0)
		{
			_debugText = "SOLICITED";
			MDJAVDevTools.printTrace(_debugText);
		}

		if (msg.getRespTypeNum() == 1)
		{
			_debugText = "UNSOLICITED";
			MDJAVDevTools.printTrace(_debugText);
		}

		if (msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP)
		{
			if (msg.isSet(4))
			{
				_debugText = "MsgType.REFRESH_RESP and COMPLETE";
				MDJAVDevTools.printTrace(_debugText);
			}
			else
			{
				_debugText = "MsgType.REFRESH_RESP and PARTIAL";
				MDJAVDevTools.printTrace(_debugText);
			}
		}
		if (msg.getMsgType() == OMMMsg.MsgType.UPDATE_RESP)
		{
			_debugText = "MsgType.UPDATE_RESP";
			MDJAVDevTools.printTrace(_debugText);
		}

		if (msg.getMsgType() == OMMMsg.MsgType.STATUS_RESP)
		{
			_debugText = "MsgType.STATUS_RESP";
			MDJAVDevTools.printTrace(_debugText);

			if (msg.has(OMMMsg.HAS_STATE))
			{
				if (msg.has(OMMMsg.HAS_STATE))
				{
					_debugText = "status state:  " + msg.getState().toString();
					MDJAVDevTools.printTrace(_debugText);
				}
			}
		}

	}

	/**
	 * Once set, the group can be overwritten but never cleared, because nothing in this class sets
	 * the flag back to false.
	 */
	public void setFTGroupId(int FTGroupId)
	{
		_myFTGroupId = FTGroupId;
		_FTGroupIdIsSet = true;
	}

	public boolean isFTGroupIdSet()
	{
		return _FTGroupIdIsSet;
	}

}
