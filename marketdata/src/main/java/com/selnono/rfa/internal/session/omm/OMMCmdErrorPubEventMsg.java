/*
 * Command error event that is either built from a rejected PubRequestMessage or deep-copied from
 * another command error event, in a consumer form holding an OMMHandleItemCmd or a provider form
 * holding an OMMItemCmd. Each factory takes a pooled instance, or makes one when the pool is
 * empty, fills in the call stack, command id, handle, closures and error status, attaches an OMM
 * message and marks that message as owned. release later drops this event's reference to the owned
 * message and returns the event to its parent pool.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Token;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.session.omm.OMMCmd;
import com.selnono.rfa.session.omm.OMMCmdErrorEvent;
import com.selnono.rfa.session.omm.OMMErrorStatus;
import com.selnono.rfa.session.omm.OMMHandleItemCmd;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.util.Pool;
import com.selnono.util.SinglePool;

/**
 * item command error converted from a rejected PubRequestMessage
 * or copied from another command error event
 */
public class OMMCmdErrorPubEventMsg extends ResponseMessage implements OMMCmdErrorEvent {
	
	/**
	 * Pool that release puts this event back into; the factories pass the pool they took it from.
	 */
	Pool _parentPool;

	OMMCmd _cmd;
	int _cmdID;

	OMMErrorStatus _status;
	protected Object _submitClosure;

	/**
	 * Set by every factory once the command holds a message whose reference count this event must
	 * decrement in release.
	 */
	boolean _bOwnOMMMsg;

	boolean _bRecycle;

	/**
	 * The command kind is chosen from CmdType: 3 creates an OMMHandleItemCmd and 2 creates an
	 * OMMItemCmd.
	 */
	public OMMCmdErrorPubEventMsg(Pool parentPool, int CmdType) {
		_eventType = Event.OMM_CMD_ERROR_EVENT;
		_msgType = 122;
		_eventStreamClosed = false;
		if(CmdType == 3)
			_cmd = new OMMHandleItemCmd();
		else if(CmdType == 2)
			_cmd = new OMMItemCmd();
		_status = new OMMErrorStatus(null, null, null);
		_parentPool = parentPool;
	}

	/**
	 * override the default, which recycles and releases this msg, release the
	 * OMMMsg if necessary
	 * 
	 */
	@Override
	protected void release() {
		// Finds the owned message by casting the command to the type matching its command type,
		// and clears ownership when decrementReferenceCount reports true.
		OMMMsgInt msgInt = null;
		if(_bOwnOMMMsg) {
			if(_cmd.getCmdType() == 3)
				msgInt = (OMMMsgInt) ((OMMHandleItemCmd) _cmd).getMsg();
			else if(_cmd.getCmdType() == 2)
				msgInt = (OMMMsgInt) ((OMMItemCmd) _cmd).getMsg();
			if(msgInt != null && msgInt.decrementReferenceCount())
				_bOwnOMMMsg = false;
		}
		
		// Clear the call stack to prevent using if recycled
		_callStack = null;
		// Event is then marked dequeued and not released, and it is pooled only while the recycle
		// size is at most 20000, so 20000 is put back and 20001 is not.
		_stackFrameIndex = 0;

		_dequeued = true;
		_notReleased = true;
		// Recycle if the pool is not full
		if (_parentPool != null && _parentPool.recycleSize() <= 20000) {
			_parentPool.put(this);
		}
	}

