/*
 * Builds canned, pre-encoded OMM messages from fixed field values: item refreshes, item updates, a
 * directory refresh, and post messages that carry an update as their payload. Each public builder
 * clears one of the pooled messages acquired in the constructor and sets its header. It then
 * drives an OMMEncoder through init, entry and aggregate-complete calls and returns that encoder's
 * encoded object. Refresh builders share _refreshMsg and _refreshEncoder, and update builders
 * share _updateMsg and _updateEncoder. Post builders use _postMsg/_postEncoder for the outer
 * message and _postPayloadMsg/_postPayloadEncoder for the nested update. The latency builders
 * stamp _currentTime before encoding, and the latency helpers write it into FID 3902 or 3903,
 * which the item refresh carries as blanks.
 */
package com.selnono.rfa.internal.dev;

import com.selnono.rfa.example.utility.Rounding;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQos;

/**
 * Generates encoded OMMMsgs with canned content.
 */
public class OMMMsgCannedFactory
{
	/**
	 * State text for both item refresh builders, createStreamingRefresh and createItemRefreshNI.
	 */
	protected static final String all_is_well = "All is well";
	
	/**
	 * Each constant's second argument is kept equal to the hint byte passed to encodeReal where it
	 * is used: 12 here, matching encodeReal(int_398_15, (byte)12). Change the two together.
	 */
	static final int int_398_15 = Rounding.roundFloat2Int( 398.15f, 12);
	static final int int_5_35 = Rounding.roundFloat2Int( 5.35f, 12);
	static final int int_398_85 = Rounding.roundFloat2Int( 398.85f, 12);
	static final int int_394_11 = Rounding.roundFloat2Int( 394.11f, 12);
	static final int int_396_50 = Rounding.roundFloat2Int( 396.50f, 12);
	/**
	 * Uses 13 rather than 12 because FIDs 21, 100 and 1465 encode it with hint 13.
	 */
	static final int int_392_8 = Rounding.roundFloat2Int( 392.8f, 13);	
	static final int int_0_01 = Rounding.roundFloat2Int( 0.01f, 12);
	static final int int_9000_00 = Rounding.roundFloat2Int( 9000.00f, 12);
	static final int int_3_70 = Rounding.roundFloat2Int( 3.70f, 12);
	/**
	 * Uses 10 to match the hint 10 given to FID 1379.
	 */
	static final int int_397_9481 = Rounding.roundFloat2Int( 397.9481f, 10);
	static final int int_1_36 = Rounding.roundFloat2Int( 1.36f, 12);
	static final int int_398_01 = Rounding.roundFloat2Int( 398.01f, 12);
	static final int int_398_10 = Rounding.roundFloat2Int( 398.10f, 12);
	static final int int_401_50 = Rounding.roundFloat2Int( 401.50f, 12);
	static final int int_401_54 = Rounding.roundFloat2Int( 401.54f, 12);
	static final int int_3_49 = Rounding.roundFloat2Int( 3.49f, 12);
	
	/**
	 * Carried blank in the item refresh and filled with _currentTime by
	 * encodeFieldEntries_LatencyUpdate.
	 */
	public static short LATENCY_TIMETRACK_FID = 3902;	
	/**
	 * Carried blank in the item refresh and filled with _currentTime by
	 * encodeFieldEntries_LatencyPostUpdate inside the post payload.
	 */
	public static short POST_ROUNDTRIP_TIMETRACK_FID = 3903;
	
	static final String bos = "BOS";
	static final String dash = "-";
	/**
	 * Used as the directory state text and as the value of string FIDs 78 and 1041 in the refresh
	 * payload.
	 */
	static final String empty_string = "";
	static final String goog = "GOOG";
	static final String nas = "NAS";
	
	/**
	 * Reused by all three refresh builders, so each call overwrites the header the previous one
	 * set.
	 */
	OMMMsg	_refreshMsg;
	OMMEncoder _refreshEncoder;
	OMMAttribInfo _refreshAttribInfo;
	
	OMMMsg _updateMsg;
	OMMEncoder _updateEncoder;
	OMMAttribInfo _updateAttribInfo;
	
