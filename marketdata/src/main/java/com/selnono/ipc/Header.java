/*
 * Mutable holder for one IPC message header, passed to the Protocol methods that decode or mark
 * it. The fields have no checks or links between them, and reset zeroes all twelve so that one
 * instance can be reused for the next message.
 */
package com.selnono.ipc;

public class Header
{
	public Header()
	{

	}

	/**
	 * A field left out here would carry its value into the next decode, so any new field needs a
	 * line here too.
	 */
	public void reset()
	{
		_start = 0;
		_headerSize = 0;
		_dataSize = 0;
		_msgSize = 0;
		_opcode = 0;
		_fragmentedId = 0;
		_totalMsgLen = 0;
		_opflags = 0;
		_moreData = false;
		_fragmented = false;
		_compressed = false;
		_packed = false;
	}


	/**
	 * Only start, header size, data size, message size, opcode and the more-data flag are
	 * formatted; fragmentation, compression, packing, opflags and total length are left out.
	 */
	public String toString()
	{
		Object [] payload = { Integer.toString(_start),Integer.toString(_headerSize),Integer.toString(_dataSize),Integer.toString(_msgSize), Integer.toString(_opcode),
			Boolean.toString(_moreData) };

		return(TransportMessageKey.TRANSPORT_HEADER.format(payload));
	}


	public void setDataSize(int size)
	{
		_dataSize = size;
	}


	public int getDataSize()
	{
		return(_dataSize);
	}


	public void setHeaderSize(int size)
	{
		_headerSize = size;
	}


	public int getHeaderSize()
	{
		return(_headerSize);
	}


	public void setPacked(boolean pack)
	{
		_packed = pack;
	}


	public boolean isPacked()
	{
		return(_packed);
	}


	public void setCompressed(boolean comp)
	{
		_compressed = comp;
	}


	public boolean isCompressed()
	{
		return(_compressed);
	}


	public boolean isMoreData()
	{
		return(_moreData);
	}


	public void setMoreData(boolean moreData)
	{
		_moreData = moreData;
	}


	public void setFragmented(boolean fragmented)
	{
		_fragmented = fragmented;
	}


	public boolean isFragmented()
	{
		return(_fragmented);
	}


	public void setMsgSize(int s)
	{
		_msgSize = s;
	}


	public int getMsgSize()
	{
		return(_msgSize);
	}


	public void setStart(int s)
	{
		_start = s;
	}


	public int getStart()
	{
		return(_start);
	}


	public int getOpcode()
	{
		return(_opcode);
	}


	public void setOpcode(int v)
	{
		_opcode = v;
	}


	public void setTotalMsgLen(int v)
	{
		_totalMsgLen = v;
	}


	public int getTotalMsgLen()
	{
		return(_totalMsgLen);
	}


	/**
	 * Opflags are kept as a byte, while the other numeric fields are int.
	 */
	public void setOpflags(byte v)
	{
		_opflags = v;
	}


	public byte getOpflags()
	{
		return(_opflags);
	}


	public void setFragmentedId(int v)
	{
		_fragmentedId = v;
	}


	public int getFragmentedId()
	{
		return(_fragmentedId);
	}


	private int _start;
	private int _msgSize;
	private int _headerSize;
	private int _dataSize;
	private int _opcode;
	private boolean _packed;
	private boolean _compressed;
	private boolean _moreData;
	private boolean _fragmented;
	private byte _opflags;
	private int _fragmentedId;
	private int _totalMsgLen;
}
