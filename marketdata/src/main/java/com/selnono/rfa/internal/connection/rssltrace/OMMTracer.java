/*
 * Turns one OMM message, either already decoded or read from raw bytes through the OMMPool, into
 * an ordered stream of callbacks on an OMMTracerClient, which does the formatting. decode(OMMMsg,
 * client) stores the client and emits the header properties and present hints. It then emits
 * attribute info, original attribute info and payload, and finally the end of the message.
 * decodePayload dispatches on the numeric data type, and the container decoders call it again for
 * each entry, so nested data is walked depth first with indentation raised and lowered in pairs.
 * With flag tracing on, reflection over constant classes builds a text breakdown of flag bits,
 * which is traced once per message.
 */
package com.selnono.rfa.internal.connection.rssltrace;

import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.dictionary.DataDef;
import com.selnono.rfa.dictionary.DataDefDictionary;
import com.selnono.rfa.dictionary.ElementEntryDef;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.dictionary.FieldEntryDef;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfConstants;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMDateTime;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Implements OMMTracerClient itself: every callback method below forwards to the client passed to
 * the most recent decode(OMMMsg, client) call, so the decoders call this object's callbacks
 * without knowing who receives them. The client field and the flag buffer are shared by all calls,
 * so one instance traces one message at a time.
 */
public class OMMTracer implements OMMTracerClient
{
    private static final boolean NEW_LINE = true;
    private static final boolean SAME_LINE = false;

    /**
     * Trace categories understood by isOn. _FLAGS_TRACE evaluates to 1, and any other value passed
     * to isOn throws.
     */
    private int _LOG_BASE = 0;
    private int _FLAGS_TRACE = _LOG_BASE+1;

    /**
     * Set at the start of every decode(OMMMsg, client) call and left in place afterwards. Each
     * forwarding method checks it for null, so callbacks made before the first decode do nothing.
     */
    private OMMTracerClient _client = null;
    /**
     * Only turnOnFlagsTracing sets this, and nothing sets it back to false. isOn reads it to
     * decide whether flag breakdowns are written into _flagStringBuilder.
     */
    private boolean _bConfigure_TraceFlags = false;
    /**
     * Supplies the message objects used by the byte-array decode methods and takes them back;
     * decode(OMMMsg, client) does not touch it.
     */
    OMMPool _pool = null;
    /**
     * Read only by decodeFieldList, to find the type of a field whose entry reports type 0. It may
     * be null, in which case such fields are traced with their field id alone.
     */
    private FieldDictionary _rwfDictionary;

    /**
     * Exists only after turnOnFlagsTracing. It is cleared once its text has been traced at the
     * end of a message, so each trace holds only the text gathered since the previous one.
     */
    private StringBuilder _flagStringBuilder = null;


    /**
     * Both arguments are stored as given. The dictionary may be null, while the pool must be set
     * before any byte-array decode is called.
     */
    public OMMTracer(FieldDictionary rwfDictionary, OMMPool pool)
    {
        _pool = pool;
        _rwfDictionary = rwfDictionary;
    }

    /**
     * Creating the buffer here keeps the rule that it exists whenever isOn(_FLAGS_TRACE) is true;
     * the dump methods rely on this because they append without a null check. A second call keeps
     * the existing buffer and any text already in it.
     */
    public void turnOnFlagsTracing()
    {
        _bConfigure_TraceFlags = true;
        if (_flagStringBuilder == null)
        {
            _flagStringBuilder = new StringBuilder(5000);
        }
    }

    /**
     * Returns -1 for an empty array and otherwise the array length, whatever decode(OMMMsg,
     * client) reports, so a trace that failed partway still returns the length.
     */
    public int decode(byte[] XMLmsg, OMMTracerClient client)
    {
    	if(XMLmsg.length == 0)
    		return -1;

        // The message is borrowed from the pool and given back right after tracing. decode(OMMMsg,
        // client) catches exceptions raised while walking the message, so those do not skip the
        // release.
        OMMMsg msg = _pool.acquireMsgFor(XMLmsg);
        decode(msg, client);
        _pool.releaseMsg(msg);
        return XMLmsg.length;
    }
    
    /**
     * Same contract as the single-argument byte variant, but the bytes are parsed with the given
     * major and minor version, and the caller chooses the optimized PAR setting instead of it
     * being read from the message.
     */
    public int decode(byte[] rwfMsg, OMMTracerClient client, byte majorVer, byte minorVer, boolean optimizedPar)
    {
    	if(rwfMsg.length == 0)
    		return -1;
    	
    	OMMMsg msg = _pool.acquireMsgFor(rwfMsg, majorVer, minorVer);

		// Both branches write the setting explicitly. decodeFlags reads it through getOptimizedPAR
		// when it adjusts request flags.
		if(optimizedPar)
			((OMMMsgInt) msg).setOptimizedPAR();
		else
			((OMMMsgInt) msg).clearOptimizedPAR();

    	decode(msg, client);
        _pool.releaseMsg(msg);
        return rwfMsg.length;
    }
    
    /**
     * Like the versioned decode, except the optimized PAR setting comes from the parsed message.
     * It is set only when the message is a RwfMsgParsed whose internal RWF flags have bit 0x200,
     * and cleared in every other case. Example: internal flags 0x240 set it, while 0x040 clears
     * it.
     */
    public int decodeIn(byte[] rwfMsg, OMMTracerClient client, byte majorVer, byte minorVer)
    {
    	if(rwfMsg.length == 0)
    		return -1;
    	
    	OMMMsg msg = _pool.acquireMsgFor(rwfMsg, majorVer, minorVer);

		if((msg instanceof RwfMsgParsed) && (((RwfMsgParsed) msg).getInternalRwfFlags() & 0x200) != 0)
			((OMMMsgInt) msg).setOptimizedPAR();		
		else
			((OMMMsgInt) msg).clearOptimizedPAR();

    	decode(msg, client);
        _pool.releaseMsg(msg);
        return rwfMsg.length;
    }    