	/**
	 * Outer message of both post builders; the update it carries is built separately in
	 * _postPayloadMsg.
	 */
	OMMMsg _postMsg;
	OMMEncoder _postEncoder;
	OMMAttribInfo _postAttribInfo;
	
	/**
	 * Separate from _postMsg/_postEncoder because the payload is built while the outer post is
	 * already mid-encode on _postEncoder.
	 */
	OMMMsg _postPayloadMsg;
	OMMEncoder _postPayloadEncoder;
	
	/**
	 * Used in item attribute info, as the directory map entry key and as the directory Name
	 * element.
	 */
	String _serviceName;
	/**
	 * Microsecond stamp written by the latency builders and read only by the two latency field
	 * helpers. It stays 0 until the first latency call and otherwise keeps the last stamp.
	 */
	long _currentTime;
	
	/**
	 * Acquires four messages, four encoders and three attribute infos from the pool up front, so
	 * later builds acquire nothing. A null pool fails here with a NullPointerException.
	 */
	public OMMMsgCannedFactory( OMMPool pool, String serviceName)
	{
		_refreshMsg = pool.acquireMsg();
		_refreshEncoder = pool.acquireEncoder();
		_refreshAttribInfo = pool.acquireAttribInfo();
		
		_postMsg = pool.acquireMsg();
		_postEncoder = pool.acquireEncoder();
		_postAttribInfo = pool.acquireAttribInfo();
		
		_postPayloadMsg = pool.acquireMsg();
		_postPayloadEncoder = pool.acquireEncoder();
		
		_updateMsg = pool.acquireMsg();
		_updateEncoder = pool.acquireEncoder();
		_updateAttribInfo = pool.acquireAttribInfo();
		
		_serviceName = serviceName;
	}

	/**
	 * Replaces the pooled update encoder for all later update builds. The encoder acquired in the
	 * constructor is then no longer referenced by this object.
	 */
	void setUpdateEncoder( OMMEncoder encoder)
	{
		_updateEncoder = encoder;
	}
	
	/**
	 * Same as setUpdateEncoder, for the encoder used by all three refresh builders and
	 * encodeItemRefreshPayload.
	 */
	void setRefreshEncoder( OMMEncoder encoder)
	{
		_refreshEncoder = encoder;
	}
	
	/**
	 * The model type comes from the request message, and its attribute info is copied only when
	 * the request has it (HAS_ATTRIB_INFO).
	 */
	public OMMMsg createStreamingRefresh( short modelType, OMMMsg msg)
	{
		// Clearing drops any attribute info from the previous refresh, so a request without
		// HAS_ATTRIB_INFO yields a refresh with none.
		_refreshMsg.clear();
		
		if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
			_refreshMsg.setAttribInfo( msg.getAttribInfo());
	
		_refreshMsg.setMsgType( (byte)6);
		_refreshMsg.setMsgModelType( msg.getMsgModelType());
		_refreshMsg.setIndicationFlags( 4);
		_refreshMsg.setQos( 0L, 0L);
		
		_refreshMsg.setItemGroup( 2);
		_refreshMsg.setState( (byte)1, (byte)1, (short)0, all_is_well);
		
		// Requests with bit 1024 set get response type 0, and all others get 1.
		if (msg.isSet( 1024)) {
			_refreshMsg.setRespTypeNum((short)0);
		} else
			_refreshMsg.setRespTypeNum ( (short)1);
		
		// Must follow the header setup, because encodeItemRefreshPayload passes _refreshMsg to
		// encodeMsgInit.
		encodeItemRefreshPayload();
		return (OMMMsg)_refreshEncoder.getEncodedObject();
	}
	
