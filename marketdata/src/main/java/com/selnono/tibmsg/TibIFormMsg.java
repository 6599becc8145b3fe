package com.selnono.tibmsg;

/**
 * Field decoder for messages in the iform wire format (magic 0x11111117). TibMsg.UnPack does
 * not recognise that format, so no message reaches here with it; a field asked of one is
 * reported as not decodable.
 */
class TibIFormMsg
{
    static int IFormFieldDecode(TibMsg msg, TibField field)
    {
	Tib.errWriter.println("TibMsg: iform-format fields are not decoded");
	return 11;
    }
}
