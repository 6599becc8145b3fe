/*
 * Re-encodes OMM messages and request payloads into an OMMEncoder, copying the header, attribute
 * info and payload while swapping in a service id, an item name, an indication mask or a list
 * entry. The two instance methods fill a pooled scratch header and call encodeMsgInit. They then
 * pass the attrib and the payload to encodeDataFrom, which dispatches on the type code to
 * per-container helpers, and those helpers call back into it for every nested value. The static
 * methods rebuild a request element list, dropping or replacing named entries such as ":ItemList"
 * or ":StreamIdList", and use initAggregate to write the headers of nested containers. Every
 * public encode method starts with encoder.initialize, so anything already in that encoder is
 * discarded, and the instance methods need setPool called first.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.omm.PrimeItemCache;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMDateTime;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMIterable;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.omm.OMMVector;
import com.selnono.rfa.omm.OMMVectorEntry;
import com.selnono.rfa.utility.HexDump;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides a way to re-encode a message.
 */
public class OMMMsgReEncoder
{

	/**
	 * Supplies and takes back the scratch message and attrib info used by both reEncodeMsg
	 * variants. It stays null until setPool is called, and either variant then throws a
	 * NullPointerException at acquireMsg.
	 */
	protected OMMPool _pool;
	/**
	 * When false, vectors, maps and series still carry HAS_DATA_DEFINITIONS in their init flags,
	 * but encodeDataDefs is skipped, so no definitions are written. The no-argument constructor
	 * leaves it true.
	 */
	private boolean _usePreEncodeDataDefs = true;

	public OMMMsgReEncoder() {}

	public OMMMsgReEncoder(boolean usePreEncodeDataDefs)
	{
		_usePreEncodeDataDefs = usePreEncodeDataDefs;
	}

	public boolean usePreEncodeDataDefs()
	{
		return _usePreEncodeDataDefs;
	}

	/**
	 * Must be called before either reEncodeMsg variant. The pool is kept by reference and is used
	 * to acquire and to release objects on every call.
	 */
	public void setPool(OMMPool pool)
	{
		_pool = pool;
	}
	
	/**
	 * Does a re-encode of a message.  Except for the AttribInfo, all other
	 * data is placed directly into the reencoded message. The AttribInfo is
	 * updated to use the best service id.  The metaInfo bytes are set into
	 * the newly created message. This method will reset the OMMEncoder
	 * @param msg = message to re-encode
	 * @param size = size of the memory needed by the encoder for re-encoding process
	 * @param metaInfo1 = first metaInfo byte
	 * @param metaInfo2 = second metaInfo byte
	 * @param encoder = encoder to use to re-encode the message
	 * @return a new re-encoded message whose attrib info has been replaced
	 */
	public OMMMsg reEncodeMsg(OMMMsg msg,
			int size, 
			byte metaInfo1, 
			byte metaInfo2, 
			OMMEncoder encoder)
	{
		// Keeps the source message type. The overload below lets a caller write a different type
		// into the header while copying everything else.
		return reEncodeMsg(msg, size, metaInfo1, metaInfo2, encoder, msg.getMsgType());
	}
	
	/**
	 * The header gets reEncodeMsgType instead of msg.getMsgType(). msg must be an OMMMsgInt, and
	 * it must also be an RwfMsgParsed when it has an item group or a MSG payload, or the casts
	 * below throw ClassCastException. The scratch header goes back to the pool before returning,
	 * so the caller receives the encoder's result and never newMsg itself.
	 */
	public OMMMsg reEncodeMsg(OMMMsg msg, 
								int size, 
								byte metaInfo1, 
								byte metaInfo2, 
								OMMEncoder encoder,
								byte reEncodeMsgType)
	{
		short attribType = OMMTypes.NO_DATA;
		short payloadType = OMMTypes.NO_DATA;

		//re-encode the attrib info
		OMMAttribInfo ai = null;
		OMMAttribInfo newAttribInfo = null;
		OMMMsg newMsg = null;
		
		// initialize resets the encoder for a message of the given size, so it must run before
		// anything is written. The result is read back from this same encoder at the end.
		encoder.initialize(OMMTypes.MSG, size);
		newMsg = _pool.acquireMsg();
		newMsg.setAssociatedMetaInfo(metaInfo1, metaInfo2);
		newMsg.setMsgType(reEncodeMsgType);
		newMsg.setMsgModelType(msg.getMsgModelType());
		// Indications are rebuilt bit by bit by getIndicationFlagsFromMsg, so only the bits that
		// method tests carry over to the new header.
		newMsg.setIndicationFlags(getIndicationFlagsFromMsg(msg));

		// state
		if (msg.has(OMMMsg.HAS_STATE))
		{
			// The state is copied field by field (stream state, data state, code, text) rather
			// than by passing the source OMMState object.
			OMMState omms = msg.getState();			
			newMsg.setState(omms.getStreamState(), omms.getDataState(), omms.getCode(),omms.getText());
		}
		
		// priority
		if (msg.has(OMMMsg.HAS_PRIORITY))
		{
			OMMPriority omm = msg.getPriority();
			newMsg.setPriority(omm.getPriorityClass(), omm.getCount());
		}
		
		// qos
		if (msg.has(OMMMsg.HAS_QOS))
		    newMsg.setQos(msg.getQos());

		// qos request
		if (msg.has(OMMMsg.HAS_QOS_REQ))
		    newMsg.setQosReq(msg.getQosReq());

		// item group
		if (msg.has(OMMMsg.HAS_ITEM_GROUP))
			newMsg.setItemGroup(((RwfMsgParsed)msg).igetItemGroup());

		// determine if permission data has been set
		if (msg.has(OMMMsg.HAS_PERMISSION_DATA))
			newMsg.setPermissionData(msg.getPermissionData());
				
		// sequence number has been set
		if(msg.has(OMMMsg.HAS_SEQ_NUM))
			newMsg.setSeqNum(msg.getSeqNum());

		// Like every optional part here, the secondary sequence number is set only when the
		// source's has() flag reports it. Parts absent from the source therefore stay unset in the
		// new header.
		if(msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
			newMsg.setSecondarySeqNum(msg.getSecondarySeqNum());
		
		// conflation hints have been set
		if(msg.has(OMMMsg.HAS_CONFLATION_INFO))
			newMsg.setConflationInfo(msg.getConflationCount(), 
									msg.getConflationTime());
				
		// determine if response type number has been set
		if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM))
			newMsg.setRespTypeNum(msg.getRespTypeNum());
		
		// The message id is copied unchanged when present.
		if (msg.has(OMMMsg.HAS_ID))
			newMsg.setId(msg.getId());
		
		// principal identity
		if (msg.has(OMMMsg.HAS_PUBLISHER_INFO))
		    newMsg.setPrincipalIdentity((PublisherPrincipalIdentity) msg.getPrincipalIdentity());
		
		// The cast is needed for getBestServiceID. It runs even when the message has no attrib
		// info, so a msg that is not an OMMMsgInt always throws ClassCastException here.
		OMMMsgInt omminternalmsg = (OMMMsgInt)msg;
		
		// attrib info
		if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			// The attrib info is rebuilt in a pooled object rather than reusing the source's, so
			// the service name can be replaced by the numeric id from getBestServiceID.
			ai = msg.getAttribInfo();
			newAttribInfo = _pool.acquireAttribInfo();