    /**
     * Returns false when the message is null, and also when an Exception escapes while walking it,
     * after printing its stack trace; it returns true otherwise. The client is stored first, so
     * both the null-message report and all forwarding methods reach the caller's client. Nested
     * messages found in a payload come back into this method with the same client.
     */
    public boolean decode(OMMMsg msg, OMMTracerClient client)
    {
        _client = client;

        if (msg == null)
        {
            _client.trace("Cannot decode null OMM Message!!");
            return false;
        }

        try
        {
        	// Holds the message type name from decodeMessageHeader. It is passed to the named
        	// end-of-message callback only when the message had key data or a payload.
        	String s = null;		
            // Set once attribute info or a payload has been traced. It selects between the named
            // and the unnamed end-of-message callback.
            boolean bValue = false;
            // Records that processEndOfHeader was already sent for the attribute info, so the
            // payload section does not send it a second time.
            boolean bHeaderEnded = false;
            
            // start of the message
            s = decodeMessageHeader((OMMMsgInt) msg);

            // end of the message header and start of key data
            if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
            {
                // The header end is sent before the key, so the client closes the header before
                // nested key content starts. Indentation is raised only around the key itself.
                processEndOfHeader();
                increaseIndent();
                decodeKeyData(msg.getAttribInfo());
                decreaseIndent();
            	bValue = true;
                bHeaderEnded = true;
            }
            
            // The cast expects every message passed in to be a RwfMsgParsed; any other OMMMsg
            // raises ClassCastException, which the catch below turns into a false result. The
            // original attribute info sends its own header end but sets neither bHeaderEnded nor
            // bValue. As a result, a later payload sends the header end again, and a message that
            // has only original attribute info ends through the unnamed callback.
            if (((RwfMsgParsed) msg).hasOrigAttribInfo())
            {
                processEndOfHeader();
                increaseIndent();
                decodeKeyData(((RwfMsgParsed)msg).getOrigAttribInfo());
                decreaseIndent();
            }

            // end of key data / header and start of data body
            if (msg.getDataType() != OMMTypes.NO_DATA)
            {
            	// Skipped when the attribute info block already sent processEndOfHeader.
            	if (!bHeaderEnded)
                    processEndOfHeader();

                // Two indentation levels wrap the payload: one for the data body and one for its
                // content. Each is lowered in reverse order after decodePayload returns.
                increaseIndent();
                processStartOfDataBody();

                increaseIndent();
                // An empty name with index 0 marks top-level content, so a string buffer here is
                // reported as entry text through processEndOfEntry(text) rather than as a named
                // property.
                decodePayload(msg.getPayload(), "", 0);
                decreaseIndent();

                processEndOfDataBody();
                decreaseIndent();
                bValue = true;
            }

            // end of the message
            if (bValue)
                processEndOfMessage(s);
            else
                processEndOfMessage();

            // The flag text gathered while tracing this message is handed to the client in one
            // trace call and then cleared. If an exception skips this step, the text stays in the
            // buffer and is traced with the next message.
            if(_flagStringBuilder != null)
            {
                _client.trace(_flagStringBuilder.toString());
                _flagStringBuilder.setLength(0);
            }
        }
        catch (Exception e)
        {
            // Only the stack trace is printed here; the client is not told. Any start callbacks
            // already sent stay without their matching end callbacks.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Emits the start of the message, then the fixed header properties: model type id 2, flags id
     * 1 through decodeFlags, data format id 3 and stream id 24. After those it emits one property
     * group per hint the message carries. Returns the XML name of the message type so that decode
     * can use it for the closing callback.
     */
    private String decodeMessageHeader(OMMMsgInt msg)
    {
        // start the OMM Msg
        byte msgType = msg.getMsgType();
        String msgName = XMLRwfString.msgTypeToXmlString(msgType);
        processStartOfMessage(msgType, msg.getMajorVersion(), msg.getMinorVersion());

        // dump some of the main properties
        processMessageHeaderProperty("mType", 2, XMLRwfString.msgModelTypeXmlString(msg.getMsgModelType()), msg.getMsgModelType());
        decodeFlags(msg, msgType,
        			msg.hintFlags(), msg.indicationFlags(), msg.getRespTypeNum());
        processMessageHeaderProperty("dataFormat", 3, XMLRwfString.dataTypeToXmlString(msg.getDataType()), msg.getDataType());
        processMessageHeaderProperty("streamId", 24, msg.getStreamId());

        // dump the header hints properties
        Field[] fields = OMMMsg.class.getDeclaredFields();
        // Walks every int field declared on OMMMsg whose name starts with "HAS", and lets
        // processMessageHint decide whether that hint is present. The Java specification fixes no
        // order for getDeclaredFields, so the order of these properties in the trace follows what
        // the JVM returns.
        for (int i=0; i < fields.length; i++)
        {
            Field field = fields[i];
            String fieldName = field.getName();
            if (field.getType() == int.class)
            {
                // Matching uses the name prefix alone. Every new HAS constant added to OMMMsg
                // therefore reaches processMessageHint, which reports it through processError
                // unless it has a branch there.
                if (fieldName.startsWith("HAS"))
                    processMessageHint(msg, fieldName);
            }
        }

        return msgName;
    }

    /**
     * Each branch checks the message for its own hint before reading the value, so a hint that is
     * declared but absent from the message emits nothing. The ids passed along are the property
     * ids the client receives, and several hints emit more than one property.
     */
    private void processMessageHint(OMMMsg msg, String hint)
    {
        if (hint.equals("HAS_HEADER"))
        {
            if (msg.has(OMMMsg.HAS_HEADER))
            {
                // Only a fixed placeholder text is forwarded for an extended header; its bytes are
                // not traced.
                processMessageExtendedHeader("** Extended Header ** TODO **");
            }
        }
        else if (hint.equals("HAS_PRIORITY"))
        {
            if (msg.has(OMMMsg.HAS_PRIORITY))
            {
                OMMPriority p = msg.getPriority();
                processMessageHeaderProperty("priorityClass", 17, p.getPriorityClass());
                processMessageHeaderProperty("priorityCount", 18, p.getCount());
            }
        }
        else if (hint.equals("HAS_QOS"))
        {
            if (msg.has(OMMMsg.HAS_QOS))
            {
                decodeQoS(msg.getQos());
            }
        }
        else if (hint.equals("HAS_QOS_REQ"))
        {
            if (msg.has(OMMMsg.HAS_QOS_REQ))
            {
                decodeQoSReq(msg.getQosReq());
            }
        }
        else if (hint.equals("HAS_ITEM_GROUP"))
        {
            if (msg.has(OMMMsg.HAS_ITEM_GROUP))
            {
                processMessageHeaderProperty("groupId", 25, msg.getItemGroup().toString());
            }
        }
        else if (hint.equals("HAS_PERMISSION_DATA"))
        {
            if (msg.has(OMMMsg.HAS_PERMISSION_DATA))
            {
                processMessageHeaderProperty("permExp", 21, HexDump.toHexString(msg.getPermissionData(), false));
            }
        }
        else if (hint.equals("HAS_STATE"))
        {
            if (msg.has(OMMMsg.HAS_STATE))
            {
                // The state becomes four header properties: stream state id 5, data state id 4,
                // code id 6 and text id 7. The first three carry both an XML name and the numeric
                // value.
                OMMState state = msg.getState();
                processMessageHeaderProperty("streamState", 5, XMLRwfString.streamStateToXmlString(state.getStreamState()), state.getStreamState());
                processMessageHeaderProperty("dataState", 4, XMLRwfString.dataStateToXmlString(state.getDataState()), state.getDataState());
                processMessageHeaderProperty("code", 6, XMLRwfString.stateCodeToXmlString(state.getCode()), state.getCode());
                processMessageHeaderProperty("text", 7, state.getText());
            }
        }
        else if (hint.equals("HAS_SEQ_NUM"))
        {
            if (msg.has(OMMMsg.HAS_SEQ_NUM))
            {
                processMessageHeaderProperty("sequenceNo", 23, msg.getSeqNum());
            }
        }
        else if (hint.equals("HAS_SECONDARY_SEQ_NUM"))
        {
            if (msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
            {
                processMessageHeaderProperty("secondarySequenceNo", 26, msg.getSecondarySeqNum());
            }
        }
        else if (hint.equals("HAS_CONFLATION_INFO"))
        {
            if (msg.has(OMMMsg.HAS_CONFLATION_INFO))
            {
                processMessageHeaderProperty("conflationCount", 19, msg.getConflationCount());
                processMessageHeaderProperty("conflationTime", 20, msg.getConflationTime());
            }
        }
        else if (hint.equals("HAS_RESP_TYPE_NUM"))
        {
            if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM))
            {
                processMessageHeaderProperty("respType", 22, msg.getRespTypeNum());
            }
        }
        else if (hint.equals("HAS_ID"))
        {
            if (msg.has(OMMMsg.HAS_ID))
            {
                processMessageHeaderProperty("id", 27, msg.getId());
            }
        }
        else if (hint.equals("HAS_PART_NUM"))
        {
            if (msg.has(OMMMsg.HAS_PART_NUM))
            {
                processMessageHeaderProperty("partNum", 31, msg.getPartNum());
            }
        }
        else if (hint.equals("HAS_PUBLISHER_INFO"))
        {
            if (msg.has(OMMMsg.HAS_PUBLISHER_INFO))
            {
                // The principal identity is cast to PublisherPrincipalIdentity. The address is
                // written as lowercase hexadecimal after "0x", so an address of 255 gives "0xff".
                PublisherPrincipalIdentity publisherInfo = (PublisherPrincipalIdentity) msg.getPrincipalIdentity();
                processMessageHeaderProperty("publisherAddress", 28, "0x" + Long.toHexString(publisherInfo.getPublisherAddress()));
                processMessageHeaderProperty("publisherId", 29, publisherInfo.getPublisherId());
            }
        }
        else if (hint.equals("HAS_USER_RIGHTS"))
        {
            if (msg.has(OMMMsg.HAS_USER_RIGHTS))
            {
                processMessageHeaderProperty("UserRights", 30, msg.getUserRightsMask());
            }
        }
        else if(hint.equals("HAS_ATTRIB_INFO"))
        {
            // not required
        }
        else if(hint.equals("HAS_PART_NUM"))
        {
            // not required
        }
        else if(hint.equals("HAS_REQ_MSG_KEY"))
        {
            // not required
        }
        else
        {
            // Reached for any HAS name on OMMMsg that has no branch above. The trace carries on
            // after reporting it.
            processError("Error : Hint " + hint + " is not processed!!\n");
        }
    }

    /**
     * Builds the RWF-style flag word for a message type and hands its parts to
     * processMessageHeaderFlags. For most types, the OMM hint and indication flags are looked up
     * in the RwfUtil tables for that message class and ORed together; close and ack flags are
     * built bit by bit. The hint and indication values serve directly as array indexes, so a value
     * beyond a table's length throws, and decode then returns false.
     */
    private void decodeFlags(OMMMsg msg, int type,
    				int hintFlags, int indicationFlags, short respType)
    {
        switch(type)
        {
            // Request-variant Messages
            case 1:
            // Types 1 to 4 share the request tables. Only here does the message type itself
            // contribute bits, through OmmMsgTypeToRwfRequestFlags.
            case 2:
            case 3:
            case 4:
            {
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfRequestFlags[hintFlags];
                int finalIndicationFlags = RwfUtil.OmmIndicationFlagsToRwfRequestFlags[indicationFlags];
                int finalTypeFlags = RwfUtil.OmmMsgTypeToRwfRequestFlags[type];

                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags;
                // When RwfUtil.isFlagSet reports indication bit 256 set and bit 1024 clear, and
                // optimized PAR is off, bits 0x200 and 4 are removed and 0x20 is added. Example:
                // finalFlags 0x205 becomes 0x001 after the masks and 0x021 after the OR.
                if (RwfUtil.isFlagSet(256, indicationFlags) &&
                    !RwfUtil.isFlagSet(1024, indicationFlags) &&
                    !((OMMMsgInt)msg).getOptimizedPAR())
                {
                    finalFlags = finalFlags & ~0x200 & ~4;
                    finalFlags = finalFlags | 0x20;
                }
                // Applied after the block above, so bit 4 ends up cleared whenever this test
                // passes, whatever the earlier step did.
                if (RwfUtil.isFlagSet(indicationFlags, 512))
                {
                    finalFlags = finalFlags & ~4;
                }
                processMessageHeaderFlags("requestFlags",
                                          1,
                                          finalHintFlags,
                                          finalIndicationFlags,
                                          finalTypeFlags,
                                          finalFlags);
                break;
            }

            // Close flags are built directly: only hint bit 1 is kept, and indication bit 8192
            // becomes bit 4. Example: hintFlags 3 with indication 8192 gives 1 | 4, shown as
            // "0x5".
            case 5 :
            {
                int finalHintFlags = 0x00;
                if (RwfUtil.isFlagSet(hintFlags, 1))
                {
                    finalHintFlags = finalHintFlags | 1;
                }

                int finalIndicationFlags = (RwfUtil.isFlagSet(indicationFlags, 8192) ? 4 : 0x0);
                int finalTypeFlags = 0x00;

                processMessageHeaderFlags("closeFlags",
                                          1,
                                          finalHintFlags,
                                          finalIndicationFlags,
                                          finalTypeFlags,
                                          finalHintFlags | finalIndicationFlags | finalTypeFlags);
                break;
            }

            // Response-variant Messages
            case 6 :
            {
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfRefreshFlags[hintFlags];
                int finalIndicationFlags = RwfUtil.OmmIndicationFlagsToRwfRefreshFlags[indicationFlags];
                int finalTypeFlags = 0x00;

                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags;
                // A response type number of 0 adds bit 0x20 on top of the table lookups; any other
                // number leaves the refresh flags as looked up.
                if (respType == 0)
                {
                    finalFlags = finalFlags | 0x20;
                }
                processMessageHeaderFlags("refreshFlags",
                        1,
                        finalHintFlags,
                        finalIndicationFlags,
                        finalTypeFlags,
                        finalFlags);
                break;
            }

            case 7 :
            {
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfStatusFlags[hintFlags];
                int finalIndicationFlags = RwfUtil.OmmIndicationFlagsToRwfStatusFlags[indicationFlags];
                int finalTypeFlags = 0x00;

                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags;
                processMessageHeaderFlags("statusFlags",
                        1,
                        finalHintFlags,
                        finalIndicationFlags,
                        finalTypeFlags,
                        finalFlags);
                break;
            }

            case 8 :
            {
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfUpdateFlags[hintFlags];
                int finalIndicationFlags = RwfUtil.OmmIndicationFlagsToRwfUpdateFlags[indicationFlags];
                int finalTypeFlags = 0x00;

                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags;
                processMessageHeaderFlags("updateFlags",
                        1,
                        finalHintFlags,
                        finalIndicationFlags,
                        finalTypeFlags,
                        finalFlags);
                break;
            }

            case 9 :
            {
                // Ack flags take only the hint flags from a table. Indication bits are not used,
                // and two more bits can come from the state.
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfAckFlags[hintFlags];
                int finalIndicationFlags = 0x00;
                int finalTypeFlags = 0x00;

                // ack text can be supplied either via the state or the ack text
                int ImplicitFlags = 0x00;
                // Bits 2 and 0x20 come from the state, not from a flag table: a state text that is
                // not null adds 2, and a non-zero code adds 0x20. Example: hint bits 0x1 with a
                // state holding a text and code 5 give 0x23. A message without a state adds
                // neither bit.
                if (msg.has(OMMMsg.HAS_STATE))
                {
                    OMMState state = msg.getState();
                    if (state.getText() != null)
                        ImplicitFlags |= 2;
                    if (state.getCode() != 0)
                        ImplicitFlags |= 0x20;
                }

                // build RWF style
                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags | ImplicitFlags;
                processMessageHeaderFlags("ackFlags",
                        1,
                        finalHintFlags,
                        finalIndicationFlags,
                        finalTypeFlags,
                        finalFlags);
                break;

            }
            case 10 :
            {
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfGenericFlags[hintFlags];
                int finalIndicationFlags = RwfUtil.OmmIndicationFlagsToRwfGenericFlags[indicationFlags];
                int finalTypeFlags = 0x00;

                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags;
                processMessageHeaderFlags("genericFlags",
                        1,
                        finalHintFlags,
                        finalIndicationFlags,
                        finalTypeFlags,
                        finalFlags);
                break;
            }
            case 11 :
            {
                int finalHintFlags = RwfUtil.OmmHintFlagsToRwfPostFlags[hintFlags];
                int finalIndicationFlags = RwfUtil.OmmIndicationFlagsToRwfPostFlags[indicationFlags];
                int finalTypeFlags = 0x00;

                int finalFlags = finalHintFlags | finalIndicationFlags | finalTypeFlags;
                processMessageHeaderFlags("postFlags",
                        1,
                        finalHintFlags,
                        finalIndicationFlags,
                        finalTypeFlags,
                        finalFlags);
                break;
            }
            // Message types outside the listed cases, including 0, emit no flags property at all.
            default:
                break;

        }
    }

    /**
     * Emits the key flags, then each present attribute with its property id: name 1, name type 2,
     * service 3, filter 4, identifier 5 and opaque data format 6. When an attribute payload is
     * present, it is nested inside an opaque element and the key closes with an explicit closing
     * tag. Otherwise the client gets the unnamed key-end callback.
     */
    private void decodeKeyData(OMMAttribInfo ai)
    {
        // The cast needs an OMMAttribInfoInt, which supplies the raw flags and the numeric service
        // id read below.
        OMMAttribInfoInt aii = (OMMAttribInfoInt) ai;
        int flags = aii.getFlags();

        // start of the key data - key header, don't count this line
        processKeyData();
        processKeyFlags("flags", 0, flags);
        if (ai.has(OMMAttribInfo.HAS_NAME))
        {
            processPropertyString("name",
                                  1,
                                  ai.getName());
        }
        if (ai.has(OMMAttribInfo.HAS_NAME_TYPE))
        {
            processPropertyLong("nameType",
                                2,
                                ai.getNameType());
        }
        if (ai.has(OMMAttribInfo.HAS_SERVICE_NAME))
        {
            // The service is reported under the same name and id either way: as its name when one
            // is set, and otherwise as the numeric service id.
            if (ai.getServiceName() != null)
            {
                processPropertyString("serviceId",
                                      3,
                                      ai.getServiceName());
            }
            else
            {
                // service ID is integer
                processPropertyLong("serviceId",
                                    3,
                                    aii.getServiceId());
            }
        }
        if (ai.has(OMMAttribInfo.HAS_FILTER))
        {
            processPropertyLong("filter",
                                4,
                                ai.getFilter());
        }
        if (ai.has(OMMAttribInfo.HAS_ID))
        {
            processPropertyLong("identifier",
                                5,
                                ai.getId());
        }
        if (ai.has(OMMAttribInfo.HAS_ATTRIB))
        {
            processPropertyStringAndLong("opaqueDataFormat",
                                         6,
                                         XMLRwfString.dataTypeToXmlString(ai.getAttrib().getType()),
                                         ai.getAttrib().getType());
        }
        // The same hint is tested twice. The first test emits only the opaque data format
        // property, which has to come before the header end; this second test nests the payload
        // itself.
        if (ai.has(OMMAttribInfo.HAS_ATTRIB))
        {
            // start the data content, don't count this line
            processEndOfHeader();
            increaseIndent();
            // Only this call passes true for firstEntityInMessageHeader; every container decoder
            // passes false. 0x10f is the entry id the client receives.
            processStartOfDataformat("opaque", true, 0x10f);
            increaseIndent();

            decodePayload(ai.getAttrib(), "", 0);

            decreaseIndent();
            processEndOfDataformat("</opaque>");
            decreaseIndent();
            processEndOfKeyData("</key>");
        }
        else
        {
            processEndOfKeyData();
        }
    }

    /**
     * Dispatches on the numeric data type to a single property callback or to a container decoder.
     * A null payload returns at once with no callbacks. For scalar values the name and index
     * become the property name and id; containers ignore them, and string buffers treat an empty
     * name as a request to write entry text. Unknown types are reported through processError and
     * do not stop the trace.
     */
    private void decodePayload(OMMData payload, String name, int index)
    {
        if (payload == null)
        {
            return;
        }

        short dataType = payload.getType();
        switch(dataType)
        {
            // Type 0 carries no typed value, so its raw bytes are written as a hex string.
            case 0:
                {
                    processPropertyString(name,
                            index,
                            HexDump.toHexString(payload.getBytes(),false));
                    break;
                }
            case 1:
            case 64:
            case 66:
            case 68:
                {
                    // These types are narrowed with an int cast before being reported as long, so
                    // only the low 32 bits survive. A toLong of 4294967297 is reported as 1, and
                    // 2147483648 as -2147483648.
                    processPropertyLong(name,
                            index,
                            (int)((OMMNumeric) payload).toLong());
                    break;
                }
            case 2:
            case 3:
            case 4:
            case 65:
            case 67:
            case 69:
            case 70:
            case 71:
            {
                // These types keep the full 64-bit value from toLong.
                processPropertyLong(name,
                        index,
                        ((OMMNumeric) payload).toLong());
                break;
            }
            case 5:
            case 72:
                {
                    // The float is widened to double for the callback, so the value shown can
                    // carry float rounding: 0.1f arrives as 0.10000000149011612.
                    processPropertyDouble(name,
                            index,
                            ((OMMNumeric) payload).toFloat());
                    break;
                }
            case 6:
            case 73:
                {
                    processPropertyDouble(name,
                            index,
                            ((OMMNumeric) payload).toDouble());
                    break;
                }
            case 7:
            case 74:
                {
                    OMMNumeric n = (OMMNumeric) payload;
                    // Real values are sent as their text form plus the raw mantissa and hint. For
                    // these two types the int cast cuts the mantissa to 32 bits, unlike types 8
                    // and 75 below.
                    processPropertyStringAndReal(name,
                            index,
                            payload.toString(),
                            (int) n.getLongValue(),
                            n.getHint());
                    break;
                }
            case 8:
            case 75:
                {
                    OMMNumeric n = (OMMNumeric) payload;
                    processPropertyStringAndReal(name,
                            index,
                            payload.toString(),
                            n.getLongValue(),
                            n.getHint());
                    break;
                }
            case 9:
            case 10:
            case 11:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
                {
                    // Date and time values are sent both as text and as a Calendar from
                    // toCalendar, and the client picks which form to use.
                    OMMDateTime dt = (OMMDateTime) payload;
                    processPropertyStringAndCalendar(name,
                            index,
                            payload.toString(),
                            dt.toCalendar());
                    break;
                }
            // Only the numeric enum value is sent; nothing here turns it into display text.
            case 14:
                {
                    OMMEnum e = (OMMEnum) payload;
                    processPropertyLong(name,
                            index,
                            e.getValue());
                    break;
                }
             // A state payload ignores the name and index it was given. It always emits four fixed
             // properties with ids 4 to 7, in the order data state, stream state, code, text.
             case 13:
                {
                    OMMState s = (OMMState) payload;
                    processPropertyStringAndLong("dataState",
                            4,
                            XMLRwfString.dataStateToXmlString(s.getDataState()),
                            s.getDataState());
                    processPropertyStringAndLong("streamState",
                            5,
                            XMLRwfString.streamStateToXmlString(s.getStreamState()),
                            s.getStreamState());
                    processPropertyStringAndLong("code",
                            6,
                            XMLRwfString.stateCodeToXmlString(s.getCode()),
                            s.getCode());
                    processPropertyString("text",
                            7,
                            s.getText());
                    break;
                }
            // Rate and timeliness are always emitted, while rate info and time info appear only
            // when non-zero, so a zero value and an absent one look the same in the trace.
            case 12:
                {
                    OMMQos q = (OMMQos) payload;
                    processPropertyLong("qosRate",
                            9,
                            RwfUtil.getRate(q));
                    processPropertyLong("qosTimeliness",
                            12,
                            RwfUtil.getTimeliness(q));
                    if (RwfUtil.getRateInfo(q) != 0)
                        processPropertyLong("qosRateInfo",
                                10,
                                RwfUtil.getRateInfo(q));
                    if (RwfUtil.getTimeInfo(q) != 0)
                        processPropertyLong("qosTimeInfo",
                                11,
                                RwfUtil.getTimeInfo(q));
                    break;
                }
            case 16:
                {
                    OMMDataBuffer b = (OMMDataBuffer) payload;
                    // An empty name marks the buffer as the direct content of an entry, as in a
                    // filter, map, vector or series entry or the top-level payload, so its text
                    // closes that entry. A named buffer, such as the "data" of an element or
                    // field, is written as a property.
                    if (name.length() == 0)
                    {
                        processEndOfEntry(b.toString());
                    }
                    else
                    {
                        processPropertyString(name,
                                index,
                                b.toString());
                    }
                    break;
                }
            // Same handling as the case above, for three more buffer types; only toString of the
            // buffer is used.
            case 17:
            case 18:
            case 19:
                {
                    OMMDataBuffer b = (OMMDataBuffer) payload;
                    if (name.length() == 0)
                    {
                        processEndOfEntry(b.toString());
                    }
                    else
                    {
                        processPropertyString(name,
                                index,
                                b.toString());
                    }
                    break;
                }
            // These two buffer types are always wrapped in an entry of their own with a single
            // "data" property, whatever name was passed in.
            case 130:
                {
                    OMMDataBuffer b = (OMMDataBuffer) payload;
                    processStartOfEntry("opaque", 130);
                    processPropertyString("data", 1, b.toString());
                    processEndOfEntry();
                    break;
                }
            case 134:
                {
                    OMMDataBuffer b = (OMMDataBuffer) payload;
                    processStartOfEntry("ansiPage", 134);
                    processPropertyString("data", 1, b.toString());
                    processEndOfEntry();
                    break;
                }
            case 132:
                {
                    decodeFieldList((OMMFieldList) payload);
                    break;
                }
            case 137:
                {
                    decodeMap((OMMMap) payload);
                    break;
                }
            case 136:
                {
                    decodeVector((OMMVector) payload);
                    break;
                }
            case 138:
                {
                    decodeSeries((OMMSeries) payload);
                    break;
                }
            case 15:
                {
                    decodeArray((OMMArray) payload);
                    break;
                }
            case 133:
                {
                    decodeElementList((OMMElementList) payload);
                    break;
                }
            case 135:
                {
                    decodeFilterList((OMMFilterList) payload);
                    break;
                }
            // These types have no content to trace and emit nothing.
            case 128:
            case 131:
                {
                    // DO NOTHING : ALL DONE!!
                    break;
                }
            // A nested message is traced by re-entering decode with the current client. It sends
            // its own start and end-of-message callbacks inside the current indentation, and when
            // it ends it flushes the flag text gathered so far.
            case 270:
                {
                    decode((OMMMsg) payload, _client);
                    break;
                }
            // The error names the type through XMLRwfString, and tracing continues with the next
            // sibling.
            default:
                {
                    processError("Unsupported!! " + XMLRwfString.dataTypeToXmlString(dataType));
                    break;
                }
        }
    }

    /**
     * Emits the array header, with item width id 0 and element type id 1, then one arrayItem per
     * element with its value as a "data" property, each one indentation level deeper than the
     * header. An array with no elements produces just the header and the closing tag.
     */
    private void decodeArray(OMMArray a)
    {
        // header
        processStartOfDataformat("array", false, 15);
        processPropertyLong("itemLength", 0, a.getWidth());
        processPropertyStringAndLong("dataType", 1, XMLRwfString.dataTypeToXmlString(a.getDataType()), a.getDataType());
        processEndOfHeader();

        // content
        for (Iterator i=a.iterator(); i.hasNext(); )
        {
            OMMEntry e = (OMMEntry) i.next();
            OMMData payload = e.getData();
            increaseIndent();

            processStartOfEntry("arrayItem", 263);
            decodePayload(payload, "data", 0);
            processEndOfEntry();

            decreaseIndent();
        }
        processEndOfDataformat("</array>");
    }

    /**
     * Emits the filter list header: flags id 0, data format id 1 and count hint id 2. Each entry
     * then becomes a filterItem with flags, filter id, action, and the optional data format and
     * permission properties. Entries that carry a payload get a header end, nested content and an
     * explicit closing tag; the others close with the unnamed entry end.
     */
    private void decodeFilterList(OMMFilterList l)
    {
        // header
        processStartOfDataformat("filterList", false, 135);
        processPropertyLong("flags", 0, RwfUtil.getFlags(l));
        processPropertyStringAndLong("dataFormat", 1, XMLRwfString.dataTypeToXmlString(l.getDataType()), l.getDataType());
        processPropertyLong("countHint", 2, l.getCount());
        processEndOfHeader();

        // content
        for (Iterator i=l.iterator(); i.hasNext(); )
        {
            OMMFilterEntry fe = (OMMFilterEntry) i.next();
            OMMData payload = null;
            // Defaults to 128 for entries with action 3, whose data is never read. If such an
            // entry still has HAS_DATA_FORMAT, the dataFormat property shows 128.
            short type = 128;
            if (fe.getAction() != 3)
            {
                payload = fe.getData();
                type = payload.getType();
            }
            increaseIndent();

            processStartOfEntry("filterItem", 259);
            processPropertyLong("flags", 0, RwfUtil.getFlags(fe));
            processPropertyLong("id", 1, fe.getFilterId());
            processPropertyStringAndLong("action", 2, XMLRwfString.filterEntryActionToXmlString(fe.getAction()), fe.getAction());
            // The data format property appears only when the entry's own hint asks for it, even if
            // a payload is present.
            if (fe.has(OMMFilterEntry.HAS_DATA_FORMAT))
            {
                processPropertyStringAndLong("dataFormat",
                                             3,
                                             XMLRwfString.dataTypeToXmlString(type),
                                             type);
            }
            if (fe.has(OMMFilterEntry.HAS_PERMISSION_DATA))
            {
                processPropertyPermission("permExp", 4, fe.getPermissionData());
            }

            if (payload == null)
            {
                processEndOfEntry();
            }
            else
            {
                processEndOfHeader();
                increaseIndent();

                decodePayload(payload, "", 0);

                decreaseIndent();
                processEndOfEntry("</filterItem>");
            }
            decreaseIndent();
        }
        processEndOfDataformat("</filterList>");
    }

    /**
     * Emits the element list header: flags id 0, list number id 1 when HAS_INFO is set, and set id
     * 2. Each element then gets an entry with its name and type. Aggregates and arrays of type 15
     * open as nested blocks with an explicit closing tag, while other values stay within a single
     * entry.
     */
    private void decodeElementList(OMMElementList el)
    {
        // header
        processStartOfDataformat("elementList", false, 133);
        processPropertyLong("flags", 0, RwfUtil.getFlags(el));
        if (el.has(OMMElementList.HAS_INFO))
        {
            processPropertyLong("elementListNumber", 1, el.getListNum());
        }
        // The set id is emitted only when both the defined-data hint and the data definition id
        // hint are set; either one alone emits nothing.
        if (el.has(OMMElementList.HAS_DEFINED_DATA) &&
            el.has(OMMElementList.HAS_DATA_DEF_ID))
        {
            processPropertyLong("setId", 2, el.getDataDefId());
        }
        processEndOfHeader();

        // content
        for (Iterator i=el.iterator(); i.hasNext(); )
        {
            OMMElementEntry ee = (OMMElementEntry) i.next();
            OMMData payload = ee.getData();
            increaseIndent();

            processStartOfEntry("element", 258);
            String name = ee.getName();
            processPropertyString("name", 0, name);
            short type = ee.getDataType();
            processPropertyStringAndLong("dataType", 1, XMLRwfString.dataTypeToXmlString(type), type);
            // isAggregateType does not cover type 15, so arrays are added here by hand. The same
            // test is repeated below so that the indentation raised here is lowered again.
            if (isAggregateType(type) || type == 15)
            {
                processEndOfHeader();
                increaseIndent();
            }

            // group elements and the authorization token are printed in their own form
            String nameUpper = name.toUpperCase();
            // Elements named Group or MergedToGroup, compared without case, are written as dotted
            // numbers through getGroupAsString when their type is 16. An element named
            // ApplicationAuthorizationToken is written through getAsCharHexString whatever its
            // type. Both paths read the raw payload bytes; every other element goes through
            // decodePayload with name "data" and id 2.
            if((nameUpper.equalsIgnoreCase("Group") || nameUpper.equalsIgnoreCase("MergedToGroup")) && type == 16)
                processPropertyString("data", 2, getGroupAsString(payload.getBytes()));
            else if(nameUpper.equalsIgnoreCase("ApplicationAuthorizationToken") )
                processPropertyString("data", 2, getAsCharHexString(payload.getBytes()));
            else
                decodePayload(payload, "data", 2);

            if (isAggregateType(type) || type == 15)
            {
                decreaseIndent();
                processEndOfEntry("</element>");
            }
            else
            {
                processEndOfEntry();
            }
            decreaseIndent();
        }
        processEndOfDataformat("</elementList>");
    }

    /**
     * Emits the field list header: flags id 0, list number id 1 and dictionary id 2 when HAS_INFO
     * is set, and set id 3 when both definition hints are set. Each field then gets a
     * fieldListField entry with its field id and, when a type is known, its type and value.
     */
    private void decodeFieldList(OMMFieldList fl)
    {
        // header
        processStartOfDataformat("fieldList", false, 132);
        processPropertyLong("flags", 0, RwfUtil.getFlags(fl));
        if (fl.has(OMMFieldList.HAS_INFO))
        {
            processPropertyLong("fieldListNumber", 1, fl.getListNum());
            processPropertyLong("dictionaryId", 2, fl.getDictId());
        }
        if (fl.has(OMMFieldList.HAS_DEFINED_DATA) &&
            fl.has(OMMFieldList.HAS_DATA_DEF_ID))
        {
            processPropertyLong("setId", 3, fl.getDataDefId());
        }
        processEndOfHeader();

        // content
        for (Iterator i=fl.iterator(); i.hasNext(); )
        {
            OMMFieldEntry fe = (OMMFieldEntry) i.next();
            increaseIndent();

            processStartOfEntry("fieldListField", 257);
            short fid = fe.getFieldId();
            processPropertyLong("fieldId", 0, fid);
            short type = fe.getDataType();
            // A field whose entry reports type 0 takes its type from the dictionary, when one was
            // supplied and it knows the field id. Example: a type-0 entry whose FidDef reports
            // type 3 is read with getData(3). With no dictionary, or no FidDef for the field, the
            // type stays 0.
            if (type == 0 && _rwfDictionary != null)
            {
                FidDef fidDef = _rwfDictionary.getFidDef(fid);
                if (fidDef != null)
                {
                    type = fidDef.getOMMType();
                }
            }
            // A type that is still 0 here means no dataType property and no value, so the entry
            // shows only its field id.
            if (type != 0)
            {
                processPropertyStringAndLong("dataType", 1, XMLRwfString.dataTypeToXmlString(type), type);
            }
            if (isAggregateType(type))
            {
                processEndOfHeader();
                increaseIndent();
            }
            if (type != 0)
            {
                decodePayload(fe.getData(type), "data", 2);
            }
            if(isAggregateType(type))
            {
                decreaseIndent();
                // The closing text for aggregate fields ends in a newline, which the element list
                // closing tag does not.
                processEndOfEntry("</fieldListField>\n");
            }
            else
            {
                processEndOfEntry();
            }

            decreaseIndent();
        }
        processEndOfDataformat("</fieldList>");
    }

    /**
     * Traces a field list set definition dictionary: first its count, then each definition as a
     * fieldListDef with count and definition id, then each field entry definition with field id
     * (id 0) and data type (id 2). It opens with an indentation raise matched by its last line, so
     * callers need not indent around it.
     */
    private void decodeFieldListDataDefinitions(DataDefDictionary dictionary)
    {
        increaseIndent();
        processStartOfEntry("setDefinition", 269);
        processPropertyLong("count", 0, dictionary.getCount());
        processEndOfHeader();
        for ( Iterator i=dictionary.iterator(); i.hasNext(); )
        {
            DataDef dd = (DataDef) i.next();
            // each dataDef is a field list
            increaseIndent();
            processStartOfDataformat("fieldListDef", false, 266);
            processPropertyLong("count", 0, dd.getCount());
            processPropertyLong("defId", 1, dd.getDataDefId());
            processEndOfHeader();

            increaseIndent();
            for (Iterator j=dd.iterator(); j.hasNext(); )
            {
                FieldEntryDef fed = (FieldEntryDef) j.next();
                processStartOfEntry("fieldEntryDef", 267);
                processPropertyLong("fieldId", 0, fed.getFieldId());
                processPropertyStringAndLong("dataType", 2, XMLRwfString.dataTypeToXmlString(fed.getDataType()), fed.getDataType());
                processEndOfEntry();
            }
            decreaseIndent();
            processEndOfEntry("</fieldListDef>");
            decreaseIndent();
        }
        processEndOfEntry("</setDefinition>");
        decreaseIndent();
    }

    /**
     * Same layout as the field list version, but each entry definition shows its element name
     * under id 1 instead of a field id, and the outer entry ids are 268, 264 and 265.
     */
    private void decodeElementListDataDefinitions(DataDefDictionary dictionary)
    {
        increaseIndent();
        processStartOfEntry("setDefinition", 268);
        processPropertyLong("count", 0, dictionary.getCount());
        processEndOfHeader();
        for ( Iterator i=dictionary.iterator(); i.hasNext(); )
        {
            DataDef dd = (DataDef) i.next();
            // each dataDef is a element list
            increaseIndent();
            processStartOfDataformat("elementListDef", false, 264);
            processPropertyLong("count", 0, dd.getCount());
            processPropertyLong("defId", 1, dd.getDataDefId());
            processEndOfHeader();

            increaseIndent();
            for (Iterator j=dd.iterator(); j.hasNext(); )
            {
                ElementEntryDef eed = (ElementEntryDef) j.next();
                processStartOfEntry("elementEntryDef", 265);
                processPropertyString("name", 1, eed.getName());
                processPropertyStringAndLong("dataType", 2, XMLRwfString.dataTypeToXmlString(eed.getDataType()), eed.getDataType());
                processEndOfEntry();
            }
            decreaseIndent();
            processEndOfEntry("</elementListDef>");
            decreaseIndent();
        }
        processEndOfEntry("</setDefinition>");
        decreaseIndent();
    }

    /**
     * Emits the map header: flags id 0, count hint id 3, key data type id 1, data format id 2, and
     * key field id 4 when present. Any set definitions and summary data follow, then one mapEntry
     * per entry.
     */
    private void decodeMap(OMMMap m)
    {
        // header
        processStartOfDataformat("map", false, 137);
        processPropertyLong("flags", 0, RwfUtil.getFlags(m));
        processPropertyLong("countHint", 3, m.getCount());

        short keyDataType = m.getKeyDataType();
        processPropertyStringAndLong("keyDataType",
                                     1,
                                     XMLRwfString.dataTypeToXmlString(keyDataType),
                                     keyDataType);
        short dataType = m.getDataType();
        processPropertyStringAndLong("dataFormat",
                                     2,
                                     XMLRwfString.dataTypeToXmlString(dataType),
                                     dataType);

        if (m.has(OMMMap.HAS_KEY_FIELD_ID))
        {
            processPropertyLong("keyFieldId", 4, m.getKeyFieldId());
        }
        processEndOfHeader();

        // data defs
        if (m.has(OMMMap.HAS_DATA_DEFINITIONS))
        {
            // decode set definitions and store them for later use
            DataDefDictionary dictionary =
                DataDefDictionary.create(((dataType == OMMTypes.FIELD_LIST) ?
                                          OMMTypes.FIELD_LIST_DEF_DB :
                                          OMMTypes.ELEMENT_LIST_DEF_DB));

            // A dictionary is created fresh for this map from its encoded definitions and traced
            // at once. Any data format other than a field list is treated as element list
            // definitions.
            DataDefDictionary.decodeOMMDataDefs(dictionary, m.getDataDefs());

            if (dataType == OMMTypes.FIELD_LIST)
                decodeFieldListDataDefinitions(dictionary);
            else
                decodeElementListDataDefinitions(dictionary);
        }

        // summary data
        if (m.has(OMMMap.HAS_SUMMARY_DATA))
        {
            // Summary data sits one level deeper than the header and is traced before any entry.
            increaseIndent();
            decodeSummaryData(m.getSummaryData());
            decreaseIndent();
        }

        // content
        for (Iterator i=m.iterator(); i.hasNext(); )
        {
            OMMMapEntry me = (OMMMapEntry) i.next();
            OMMData payload = null;
            // Entries with action 3 carry no payload and close with the unnamed entry end; all
            // other actions are read and nested.
            if (me.getAction() != 3)
            {
                payload = me.getData();
            }
            increaseIndent();

            processStartOfEntry("mapEntry", 262);
            processPropertyLong("flags", 0, RwfUtil.getFlags(me));
            processPropertyStringAndLong("action", 1, XMLRwfString.mapEntryActionToXmlString(me.getAction()), me.getAction());
            // The key goes through decodePayload with name "key" and id 2, so its type picks the
            // same dispatch branch as any other value, and a buffer key becomes a named property
            // rather than entry text.
            decodePayload(me.getKey(), "key", 2);
            if (me.has(OMMMapEntry.HAS_PERMISSION_DATA))
            {
                processPropertyPermission("permExp", 3, me.getPermissionData());
            }

            if (payload == null)
            {
                processEndOfEntry();
            }
            else
            {
                processEndOfHeader();

                increaseIndent();
                decodePayload(payload, "", 0);
                decreaseIndent();

                processEndOfEntry("</mapEntry>");
            }
            decreaseIndent();
        }
        processEndOfDataformat("</map>");
    }

    /**
     * Emits the series header: flags id 0, count hint id 2 and data format id 1. Any set
     * definitions and summary data follow, then one seriesRow per entry. Rows carry no properties
     * of their own; each always gets a header end, its nested content and an explicit closing tag.
     */
    private void decodeSeries(OMMSeries s)
    {
        // header
        processStartOfDataformat("series", false, 138);
        processPropertyLong("flags", 0, RwfUtil.getFlags(s));
        processPropertyLong("countHint", 2, s.getCount());
        short dataType = s.getDataType();
        processPropertyStringAndLong("dataFormat",
                                     1,
                                     XMLRwfString.dataTypeToXmlString(dataType),
                                     dataType);
        processEndOfHeader();

        // data defs
        if (s.has(OMMSeries.HAS_DATA_DEFINITIONS))
        {
            // decode set definitions and store them for later use
            DataDefDictionary dictionary =
                DataDefDictionary.create(((dataType == OMMTypes.FIELD_LIST) ?
                                          OMMTypes.FIELD_LIST_DEF_DB :
                                          OMMTypes.ELEMENT_LIST_DEF_DB));
            DataDefDictionary.decodeOMMDataDefs(dictionary, s.getDataDefs());
            if (dataType == OMMTypes.FIELD_LIST)
                decodeFieldListDataDefinitions(dictionary);
            else
                decodeElementListDataDefinitions(dictionary);
        }

        // summary data
        if (s.has(OMMSeries.HAS_SUMMARY_DATA))
        {
            increaseIndent();
            decodeSummaryData(s.getSummaryData());
            decreaseIndent();
        }

        // content
        for (Iterator i=s.iterator(); i.hasNext(); )
        {
            OMMEntry se = (OMMEntry) i.next();
            OMMData payload = se.getData();
            increaseIndent();

            processStartOfEntry("seriesRow", 261);
            processEndOfHeader();
            increaseIndent();

            decodePayload(payload, "", 0);

            decreaseIndent();
            processEndOfEntry("</seriesRow>");
            decreaseIndent();
        }
        processEndOfDataformat("</series>");

    }

    /**
     * Emits the vector header: flags id 0, count hint id 2 and data format id 1. Set definitions
     * and summary data follow when flagged. Each entry then becomes a vectorEntry with flags, its
     * position as index id 1, its action as id 2, and optional permission data as id 3.
     */
    private void decodeVector(OMMVector v)
    {
        // header
        processStartOfDataformat("vector", false, 136);
        processPropertyLong("flags", 0, RwfUtil.getFlags(v));
        processPropertyLong("countHint", 2, v.getCount());
        short dataType = v.getDataType();
        processPropertyStringAndLong("dataFormat",
                                     1,
                                     XMLRwfString.dataTypeToXmlString(dataType),
                                     dataType);
        processEndOfHeader();

        // data defs
        if (v.has(OMMVector.HAS_DATA_DEFINITIONS))
        {
            // decode set definitions and store them for later use
            DataDefDictionary dictionary =
                DataDefDictionary.create(((dataType == OMMTypes.FIELD_LIST) ?
                                          OMMTypes.FIELD_LIST_DEF_DB :
                                          OMMTypes.ELEMENT_LIST_DEF_DB));
            DataDefDictionary.decodeOMMDataDefs(dictionary, v.getDataDefs());
            if (dataType == OMMTypes.FIELD_LIST)
                decodeFieldListDataDefinitions(dictionary);
            else
                decodeElementListDataDefinitions(dictionary);
        }

        // summary data
        if (v.has(OMMVector.HAS_SUMMARY_DATA))
        {
            increaseIndent();
            decodeSummaryData(v.getSummaryData());
            decreaseIndent();
        }

        // content
        for (Iterator i=v.iterator(); i.hasNext(); )
        {
            OMMVectorEntry ve = (OMMVectorEntry) i.next();
            OMMData payload = null;
            // Entries with action 3 or 5 have no data read and close with the unnamed entry end;
            // every other action nests its payload.
            if ((ve.getAction() != 3) &&
                (ve.getAction() != 5))
            {
                payload = ve.getData();
            }
            increaseIndent();

            processStartOfEntry("vectorEntry", 260);
            processPropertyLong("flags", 0, RwfUtil.getFlags(ve));
            processPropertyLong("index", 1, ve.getPosition());
            processPropertyStringAndLong("action", 2, XMLRwfString.vectorEntryActionToXmlString(ve.getAction()), ve.getAction());
            if (ve.has(OMMVectorEntry.HAS_PERMISSION_DATA))
            {
                processPropertyPermission("permExp", 3, ve.getPermissionData());
            }

            if (payload == null)
            {
                processEndOfEntry();
            }
            else
            {
                processEndOfHeader();

                increaseIndent();
                decodePayload(payload, "", 0);
                decreaseIndent();

                processEndOfEntry("</vectorEntry>");
            }
            decreaseIndent();
        }
        processEndOfDataformat("</vector>");
    }

    /**
     * Wraps summary data in an entry of its own with id 281 and passes it to decodePayload under
     * the name "data", so a buffer summary is written as a property rather than as entry text.
     */
    private void decodeSummaryData(OMMData data)
    {
        processStartOfEntry("summaryData>\n", 281);
        increaseIndent();

        decodePayload(data, "data", 0);

        decreaseIndent();
        processEndOfEntry("</summaryData>");
    }

    /**
     * Writes QoS as header properties. Rate info and time info come first, and only when non-zero;
     * rate and timeliness always follow.
     */
    private void decodeQoS(OMMQos q)
    {
        if (RwfUtil.getRateInfo(q) != 0)
            processMessageHeaderProperty("qosRateInfo", 10, RwfUtil.getRateInfo(q));
        if (RwfUtil.getTimeInfo(q) != 0)
            processMessageHeaderProperty("qosTimelInfo", 11, RwfUtil.getTimeInfo(q));
        processMessageHeaderProperty("qosRate", 9, RwfUtil.getRate(q));
        processMessageHeaderProperty("qosTimeliness", 12, RwfUtil.getTimeliness(q));
    }

    /**
     * The requested QoS always shows the dynamic flag, as 1 or 0, and the four best values. The
     * four worst values follow only when dynamic is set, all under id 13.
     */
    private void decodeQoSReq(OMMQosReq q)
    {
        if (RwfUtil.getDynamic(q))
            processMessageHeaderProperty("qosDynamic", 8, 1L);
        else
            processMessageHeaderProperty("qosDynamic", 8, 0L);
        processMessageHeaderProperty("qosRate", 9, RwfUtil.getRate(q, true));
        processMessageHeaderProperty("qosTimeliness", 12, RwfUtil.getTimeliness(q, true));
        processMessageHeaderProperty("qosRateInfo", 10, RwfUtil.getRateInfo(q, true));
        processMessageHeaderProperty("qosTimeInfo", 11, RwfUtil.getTimeInfo(q, true));
        if (RwfUtil.getDynamic(q))
        {
            processMessageHeaderProperty("worstQosRate", 13, RwfUtil.getRate(q, false));
            processMessageHeaderProperty("worstQosTimeliness", 13, RwfUtil.getTimeliness(q, false));
            processMessageHeaderProperty("worstQosRateInfo", 13, RwfUtil.getRateInfo(q, false));
            processMessageHeaderProperty("worstQosTimeInfo", 13, RwfUtil.getTimeInfo(q, false));
        }
    }


    /**
     * Under flag tracing, four breakdowns are first written into the flag buffer: for the hint
     * word, the indication word, the type word and the combined word. The property value is the
     * combined word written as "0x" plus uppercase hex, so 42 gives "0x2A", sent together with the
     * number.
     */
    protected void processMessageHeaderFlags(String flagName,
                                             int id,
                                             int finalHintFlags,
                                             int finalIndicationFlags,
                                             int finalTypeFlags,
                                             int finalFlags)
    {
        if(isOn(_FLAGS_TRACE))
        {
            dumpMessageHeaderFlags(flagName, "hint", finalHintFlags, "");
            dumpMessageHeaderFlags(flagName, "indication", finalIndicationFlags, "");
            dumpMessageHeaderFlags(flagName, "class", finalTypeFlags, "");
            dumpMessageHeaderFlags(flagName, "", finalFlags, "");
        }
        processMessageHeaderProperty(flagName, id, "0x" + Integer.toHexString(finalFlags).toUpperCase(), finalFlags);
    }

    /**
     * The key flags are sent as a plain string property with no numeric value. Under flag tracing,
     * a breakdown against the OMMAttribInfo constants is added to the flag buffer first.
     */
    protected void processKeyFlags(String flagName, int i, int flags)
    {
        if(isOn(_FLAGS_TRACE))
        {
            // A non-zero flag value with no matching OMMAttribInfo constant makes dumpFlags throw,
            // which ends the whole message trace with false.
            dumpFlags("AttribInfo Flags", flags);
        }
        processPropertyString(flagName, i, "0x" + Integer.toHexString(flags).toUpperCase());
    }

    /**
     * Used for unsupported data types and unknown hints; the decoders go on after calling it.
     */
    public void processError(String message)
    {
        if (_client != null)
        {
        	_client.processError(message);
        }
    }

    /**
     * This class keeps no depth of its own: it forwards each change, and every raise in the
     * decoders is paired with a lower.
     */
    public void increaseIndent()
    {
        if (_client != null)
        {
        	_client.increaseIndent();
        }
    }

    public void decreaseIndent()
    {
        if (_client != null)
        {
        	_client.decreaseIndent();
        }
    }

    /**
     * Treats every type from 128 to 223 as an aggregate: 132 and 137 qualify, while 15 and 224 do
     * not.
     */
    protected boolean isAggregateType(int type)
    {
        boolean bFlag = false;
        if (type >= 128 && type < 224)
            bFlag = true;
        return bFlag;
    }

    /**
     * Reads the bytes two at a time as big-endian signed 16-bit numbers and joins them with dots.
     * Example: 00 01 FF FE gives 1, then (short)0xFFFE = -2, so the result is "1.-2". An empty
     * array gives "". Each step reads two bytes, so the array is expected to hold an even number
     * of them.
     */
    protected String getGroupAsString(byte[] byteValue)
    {
        if (byteValue.length == 0)
            return "";

        StringBuilder sb = new StringBuilder(byteValue.length * 3);
        int i = 0;
        // The loop stops after the number whose pair reaches or passes the end of the array, which
        // is why the last number has no trailing dot.
        while (true)
        {
            short sValue = (short) (((byteValue[i + 0] & 0xFF) << 8) | (byteValue[i + 1] & 0xFF));
            i += 2;
            if (i >= byteValue.length)
            {
                sb.append(sValue);
                break;
            }
            else
            {
                sb.append(sValue);
                sb.append(".");
            }
        }

        return sb.toString();
    }

    /**
     * Printable ASCII from space to tilde is kept, with the XML special characters written as
     * entities. Every other byte is shown as (0xNN). For example, 41 3C 0A gives "A&lt;(0x0A)".
     * The array must hold at least one byte, and a single zero byte yields "".
     */
    protected String getAsCharHexString(byte[] byteValue)
    {
       StringBuilder sb = new StringBuilder();

        // byteValue1 always holds the next byte to print. It is loaded before the loop and
        // refilled at the end of each pass while bytes remain, so each pass handles one byte of
        // the array.
        int iSkip = 0;
        byte byteValue1 = 0;
        byteValue1 = byteValue[iSkip++];

        // An array of one or zero bytes whose first byte is zero returns ""; a zero byte inside a
        // longer array is printed as (0x00).
        if ((byteValue1 == 0) && byteValue.length <= 1)
            return sb.toString();

        for (int i = 0; i < byteValue.length; i++) {
            // The test keeps bytes from 0x20 to 0x7E. Java bytes are signed, so bytes of 0x80 and
            // above are negative and go to the hex branch, where they print with two digits, such
            // as (0xFF).
            if (!(byteValue1 < (byte)' ' || byteValue1 > (byte)'~')) {
                if (byteValue1 == (byte)'<')
                    sb.append("&lt;");
                else if (byteValue1 == (byte)'>')
                    sb.append("&gt;");
                else if (byteValue1 == (byte)'&')
                    sb.append("&amp;");
                else if (byteValue1 == (byte)'\"')
                    sb.append("&quot;");
                else if (byteValue1 == (byte)'\'')
                    sb.append("&apos;");
                else
                    sb.append((char)byteValue1);

            }
            else
            {
                sb.append("(");
                sb.append("0x" + String.format("%02X",byteValue1));
                sb.append(")");
            }

            if (iSkip < byteValue.length)
                byteValue1 = byteValue[iSkip++];
        }


        return sb.toString();
    }

    String convertByteToString (byte[] byteMsg)
    {
        String strPayload = "";

        if(byteMsg.length == 0)
            return null;

        for (int i = 0; i < byteMsg.length; i++)
        {
            char val = (char)byteMsg[i];
            strPayload += val;
        }
        return strPayload;
    }


    /**
     * _FLAGS_TRACE is the only known type, and it answers with the current tracing setting; any
     * other value throws.
     */
    private boolean isOn(int type)
    {
        boolean bFlag = false;

        if (type == _FLAGS_TRACE)
            bFlag = _bConfigure_TraceFlags;
        else
            throw new RuntimeException("Unknown type " + type + " in method turnOff()");

        return bFlag;
    }

    /**
     * Picks the constant class by the header text and lists each of its int fields whose value
     * shares at least one bit with flags; for "Hint Flags", only names starting with HAS_ count.
     * Example: flags 6 lists constants with values 2, 4 and 6. Non-zero flags with no match throw,
     * and so does a header outside the listed texts.
     */
    void dumpFlags(String header, int flags)
    {
        Field[] fields = null;
        if (header == "Hint Flags")
            fields = OMMMsg.class.getDeclaredFields();
        else if (header == "AttribInfo Flags")
            fields = OMMAttribInfo.class.getDeclaredFields();
        else if (header == "ElementList Flags")
            fields = OMMElementList.class.getDeclaredFields();
        else if (header == "Map Flags")
            fields = OMMMap.class.getDeclaredFields();
        else if (header == "MapEntry Flags")
            fields = OMMMapEntry.class.getDeclaredFields();
        else if (header == "FilterList Flags")
            fields = OMMFilterList.class.getDeclaredFields();
        else if (header == "FilterEntry Flags")
            fields = OMMFilterEntry.class.getDeclaredFields();
        else if (header == "Vector Flags")
            fields = OMMVector.class.getDeclaredFields();
        else if (header == "VectorEntry Flags")
            fields = OMMVectorEntry.class.getDeclaredFields();
        else if (header == "FieldList Flags")
            fields = OMMFieldList.class.getDeclaredFields();
        else if (header == "Series Flags")
            fields = OMMSeries.class.getDeclaredFields();
        else
            throw new RuntimeException(header + " is not supported!");

        dumpStructHeaderStart(header + " (" + flags + ")");
        boolean foundIt = false;
        for (int index = 0; index < fields.length; index++)
        {
            Field field = fields[index];
            if (field.getType() == int.class)
            {
                try {
                    // Passing null reads the field as a static value. An IllegalAccessException is
                    // reported through processError, and the next field is tried.
                    int nValue = field.getInt(null);
                    String fieldName = field.getName();
                    if (header == "Hint Flags")
                    {
                        if (fieldName.startsWith("HAS_"))
                            if (0 != (flags & nValue))
                            {
                                foundIt = true;
                                dumpName(fieldName, nValue);
                            }
                    }
                    else
                    {
                        if (0 != (flags & nValue))
                        {
                            foundIt = true;
                            dumpName(fieldName, nValue);
                        }
                    }
                } catch (IllegalAccessException e) {
                    processError(e.toString());
                }
            }
        }
        if (!foundIt && flags != 0)
            throw new RuntimeException("Flag " + flags + " is not supported in " + header + "!");
        dumpStructHeaderEnd();
    }

    /**
     * These three methods append straight to the flag buffer with no null check. They are reached
     * only when isOn(_FLAGS_TRACE) is true, and turnOnFlagsTracing makes that true at the same
     * time as it creates the buffer.
     */
    void dumpStructHeaderStart(String edtHeaderKey)
    {
        _flagStringBuilder.append("\n");
        _flagStringBuilder.append(edtHeaderKey);
        _flagStringBuilder.append("\n");
        _flagStringBuilder.append("******************************************\n");
        _flagStringBuilder.append("!Start!!Start!!Start!!Start!!Start!!Start!\n");
        _flagStringBuilder.append("==========================================\n");
    }

    void dumpStructHeaderEnd()
    {
        _flagStringBuilder.append("==========================================\n");
        _flagStringBuilder.append("!End!End!End!End!End!End!End!End!End!End!!\n");
        _flagStringBuilder.append("******************************************\n");
    }

    void dumpName(String fieldName, int fieldValue)
    {
        _flagStringBuilder.append("    -");
        _flagStringBuilder.append(fieldName);
        _flagStringBuilder.append(" - ");
        _flagStringBuilder.append(fieldValue);
        _flagStringBuilder.append("\n");
    }

    /**
     * Maps the flag name to the prefix of its RwfConstants names, then lists each short constant
     * with that prefix whose bits meet the value. Flag names outside the list, such as
     * genericFlags, return without writing anything.
     */
    void dumpMessageHeaderFlags(String flagName, String type, long value, String value2)
    {
        String prefix = "";
        if (flagName.equals("requestFlags")) prefix = "RQF";
        else if (flagName.equals("refreshFlags")) prefix = "RFF";
        else if (flagName.equals("updateFlags")) prefix = "UF";
        else if (flagName.equals("statusFlags")) prefix = "SF";
        else if (flagName.equals("closeFlags")) prefix = "CF";
        else if (flagName.equals("ackFlags")) prefix = "AF";
        else if (flagName.equals("postFlags")) prefix = "PF";
        else return;

        // Every caller passes an empty value2, so the heading ends in "-)". An empty type gives
        // the heading for the combined word.
        dumpStructHeaderStart(flagName + type + " : (" + value + "-" + value2 + ")");

        // Gather the fields of the class and display them
        Field[] fields = RwfConstants.class.getDeclaredFields();
        for (int index = 0; index < fields.length; index++)
        {
            Field field = fields[index];

            try {
                // The modifier sum must exceed Modifier.STATIC, which is 8. A public static final
                // field gives 1 + 8 + 16 = 25 and passes, while a field that is only static gives
                // 8 and does not.
                if (field.getModifiers() > Modifier.STATIC && field.getType() == short.class)
                {
                    String fieldName = field.getName();
                    // A constant is listed when it shares any bit with value, so a constant
                    // spanning several bits appears even when only one of them is set. Access
                    // failures are skipped without a message.
                    if (fieldName.startsWith(prefix))
                        if (0 != (value & field.getShort(null)))
                            dumpName(fieldName, field.getShort(null));
                }
            } catch (IllegalAccessException e) {
            }
        }
        dumpStructHeaderEnd();
    }

    /////////////////////////////////////////////////////
    // implements OMMTracerClient interface
    /////////////////////////////////////////////////////
    public void processEndOfDataBody()
    {
        // Every callback from here on forwards to the client unchanged, and does nothing while no
        // decode has set a client.
        if (_client != null)
        {
        	_client.processEndOfDataBody();
        }
    }

    public void processEndOfDataformat(String name)
    {
        if (_client != null)
        {
        	_client.processEndOfDataformat(name);
        }
    }

    public void processEndOfEntry(String name)
    {
        if (_client != null)
        {
        	_client.processEndOfEntry(name);
        }
    }

    public void processEndOfEntry()
    {
        if (_client != null)
        {
        	_client.processEndOfEntry();
        }
    }

    public void processEndOfHeader()
    {
        if (_client != null)
        {
        	_client.processEndOfHeader();
        }
    }

    public void processEndOfKeyData(String name)
    {
        if (_client != null)
        {
        	_client.processEndOfKeyData(name);
        }
    }

    public void processEndOfMessage()
    {
        if (_client != null)
        {
        	_client.processEndOfMessage();
        }
    }

    public void processEndOfMessage(String name)
    {
        if (_client != null)
        {
        	_client.processEndOfMessage(name);
        }
    }

    public void processKeyData()
    {
        if (_client != null)
        {
        	_client.processKeyData();
        }
    }

    public void processMessageExtendedHeader(String name)
    {
        if (_client != null)
        {
        	_client.processMessageExtendedHeader(name);
        }
    }

    /**
     * The three header property overloads carry a name and id plus a text value, a number, or
     * both, to match what each caller has.
     */
    public void processMessageHeaderProperty(String name, int id, String value, long longValue)
    {
        if (_client != null)
        {
        	_client.processMessageHeaderProperty(name,
                                                 id,
                                                 value,
                                                 longValue);
        }
    }

    public void processMessageHeaderProperty(String name, int id, long longValue)
    {
        if (_client != null)
        {
        	_client.processMessageHeaderProperty(name,
                                                 id,
                                                 longValue);
        }
    }

    public void processMessageHeaderProperty(String name, int id, String value)
    {
        if (_client != null)
        {
        	_client.processMessageHeaderProperty(name, id, value);
        }
    }

    public void processPropertyLong(String name, int id, long longValue)
    {
        if (_client != null)
        {
        	_client.processPropertyLong(name, id, longValue);
        }
    }

    public void processPropertyString(String name, int id, String value)
    {
        if (_client != null)
        {
        	_client.processPropertyString(name, id, value);
        }
    }

    public void processPropertyDouble(String name, int id, double doubleValue)
    {
        if (_client != null)
        {
        	_client.processPropertyDouble(name,
                                          id,
                                          doubleValue);
        }
    }

    public void processPropertyPermission(String name, int id, byte[] permValue)
    {
        if (_client != null)
        {
        	_client.processPropertyPermission(name,
                                              id,
                                              permValue);
        }
    }

    public void processPropertyStringAndLong(String name,
                                             int id,
                                             String value,
                                             long longValue)
    {
        if (_client != null)
        {
        	_client.processPropertyStringAndLong(name,
                                                 id,
                                                 value,
                                                 longValue);
        }
    }

    public void processPropertyStringAndReal(String name,
                                             int id,
                                             String value,
                                             long realValue,
                                             byte rwfHint)
    {
        if (_client != null)
        {
        	_client.processPropertyStringAndReal(name,
                                                 id,
                                                 value,
                                                 realValue,
                                                 rwfHint);
        }
    }

    public void processPropertyStringAndCalendar(String name,
                                                 int id,
                                                 String textValue,
                                                 Calendar cal)
    {
        if (_client != null)
        {
        	_client.processPropertyStringAndCalendar(name,
                                                     id,
                                                     textValue,
                                                     cal);
        }
    }

    public void processStartOfDataBody()
    {
        if (_client != null)
        {
        	_client.processStartOfDataBody();
        }
    }

    /**
     * The entry id is forwarded untouched. This class passes fixed numbers, such as 137 for a map
     * or 15 for an array, and the client decides what to do with them.
     */
    public void processStartOfDataformat(String name, boolean firstEntityInMessageHeader, int entryId)
    {
        if (_client != null)
        {
        	_client.processStartOfDataformat(name,
                                             firstEntityInMessageHeader,
                                             entryId);
        }
    }

    public void processStartOfEntry(String name, int entryId)
    {
        if (_client != null)
        {
        	_client.processStartOfEntry(name, entryId);
        }
    }

    /**
     * Receives the message type as read from the message, together with its major and minor
     * version. decodeMessageHeader makes this the first callback of every message.
     */
    public void processStartOfMessage(int typeNum, int majorVersion, int minorVersion)
    {
        if (_client != null)
        {
        	_client.processStartOfMessage(typeNum, majorVersion,
                                          minorVersion);
        }
    }

    public void processEndOfKeyData()
    {
        if (_client != null)
        {
        	_client.processEndOfKeyData();
        }
    }

    /**
     * Besides ordinary text, this carries the flag buffer contents, which decode sends once per
     * message.
     */
    public void trace(String name)
    {
        if (_client != null)
        {
        	_client.trace(name);
        }
    }

    public void trace(int indentLevel)
    {
        if (_client != null)
        {
        	_client.trace(indentLevel);
        }
    }

	/**
	 * Nothing in this class calls complete or start; they forward only for callers that drive the
	 * client through the tracer.
	 */
	public void complete()
	{
        if (_client != null)
        {
        	_client.complete();
        }		
	}

	public void start()
	{
        if (_client != null)
        {
        	_client.start();
        }	
	}
}