	/**
	 * used in session layer for copying a command error event into a consumer
	 * command error event with a deep copy of its message
	 */
	public static OMMCmdErrorPubEventMsg createConsCmdErrorEventFromCmdErrEvent(SinglePool pool,
			OMMCmdErrorPubEventMsg srcMsg, InterestSpecOpenReqMsg reqMsg) {
		// The event takes its call stack from reqMsg starting at frame 0. Status fields are copied
		// value by value into this event's own status object, and the source command must be an
		// OMMHandleItemCmd.
		OMMCmdErrorPubEventMsg cmdErrorEvent = (OMMCmdErrorPubEventMsg) pool.get();
		if(cmdErrorEvent == null)
			cmdErrorEvent = new OMMCmdErrorPubEventMsg(pool, 3);
		// copy from srcMsg
		cmdErrorEvent._callStack = reqMsg.getCallStack();
		cmdErrorEvent._stackFrameIndex = 0;

		cmdErrorEvent._cmdID = srcMsg.getCmdID();
		cmdErrorEvent._handleInt = srcMsg._handleInt;
		cmdErrorEvent._closure = srcMsg._closure;
		cmdErrorEvent._submitClosure = srcMsg._submitClosure;

		cmdErrorEvent._status.setState(srcMsg.getStatus().getState());
		cmdErrorEvent._status.setStatusCode(srcMsg.getStatus().getStatusCode());
		cmdErrorEvent._status.setStatusText(srcMsg.getStatus().getStatusText());

		OMMMsgInt ommMsg, src = (OMMMsgInt) ((OMMHandleItemCmd) srcMsg.getCmd())
				.getMsg();
		// Deep copy with its reference count set to 1 gives the new event a message it owns apart
		// from srcMsg's.
		ommMsg = (OMMMsgInt) src.getPool().acquireCopy(src, true); // true signifies
																	// deep copy
		ommMsg.initializeReferenceCount(); // set this msg's ref count to 1
		// clone the cmd from the src
		((OMMHandleItemCmd) cmdErrorEvent._cmd).setHandle(srcMsg._handleInt);
		((OMMHandleItemCmd) cmdErrorEvent._cmd).setMsg(ommMsg);
		cmdErrorEvent._bOwnOMMMsg = true;

		return cmdErrorEvent;
	}

	public static OMMCmdErrorPubEventMsg createProvCmdErrorEventFromCmdErrEvent(SinglePool pool,
			OMMCmdErrorPubEventMsg srcMsg, InterestSpecOpenReqMsg reqMsg) {
		// Provider form of the copy: the source command must be an OMMItemCmd, and its token is
		// carried over along with the deep-copied message.
		OMMCmdErrorPubEventMsg cmdErrorEvent = (OMMCmdErrorPubEventMsg) pool.get();
		if(cmdErrorEvent == null)
			cmdErrorEvent = new OMMCmdErrorPubEventMsg(pool, 2);
		
		// copy from srcMsg
		cmdErrorEvent._callStack = reqMsg.getCallStack();
		cmdErrorEvent._stackFrameIndex = 0;

		cmdErrorEvent._cmdID = srcMsg.getCmdID();
		cmdErrorEvent._handleInt = srcMsg._handleInt;
		cmdErrorEvent._closure = srcMsg._closure;
		cmdErrorEvent._submitClosure = srcMsg._submitClosure;

		cmdErrorEvent._status.setState(srcMsg.getStatus().getState());
		cmdErrorEvent._status.setStatusCode(srcMsg.getStatus().getStatusCode());
		cmdErrorEvent._status.setStatusText(srcMsg.getStatus().getStatusText());
		Token token = ((OMMItemCmd) srcMsg.getCmd()).getToken();
		((OMMItemCmd) cmdErrorEvent._cmd).setToken(token);
		OMMMsgInt ommMsg, src = (OMMMsgInt) ((OMMItemCmd) srcMsg.getCmd())
				.getMsg();
		ommMsg = (OMMMsgInt) src.getPool().acquireCopy(src, true); // true signifies
																	// deep copy
		ommMsg.initializeReferenceCount(); // set this msg's ref count to 1
		((OMMItemCmd) cmdErrorEvent._cmd).setMsg(ommMsg);
		cmdErrorEvent._bOwnOMMMsg = true;

		return cmdErrorEvent;
	}

	public static OMMCmdErrorPubEventMsg createConsCmdErrorEventFromSubmitMsg(SinglePool pool,
			PubRequestMessage srcMsg, String statusText, RequestMessage rspMsg, int irspStack, boolean copyPubMsg) {
		OMMCmdErrorPubEventMsg cmdErrorEvent = (OMMCmdErrorPubEventMsg) pool.get();
		if(cmdErrorEvent == null)
			cmdErrorEvent = new OMMCmdErrorPubEventMsg(pool, 3);
		copyFromSubmitMsg2ClientCmdErrEvent(cmdErrorEvent, srcMsg, rspMsg, statusText, irspStack);

		// set cmd handle and msg
		((OMMHandleItemCmd) cmdErrorEvent._cmd).setHandle(srcMsg.getStreamHandle());
		// With copyPubMsg false the event takes srcMsg's own message and srcMsg's reference is
		// then cleared, so only the event holds it; with true srcMsg keeps its message and the
		// event gets a deep copy.
		OMMMsgInt ommMsg = createOMMMsg(srcMsg, (OMMMsgInt) srcMsg.getMsg(), copyPubMsg);
		((OMMHandleItemCmd) cmdErrorEvent._cmd).setMsg(ommMsg);

		if(!copyPubMsg)
			srcMsg.setMsg(null);
		cmdErrorEvent._bOwnOMMMsg = true;

		return cmdErrorEvent;
	}