			// A service name in the source becomes a service id in the copy. The name itself is
			// not carried over.
			if (ai.has(OMMAttribInfo.HAS_SERVICE_NAME))
				newAttribInfo.setServiceID( omminternalmsg.getBestServiceID(ai));				
			
			if (ai.has(OMMAttribInfo.HAS_NAME))
				newAttribInfo.setName(ai.getName());				
			
			if (ai.has(OMMAttribInfo.HAS_NAME_TYPE))
				newAttribInfo.setNameType(ai.getNameType());
			
			if (ai.has(OMMAttribInfo.HAS_FILTER))
				newAttribInfo.setFilter(ai.getFilter());
			
			if (ai.has(OMMAttribInfo.HAS_ID))
				newAttribInfo.setId(ai.getId());
			
			// The attrib payload is not put into newAttribInfo. Only its type is kept, so that
			// encodeMsgInit declares it and the source's attrib can be encoded right after the
			// header.
			if (ai.has(OMMAttribInfo.HAS_ATTRIB))
				attribType = ai.getAttribType();
			
			newMsg.setAttribInfo(newAttribInfo);
			
			if ( ai.has(OMMAttribInfo.HAS_SERVICE_NAME))
			{
				
				// The same best service id is also set on the message header through OMMMsgInt, so
				// the attrib info and the header agree.
				int oldBestServiceID = omminternalmsg.getBestServiceID(ai);				
				((OMMMsgInt)newMsg).setServiceId (oldBestServiceID);
			}
		}
		// The stream id is copied unconditionally, including when attrib info is absent.
		newMsg.setStreamId(msg.getStreamId());
		
		// A message without a payload leaves payloadType at NO_DATA, which steers the branch
		// below.
		if (msg.getDataType() != OMMTypes.NO_DATA)
			payloadType = msg.getDataType();
			
		// NO_DATA is this method's marker for "nothing to write". When neither an attrib nor a payload
		// is present, the header alone is encoded with encodeMsg. Otherwise encodeMsgInit is
		// followed by the attrib and then the payload, in that order.
		if( (attribType != OMMTypes.NO_DATA) || (payloadType != OMMTypes.NO_DATA) )
		{
			// The types declared here must match what is written next: the attrib is encoded only
			// when attribType was set, and the payload only when payloadType was.
			encoder.encodeMsgInit( newMsg, attribType, payloadType );
			if (attribType != OMMTypes.NO_DATA)
				encodeDataFrom(encoder, msg.getAttribInfo().getAttrib());
			
			// Payload type MSG is encoded as a nested message, so the payload must be an
			// RwfMsgParsed; every other type but NO_DATA goes through encodeDataFrom.
			if (payloadType == OMMTypes.MSG)
			{
				OMMMsgInt payloadMsg = (OMMMsgInt) msg.getPayload();
				
				RwfMsgParsed omminternalpayloadmsg = (RwfMsgParsed)payloadMsg;
				 RwfAttribInfoReadOnly payloadAttribInfo = (RwfAttribInfoReadOnly) omminternalpayloadmsg.getAttribInfo();
				
				 if (payloadAttribInfo != null)
				 {
					 // Make service id 0 accepted for this reEncoding
					 omminternalpayloadmsg.allowServiceIDZero (payloadAttribInfo);					 
				 }
				 
				 // The nested message is encoded whole with encodeMsg, not split into header and
				 // payload as the outer one is.
				 encoder.encodeMsg(payloadMsg);
			}
			else if ( payloadType != OMMTypes.NO_DATA )
				encodeDataFrom(encoder, msg.getPayload());
		}
		else	
			encoder.encodeMsg(newMsg);
		
		// The encoded object is fetched before newMsg and newAttribInfo return to the pool. After
		// release, the pool holds them again for other callers.
		OMMMsg ommMsgToReturn = (OMMMsg)encoder.getEncodedObject();
		
		_pool.releaseMsg(newMsg);
		
		// newAttribInfo is null when the source had no attrib info, so there is nothing to
		// release.
		if (newAttribInfo != null)
			_pool.releaseAttribInfo(newAttribInfo);

		return ommMsgToReturn;
	}

	/**
	 * Does a re-encode of a message with new item name .  Except for the AttribInfo, all other
	 * data is placed directly into the reencoded message. The AttribInfo gets
	 * the new item name and the new service id.  The metaInfo bytes are set into
	 * the newly created message. This method will reset the OMMEncoder
	 * @param msg = message to re-encode
	 * @param size = size of the memory needed by the encoder for re-encoding process
	 * @param metaInfo1 = first metaInfo byte
	 * @param metaInfo2 = second metaInfo byte
	 * @param encoder = encoder to use to re-encode the message
	 * @param itemName = item name to be set into the new message
	 * @param newServiceID = service id to be set; if not positive, the original one is kept for the message
	 * @param newIndicationMask = indication flags of the new message
	 * @param payload = payload of the new message, may be null
	 * @return a new re-encoded message whose attrib info has been replaced
	 */
	public OMMMsg reEncodeMsgWithNewItemNameAndIndication(OMMMsg msg,
			int size, 
			byte metaInfo1, 
			byte metaInfo2, 
			OMMEncoder encoder,
			String itemName,
			int newServiceID, 
			int newIndicationMask, 
			OMMData payload)
	{
		short attribType = OMMTypes.NO_DATA;
		short payloadType = OMMTypes.NO_DATA;

		//re-encode the attrib info
		OMMAttribInfo ai = null;
		OMMAttribInfo newAttribInfo = null;
		OMMMsg newMsg = null;
		
		// The encoder is reset here. size bounds the whole result, which now holds itemName and
		// the given payload instead of the source's own name and payload.
		encoder.initialize(OMMTypes.MSG, size);
		newMsg = _pool.acquireMsg();
		newMsg.setAssociatedMetaInfo(metaInfo1, metaInfo2);
		newMsg.setMsgType(msg.getMsgType());
		newMsg.setMsgModelType(msg.getMsgModelType());
		// The caller's mask replaces the source indications outright, and
		// getIndicationFlagsFromMsg is not consulted. This variant does not copy publisher info.
		newMsg.setIndicationFlags(newIndicationMask);

		// state
		if (msg.has(OMMMsg.HAS_STATE))
		{
			OMMState omms = msg.getState();			
			newMsg.setState(omms.getStreamState(), omms.getDataState(), omms.getCode(),omms.getText());
		}
		
		// priority
		if (msg.has(OMMMsg.HAS_PRIORITY))
		{
			OMMPriority omm = msg.getPriority();
			newMsg.setPriority(omm.getPriorityClass(), omm.getCount());
		}
		
		// qos
		if (msg.has(OMMMsg.HAS_QOS))
		    newMsg.setQos(msg.getQos());

		// qos request
		if (msg.has(OMMMsg.HAS_QOS_REQ))
		    newMsg.setQosReq(msg.getQosReq());

		// item group
		if (msg.has(OMMMsg.HAS_ITEM_GROUP))
			newMsg.setItemGroup(msg.getItemGroup());

		// determine if perimission data has been set
		if (msg.has(OMMMsg.HAS_PERMISSION_DATA))
			newMsg.setPermissionData(msg.getPermissionData());
				
		// sequence number has been set
		if(msg.has(OMMMsg.HAS_SEQ_NUM))
			newMsg.setSeqNum(msg.getSeqNum());

		if(msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
			newMsg.setSecondarySeqNum(msg.getSecondarySeqNum());
		
		// conflation hints have been set
		if(msg.has(OMMMsg.HAS_CONFLATION_INFO))
			newMsg.setConflationInfo(msg.getConflationCount(), 
									msg.getConflationTime());
				
		// determine if response type number has been set
		if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM))
			newMsg.setRespTypeNum(msg.getRespTypeNum());
		
		if (msg.has(OMMMsg.HAS_ID))
			newMsg.setId(msg.getId());
		
		// attrib info
		if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			ai = msg.getAttribInfo();
			newAttribInfo = _pool.acquireAttribInfo();

			// The service name is kept and paired with newServiceID through OMMAttribInfoInt,
			// whatever the sign of newServiceID. The check further down decides which id the
			// message header gets.
			if (ai.has(OMMAttribInfo.HAS_SERVICE_NAME))
			{
				((OMMAttribInfoInt)newAttribInfo).setServiceNameWithId(
						ai.getServiceName(), newServiceID);				
			}
			
			// itemName is written only when the source attrib info had a name. With no name in the
			// source, itemName is ignored.
			if (ai.has(OMMAttribInfo.HAS_NAME))
				newAttribInfo.setName(itemName);				
			
			if (ai.has(OMMAttribInfo.HAS_NAME_TYPE))
				newAttribInfo.setNameType(ai.getNameType());
			
			if (ai.has(OMMAttribInfo.HAS_FILTER))
				newAttribInfo.setFilter(ai.getFilter());
			
			if (ai.has(OMMAttribInfo.HAS_ID))
				newAttribInfo.setId(ai.getId());
			
			if (ai.has(OMMAttribInfo.HAS_ATTRIB))
				attribType = ai.getAttribType();
			
			newMsg.setAttribInfo(newAttribInfo);
			
			if ( ai.has(OMMAttribInfo.HAS_SERVICE_NAME))
			{
				// Example: a newServiceID of 12 puts 12 in the header, while 0 or -1 falls back to
				// the id already stored in the source attrib info, which must then be an
				// OMMAttribInfoInt or the cast throws.
				if (newServiceID > 0)
					((OMMMsgInt)newMsg).setServiceId (newServiceID);
				else
				{
					com.selnono.rfa.internal.rwf.OMMAttribInfoInt attribInfoInt = 
						(com.selnono.rfa.internal.rwf.OMMAttribInfoInt)ai;
					
					((OMMMsgInt)newMsg).setServiceId (attribInfoInt.getServiceId());
					
					}
			}
		}
				
		// The payload comes only from the argument, and the source message's payload is ignored. A
		// null argument leaves payloadType at NO_DATA, so the message carries no payload.
		if (payload != null)
		{
			payloadType = payload.getType();
		}
			
		// Same split as in reEncodeMsg: either the header alone, or the header, then the attrib,
		// then the payload.
		if( (attribType != OMMTypes.NO_DATA) || (payloadType != OMMTypes.NO_DATA) )
		{
			encoder.encodeMsgInit( newMsg, attribType, payloadType );
			if (attribType != OMMTypes.NO_DATA)
				encodeDataFrom(encoder, msg.getAttribInfo().getAttrib());
			
			if (payloadType == OMMTypes.MSG && payload != null)
			{
				// A nested message payload is encoded whole and then released to its own pool, so
				// the caller gives up ownership of it. Payloads of other types are not released.
				OMMMsgInt payloadMsg = (OMMMsgInt) payload;
				
				encoder.encodeMsg(payloadMsg);
				payloadMsg.getPool().releaseMsg(payloadMsg);
			} else if (payloadType != OMMTypes.NO_DATA)
			{
				encodeDataFrom(encoder, payload);
			}
		}
		else	
			encoder.encodeMsg(newMsg);
		
		// The result is fetched before the scratch header and attrib info are released.
		OMMMsg ommMsgToReturn = (OMMMsg)encoder.getEncodedObject();
		
		_pool.releaseMsg(newMsg);
		
		if (newAttribInfo != null)
			_pool.releaseAttribInfo(newAttribInfo);

		return ommMsgToReturn;
	}

	/**
	 * Get the indication mask from the message
	 * 
	 * @param msg message to read the indications from
	 * @return the indication flags set in the message
	 */
	public int getIndicationFlagsFromMsg(OMMMsg msg)
	{
		// The mask is built by testing each value with isSet and OR-ing the same value back. The
		// result is therefore the source's set indications among the values tested here, and any
		// other bit is dropped. Example: a message with 1 and 0x4000 set yields 0x4001.
		int indications = 0;
		if (msg.isSet(1))
			indications |= 1;
		
		if (msg.isSet(2))
			indications |= 2;
		
		if (msg.isSet(4))
			indications |= 4;

		if (msg.isSet(8))
			indications |= 8;
		
		if (msg.isSet(16))
			indications |= 0x10;
		
		if (msg.isSet(32))
			indications |= 0x20;
		
		if (msg.isSet(64))
			indications |= 0x40;
		
		if (msg.isSet(4))
			indications |= 4;
		
		if (msg.isSet(16384))
			indications |= 0x4000;
		
		if (msg.isSet(4096))
			indications |= 0x1000;
		
		if (msg.isSet(128))
			indications |= 0x80;

		return indications;
	}
	
	/**
	 * Given a data object, write the object out to the encoder
	 * @param encoder is the encoder object
	 * @param data is the data object to write out
	 */
    private void encodeDataFrom(OMMEncoder encoder, OMMData data)
    {	    	
    	// A null value writes nothing at all.
    	if ( data == null ) 
    		return;  
    	
    	// A blank value is written as blank whatever its type, before the type code is examined.
    	if (data.isBlank() == true)
    	{    		    		
    		encoder.encodeBlank();
    		return;
    	}
    	
    	short dataType = data.getType();
		// Only type 16, or data implementing one of the listed interfaces, goes through the
		// switch. Anything else reaches the else branch and is written with encodeString, using
		// its toString() text and its own type code.
		if (dataType == 16 || 
				data instanceof OMMState ||
				data instanceof OMMQos ||
				data instanceof OMMQosReq ||
				data instanceof OMMArray ||
				data instanceof OMMIterable)
		{
			// Case labels are grouped by the encoder call they share, and each group casts to the
			// interface its call needs. A value whose type code and class disagree throws
			// ClassCastException.
			switch(dataType)
			{
				// Type 0 is reported on standard error together with a hex dump of its bytes, and
				// nothing is encoded for it.
				case 0:
				{
                    System.err.println( "ERROR: UNKNOWN data type, cannot encode this data" );
                    String scratch = HexDump.hexDump( data.getBytes(), data.getEncodedLength() );
                    System.err.println( scratch );
                    break;
				}
				
				// All four codes are written as signed integers taken from toLong().
				case 1:
				case 64:
				case 66:
				case 68:
				{
					encoder.encodeInt(((OMMNumeric) data).toLong());
					break;
				}
				// These codes are written as unsigned values from the same toLong() result.
				case 2:
				case 65:
				case 67:
				case 69:
				{
					encoder.encodeUInt( ((OMMNumeric) data).toLong() );
					break;
				}
				case 3:
				case 70:
				{
					encoder.encodeInt(((OMMNumeric) data).toLong());
					break;
				}
				case 4:
				case 71:
				{
					encoder.encodeUInt( ((OMMNumeric) data).toLong() );
					break;
				}
				case 5:
				case 72:
				{
					encoder.encodeFloat(((OMMNumeric) data).toFloat());
					break;
				}
				case 6:
				case 73:
				{
					encoder.encodeDouble(((OMMNumeric) data).toDouble());
					break;
				}
				// Both this group and the next write a mantissa and a hint through encodeReal.
				case 7:
				case 74:
				{
					OMMNumeric n = (OMMNumeric) data;
					encoder.encodeReal(n.getLongValue(), n.getHint());
					break;
				}
				case 8:
				case 75:
				{
					OMMNumeric n = (OMMNumeric) data;
					encoder.encodeReal(n.getLongValue(), n.getHint());
					break;
				}
				// Dates pass through toCalendar before encoding.
				case 9:
				case 76:
				{
					OMMDateTime date = (OMMDateTime)data;
					Calendar cal = date.toCalendar();
					encoder.encodeDate(cal);
					break;
				}
				// java.util.Calendar holds at most milliseconds, so this path and the next cannot
				// carry the microsecond and nanosecond fields that codes 81 to 84 pass explicitly.
				case 10:
				case 77:
				case 78:
				{
					OMMDateTime date = (OMMDateTime)data;
					Calendar cal = date.toCalendar();
					encoder.encodeTime(cal);
					break;
				}
				case 11:
				case 79:
				case 80:
				{
					OMMDateTime date  = (OMMDateTime)data;
					Calendar cal = date.toCalendar();
					encoder.encodeDateTime(cal);
					break;
				}
				case 12:
				{
					encoder.encodeQos( (OMMQos)data);
					break;
				}
				case 13:
				{
					// State parts are passed separately, matching how reEncodeMsg copies the
					// message state.
					OMMState state  = (OMMState)data;
					encoder.encodeState(state.getStreamState(), 
										state.getDataState(), 
										state.getCode(), 
										state.getText());
					break;
				}
				case 14:
				{
					encoder.encodeEnum(((OMMEnum) data).getValue());
					break;
				}
				case 15:
				{
					// Arrays go through encodeArrayFrom, which calls back here for every element.
					encodeArrayFrom(encoder, (OMMArray) data);
					break;
				}
				case 16:
				case 130:
				case 131:
				case 134:
				{
					// These codes are copied as raw bytes from the OMMDataBuffer.
					encoder.encodeBytes(((OMMDataBuffer) data).getBytes());
					break;
				}
				case 17:
				case 18:
				case 19:
				{
					// dataType is passed along, so the encoder writes the same string type code
					// that was read.
					encoder.encodeString(((OMMDataBuffer) data).toString(), dataType);
					break;
				}
				case 81:
				case 82:
				{
					OMMDateTime date  = (OMMDateTime)data;
					encoder.encodeDateTime(date.getYear(), 
											date.getMonth(),
											date.getDate(),
											date.getHour(),
											date.getMinute(),
											date.getSecond(),
											date.getMillisecond(),
											date.getMicrosecond(), 
											date.getNanosecond());
					break;
				}
				case 83:
				case 84:
				{
					OMMDateTime date  = (OMMDateTime)data;
					encoder.encodeTime(date.getHour(), 
										date.getMinute(), 
										date.getSecond(),
										date.getMillisecond(),
										date.getMicrosecond(), 
										date.getNanosecond());
					break;
				}
				case 132:
				{
					// Code 132 is written from the raw bytes of data.getBytes() rather than
					// re-encoded entry by entry.
					encoder.encodeBytes(data.getBytes());
					break;
				}
				case 133:
				{
					// Element lists, filter lists, vectors, maps and series each go to their own
					// helper, which recurses back here for nested values.
					encodeElementListFrom(encoder, (OMMElementList)data);
					break;
				}
				case 135:
				{
					encodeFilterListFrom(encoder, (OMMFilterList)data);
					break;
				}
				case 136:
				{
					encodeVectorFrom(encoder, (OMMVector)data);
					break;
				}
				case 137:
				{
					encodeMapFrom(encoder, (OMMMap)data);
					break;
				}
				case 138:
				{
					encodeSeriesFrom(encoder, (OMMSeries)data);
					break;
				}
				default:
				{
					// Unhandled codes are only reported. Nothing is written for them and no
					// exception is raised.
					System.err.println("ERROR:  Unsupport data type " + OMMTypes.toString(dataType) );
					break;
				}
			}
		}
		else
		{
			// Falls back to encodeString with toString() text for data outside the switch's set.
			encoder.encodeString(data.toString(), data.getType());
			return;
		}
    }

    /**
     * Writes the array header with the source's primitive type and width, then an entry init and a
     * value for each element, then closes the array. Each element goes back through
     * encodeDataFrom, so a blank element stays blank.
     */
    private void encodeArrayFrom(OMMEncoder encoder, OMMArray array)
    {
    	
    	short primitiveType = array.getDataType();
    	int width = array.getWidth();
    	encoder.encodeArrayInit(primitiveType, width);
    	
    	for (Iterator it = array.iterator(); it.hasNext();)
    	{
    		OMMEntry arrayEntry = (OMMEntry) it.next();
    		encoder.encodeArrayEntryInit();
    		encodeDataFrom(encoder, arrayEntry.getData());
    	}
    	encoder.encodeAggregateComplete();    	
    }
    
    private void encodeElementListFrom(OMMEncoder encoder, OMMElementList el)
    {
    	// Only these four flags are carried over. Any other flag on the source list is dropped.
    	int flags = 0;
    	
    	if (el.has(OMMElementList.HAS_INFO))
    	{
    		flags |= OMMElementList.HAS_INFO;	
    	}
    	if (el.has(OMMElementList.HAS_DEFINED_DATA))
    	{
    		flags |= OMMElementList.HAS_DEFINED_DATA;
    	}
    	if (el.has(OMMElementList.HAS_DATA_DEF_ID))
    	{
    		flags |= OMMElementList.HAS_DATA_DEF_ID;    		    	
    	}    	    	
    	if (el.has(OMMElementList.HAS_STANDARD_DATA))
    	{
    		flags |= OMMElementList.HAS_STANDARD_DATA;
    	}

    	// for short encoded data the list is initialized in size mode 0, then mode 1 is set again
    	if (el.getEncodedLength() < 253)
    		encoder.useSize(0);

        encoder.encodeElementListInit(flags, el.getListNum(), el.getDataDefId() );
    	
    	// The same length test runs after the init, so useSize(1) is set only when the mode was
    	// changed above. The entries that follow are encoded in that mode.
    	if (el.getEncodedLength() < 253)
    		encoder.useSize(1);

    	// One iterator serves both loops. The defined-data loop consumes the first
    	// count-minus-standardCount entries, and the while loop continues from there with the
    	// standard entries.
    	Iterator it = el.iterator();
		
		// encode defined data if present
		if( el.has(OMMElementList.HAS_DEFINED_DATA))
		{
			// Example: getCount 5 and getStandardCount 2 encode the first 3 entries by value only,
			// with no entry init, and then the last 2 below with their name and type.
			for( int i = 0; i < el.getCount() - el.getStandardCount(); i++ )
			{
				OMMElementEntry fe =  (OMMElementEntry)it.next();
				encodeDataFrom(encoder, fe.getData());
			}
		}

		while(it.hasNext())
    	{    		
    		OMMElementEntry ee =  (OMMElementEntry) it.next();
    		
			// Standard entries get their name and declared type before their value.
			encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());

			encodeDataFrom(encoder, ee.getData());
    	}
    	// encodeAggregateComplete is called only when at least one standard entry exists. A list
    	// holding only defined data ends without it.
    	if (el.getStandardCount() > 0)
    	    encoder.encodeAggregateComplete();    	
    }
    
    private void encodeFilterListFrom(OMMEncoder encoder, OMMFilterList fl)
    {
    	int flags = 0;
    	
    	if (fl.has(OMMFilterList.HAS_PERMISSION_DATA_PER_ENTRY))
    		flags |= OMMFilterList.HAS_PERMISSION_DATA_PER_ENTRY;
    	
    	if (fl.has(OMMFilterList.HAS_TOTAL_COUNT_HINT))
    	{
    		flags |= OMMFilterList.HAS_TOTAL_COUNT_HINT;
    	}
    	short containerType = fl.getDataType();

        // getTotalCountHint is passed whether or not HAS_TOTAL_COUNT_HINT was copied into flags.
        encoder.encodeFilterListInit( flags, containerType, fl.getTotalCountHint() );

        for (Iterator it = fl.iterator(); it.hasNext();)
        {
        	OMMFilterEntry fe = (OMMFilterEntry) it.next();

        	// Entry flags are rebuilt for each entry from the two flags the source entry reports.
        	int filterEntryFlag = 0;
        	if( fe.has( OMMFilterEntry.HAS_DATA_FORMAT ))
        	{
        		filterEntryFlag |= OMMFilterEntry.HAS_DATA_FORMAT;            
        	}
        	if( fe.has( OMMFilterEntry.HAS_PERMISSION_DATA ))
        	{
        		filterEntryFlag |= OMMFilterEntry.HAS_PERMISSION_DATA;            
        	}
        	byte  action    = fe.getAction();
        	int   filterId  = fe.getFilterId();
        	short dataType = fe.getDataType();
        	
        	encoder.encodeFilterEntryInit(filterEntryFlag, action, filterId, dataType, fe.getPermissionData());
            // For action 3 only the entry header is written, and the entry's data is not encoded.
            if( action != 3 )
            {           
        		encodeDataFrom(encoder, fe.getData());
            }
        }
    	encoder.encodeAggregateComplete();    	
    }

    private void encodeVectorFrom(OMMEncoder encoder, OMMVector v)
    {
        int   vectorEntryFlag;
        int   flags         = 0;
        short containerType = v.getDataType();

        if( v.has( OMMVector.HAS_DATA_DEFINITIONS ))
        {
            flags |= OMMVector.HAS_DATA_DEFINITIONS;
        }
        if( v.has( OMMVector.HAS_SUMMARY_DATA ))
        {
            flags |= OMMVector.HAS_SUMMARY_DATA;
        }
        if( v.has( OMMVector.HAS_PERMISSION_DATA_PER_ENTRY ))
        {
            flags |= OMMVector.HAS_PERMISSION_DATA_PER_ENTRY;
        }
        if( v.has( OMMVector.HAS_TOTAL_COUNT_HINT ))
        {
            flags |= OMMVector.HAS_TOTAL_COUNT_HINT;
        }
        // Bit 16 is copied by its raw value alongside the named flags.
        if( v.has( 16 ))
        {
            flags |= 0x10;
        }
        encoder.encodeVectorInit( flags, containerType, v.getTotalCountHint() );
        // Definitions are written right after the header and before the summary and the entries,
        // and only when _usePreEncodeDataDefs is set.
        if( (v.has( OMMVector.HAS_DATA_DEFINITIONS )) &&
        	(_usePreEncodeDataDefs) )
        {
            encoder.encodeDataDefs( v.getDataDefs() );
        }
        if( (v.has( OMMVector.HAS_SUMMARY_DATA )) )
        {
        	encodeSummaryDataFrom(encoder, v.getSummaryData());
        }

        byte action;
        for (Iterator it = v.iterator(); it.hasNext();)
        {
        	OMMVectorEntry ve = (OMMVectorEntry) it.next();
            // The entry flag is reset for each entry, so permission data on one entry does not
            // carry over to the next.
            vectorEntryFlag = 0;
            action          = ve.getAction();
            if( ve.has( OMMVectorEntry.HAS_PERMISSION_DATA ))
            {
                vectorEntryFlag = OMMVectorEntry.HAS_PERMISSION_DATA;
            }
    		encoder.encodeVectorEntryInit(vectorEntryFlag,
    										action,
    										ve.getPosition(),
    										ve.getPermissionData());
            
            // Actions 3 and 5 write only the entry header with its position.
            if( (action != 3) && (action != 5) )
            {
        		encodeDataFrom(encoder, ve.getData());
            }
        }
    	encoder.encodeAggregateComplete();    	
    }
    
    private void encodeMapFrom(OMMEncoder encoder, OMMMap m)
    {
        int   flags         = 0;
        short containerType = m.getDataType();
        
        if( m.has( OMMMap.HAS_DATA_DEFINITIONS ))
        {
            flags |= OMMMap.HAS_DATA_DEFINITIONS;
        }
        if( m.has( OMMMap.HAS_SUMMARY_DATA ))
        {
            flags |= OMMMap.HAS_SUMMARY_DATA;
        }
        if( m.has( OMMMap.HAS_PERMISSION_DATA_PER_ENTRY ))
        {
            flags |= OMMMap.HAS_PERMISSION_DATA_PER_ENTRY;
        }
        if( m.has( OMMMap.HAS_TOTAL_COUNT_HINT ))
        {
            flags |= OMMMap.HAS_TOTAL_COUNT_HINT;
        }
        if( m.has( OMMMap.HAS_KEY_FIELD_ID ))
        {
            flags |= OMMMap.HAS_KEY_FIELD_ID;
        }
    	short keyType = m.getKeyDataType();
        // The key type and key field id come from the source map, so the re-encoded keys keep
        // their original type.
        encoder.encodeMapInit( flags, keyType, containerType, m.getTotalCountHint(),
                               m.getKeyFieldId() );
        if( (m.has( OMMMap.HAS_DATA_DEFINITIONS )) &&
        		(_usePreEncodeDataDefs) )
        {
            encoder.encodeDataDefs( m.getDataDefs() );
        }

        if( (m.has( OMMMap.HAS_SUMMARY_DATA )) )
        {
        	encodeSummaryDataFrom(encoder, m.getSummaryData());
        }
        
        byte action;
        for ( Iterator it = m.iterator(); it.hasNext();) 
        {           
        	OMMMapEntry me = (OMMMapEntry) it.next();
            // flags is reused for each entry's flags once the map header has been written.
            flags = 0;
            action = me.getAction();
            
            if( me.has( OMMMapEntry.HAS_PERMISSION_DATA ))
            {
                flags = OMMMapEntry.HAS_PERMISSION_DATA;
            }
    		encoder.encodeMapEntryInit(flags, action, me.getPermissionData());

    		// encode key data - use the actual key data datatype
    		encodeDataFrom(encoder, me.getKey());

            // The key is written for every entry, but the data is skipped for action 3.
            if( action != 3 )
            {
        		encodeDataFrom(encoder, me.getData());
            }
        }
    	encoder.encodeAggregateComplete(); 
    }
    
    /**
     * data must not be null, because getEncodedLength is read here before encodeDataFrom's null
     * check.
     */
    private void encodeSummaryDataFrom(OMMEncoder encoder, OMMData data)
    {
    	// for short encoded data the summary is initialized in size mode 0, then mode 1 is set again
    	if (data.getEncodedLength() < 253)
    		encoder.useSize(0);
    	
    	encoder.encodeSummaryDataInit();
    	
    	if (data.getEncodedLength() < 253)
    		encoder.useSize(1);

    	// The summary value goes through the same dispatch as the entries, right after
    	// encodeSummaryDataInit.
    	encodeDataFrom(encoder, data);	
    }  
    
    /**
     * Series entries carry no action or key, so each is just an entry init followed by its value.
     * Definitions and the summary come first, as with vectors and maps.
     */
    private void encodeSeriesFrom(OMMEncoder encoder, OMMSeries s)
    {
        int   flags         = 0;
        short containerType = s.getDataType();
        
        if( s.has( OMMSeries.HAS_DATA_DEFINITIONS ))
        {
            flags |= OMMSeries.HAS_DATA_DEFINITIONS;
        }
        if( s.has( OMMSeries.HAS_SUMMARY_DATA ))
        {
            flags |= OMMSeries.HAS_SUMMARY_DATA;
        }
        if( s.has( OMMSeries.HAS_TOTAL_COUNT_HINT ))
        {
            flags |= OMMSeries.HAS_TOTAL_COUNT_HINT;
        }
        encoder.encodeSeriesInit( flags, containerType, s.getTotalCountHint() );
        
        if( (s.has( OMMSeries.HAS_DATA_DEFINITIONS )) &&
        		(_usePreEncodeDataDefs) )
        {
            encoder.encodeDataDefs( s.getDataDefs() );
        }
        if( (s.has( OMMSeries.HAS_SUMMARY_DATA )) )
        {
        	encodeSummaryDataFrom(encoder, s.getSummaryData());
        }
        
        for ( Iterator it = s.iterator(); it.hasNext();) 
        {           
        	OMMEntry se = (OMMEntry) it.next();
    		encoder.encodeSeriesEntryInit();
    		encodeDataFrom(encoder, se.getData());            
        }
    	encoder.encodeAggregateComplete();
    }
	
	/**
	 * Copies a request element list while leaving out the ":ViewData" and ":ViewType" entries,
	 * into a buffer of the source's encoded length plus 100. Returns null when no entry remained,
	 * which includes an empty source.
	 */
	public static OMMData reEncodeReqPayloadWithoutView(OMMElementList payloadData, OMMEncoder encoder)
	{
		OMMElementEntry ee = null;
		boolean isEmpty = true;
		//allocate memory for this encoding
		encoder.initialize(OMMTypes.ELEMENT_LIST, payloadData.getEncodedLength() + 100);
		
		// The source's flags, list number and data definition id are reused, so the copy has the
		// same list header.
		encoder.encodeElementListInit(RwfUtil.getFlags(payloadData), payloadData.getListNum(), payloadData.getDataDefId());
		
		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();
			
			if (ee.getName().equals(":ViewData") || ee.getName().equals(":ViewType"))
				continue;
			else
			{
				if (isEmpty)
					isEmpty = false;
				// Aggregates are rebuilt as a header from initAggregate, then their entries
				// through encodeAggregateEntries, then a close. Primitives go straight to
				// encodeData.
				if (OMMTypes.isAggregate(ee.getDataType()))
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					OMMData aggregateData = ee.getData();
					// initAggregate writes no summary data, whereas initAggregateWithSummary does.
					initAggregate(aggregateData, encoder);
					encoder.encodeAggregateEntries(aggregateData);
					encoder.encodeAggregateComplete();					
				}
				else
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					encoder.encodeData(ee.getData());
				}
			}
		}
		
		// Closes the outer element list. This is needed even when every entry was skipped.
		encoder.encodeAggregateComplete();
		
		// acquireEncodedObject is called only when at least one entry was kept.
		return isEmpty ? null : (OMMData) encoder.acquireEncodedObject();
	}
	
	/**
	 * Same copy as reEncodeReqPayloadWithoutView, except that only the ":ItemList" entry is left
	 * out. It returns null when nothing remained.
	 */
	public static OMMData reEncodeReqPayloadWithoutBatchItemList(OMMElementList payloadData, OMMEncoder encoder)
	{
		OMMElementEntry ee = null;
		boolean isNotEmpty = false;
		
		//allocate memory for this encoding
		encoder.initialize(OMMTypes.ELEMENT_LIST, payloadData.getEncodedLength() + 100);
		
		encoder.encodeElementListInit(RwfUtil.getFlags(payloadData), payloadData.getListNum(), payloadData.getDataDefId());
		
		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();
			
			if (ee.getName().equals(":ItemList"))
				continue;
			else
			{
				if (isNotEmpty == false)
					isNotEmpty = true;
				if (OMMTypes.isAggregate(ee.getDataType()))
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					OMMData aggregateData = ee.getData();
					initAggregate(aggregateData, encoder);
					encoder.encodeAggregateEntries(aggregateData);
					encoder.encodeAggregateComplete();					
				}
				else
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					encoder.encodeData(ee.getData());
				}
			}
		}
		
		encoder.encodeAggregateComplete();
		
		return isNotEmpty ? (OMMData) encoder.acquireEncodedObject() : null;
	}

	/**
	 * Same copy again, this time leaving out both ":ItemList" and ":StreamIdList". It returns null
	 * when nothing remained.
	 */
	public static OMMData reEncodeReqPayloadWithoutBatchString(OMMElementList payloadData, OMMEncoder encoder)
	{
		OMMElementEntry ee = null;
		boolean isNotEmpty = false;
		
		//allocate memory for this encoding
		encoder.initialize(OMMTypes.ELEMENT_LIST, payloadData.getEncodedLength() + 100);
		
		encoder.encodeElementListInit(RwfUtil.getFlags(payloadData), payloadData.getListNum(), payloadData.getDataDefId());
		
		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();
			
			if ((ee.getName().equals(":ItemList")) || 
				(ee.getName().equals(":StreamIdList")))
				continue;
			else
			{
				if (isNotEmpty == false)
					isNotEmpty = true;
				if (OMMTypes.isAggregate(ee.getDataType()))
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					OMMData aggregateData = ee.getData();
					initAggregate(aggregateData, encoder);
					encoder.encodeAggregateEntries(aggregateData);
					encoder.encodeAggregateComplete();					
				}
				else
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					encoder.encodeData(ee.getData());
				}
			}
		}
		
		encoder.encodeAggregateComplete();
		
		return isNotEmpty ? (OMMData) encoder.acquireEncodedObject() : null;
	}

	/**
	 * Same copy again, leaving out only ":SymbolListBehaviors". It returns null when nothing
	 * remained.
	 */
	public static OMMData reEncodeReqPayloadWithoutSymListDataDef(OMMElementList payloadData, OMMEncoder encoder)
	{
		OMMElementEntry ee = null;
		boolean isNotEmpty = false;
		
		//allocate memory for this encoding
		encoder.initialize(OMMTypes.ELEMENT_LIST, payloadData.getEncodedLength() + 100);
		
		encoder.encodeElementListInit(RwfUtil.getFlags(payloadData), payloadData.getListNum(), payloadData.getDataDefId());
		
		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();
			
			if (ee.getName().equals(":SymbolListBehaviors"))
				continue;
			else
			{
				if (isNotEmpty == false)
					isNotEmpty = true;
				if (OMMTypes.isAggregate(ee.getDataType()))
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					OMMData aggregateData = ee.getData();
					initAggregate(aggregateData, encoder);
					encoder.encodeAggregateEntries(aggregateData);
					encoder.encodeAggregateComplete();					
				}
				else
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					encoder.encodeData(ee.getData());
				}
			}
		}
		
		encoder.encodeAggregateComplete();
		
		return isNotEmpty ? (OMMData) encoder.acquireEncodedObject() : null;
	}

	/**
	 * Estimates the buffer size as 20 plus each name's length plus one. Example: names "AB" and
	 * "XYZ" give 20 + 3 + 4 = 27. An empty list gives 20.
	 */
	public static int calculateItemEncodedSize(List<PrimeItemCache> itemList)
	{
		int totalItemLength = 20;   //set an initial value 
		for (PrimeItemCache pi : itemList)
		{
			totalItemLength += pi.getItemName().length()+1;
		}
		
		return totalItemLength;
	}
	
	/**
	 * Builds a new element list holding a single ":ItemList" array of ASCII strings, one per
	 * cached item name, in list order. The buffer is 100 plus calculateItemEncodedSize, for
	 * example 127 for "AB" and "XYZ".
	 */
	public static OMMData encodeReqPayloadWithBatchItemList(OMMEncoder encoder, List<PrimeItemCache> list)
	{
		encoder.initialize(OMMTypes.ELEMENT_LIST, 100 + calculateItemEncodedSize(list));
				
		
		encoder.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short)0, (short)0); 
		encoder.encodeElementEntryInit(":ItemList", OMMTypes.ARRAY);

		encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
		
		for (PrimeItemCache pi : list)
		{
			encoder.encodeArrayEntryInit();
			encoder.encodeString(pi.getItemName(), OMMTypes.ASCII_STRING);
		}
		
		// The first close ends the array and the second ends the element list. Both are needed
		// before acquireEncodedObject.
		encoder.encodeAggregateComplete();
		
		encoder.encodeAggregateComplete();
		
		return (OMMData) encoder.acquireEncodedObject();
		
	}
	
	/**
	 * Copies a request element list with its ":ItemList" replaced by the names in itemList,
	 * written where the old entry stood. When the source has none, the new array is appended after
	 * all other entries. The buffer is the source length plus 100 plus
	 * calculateItemEncodedSize(itemList).
	 */
	public static OMMData reEncodeReqPayloadWithNewBatchItemList(OMMElementList payloadData,
																		OMMEncoder encoder,
																		LinkedList<PrimeItemCache> itemList)
	{
		OMMElementEntry ee = null;
		
		boolean itemListIsPresented = false;
		
		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();
			
			if (ee.getName().equals(":ItemList"))
			{
				itemListIsPresented = true;
				
			}
			
		}
		
		//allocate memory for this encoding
		encoder.initialize(OMMTypes.ELEMENT_LIST, payloadData.getEncodedLength() + 100 + calculateItemEncodedSize(itemList));
		
		encoder.encodeElementListInit(RwfUtil.getFlags(payloadData), payloadData.getListNum(), payloadData.getDataDefId());
		
		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();
			
			// Each ":ItemList" entry in the source is replaced with the new names, and its old
			// contents are never read.
			if (ee.getName().equals(":ItemList"))
			{
				itemListIsPresented = true;
				encoder.encodeElementEntryInit(":ItemList", OMMTypes.ARRAY);
				encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
				
				for (PrimeItemCache pi : itemList)
				{
					encoder.encodeArrayEntryInit();
					encoder.encodeString(pi.getItemName(), OMMTypes.ASCII_STRING);
				}

				encoder.encodeAggregateComplete();				
			}
			else
			{
				if (OMMTypes.isAggregate(ee.getDataType()))
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					OMMData aggregateData = ee.getData();
					initAggregate(aggregateData, encoder);
					encoder.encodeAggregateEntries(aggregateData);
					encoder.encodeAggregateComplete();					
				}
				else
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					encoder.encodeData(ee.getData());
				}
			}
		}
		
		// The array is appended only when no ":ItemList" was seen, so a source with at most one
		// such entry yields exactly one.
		if (!itemListIsPresented)
		{
			encoder.encodeElementEntryInit(":ItemList", OMMTypes.ARRAY);
			encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
			
			for (PrimeItemCache pi : itemList)
			{
				encoder.encodeArrayEntryInit();
				encoder.encodeString(pi.getItemName(), OMMTypes.ASCII_STRING);
			}

			encoder.encodeAggregateComplete();				
		}
		
		encoder.encodeAggregateComplete();
		
		return (OMMData) encoder.acquireEncodedObject();
	}

	
	/**
	 * Builds a new element list holding only a ":StreamIdList" array of INT values. The buffer is
	 * 120 plus 5 per id, for example 135 for three ids.
	 */
	public static OMMData encodeReqPayloadWithBatchStreamIdList(OMMEncoder encoder, int[] streamIdList)
	{
		encoder.initialize(OMMTypes.ELEMENT_LIST, 120 + 5 * streamIdList.length);
		
		encoder.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short)0, (short)0); 
		encoder.encodeElementEntryInit(":StreamIdList", OMMTypes.ARRAY);

		encoder.encodeArrayInit(OMMTypes.INT, 0);
		
		for (int i : streamIdList)
		{
			encoder.encodeArrayEntryInit();
			encoder.encodeInt(i);
		}
		
		// Closes the array and then the element list, in that order.
		encoder.encodeAggregateComplete();
		
		encoder.encodeAggregateComplete();
		
		return (OMMData) encoder.acquireEncodedObject();
		
	}
	

	/**
	 * Same as the int[] overload but for a List<Integer>. A null element throws
	 * NullPointerException at intValue.
	 */
	public static OMMData encodeReqPayloadWithBatchStreamIdList(OMMEncoder encoder, List<Integer> streamIdList)
	{
		encoder.initialize(OMMTypes.ELEMENT_LIST, 120 + 5 * streamIdList.size());
		
		encoder.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short)0, (short)0); 
		encoder.encodeElementEntryInit(":StreamIdList", OMMTypes.ARRAY);

		encoder.encodeArrayInit(OMMTypes.INT, 0);
		
		for (Integer i : streamIdList)
		{
			encoder.encodeArrayEntryInit();
			encoder.encodeInt(i.intValue());
		}
		
		encoder.encodeAggregateComplete();
		
		encoder.encodeAggregateComplete();
		
		return (OMMData) encoder.acquireEncodedObject();
		
	}

	
	/**
	 * Copies a request element list with ":StreamIdList" replaced in place by streamIdList, or
	 * appended last when the source has none. The buffer is the source length plus 120 plus 5 per
	 * id.
	 */
	public static OMMData reEncodeReqPayloadWithBatchStreamIdList(OMMElementList payloadData,
			OMMEncoder encoder,
			int[] streamIdList)
	{
		OMMElementEntry ee = null;

		boolean streamIdListIsPresented = false;

		//allocate memory for this encoding
		encoder.initialize(OMMTypes.ELEMENT_LIST, payloadData.getEncodedLength() + 120 + 5 * streamIdList.length);

		encoder.encodeElementListInit(RwfUtil.getFlags(payloadData), payloadData.getListNum(), payloadData.getDataDefId());

		for (Iterator itSET = payloadData.iterator(); itSET.hasNext();)
		{
			ee = (OMMElementEntry) itSET.next();

			if (ee.getName().equals(":StreamIdList"))
			{
				streamIdListIsPresented = true;
				encoder.encodeElementEntryInit(":StreamIdList", OMMTypes.ARRAY);
				encoder.encodeArrayInit(OMMTypes.INT, 0);

				// Each int is boxed by the Integer loop variable and unboxed again by intValue.
				for (Integer i : streamIdList)
				{
					encoder.encodeArrayEntryInit();
					encoder.encodeInt(i.intValue());
				}

				encoder.encodeAggregateComplete();				
			}
			else
			{
				if (OMMTypes.isAggregate(ee.getDataType()))
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					OMMData aggregateData = ee.getData();
					initAggregate(aggregateData, encoder);
					encoder.encodeAggregateEntries(aggregateData);
					encoder.encodeAggregateComplete();					
				}
				else
				{
					encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
					encoder.encodeData(ee.getData());
				}
			}
		}

		// Appending only when absent means a source with at most one ":StreamIdList" yields
		// exactly one.
		if (!streamIdListIsPresented)
		{
			encoder.encodeElementEntryInit(":StreamIdList", OMMTypes.ARRAY);
			encoder.encodeArrayInit(OMMTypes.INT, 0);

			for (Integer i : streamIdList)
			{
				encoder.encodeArrayEntryInit();
				encoder.encodeInt(i);
			}

			encoder.encodeAggregateComplete();				
		}

		encoder.encodeAggregateComplete();

		return (OMMData) encoder.acquireEncodedObject();
	}

	
	/**
	 * Writes only the header of an aggregate, using the source's flags and counts. The caller must
	 * follow with its entries and encodeAggregateComplete. For filter lists, vectors, maps and
	 * series the count passed is getCount(). Any type not listed throws OMMException.
	 */
	public static void initAggregate(OMMData data, OMMEncoder encoder)
	{
		switch (data.getType())
		{
			case 15:
			{
				OMMArray array = (OMMArray)data;
				encoder.encodeArrayInit(array.getDataType(), array.getWidth());
				break;
			}
			case 132: 
			{
				// Code 132 is read as an OMMFieldList, and its dictionary id is passed as well as
				// the list number and definition id.
				OMMFieldList fieldList = (OMMFieldList)data;
				encoder.encodeFieldListInit(RwfUtil.getFlags(fieldList), fieldList.getDictId(), 
						fieldList.getListNum(), fieldList.getDataDefId());
				break;
			}
			case 133: 
			{
				OMMElementList elementList = (OMMElementList)data;
				encoder.encodeElementListInit(RwfUtil.getFlags(elementList), 
						elementList.getListNum(), 
						elementList.getDataDefId());
				break;
			}
			
			case 135: 
			{
				OMMFilterList filterList = (OMMFilterList)data;
				encoder.encodeFilterListInit(RwfUtil.getFlags(filterList), 
							filterList.getDataType(), 
							filterList.getCount());
				break;
			}
			
			case 136:  
			{
				OMMVector vector = (OMMVector)data;
				encoder.encodeVectorInit(RwfUtil.getFlags(vector), vector.getDataType(), vector.getCount());
				break;
			}
			
			case 137:  
			{
				OMMMap map = (OMMMap)data;
				encoder.encodeMapInit(RwfUtil.getFlags(map), map.getKeyDataType(), map.getDataType(), 
					map.getCount(), map.getKeyFieldId());
				break;
			}
			
			case 138:  
			{
				OMMSeries series = (OMMSeries)data;
				encoder.encodeSeriesInit(RwfUtil.getFlags(series), series.getDataType(), series.getCount());
				break;
			}
			
			default:
			{
				// The type name fills both slots of the INVALID_AGGREGATE message.
				throw new OMMException(OMMKeys.INVALID_AGGREGATE.format(OMMTypes.toString(data.getType()), OMMTypes.toString(data.getType())));
			}
		}
	}

	/**
	 * initAggregate has difference behavior with initAggregateWithSummary
	 * initAggregateWithSummary will init summary data if the aggregate has summary data. 
	 * @param data aggregate whose header is encoded
	 * @param encoder encoder to write to
	 */
	public static void initAggregateWithSummary(OMMData data, OMMEncoder encoder)
	{
		switch (data.getType())
		{
			case 15:
			{
				OMMArray array = (OMMArray)data;
				encoder.encodeArrayInit(array.getDataType(), array.getWidth());
				break;
			}
			case 132: 
			{
				OMMFieldList fieldList = (OMMFieldList)data;
				encoder.encodeFieldListInit(RwfUtil.getFlags(fieldList), fieldList.getDictId(), 
						fieldList.getListNum(), fieldList.getDataDefId());
				break;
			}
			case 133: 
			{
				OMMElementList elementList = (OMMElementList)data;
				encoder.encodeElementListInit(RwfUtil.getFlags(elementList), 
						elementList.getListNum(), 
						elementList.getDataDefId());
				break;
			}
			
			case 135: 
			{
				OMMFilterList filterList = (OMMFilterList)data;
				encoder.encodeFilterListInit(RwfUtil.getFlags(filterList), 
							filterList.getDataType(), 
							filterList.getCount());
				break;
			}
			
			case 136:  
			{
				OMMVector vector = (OMMVector)data;
				encoder.encodeVectorInit(RwfUtil.getFlags(vector), vector.getDataType(), vector.getCount());
				// For vectors, maps and series, when RwfUtil.isFlagSet reports bit 2 in the source
				// flags, the summary is written right after the header through encodeData, before
				// any entries.
				if(RwfUtil.isFlagSet(RwfUtil.getFlags(vector), 2))
				{
					encoder.encodeSummaryDataInit();
					OMMData summaryData = vector.getSummaryData();
					encoder.encodeData(summaryData);
				}
				break;
			}
			
			case 137:  
			{
				OMMMap map = (OMMMap)data;
				encoder.encodeMapInit(RwfUtil.getFlags(map), map.getKeyDataType(), map.getDataType(), 
					map.getCount(), map.getKeyFieldId());
				// Same summary rule as for vectors, applied after the map header with its key type
				// and key field id.
				if(RwfUtil.isFlagSet(RwfUtil.getFlags(map), 2))
				{
					encoder.encodeSummaryDataInit();
					OMMData summaryData = map.getSummaryData();
					encoder.encodeData(summaryData);					
				}
				break;
			}
			
			case 138:  
			{
				OMMSeries series = (OMMSeries)data;
				encoder.encodeSeriesInit(RwfUtil.getFlags(series), series.getDataType(), series.getCount());
				// Same summary rule for series.
				if(RwfUtil.isFlagSet(RwfUtil.getFlags(series), 2))
				{
					encoder.encodeSummaryDataInit();
					OMMData summaryData = series.getSummaryData();
					encoder.encodeData(summaryData);
				}
				break;
			}
			
			default:
			{
				// Unsupported types throw the same INVALID_AGGREGATE error as in initAggregate.
				throw new OMMException(OMMKeys.INVALID_AGGREGATE.format(OMMTypes.toString(data.getType()), OMMTypes.toString(data.getType())));
			}
		}
	}

	
}
