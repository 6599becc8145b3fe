package com.selnono.tibmsg;

/**
 * Field decoder for messages in the rv wire format (magic 0x9955eeaa). TibMsg.UnPack does not
 * recognise that format, so no message reaches here with it; a field asked of one is reported
 * as not decodable.
 */
class TibRvMsg
{
    static int RvFieldDecode(TibMsg msg, TibField field)
    {
	Tib.errWriter.println("TibMsg: rv-format fields are not decoded");
	return 11;
    }
}
