/*
 * Batch subscription request built on OMMSubReqMsg that carries the batch's item names, handles,
 * primed item caches, stream id and parent event source handler beside the request data. Both
 * modifyMsgPayload overloads rewrite the request payload, one from primed item caches and one from
 * stream ids, and record the resulting batch size. cloneForSubBatchRequest makes non-initial
 * copies for sub-batches. clear drops the payload, handler, cache, item and handle references but
 * leaves the stream id and batch size.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfAttribInfoImpl;
import com.selnono.rfa.internal.session.ommc.OMMConsumerEventSourceHandler;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMTypes;

import java.util.LinkedList;
import java.util.List;

public class OMMBatchSubReqMsg extends OMMSubReqMsg 
{
	private OMMData _primedPayload;
	private LinkedList<PrimeItemCache> _primedItemList;
	private List<String> _itemList;
	private List<Handle> _handleList;
	public int _batchSize;
	private OMMConsumerEventSourceHandler _parentESH;
	private int _streamId;
	public boolean _isInitialMsg = true;	
	public OMMPool _pool;

	public OMMBatchSubReqMsg(int msgType, OMMSubHandleImpl subHandle, OMMMsgInt ommMsg, OMMPool pool) 
	{
		super(msgType, subHandle, ommMsg, pool);
		this._pool = pool;
	}

	/**
	 * Returned copy is marked as not the initial message and takes this message's type.
	 */
	public OMMBatchSubReqMsg cloneForSubBatchRequest(boolean requestSplitting) 
	{
		OMMBatchSubReqMsg reqMsg = (OMMBatchSubReqMsg) super.clone();
		if(requestSplitting) 
		{
			// keep attribInfo, payload and data type while cloning the request data
			OMMAttribInfo attribInfo = _reqMsgData._attribInfo;
			OMMData payload = _reqMsgData._payload;
			short dataType = _reqMsgData._dataType;
			// When splitting, this message gets a fresh clone of its request data that still
			// points at the same attrib info, payload and data type.
			_reqMsgData = _reqMsgData.clone();
			_reqMsgData._attribInfo = attribInfo;
			_reqMsgData._payload = payload;
			_reqMsgData._dataType = dataType;
		}
		reqMsg._isInitialMsg = false;
		reqMsg._msgType = _msgType;
		return reqMsg;
	}

	public void clear() 
	{
		_primedPayload = null;
		_parentESH = null;
		_primedItemList = null;
		_itemList = null;
		_handleList = null;
	}

	public void setPrimedPayload(OMMElementList primedPayload) 
	{
		_primedPayload = primedPayload;
	}

	public void setParentESH(OMMConsumerEventSourceHandler parentESH) 
	{
		_parentESH = parentESH;
	}

	/**
	 * Copies the given entries into this message's own list, reusing the existing list when there
	 * is one, so later edits to itemCacheList do not reach it.
	 */
	public void setItemCacheList(LinkedList<PrimeItemCache> itemCacheList) 
	{
		if(_primedItemList == null)
		{
			_primedItemList = new LinkedList<PrimeItemCache> (itemCacheList);
		}
		else 
		{
			_primedItemList.clear();
			_primedItemList.addAll(itemCacheList);
		}
	}

	public LinkedList<PrimeItemCache> getTotalPrimedItem() 
	{
		return _primedItemList;
	}

	/**
	 * Stores cacheList itself rather than a copy and sets _batchSize to its size, for example 5
	 * for five caches. A pool is created only to lend an encoder and is destroyed afterwards.
	 */
	public void modifyMsgPayload(LinkedList<PrimeItemCache> cacheList) 
	{
		_primedItemList = cacheList;
		_batchSize = cacheList.size();
		OMMPool pool = OMMPool.create();
		OMMEncoder encoder = pool.acquireEncoder();
		// Builds a new payload when there is no data, no payload or a payload that is not an
		// element list; otherwise the existing element list is re-encoded with the new items. The
		// data type test comes first so getType is never called on a null payload.
		if (_reqMsgData._dataType == OMMTypes.NO_DATA
				|| _reqMsgData._payload == null
				|| _reqMsgData._payload.getType() != OMMTypes.ELEMENT_LIST) 
		{
			/* Encode the payload with new list */
			_reqMsgData._dataType = 133;
			_reqMsgData._payload = OMMMsgReEncoder.encodeReqPayloadWithBatchItemList(encoder, cacheList); 
		}
		else 
		{
			/* Reencode the existed payload with new item list */
			_reqMsgData._payload = OMMMsgReEncoder.reEncodeReqPayloadWithNewBatchItemList((OMMElementList) _reqMsgData._payload, encoder, cacheList); 
		}
		// Encoder goes back before the temporary pool is destroyed.
		pool.releaseEncoder(encoder);
		pool.destroy();
	}

	/**
	 * Same flow as the cache-list overload, but the batch is described by stream ids: three ids
	 * give a batch size of 3, and the cache list is left as it was.
	 */
	public void modifyMsgPayload(int[] streamIdList) 
	{
		_batchSize = streamIdList.length;
		OMMPool pool = OMMPool.create();
		OMMEncoder encoder = pool.acquireEncoder();
		if (_reqMsgData._dataType == OMMTypes.NO_DATA
			|| _reqMsgData._payload == null
			|| _reqMsgData._payload.getType() != OMMTypes.ELEMENT_LIST) 
		{
			/* Encode the payload with new list */
			_reqMsgData._dataType = 133;
			_reqMsgData._payload = OMMMsgReEncoder.encodeReqPayloadWithBatchStreamIdList(encoder, streamIdList); 
		}
		else 
		{
			/* Reencode the existed payload with stream id list */
			_reqMsgData._payload = OMMMsgReEncoder.reEncodeReqPayloadWithBatchStreamIdList((OMMElementList) _reqMsgData._payload, encoder, streamIdList); 
		}
		pool.releaseEncoder(encoder);
		pool.destroy();
	}

	public void setStreamId(int streamId) 
	{
		_streamId = streamId;
	}

	/**
	 * Needs setItemCacheList or modifyMsgPayload to have run since the last clear, because the
	 * list is null otherwise.
	 */
	public int getPrimedItemListSize() 
	{
		return _primedItemList.size();
	}

	public int getStreamId() 
	{
		return _streamId;
	}

	/**
	 * Needs setParentESH since the last clear, because clear sets the handler to null.
	 */
	public EventSource getEventSource() 
	{
		return _parentESH.eventSource();
	}

	public OMMData getPrimedPayload() 
	{
		return _primedPayload;
	}

	public void setItemNameList(List<String> itemList) 
	{
		_itemList = itemList;
	}

	public List<String> getItemNameList() 
	{
		return _itemList;
	}

	public void setHandleList(List<Handle> handleList) 
	{
		_handleList = handleList;
	}

	public List<Handle> getHandleList() 
	{
		return _handleList;
	}

	/**
	 * Expects the request data's attrib info to be an RwfAttribInfoImpl and changes its name type
	 * in place.
	 */
	public void setAttribInfo(short nameType) 
	{
		RwfAttribInfoImpl attribInfo = (RwfAttribInfoImpl) _reqMsgData._attribInfo;
		attribInfo.setNameType(nameType);
	}
}
