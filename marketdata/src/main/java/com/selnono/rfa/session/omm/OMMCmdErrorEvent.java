package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Event;

/**
 * OMMCmdErrorEvent reports a submitted command that could not be carried
 * out.
 *
 * @see com.selnono.rfa.session.omm.OMMCmd
 */
public interface OMMCmdErrorEvent extends Event
{
	/**
     * Retrieve the command that failed.
     * @return The OMMCmd that failed.
     */
	public OMMCmd getCmd();

	/**
     * Retrieve the id of the command, as returned by submit.
     * @return The command id.
     */
	public int getCmdID();

	/**
     * Retrieve the status describing the error.
     * @return OMMErrorStatus of the error.
     */
	public OMMErrorStatus getStatus();

	/**
     * Retrieve the closure given to submit.
     * @return The submit closure.
     */
	public Object getSubmitClosure();
}
