package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.SubHandleImpl;

/**
 * Handle of an OMM stream, knowing the message model type (login, directory, market price ...)
 * of the stream.
 */
public class OMMSubHandleImpl extends SubHandleImpl
{
	protected short _msgModelType;

	public OMMSubHandleImpl(short msgModelType)
	{
		_msgModelType = msgModelType;
	}

	public short getMsgModelType()
	{
		return _msgModelType;
	}
}
