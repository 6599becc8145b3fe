package com.selnono.rfa.session.omm;

/**
 * OMMCmd defines the interface for commands submitted via
 * OMMConsumer.submit.
 *
 * @see com.selnono.rfa.session.omm.OMMHandleItemCmd
 */
public interface OMMCmd
{
	/**
     * Command ID for an inactive client session command.
     */
	public final static int OMM_INACTIVE_CLIENT_SESSION_CMD = 1;

	/**
     * Command ID for a solicited item command.
     */
	public final static int OMM_SOLICITED_ITEM_CMD = 2;

	/**
     * Command ID for an item command associated with a Handle.
     * @see com.selnono.rfa.session.omm.OMMHandleItemCmd
     */
	public final static int OMM_HANDLE_ITEM_CMD = 3;

	/**
     * Retrieve the integer that identifies this command type.
     * @return A numeric value representing this command type.
     */
	public int getCmdType();
}