	/**
	 * Re-initializes _refreshEncoder with a 1000 size, opens the message from the
	 * already-configured _refreshMsg and writes one field list. Each encodeFieldEntryInit type
	 * argument is paired with its encode call: 4 with encodeUInt, 8 with encodeReal or
	 * encodeBlank, 9 with encodeDate, 10 with encodeTime, 14 with encodeEnum, 17 with
	 * encodeString.
	 */
	private void encodeItemRefreshPayload()
	{
		_refreshEncoder.initialize( (short)270, 1000);
		_refreshEncoder.useSize( 0);
		_refreshEncoder.encodeMsgInit( _refreshMsg, (short)128, (short)132);
	
		_refreshEncoder.encodeFieldListInit( 9,(short)1, (short)78, (short)0);	
		_refreshEncoder.encodeFieldEntryInit( (short)1, (short)4);
		_refreshEncoder.encodeUInt( 6560);
		_refreshEncoder.encodeFieldEntryInit( (short)2, (short)4);
		_refreshEncoder.encodeUInt( 66);
		_refreshEncoder.encodeFieldEntryInit( (short)4, (short)14);
		_refreshEncoder.encodeEnum( 0);
		_refreshEncoder.encodeFieldEntryInit( (short)6, (short)8);
		_refreshEncoder.encodeReal(int_398_15, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)11, (short)8);
		_refreshEncoder.encodeReal(int_5_35, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)12, (short)8);
		_refreshEncoder.encodeReal(int_398_85, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)13, (short)8);
		_refreshEncoder.encodeReal(int_394_11, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)14, (short)14);
		_refreshEncoder.encodeEnum( 1);
		_refreshEncoder.encodeFieldEntryInit( (short)15, (short)14);
		_refreshEncoder.encodeEnum( 840);
	
		_refreshEncoder.encodeFieldEntryInit( (short)16, (short)9);
		_refreshEncoder.encodeDate( 2005, 11, 16);
		_refreshEncoder.encodeFieldEntryInit( (short)19, (short)8);
		_refreshEncoder.encodeReal(int_396_50, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)21, (short)8);
		_refreshEncoder.encodeReal(int_392_8, (byte)13);
		_refreshEncoder.encodeFieldEntryInit( (short)22, (short)8);
		_refreshEncoder.encodeReal(int_0_01, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)25, (short)8);
		_refreshEncoder.encodeReal(int_9000_00, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)30, (short)8);
		// Raw values like this are passed directly instead of through a Rounding constant, each
		// with hint 14.
		_refreshEncoder.encodeReal(1, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)31, (short)8);
		_refreshEncoder.encodeReal(1, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)32, (short)8);
		_refreshEncoder.encodeReal(8719016, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)39, (short)9);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)40, (short)14);
		_refreshEncoder.encodeEnum( 0);
		_refreshEncoder.encodeFieldEntryInit( (short)42, (short)8);
		_refreshEncoder.encodeReal(5, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)43, (short)8);
		_refreshEncoder.encodeReal(116195, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)44, (short)14);
		_refreshEncoder.encodeEnum( 43);
		_refreshEncoder.encodeFieldEntryInit( (short)53, (short)14);
		_refreshEncoder.encodeEnum( 2);
		_refreshEncoder.encodeFieldEntryInit( (short)56, (short)8);
		_refreshEncoder.encodeReal(int_1_36, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)60, (short)8);
		_refreshEncoder.encodeReal(int_398_01, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)61, (short)8);
		_refreshEncoder.encodeReal(int_398_10, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)77, (short)8);
		_refreshEncoder.encodeReal(16844, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)78, (short)17);
		_refreshEncoder.encodeString( empty_string, (short)17);
		_refreshEncoder.encodeFieldEntryInit( (short)79, (short)9);
		_refreshEncoder.encodeDate( 2005, 11, 15);
		_refreshEncoder.encodeFieldEntryInit( (short)100, (short)8);
		_refreshEncoder.encodeReal(int_392_8, (byte)13);
		_refreshEncoder.encodeFieldEntryInit( (short)114, (short)8);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)115, (short)14);
		_refreshEncoder.encodeEnum( 2);
		_refreshEncoder.encodeFieldEntryInit( (short)117, (short)14);
		_refreshEncoder.encodeEnum( 0);
		_refreshEncoder.encodeFieldEntryInit( (short)118, (short)14);
		_refreshEncoder.encodeEnum( 0);
		_refreshEncoder.encodeFieldEntryInit( (short)131, (short)14);
		_refreshEncoder.encodeEnum( 0);
		_refreshEncoder.encodeFieldEntryInit( (short)178, (short)8);
		_refreshEncoder.encodeReal(26506, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)199, (short)14);
		_refreshEncoder.encodeEnum( 5);
		_refreshEncoder.encodeFieldEntryInit( (short)207, (short)8);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)208, (short)9);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)259, (short)4);
		_refreshEncoder.encodeUInt( 113);
		_refreshEncoder.encodeFieldEntryInit( (short)293, (short)17);
		_refreshEncoder.encodeString( bos, (short)17);
		_refreshEncoder.encodeFieldEntryInit( (short)296, (short)17);
		_refreshEncoder.encodeString( bos, (short)17);
		_refreshEncoder.encodeFieldEntryInit( (short)372, (short)8);
		_refreshEncoder.encodeReal(int_398_85, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)373, (short)8);
		_refreshEncoder.encodeReal(144, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)374, (short)14);
		_refreshEncoder.encodeEnum( 132);
		_refreshEncoder.encodeFieldEntryInit( (short)375, (short)10);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)376, (short)8);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)377, (short)8);
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( (short)378, (short)14);
		_refreshEncoder.encodeEnum( 0);
		_refreshEncoder.encodeFieldEntryInit( (short)379, (short)10);
		_refreshEncoder.encodeTime( 23,28,34,0);	
		_refreshEncoder.encodeFieldEntryInit( (short)869, (short)14);
		_refreshEncoder.encodeEnum( 4);
		_refreshEncoder.encodeFieldEntryInit( (short)1000, (short)17);
		_refreshEncoder.encodeString( dash, (short)17);
		_refreshEncoder.encodeFieldEntryInit( (short)1018, (short)14);
		_refreshEncoder.encodeEnum( 4);
		_refreshEncoder.encodeFieldEntryInit( (short)1021, (short)8);
		_refreshEncoder.encodeReal(1266750, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)1023, (short)8);
		_refreshEncoder.encodeReal(968902, (byte)14);
		_refreshEncoder.encodeFieldEntryInit( (short)1025, (short)10);
		_refreshEncoder.encodeTime( 23,35,32,0);
		_refreshEncoder.encodeFieldEntryInit( (short)1041, (short)17);
		_refreshEncoder.encodeString( empty_string, (short)17);
		_refreshEncoder.encodeFieldEntryInit( (short)1465, (short)8);
		_refreshEncoder.encodeReal(int_392_8, (byte)13);
		_refreshEncoder.encodeFieldEntryInit( (short)1080, (short)4);
		_refreshEncoder.encodeUInt( 2254);
		_refreshEncoder.encodeFieldEntryInit( (short)1067, (short)10);
		_refreshEncoder.encodeTime( 21,0,1,0);
		_refreshEncoder.encodeFieldEntryInit( (short)1379, (short)8);
		_refreshEncoder.encodeReal(int_397_9481, (byte)10);
		_refreshEncoder.encodeFieldEntryInit( (short)1709, (short)14);
		_refreshEncoder.encodeEnum( 560);
		_refreshEncoder.encodeFieldEntryInit( (short)3256, (short)8);

		_refreshEncoder.encodeReal(int_3_70, (byte)12);
		_refreshEncoder.encodeFieldEntryInit( (short)3297, (short)14);
		_refreshEncoder.encodeEnum( 3);
		_refreshEncoder.encodeFieldEntryInit( (short)3298, (short)14);
		_refreshEncoder.encodeEnum( 3);
		
		_refreshEncoder.encodeFieldEntryInit( (short)3422, (short)17);
		_refreshEncoder.encodeString( goog, (short)17);
		_refreshEncoder.encodeFieldEntryInit( (short)3853, (short)4);
		_refreshEncoder.encodeUInt( 75601000);
		_refreshEncoder.encodeFieldEntryInit( (short)3854, (short)4);
		_refreshEncoder.encodeUInt( 84514000);
		_refreshEncoder.encodeFieldEntryInit( (short)3855, (short)4);
		_refreshEncoder.encodeUInt( 84932000);	
		_refreshEncoder.encodeFieldEntryInit( (short)3856, (short)4);
		_refreshEncoder.encodeUInt( 137197144);		
		
		// Sent blank here so the refresh carries both latency FIDs, which the latency update and
		// post payload then fill with _currentTime.
		_refreshEncoder.encodeFieldEntryInit( LATENCY_TIMETRACK_FID, (short)4); // timetrack latency
		_refreshEncoder.encodeBlank();
		_refreshEncoder.encodeFieldEntryInit( POST_ROUNDTRIP_TIMETRACK_FID, (short)4); // timetrack post roundtrip	
		_refreshEncoder.encodeBlank();

		// Closes the field list opened by encodeFieldListInit; skipping it leaves the message
		// incomplete before getEncodedObject.
		_refreshEncoder.encodeAggregateComplete(); // end of field list
	}
	
	/**
	 * Like createNormalItemUpdate, but it stamps _currentTime, sets attribute id 3 and puts FID
	 * 3902 first in the same field list, ahead of the normal entries. It also uses a 500 size
	 * instead of 1000 and sets no response type.
	 */
	public OMMMsg createLatencyUpdate( short modelType, boolean withAttribInfo, String itemName)
	{
		// System.nanoTime is in nanoseconds, so scaling by 0.001 gives microseconds: 5,000,000,000
		// ns becomes 5,000,000. It must run before encodeFieldEntries_LatencyUpdate reads the
		// field.
		_currentTime = (long)((double)System.nanoTime() * 0.001d);
		
		_updateMsg.clear();
		_updateMsg.setMsgType( (byte)8);
		_updateMsg.setMsgModelType( modelType);
		// Without attribute info the update carries only header, model type and payload.
		if (withAttribInfo) {
			_updateAttribInfo.clear();
			/* note: name, nametype, service need to be set for the context to be resolved */
			_updateAttribInfo.setId(3);
			_updateAttribInfo.setServiceName( _serviceName);
			_updateAttribInfo.setName( itemName);
			_updateAttribInfo.setNameType( (short)1);
			_updateMsg.setAttribInfo( _updateAttribInfo);
		}
		
		_updateEncoder.initialize( (short)270, 500);
		_updateEncoder.useSize( 0);
		_updateEncoder.encodeMsgInit( _updateMsg, (short)128, (short)132);
		// Opened here and closed at the aggregate-complete call below, because the two helpers
		// only append entries.
		_updateEncoder.encodeFieldListInit( 8, (short)0, (short)1, (short)0);
		
		encodeFieldEntries_LatencyUpdate( _updateEncoder);
	
		encodeNormalUpdate_FieldEntries( _updateEncoder);
	
		_updateEncoder.encodeAggregateComplete();
		return (OMMMsg)_updateEncoder.getEncodedObject();
	}
	
	/**
	 * Builds the same 13 normal entries as the latency update, but leaves _currentTime untouched
	 * and sets no attribute id.
	 */
	public OMMMsg createNormalItemUpdate( short modelType, boolean withAttribInfo, String itemName)
	{
		_updateMsg.clear();
		_updateMsg.setMsgType( (byte)8);
		_updateMsg.setMsgModelType( modelType);
		_updateMsg.setRespTypeNum ( (short)1);
		if (withAttribInfo) {
			_updateAttribInfo.clear();
			/* note: name, nametype, service need to be set for the context to be resolved */
			_updateAttribInfo.setServiceName( _serviceName);
			_updateAttribInfo.setName( itemName);
			_updateAttribInfo.setNameType( (short)1);
			_updateMsg.setAttribInfo( _updateAttribInfo);
		}
		
		_updateEncoder.initialize( (short)270, 1000);
		_updateEncoder.useSize( 0);
		_updateEncoder.encodeMsgInit( _updateMsg, (short)128, (short)132);
		_updateEncoder.encodeFieldListInit( 8, (short)0, (short)1, (short)0);	
	
		encodeNormalUpdate_FieldEntries( _updateEncoder);
	
		_updateEncoder.encodeAggregateComplete();
		return (OMMMsg)_updateEncoder.getEncodedObject();
	}
	
	/**
	 * Builds the directory refresh as a map with one entry keyed by the service name. The entry
	 * holds a filter list whose elements depend on the filter set on _refreshAttribInfo.
	 */
	public OMMMsg createStreamingDirectoryRefreshNI1( String name)
	{
		_refreshMsg.clear();
		_refreshMsg.setMsgType( (byte)6);
		_refreshMsg.setMsgModelType( (short)4);
		_refreshMsg.setState( (byte)1, (byte)1, (short)0, empty_string);
		_refreshMsg.setIndicationFlags( 4);
		_refreshMsg.setRespTypeNum ( (short)1);
		_refreshMsg.setItemGroup(1);
		_refreshAttribInfo.clear();
		// With filter 3, both branches below run, since 3 & 0x01 is 1 and 3 & 0x02 is 2. The count
		// 2 passed to encodeFilterListInit matches those two entries; keep them in step if the
		// filter changes.
		_refreshAttribInfo.setFilter(3);
		_refreshMsg.setAttribInfo(_refreshAttribInfo);
		
		_refreshEncoder.initialize( (short)270, 1000);
		_refreshEncoder.encodeMsgInit( _refreshMsg, (short)128, (short)137);
		_refreshEncoder.encodeMapInit( 0, (short)17, (short)135, 1, (short)0);
		_refreshEncoder.encodeMapEntryInit(0, (byte)2, null);
		// The service name is encoded right after the map entry init, before the filter list that
		// forms the entry's data.
		_refreshEncoder.encodeString(_serviceName, (short)17);
		_refreshEncoder.encodeFilterListInit( 0, (short)133, 2);
	
		//Info Filter
		if ((_refreshAttribInfo.getFilter() & 0x01) != 0)
		{
			_refreshEncoder.encodeFilterEntryInit(2, (byte)2, 1, (short)133, null);
			_refreshEncoder.encodeElementListInit( 8,(short)0,(short)0);
			_refreshEncoder.encodeElementEntryInit( "Name", (short)17);
			_refreshEncoder.encodeString( _serviceName, (short)17);
			_refreshEncoder.encodeElementEntryInit("Capabilities", (short)15);
			// Each array must be closed by its own encodeAggregateComplete before the next element
			// entry starts; the closes unwind innermost first.
			_refreshEncoder.encodeArrayInit( (short)4, 0);
			_refreshEncoder.encodeArrayEntryInit();
			_refreshEncoder.encodeUInt( 5);
			_refreshEncoder.encodeArrayEntryInit();
			_refreshEncoder.encodeUInt( 6);
			_refreshEncoder.encodeAggregateComplete(); //end of array for Capabilities
			_refreshEncoder.encodeElementEntryInit( "DictionariesUsed", (short)15);
			_refreshEncoder.encodeArrayInit( (short)17, 0);
			_refreshEncoder.encodeArrayEntryInit();
			_refreshEncoder.encodeString( "RWFFld", (short)17);
			_refreshEncoder.encodeArrayEntryInit();
			_refreshEncoder.encodeString( "RWFEnum", (short)17);
			_refreshEncoder.encodeAggregateComplete(); // end of array for DictionariesUsed
			_refreshEncoder.encodeElementEntryInit( "QoS", (short)15);
			_refreshEncoder.encodeArrayInit( (short)12, 0);
			_refreshEncoder.encodeArrayEntryInit();
			_refreshEncoder.encodeQos(OMMQos.QOS_REALTIME_TICK_BY_TICK);
			_refreshEncoder.encodeAggregateComplete(); // end of array for QOS
			_refreshEncoder.encodeAggregateComplete(); // end of element list for the info filter
		}	
		
		//State Filter
		if ((_refreshAttribInfo.getFilter() & 0x02) != 0)
		{
			_refreshEncoder.encodeFilterEntryInit(2, (byte)2, 2, (short)133, null);
			// The state element list holds two UInt elements, each set to 1.
			_refreshEncoder.encodeElementListInit( 8,(short)1,(short)0);
			_refreshEncoder.encodeElementEntryInit("ServiceState", (short)4);
			_refreshEncoder.encodeUInt(1);
			_refreshEncoder.encodeElementEntryInit("AcceptingRequests", (short)4);
			_refreshEncoder.encodeUInt(1);
			_refreshEncoder.encodeAggregateComplete(); // end of element list for the state filter
		}
	
		// Two closes remain, filter list then map, mirroring the order they were opened.
		_refreshEncoder.encodeAggregateComplete();	// end of filter list
		_refreshEncoder.encodeAggregateComplete();	// end of map
		return (OMMMsg)_refreshEncoder.getEncodedObject();
	}
	
	/**
	 * Unlike createStreamingRefresh, it builds attribute info from the service name and item name
	 * instead of copying a request. It always sets response type 1, then reuses the same refresh
	 * payload.
	 */
	public OMMMsg createItemRefreshNI( short modelType, String itemName)
	{
		_refreshMsg.clear();
		
		_refreshEncoder.initialize( (short)270, 1000);
		_refreshEncoder.useSize( 0);
	
		_refreshAttribInfo.clear();
		_refreshAttribInfo.setServiceName( _serviceName);
		_refreshAttribInfo.setName( itemName);
		_refreshMsg.setAttribInfo( _refreshAttribInfo);	
		_refreshMsg.setMsgType( (byte)6);
		_refreshMsg.setMsgModelType( modelType);
		_refreshMsg.setIndicationFlags( 4);
		
		_refreshMsg.setQos( 0L, 0L);
		_refreshMsg.setItemGroup( 2);
		_refreshMsg.setState( (byte)1, (byte)1, (short)0, all_is_well);
		_refreshMsg.setRespTypeNum ( (short)1);
	
		encodeItemRefreshPayload();
	
		return (OMMMsg)_refreshEncoder.getEncodedObject();
	}
	
	
	/**
	 * Stamps _currentTime, then encodes a post of type 11 with attribute id 3 whose body is a
	 * complete nested update message. That update carries the stamp in FID 3903.
	 */
	public OMMMsg createLatencyPostUpdate()
	{
		_currentTime = (long)((double)System.nanoTime() * 0.001d);
		
		_postMsg.clear();
		_postMsg.setMsgModelType( (short)6);
		_postMsg.setMsgType( (byte)11);
	
		_postMsg.setIndicationFlags ( 16388);
		_postAttribInfo.clear();
		_postAttribInfo.setId(3);
		_postMsg.setAttribInfo(_postAttribInfo);
		
		_postEncoder.initialize( (short)270, 1000);
		_postEncoder.encodeMsgInit( _postMsg, (short)128, (short)270);
	
		// Built on _postPayloadEncoder so that its initialize call does not disturb the outer post
		// already opened on _postEncoder.
		OMMMsg payload = createLatencyPayloadOMMMsg();
	
		_postEncoder.encodeMsg( payload);
		
		return (OMMMsg)_postEncoder.getEncodedObject();
	}
	
	/**
	 * Same outer post as createLatencyPostUpdate but with no attribute info set after the clear,
	 * and with a payload that has no timetrack field.
	 */
	public OMMMsg createNormalPostUpdate()
	{
		_postMsg.clear();
		_postMsg.setMsgModelType( (short)6);
		_postMsg.setMsgType( (byte)11);
	
		_postMsg.setIndicationFlags ( 16388);
	
		_postEncoder.initialize( (short)270, 1000);
		_postEncoder.encodeMsgInit( _postMsg, (short)128, (short)270);
	
		OMMMsg payload = createNormalPostPayloadOMMMsg();
	
		_postEncoder.encodeMsg( payload);
	
		return (OMMMsg)_postEncoder.getEncodedObject();
	}
	
	/**
	 * Builds a standalone update of type 8 and model 6 with FID 3903 first and the normal entries
	 * after it. It reads _currentTime, so the caller must stamp it first, as
	 * createLatencyPostUpdate does.
	 */
	OMMMsg createLatencyPayloadOMMMsg()
	{
		_postPayloadMsg.clear();
		_postPayloadMsg.setMsgType( (byte)8);
		_postPayloadMsg.setMsgModelType( (short)6);
		_postPayloadMsg.setIndicationFlags( 32);
		_postPayloadMsg.setRespTypeNum((short)1);
		_postPayloadMsg.setState( (byte)1, (byte)1, (short)0, "All is Well!");
		
		_postPayloadEncoder.initialize( (short)270, 500);
		_postPayloadEncoder.encodeMsgInit( _postPayloadMsg, (short)128, (short)132);
	
		_postPayloadEncoder.encodeFieldListInit( 8, (short)0, (short)1, (short) 0);
		
		// latency timetrack
		encodeFieldEntries_LatencyPostUpdate( _postPayloadEncoder);
	
		encodeNormalUpdate_FieldEntries( _postPayloadEncoder);
	
		_postPayloadEncoder.encodeAggregateComplete();
		
		return (OMMMsg)_postPayloadEncoder.getEncodedObject();
	}
	
	/**
	 * Identical to createLatencyPayloadOMMMsg except that it omits the timetrack field and so does
	 * not depend on _currentTime.
	 */
	OMMMsg createNormalPostPayloadOMMMsg()
	{
		_postPayloadMsg.clear();
		_postPayloadMsg.setMsgType( (byte)8);
		_postPayloadMsg.setMsgModelType( (short)6);
		_postPayloadMsg.setIndicationFlags( 32);
		_postPayloadMsg.setRespTypeNum ( (short)1);
		_postPayloadMsg.setState( (byte)1, (byte)1, (short)0, "All is Well!");
		_postPayloadEncoder.initialize( (short)270, 500);
		_postPayloadEncoder.encodeMsgInit( _postPayloadMsg, (short)128, (short)132);
	
		_postPayloadEncoder.encodeFieldListInit( 8, (short)0, (short)1, (short)0);
	
		encodeNormalUpdate_FieldEntries( _postPayloadEncoder);
	
		_postPayloadEncoder.encodeAggregateComplete();
		
		return (OMMMsg)_postPayloadEncoder.getEncodedObject();
	}
	
	/**
	 * Appends 13 field entries to whichever field list the caller has opened. It neither opens nor
	 * closes the list, so the caller must call encodeFieldListInit before and
	 * encodeAggregateComplete after. It is shared by the two item updates and the two post
	 * payloads.
	 */
	void encodeNormalUpdate_FieldEntries( OMMEncoder encoder)
	{
			/* encode payload data */
		encoder.encodeFieldEntryInit( (short)1025, (short)10);
		encoder.encodeTime( 14,40,32,0);
		encoder.encodeFieldEntryInit( (short)3855, (short)4);
		encoder.encodeUInt( 52832000);
		encoder.encodeFieldEntryInit( (short)115, (short)14);
		encoder.encodeEnum( 2);
		encoder.encodeFieldEntryInit( (short)1000, (short)17);
		encoder.encodeString( dash, (short)17);
		encoder.encodeFieldEntryInit( (short)22, (short)8);
		encoder.encodeReal(int_401_50, (byte)12);
		encoder.encodeFieldEntryInit( (short)114, (short)8);
		encoder.encodeReal(int_3_49, (byte)12);
		encoder.encodeFieldEntryInit( (short)30, (short)8);
		encoder.encodeReal(18, (byte)14);
		encoder.encodeFieldEntryInit( (short)25, (short)8);
		encoder.encodeReal(int_401_54, (byte)12);
		encoder.encodeFieldEntryInit( (short)31, (short)8);
		encoder.encodeReal(10, (byte)14);
		encoder.encodeFieldEntryInit( (short)293, (short)17);
		encoder.encodeString( nas, (short)17);
		encoder.encodeFieldEntryInit( (short)3298, (short)14);
		encoder.encodeEnum( 43);
		encoder.encodeFieldEntryInit( (short)296, (short)17);
		encoder.encodeString( nas, (short)17);
		encoder.encodeFieldEntryInit( (short)3297, (short)14);
		encoder.encodeEnum( 43);
	}
	
	/**
	 * Writes _currentTime as a UInt into FID 3902; the value is only meaningful after
	 * createLatencyUpdate has stamped it.
	 */
	void encodeFieldEntries_LatencyUpdate( OMMEncoder encoder)
	{
		encoder.encodeFieldEntryInit( LATENCY_TIMETRACK_FID, (short)4);
		encoder.encodeUInt( _currentTime);			
	}
	
	/**
	 * Writes _currentTime into FID 3903, the field the item refresh carries blank for post
	 * round-trip tracking.
	 */
	void encodeFieldEntries_LatencyPostUpdate( OMMEncoder encoder)
	{
		encoder.encodeFieldEntryInit( POST_ROUNDTRIP_TIMETRACK_FID, (short)4);
		encoder.encodeUInt( _currentTime);
	}
}