	public static OMMCmdErrorPubEventMsg createProvCmdErrorEventFromSubmitMsg(SinglePool pool,
			PubRequestMessage srcMsg, String statusText, RequestMessage rspMsg, int irspStack, boolean copyPubMsg) {
		OMMCmdErrorPubEventMsg cmdErrorEvent = (OMMCmdErrorPubEventMsg) pool.get();
		if(cmdErrorEvent == null)
			cmdErrorEvent = new OMMCmdErrorPubEventMsg(pool, 2);
		
		copyFromSubmitMsg2ClientCmdErrEvent(cmdErrorEvent, srcMsg, rspMsg, statusText, irspStack);
		// set cmd token and msg
		Token token = ((OMMItemPubSubmitMsg) srcMsg).getToken();
		((OMMItemCmd) cmdErrorEvent._cmd).setToken(token);
		OMMMsgInt ommMsg = createOMMMsg(srcMsg, (OMMMsgInt) srcMsg.getMsg(), copyPubMsg);
		((OMMItemCmd) cmdErrorEvent._cmd).setMsg(ommMsg);

		if(!copyPubMsg)
			srcMsg.setMsg(null);
		cmdErrorEvent._bOwnOMMMsg = true;

		return cmdErrorEvent;
	}
	
	/*
	 * routines shared by createProvxxx and createConsxxx
	 */
	static void copyFromSubmitMsg2ClientCmdErrEvent(OMMCmdErrorPubEventMsg cmdErrorEvent, PubRequestMessage srcMsg,
			RequestMessage rspMsg, String statusText, int irspStack) {
		// The frame index comes from irspStack instead of 0, and the closure is taken from the
		// bottommost call stack entry only when rspMsg has a call stack.
		cmdErrorEvent._callStack = rspMsg.getCallStack();
		cmdErrorEvent._stackFrameIndex = irspStack;

		// The int cast keeps the low 32 bits of the publication id.
		cmdErrorEvent._cmdID = (int) (srcMsg.getPubID() & 0xffffffff);
		cmdErrorEvent._handleInt = srcMsg.getStreamHandle();
		if(rspMsg.getCallStack() != null) {
			cmdErrorEvent._closure = rspMsg.getCallStack().getBottommostCLosure();
		}
		cmdErrorEvent._submitClosure = srcMsg.getClosure();

		// Status is always FAILURE with NO_RESOURCES; only the text comes from the caller.
		cmdErrorEvent._status.setState(OMMErrorStatus.FAILURE);
		cmdErrorEvent._status.setStatusCode(OMMErrorStatus.NO_RESOURCES);
		cmdErrorEvent._status.setStatusText(statusText);
	}
	
	/**
	 * The copy branch reads ommMsgSrc while the reference branch reads srcMsg.getMsg(); both
	 * callers pass that same message.
	 */
	static OMMMsgInt createOMMMsg(PubRequestMessage srcMsg, OMMMsg ommMsgSrc, boolean copyPubMsg) {
		OMMMsgInt ommMsg = null;
		if(copyPubMsg) {
			// clone the cmd from the src
			ommMsg = (OMMMsgInt) ((OMMMsgInt) ommMsgSrc)
					.getPool().acquireCopy(
							(OMMMsgInt) ommMsgSrc, true); 
			// true signifies
			// deep copy
			ommMsg.initializeReferenceCount(); // set this msg's ref count to 1
		} else {
			ommMsg = (OMMMsgInt) srcMsg.getMsg(); // just
			// reference
		}

		return ommMsg;
	}

	public void reset2StackTop() {
		// Sets the frame index to -1, below the 0 or irspStack values the factories set.
		_stackFrameIndex = -1;
	}

	public OMMCmd getCmd() {
		return _cmd;
	}

	public int getCmdID() {
		return _cmdID;
	}

	public OMMErrorStatus getStatus() {
		return _status;
	}

	public Object getSubmitClosure() {
		return _submitClosure;
	}

	public String toString() {
		return super.toString() + ": " + _status.toString();
	}

}
