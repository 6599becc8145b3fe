package com.selnono.mainloop.channel;

/**
 * Attachment of a channel registered for reading; called when the channel is readable.
 */
interface ChannelReadSelectedClient
{
	void readSelected();
}
