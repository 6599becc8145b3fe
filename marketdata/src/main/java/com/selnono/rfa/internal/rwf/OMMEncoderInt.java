/*
 * Extends the public OMMEncoder with internal steps: initializing for a message type over a
 * DataWriter, writing the service id at an offset and the stream id, enabling part numbers, and
 * moving messages between OMMMsg, RwfMsgImpl, RwfMsgParsed and a writer.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataWriter;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;

public interface OMMEncoderInt extends OMMEncoder
{
	public abstract void initialize(short msg_type, DataWriter dw);	
	public abstract OMMPool getPool();
	public abstract void writeServiceId(int serviceId, int offset);
	public abstract void writeStreamId(int streamId);
	public abstract void encodeMsg2Writer(OMMMsg bMsg, DataWriter writer);
	public abstract void turnOnWritePartNumber();
	
	public void encode2RwfMsgParsed(RwfMsgImpl msg,RwfMsgParsed rwfMsgParsed);
	public void writeMsgBytes(RwfMsgParsed rwfData);
	
}
