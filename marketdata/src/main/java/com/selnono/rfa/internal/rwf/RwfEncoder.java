package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataArrayWriter;
import com.selnono.io.DataBufferWriter;
import com.selnono.io.DataFactory;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.dictionary.DataDef;
import com.selnono.rfa.dictionary.DataDefDictionary;
import com.selnono.rfa.dictionary.ElementEntryDef;
import com.selnono.rfa.dictionary.FieldEntryDef;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataDefs;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.util.ByteArrayHashMap;
import com.selnono.util.HexDump;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * All encoding progress lives in instance fields and the iterator stack, so one instance builds
 * one encoded object at a time; encodeMapReplaceKeys creates a second instance for key conversion
 * instead of reusing this one mid-encode.
 */
class RwfEncoder implements OMMEncoderInt {

    /**
     * Data definitions that field and element lists with defined data look up by id; filled by the
     * list-def init calls or converted from a DataDefDictionary, created on first use and cleared
     * rather than replaced on later use.
     */
    private RwfDataDefs _dataDefs;

    /**
     * Top of the iterator stack; getCurrentIterator keeps it equal to the slot at
     * _current_iterator_idx, and initialize(pool) guarantees slot 0 exists before any other method
     * runs.
     */
    private RwfEncIter _current_iterator;

    /**
     * Iterators are created lazily per slot and reused across encodes; the array starts with 8
     * slots and doubles whenever a push needs a slot past the end.
     */
    RwfEncIter[] _iterator_pool;

    /**
     * Depth of the current iterator; 0 is the root iterator that holds the type passed to
     * initialize.
     */
    private int _current_iterator_idx = 0;

    /**
     * Root type chosen by initialize; getEncodedObject returns an RwfMsgParsed when it is 270 and
     * a pooled data object otherwise, and the list-def init calls consult it before registering a
     * def. clear sets it back to 128.
     */
    private short _encoderType;

    /**
     * Source of byte arrays, readers, scratch primitives and result objects; several casts below
     * assume it is an RwfPool.
     */
    private OMMPoolInt _pool;

    /**
     * _writer is where bytes go; _localWriter is the encoder's own array writer, whose array comes
     * from the pool and goes back in clear. A writer passed to initialize(short, DataWriter) is
     * never released here.
     */
    private DataWriter _writer, _localWriter;

    /**
     * Type tags consumed once: _payloadDataType and _attribDataType let encodeAggregateComplete
     * recognise the closing of the message payload or attrib container and are then zeroed;
     * _msgAttribDataType is handed to the parsed message in getEncodedObject.
     */
    private short _payloadDataType, _attribDataType, _msgAttribDataType;

    /**
     * A nonzero size makes shouldUseLarge reserve the wide length form for types that may be
     * large; useSize swaps in a new value and returns the old one.
     */
    private int _size = 1;

    /**
     * Position and length of the last message header, filled when its iterator is popped;
     * writeStreamId and the payload start in encodeAggregateComplete are computed from it.
     */
    RwfTypedBuffer _headerBuffer;

    /**
     * Covers only the item group bytes after their one-byte length, so a parsed message can read
     * the group directly.
     */
    RwfTypedBuffer _groupIdBuffer;

    /**
     * Filled when the attrib info iterator is popped, then copied into RwfMsgParsed by
     * encode2RwfMsgParsed.
     */
    RwfTypedBuffer _attribInfoBuffer;

    RwfTypedBuffer _extendedHeaderBuffer;

    RwfTypedBuffer _payloadBuffer;

    RwfTypedBuffer _msgBuffer, _attribBuffer;

    /**
     * Result cached by getEncodedObject; clear returns it to the pool unless acquireEncodedObject
     * has already handed it out.
     */
    RwfPoolableInt _currentEncodedObject;

    /**
     * Versions taken from the message in encodeMsgInit; verifyDataWriter rebuilds the writer when
     * they differ, and clear restores the defaults.
     */
    byte _rwfMajorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;

    byte _rwfMinorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    /**
     * When set, a request with indication 256 keeps its rwf flags unchanged in encMsgInitReq.
     */
    boolean _optimizedPAR = false;

    /**
     * Threshold for encodeString type 4: text of this length minus one or more goes through
     * BigInteger instead of a long parse.
     */
    private static final byte STRING_LENGTH_OF_LONG_MAX = 20;

    /**
     * Attrib info flags of the last non-generic message; getEncodedObject attaches the service
     * name and id to the result only when bit 1 or 64 is set here.
     */
    int _aiFlags = 0;

    /**
     * Writer offset of the two-byte service id written in the attrib info, or -1 when none was
     * written; writeServiceId patches this spot, and getEncodedObject passes it on and resets it.
     */
    public int _serviceIdPosition = -1;

    public boolean _bServiceInfoAvailable;

    /**
     * Fallback service name and id taken from the message by encodeMsg and used when the attrib
     * info has none; encodeMsg clears both after each message.
     */
    String _currentServiceName;

    int _currentServiceId = 0;

    /**
     * Service name and id actually placed in the last attrib info, kept for the parsed message and
     * for getEncodedObject.
     */
    String _serviceName;

    int _serviceId = 0;

    /**
     * Item name of the last attrib info; encodeAttribInfoInit may generate one for a batch
     * request.
     */
    String _attribInfoItemName;

    int _userid_position1 = -1;

    /**
     * Indication flags of a post message, merged into the result by getEncodedObject and then
     * zeroed; _sourceHintFlags holds the message's hint flags, with 0x20 added when a refresh gets
     * the default item group.
     */
    int _sourceOMMMsgIndicationFlags, _sourceHintFlags;

    /**
     * Enables the part number and the 0x4000 indication in post headers; set by
     * turnOnWritePartNumber and not reset by clear.
     */
    boolean _bWritePartNumber = false;

    /**
     * Part number written by popIterIfClear once the PART_NUMBER state reaches the top.
     */
    int _sourceOMMMsgPartNumber = -1;

    /**
     * User rights mask from a post message, written by popIterIfClear when the USER_RIGHTS state
     * reaches the top.
     */
    short _userRights = 0;

    /**
     * Message being encoded; encMsgInitGeneric and encodeAttribInfoInit read its attrib info and
     * type, so the public encodeMsgInit must set it before the header writers run.
     */
    OMMMsgInt _sourceOMMMsg;

    /**
     * Decided by encMsgInitGeneric from the attrib info flags and read by the generic branch of
     * encodeMsgInit to decide whether the attrib info is written.
     */
    private boolean _bWriteAI;

    /**
     * Builds an encoder whose root type is 270 and whose writer is the local array writer; that
     * writer has no array until an initialize overload supplies one.
     */
    public RwfEncoder(OMMPoolInt pool, boolean needDecoder) {
        initialize(pool);
        _encoderType = 270;
        _writer = _localWriter;
    }

    /**
     * Builds an encoder with no writer; encodeMsgInit throws until an initialize overload sets
     * one.
     */
    public RwfEncoder(OMMPoolInt pool) {
        initialize(pool);
    }

    /**
     * Allocates everything that lives for the encoder's lifetime; getCurrentIterator creates slot
     * 0 here so later code can use _current_iterator without a null check.
     */
    void initialize(OMMPoolInt pool) {
        _pool = pool;
        _iterator_pool = new RwfEncIter[8];
        getCurrentIterator();

        _msgBuffer = new RwfTypedBuffer();
        _headerBuffer = new RwfTypedBuffer();

        _attribInfoBuffer = new RwfTypedBuffer();
        _extendedHeaderBuffer = new RwfTypedBuffer();
        _payloadBuffer = new RwfTypedBuffer();

        _attribBuffer = new RwfTypedBuffer();
        _groupIdBuffer = new RwfTypedBuffer();

        _localWriter = new DataArrayWriter(true);
        // 128 is the value getEncodedObject restores after handing the attrib type to a message.
        _msgAttribDataType = 128;
    }

    @Override
    public void turnOnWritePartNumber() {
        _bWritePartNumber = true;
    }

    /**
     * Makes the slot at _current_iterator_idx current, growing the array first when the index is
     * past the end; with 8 slots and index 8, the array becomes 16 slots.
     */
    void getCurrentIterator() {
        if (_current_iterator_idx + 1 > _iterator_pool.length) {
            resizeIteratorStackTo(_iterator_pool.length * 2);
        }
        _current_iterator = _iterator_pool[_current_iterator_idx];
        // Slots are filled lazily, so only as many iterators exist as the deepest nesting seen so
        // far.
        if (_current_iterator == null) {
            _current_iterator = new RwfEncIter();
            _iterator_pool[_current_iterator_idx] = _current_iterator;
        }

        // An iterator whose type is -3 is taken over without reset; every other one starts empty,
        // and all are then marked -2 until pushIter or a container init gives them a real type.
        if (_current_iterator._iterType != -3) {
            _current_iterator.reset();
        }

        _current_iterator._iterType = -2;
    }

    /**
     * Only the message-part buffers are cleared; _groupIdBuffer keeps its last values until an
     * item group is written again.
     */
    void clearTypedBuffers() {

        _msgBuffer.clear();
        _headerBuffer.clear();
        _attribInfoBuffer.clear();
        _extendedHeaderBuffer.clear();
        _payloadBuffer.clear();
        _attribBuffer.clear();

    }

    @Override
    public int useSize(int newSize) {
        int oldSize = _size;
        _size = newSize;
        return oldSize;
    }

    @Override
    public short getEncoderState() {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            return _current_iterator.getDefType();
        }

        return _current_iterator.state();
    }

    @Override
    public int getEncodedSize() {
        // Counts from the writer's begin rather than from zero, so a writer that starts mid-array
        // reports only this encoder's bytes.
        return (_writer.position() - _writer.begin());
    }

    @Override
    public OMMPool getPool() {
        return _pool;
    }

    @Override
    public int getBytes(byte[] dst, int pos) {
        if (_writer == null) {
            throw new OMMException(OMMKeys.BUFFER_OWNERSHIP_ERROR.format());
        }

        int currentLimit = _writer.limit();
        int currentPosition = _writer.position();
        _writer.flip();
        int bytesWritten = _writer.getBytes(dst, pos);
        _writer.limit(currentLimit);
        _writer.position(currentPosition);
        return bytesWritten;

    }

    @Override
    public byte[] getBytes() {

        // Sizes the array exactly from getEncodedSize, so the result holds no unused tail.
        byte[] b = new byte[getEncodedSize()];
        getBytes(b, 0);
        return b;

    }

    @Override
    public void initialize(short type, int initialSize) {
        clear();
        useSize(1);
        _encoderType = type;
        // The iterator that was current is reset before the index drops to 0, then slot 0 is reset
        // too, so a half-finished nested encode leaves no states behind at either level.
        _current_iterator.reset();
        _current_iterator_idx = 0;
        _current_iterator = _iterator_pool[0];
        _current_iterator.reset();
        _current_iterator._iterType = type;
        // The root type becomes the only expected state, so the first encode call must match it.
        _current_iterator.pushState(type);
        byte[] byteBuffer = ((RwfPool) _pool).acquireByteArray(initialSize);
        _writer = _localWriter;
        _writer.setData(byteBuffer, 0);
    }

    /**
     * Keeps the writer's RWF version equal to the message's by wrapping a new inner writer of the
     * right version around the same data; a writer type of 1 is handled as an array writer and any
     * other type as a buffer writer.
     */
    private void verifyDataWriter() {
        if (_writer != null) {
            if (_writer.getMajorVersion() != _rwfMajorVersion
                    || _writer.getMinorVersion() != _rwfMinorVersion) {
                if (_writer.getDataWriterType() == 1) {
                    ((DataArrayWriter) _writer).setWriter(DataFactory
                            .createDataArrayWriter(_writer.getData(),
                                    _rwfMajorVersion, _rwfMinorVersion));
                } else {
                    ((DataBufferWriter) _writer).setWriter(DataFactory
                            .createDataBufferWriter(_writer.getBuffer(),
                                    _rwfMajorVersion, _rwfMinorVersion));
                }
            }
        }
    }

    @Override
    public void initialize(short type, DataWriter writer) {
        clear();
        useSize(1);
        _encoderType = type;
        _current_iterator.reset();
        _current_iterator_idx = 0;
        _current_iterator = _iterator_pool[0];
        _current_iterator.reset();
        _current_iterator._iterType = type;
        _current_iterator.pushState(type);
        _writer = writer;
    }

    /**
     * Returns pooled resources and restores per-encode defaults; the iterator objects themselves
     * are kept for reuse.
     */
    void clear() {
        if (_currentEncodedObject != null) {
            _pool.release(_currentEncodedObject);
            _currentEncodedObject = null;
        }

        _serviceName = null;
        _attribInfoItemName = null;

        _encoderType = 128;

        // Only the local writer's array came from this pool, so only it is released; a
        // caller-supplied writer is left alone.
        if (_writer != null && _writer == _localWriter) {
            byte[] writerData = ((DataArrayWriter) _writer).getData();
            ((RwfPool) _pool).releaseByteArray(writerData);
        }
        _writer = null;
        _serviceIdPosition = -1;
        _current_iterator_idx = 0;
        _rwfMajorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _rwfMinorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
        _attribDataType = 128;
        _aiFlags = 0;
    }

    /**
     * Writes a message header: it checks that a message is expected, pushes the payload state,
     * opens a MESSAGE_HEADER iterator with a 16-bit length placeholder, then lets the header
     * writer for this message type write the fixed fields and push states for the optional
     * members.
     */
    private void encodeMsgInit(OMMMsg msg, int msgType, short msgModelType,
            short dataType, int hintFlags, int indicationFlags, short respTypeNum,
            short attribDataType, OMMMsg sourceMsg) {
        // checkState also passes when the state is -1, so a header can start on an iterator with
        // no expected state.
        checkState(OMMTypes.MSG);
        if (_writer == null) {
            throw new OMMException(OMMKeys.ENCODER_NOT_INITIALIZED.format());
        }

        _current_iterator._iterType = OMMTypes.MSG;
        // A message payload is pushed as state 302, which encodeMsg, checkCompleteState and
        // isComplete recognise; no state is pushed when there is no payload.
        if (dataType != OMMTypes.NO_DATA) {
            if (dataType == OMMTypes.MSG) {
                _current_iterator.pushState((short) 302);
            } else {
                _current_iterator.pushState(dataType);
            }
        }

        // This iterator's length is back-patched, and _headerBuffer filled, when popIterIfClear
        // finds it empty after the optional members are written.
        pushIter(OMMTypes.MESSAGE_HEADER);
        _current_iterator.saveLengthU16(_writer);
        _current_iterator._entryDataType = dataType;
        // Header start used by writeStreamId, which writes at this offset plus 2, and by
        // encodeAggregateComplete to locate the payload after the header.
        _headerBuffer.startPosition = _writer.position();

        int rwfFlags = 0;
        switch (msgType) {
            case 1:
                // Type 1 normalises indication flags before the 0x200 bit is stripped: model 1
                // with 0x100 gains 0x400; no 0x100 or 0x200 gains 0x400; otherwise 0x200 is
                // cleared. For example, 0 becomes 0x400, and 0x200 on model 2 becomes 0.
                if (msgModelType == 1 && (indicationFlags & 0x100) != 0) {
                    indicationFlags |= 0x400;
                } else if ((indicationFlags & 0x300) == 0) {
                    indicationFlags |= 0x400;
                } else if ((indicationFlags & 0x200) != 0) {
                    indicationFlags &= ~0x200;
                }
                encMsgInitReq(msg, msgModelType, dataType, hintFlags, indicationFlags
                        & ~0x200, rwfFlags
                        | RwfUtil.OmmMsgTypeToRwfRequestFlags[4]);
                break;
            case 2:
                // Type 2 rejects indication bits 1 and 2 and always sends 0x200 and 0x400.
                if (RwfUtil.isFlagSet(indicationFlags, 1)) {
                    throw new OMMException(OMMKeys.ATTRIB_INFO_SET_ERROR
                            .format());
                }

                if (RwfUtil.isFlagSet(indicationFlags, 2)) {
                    throw new OMMException(
                            OMMKeys.CONFLATION_INFO_SET_ERROR.format());
                }

                encMsgInitReq(msg, msgModelType, dataType, hintFlags, indicationFlags
                        | 0x200 | 0x400, rwfFlags
                        | RwfUtil.OmmMsgTypeToRwfRequestFlags[4]);
                break;
            case 3:
                // Type 3 always drops indication bits 0x200 and 0x400 before encoding.
                encMsgInitReq(msg, msgModelType, dataType, hintFlags, indicationFlags
                        & ~0x200 & ~0x400, rwfFlags
                        | RwfUtil.OmmMsgTypeToRwfRequestFlags[msgType]);
                break;
            case 4:
                // Type 4 adds 0x400 only when 0x200 is set, and then rejects bits 1 and 2 as type
                // 2 does.
                if ((indicationFlags & 0x200) != 0) {
                    if (RwfUtil.isFlagSet(indicationFlags, 1)) {
                        throw new OMMException(OMMKeys.ATTRIB_INFO_SET_ERROR.format());
                    }
                    if (RwfUtil.isFlagSet(indicationFlags, 2)) {
                        throw new OMMException(OMMKeys.CONFLATION_INFO_SET_ERROR.format());
                    }
                    indicationFlags |= 0x400;
                }
                encMsgInitReq(msg, msgModelType, dataType, hintFlags, indicationFlags,
                        rwfFlags | RwfUtil.OmmMsgTypeToRwfRequestFlags[msgType]);
                break;
            case 5:
                // Indication 8192 on type 5 becomes rwf flag 4.
                if (RwfUtil.isFlagSet(indicationFlags, 8192)) {
                    rwfFlags |= 4;
                }
                encMsgInitReqClose(msgModelType, dataType, hintFlags, rwfFlags, sourceMsg);
                break;
            case 6:
                encMsgInitRespRefresh(msgModelType, dataType, hintFlags, indicationFlags,
                        respTypeNum, rwfFlags, sourceMsg);
                break;
            case 7:
                encMsgInitRespStatus(msgModelType, dataType, hintFlags, indicationFlags,
                        rwfFlags, sourceMsg);
                break;
            case 8:
                encMsgInitRespUpdate(msgModelType, dataType, hintFlags, indicationFlags,
                        respTypeNum, rwfFlags, sourceMsg);
                break;
            case 9:
                encMsgInitRespAck(msg, dataType, attribDataType);
                break;
            case 10:
                encMsgInitGeneric(msgModelType, dataType, hintFlags, indicationFlags,
                        rwfFlags, sourceMsg);
                break;
            case 11:
                encMsgInitPost(msg, dataType, attribDataType);
                break;

            default:
                throw new OMMException(
                        OMMKeys.UNSUPPORTED_MESSAGE.format(OMMMsg.MsgType
                                .toString((byte) msgType)));
        }

    }

    /**
     * Writes a type 5 header: class byte, domain byte, four-byte stream id, flags and container
     * format; only the extended header may follow.
     */
    private void encMsgInitReqClose(short msgModelType, short dataType,
            int hintFlags, int rwfFlags, OMMMsg msg) {
        byte header = RwfUtil.maskTopThreeBits((byte) 5);
        _writer.writeByte(header);

        _writer.writeByte(msgModelType);
        // The stream id sits after two single bytes, which is why writeStreamId patches at the
        // header start plus 2.
        _writer.writeInt(msg.getStreamId());

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_HEADER)) {
            rwfFlags |= 1;
            // Pushing the state here makes encodeBytesForExtendedHeader write the header bytes
            // when encodeMsg reaches it.
            _current_iterator.pushState(OMMTypes.EXTENDED_HEADER);
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            // A message payload is written as format 13 instead of going through
            // dataTypeToDataFormat.
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }
    }

    /**
     * Writes an ack header and, unlike most types, its optional members as well, since
     * encodeMsgInit does nothing further for type 9. The order is ack id (required), nak code,
     * text, sequence number, attrib info.
     */
    private void encMsgInitRespAck(OMMMsg msg, short dataType, short attribDataType) {
        byte header = RwfUtil.maskTopThreeBits((byte) 6);
        _writer.writeByte(header);
        _writer.writeByte(msg.getMsgModelType());
        _writer.writeInt(msg.getStreamId());

        int hintFlags = ((OMMMsgInt) msg).hintFlags();
        // The hint flags are used directly as a table index, so they must fall inside the table's
        // range.
        int rwfFlags = RwfUtil.OmmHintFlagsToRwfAckFlags[hintFlags];

        OMMState state = null;
        String text = null;

        if (msg.has(OMMMsg.HAS_STATE)) {
            state = msg.getState();
            text = state.getText();

            // A non-null text sets flag 2 even when it is empty, which writes a zero length and no
            // bytes.
            if (text != null) {
                rwfFlags |= 2;
            }

            // A nonzero state code sets flag 0x20, which writes the code as one byte after the ack
            // id.
            if (state.getCode() != 0)
                rwfFlags |= 0x20;
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }

        if (msg.has(OMMMsg.HAS_ID)) {
            _writer.writeUInt(msg.getId());
        } else {
            // The header bytes are already written when a missing id throws, so the encoder must
            // be re-initialized before reuse.
            throw new OMMException(OMMKeys.MISSING_ID.format());
        }

        if ((rwfFlags & 0x20) != 0) {
            _writer.writeUByte(state.getCode());
        }

        if ((rwfFlags & 2) != 0) {
            _writer.writeUShort16ob(text.length());
            _writer.writeBytes(text);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_SEQ_NUM))
            _writer.writeUInt(msg.getSeqNum());

        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            // encodeAttribInfoInit checks for and pops this state, so it must be pushed just
            // before the call.
            _current_iterator.pushState(OMMTypes.ATTRIB_INFO);
            OMMAttribInfo ai = msg.getAttribInfo();
            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
            if (hasAttrib)
                encodeData(ai.getAttrib());
        } else if (attribDataType != 128) {
            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
        }

        if (msg.has(OMMMsg.HAS_HEADER)) {
        }

    }

    /**
     * Writes an update header. States for optional members are pushed in a fixed order and come
     * off last-pushed first, matching the order encodeMsgInit writes them: sequence number,
     * conflation, permission, attrib info, then extended header, with publisher info written by
     * popIterIfClear at the end.
     */
    private void encMsgInitRespUpdate(short msgModelType, short dataType, int hintFlags, int indicationFlags,
            short updateType, int baseFlags, OMMMsg msg) {
        byte header = RwfUtil.maskTopThreeBits((byte) 4);
        _writer.writeByte(header);
        _writer.writeByte(msgModelType);
        _writer.writeInt(msg.getStreamId());
        int rwfFlags = baseFlags
                | RwfUtil.OmmHintFlagsToRwfUpdateFlags[hintFlags]
                | RwfUtil.OmmIndicationFlagsToRwfUpdateFlags[indicationFlags];

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PUBLISHER_INFO)) {
            _current_iterator.pushState(OMMTypes.PUBLISHER_INFO);
            // The identity is kept on the iterator because popIterIfClear writes its address and
            // id only when this state reaches the top.
            _current_iterator.setPrincipalIdentity((PublisherPrincipalIdentity) msg.getPrincipalIdentity());
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_HEADER)) {
            _current_iterator.pushState(OMMTypes.EXTENDED_HEADER);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_ATTRIB_INFO)) {
            _current_iterator.pushState(OMMTypes.ATTRIB_INFO);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PERMISSION_DATA)) {
            _current_iterator.pushState(OMMTypes.PERMISSION_DATA);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_CONFLATION_INFO)) {
            _current_iterator.pushState(OMMTypes.CONFLATION_INFO);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_SEQ_NUM)) {
            _current_iterator.pushState(OMMTypes.SEQ_NUM);
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }

        // The update type byte follows the container format and is always written.
        _writer.writeUByte(updateType);
    }

    /**
     * Writes a generic header: flags come from two tables and from the attrib info check below,
     * and optional states are pushed for extended header, attrib info, sequence number and
     * secondary sequence number.
     */
    private void encMsgInitGeneric(short msgModelType, short dataType, int hintFlags,
            int indicationFlags, int baseFlags, OMMMsg msg) {
        byte header = RwfUtil.maskTopThreeBits((byte) 7);
        _writer.writeByte(header);
        _writer.writeByte(msgModelType);
        _writer.writeInt(msg.getStreamId());

        int rwfFlags = baseFlags
                | RwfUtil.OmmHintFlagsToRwfGenericFlags[hintFlags]
                | RwfUtil.OmmIndicationFlagsToRwfGenericFlags[indicationFlags];

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_HEADER)) {
            _current_iterator.pushState(OMMTypes.EXTENDED_HEADER);
        }

        _bWriteAI = false;
        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_ATTRIB_INFO)) {
            _bWriteAI = true;
            // Reads the attrib info of _sourceOMMMsg, which the public encodeMsgInit sets before
            // calling here.
            int attribInfoFlags = ((OMMAttribInfoInt) _sourceOMMMsg.getAttribInfo()).getFlags();
            _serviceName = _sourceOMMMsg.getAttribInfo().getServiceName();

            // Service bits 1 or 64 with a service name drop bit 1; if no bit is left, rwf flag 4
            // is cleared and no attrib info is written. For example, flags 1 with a name become 0
            // and skip the attrib info, while flags 3 keep the name bit and write it.
            if (RwfUtil.isFlagSet(attribInfoFlags, 1)
                    || RwfUtil.isFlagSet(attribInfoFlags, 64)) {
                if (_serviceName != null) {
                    attribInfoFlags = attribInfoFlags & ~1;
                }

                if (attribInfoFlags == 0)
                {
                    rwfFlags = (rwfFlags & ~4);
                    _bWriteAI = false;
                    _bServiceInfoAvailable = false;
                }
            }

            if (_bWriteAI)
                _current_iterator.pushState(OMMTypes.ATTRIB_INFO);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_SEQ_NUM)) {
            _current_iterator.pushState(OMMTypes.SEQ_NUM);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_SECONDARY_SEQ_NUM)) {
            // State 296 makes encodeMsgInit write the secondary sequence number right after the
            // primary one.
            _current_iterator.pushState((short) 296);
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }
    }

    /**
     * Writes a post header together with its publisher identity, sequence number, id, permission
     * data and attrib info; part number and user rights are left as states for popIterIfClear.
     */
    private void encMsgInitPost(OMMMsg msg, short dataType, short attribDataType) {
        byte header = RwfUtil.maskTopThreeBits((byte) 8);
        _writer.writeByte(header);
        _writer.writeByte(msg.getMsgModelType());
        _writer.writeInt(msg.getStreamId());
        int hintFlags = ((OMMMsgInt) msg).hintFlags();
        int indicationFlags = ((OMMMsgInt) msg).indicationFlags();
        // Stored so getEncodedObject can merge these flags into the result and strip those not
        // present here.
        _sourceOMMMsgIndicationFlags = indicationFlags;
        int rwfFlags = RwfUtil.OmmHintFlagsToRwfPostFlags[hintFlags] | RwfUtil.OmmIndicationFlagsToRwfPostFlags[indicationFlags];

        // Part number flag 0x100 is set when the post part type is not 1, and rwf flag 0x10
        // mirrors indication 0x4000; both apply only after turnOnWritePartNumber.
        if (_bWritePartNumber) {
            if (RwfUtil.getPostPartType(msg) != 1) {
                rwfFlags |= 0x100;
            }

            if ((indicationFlags & 0x4000) != 0) {
                rwfFlags |= 0x10;
            }
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }

        PublisherPrincipalIdentity pId = (PublisherPrincipalIdentity) msg.getPrincipalIdentity();

        // Without an identity, the eight bytes for address and id are skipped, not written.
        if (pId != null) {
            _writer.writeUInt(pId.getPublisherAddress());
            _writer.writeUInt(pId.getPublisherId());
        } else
            _writer.skipBytes(8);

        if (msg.has(OMMMsg.HAS_SEQ_NUM)) {
            _writer.writeUInt(msg.getSeqNum());
        }

        if (msg.has(OMMMsg.HAS_ID)) {
            _writer.writeUInt(msg.getId());
        }

        if (msg.has(OMMMsg.HAS_USER_RIGHTS)) {
            _userRights = msg.getUserRightsMask();
            _current_iterator.pushState(OMMTypes.USER_RIGHTS);
        }

        // The part number state is pushed after user rights, so popIterIfClear writes the part
        // number first and user rights after it.
        if (((rwfFlags & 0x100) != 0)
                && _bWritePartNumber) {
            _sourceOMMMsgPartNumber = ((OMMMsgInt) msg).getPartNum();
            _current_iterator.pushState(OMMTypes.PART_NUMBER);
        }

        if (msg.has(OMMMsg.HAS_HEADER)) {
        }

        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            _current_iterator.pushState(OMMTypes.ATTRIB_INFO);
        }

        // Permission data is pushed last so it is on top when encodePermExp checks for it just
        // below, ahead of the attrib info.
        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
            _current_iterator.pushState(OMMTypes.PERMISSION_DATA);
        }

        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
            encodePermExp(msg.getPermissionData());
        }

        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            OMMAttribInfo ai = msg.getAttribInfo();
            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), indicationFlags);
            if (hasAttrib)
                encodeData(ai.getAttrib());
        } else if (attribDataType != 128) {
            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), indicationFlags);
        }

        if (msg.has(OMMMsg.HAS_HEADER)) {
        }

    }

    /**
     * Writes a status header, pushing states for publisher info, extended header, attrib info,
     * permission data, item group and state 13; encodeMsgInit then writes state, item group,
     * permission and attrib info in that order.
     */
    private void encMsgInitRespStatus(short msgModelType, short dataType, int hintFlags,
            int indicationFlags, int baseFlags, OMMMsg msg) {
        byte header = RwfUtil.maskTopThreeBits((byte) 3);
        _writer.writeByte(header);
        _writer.writeByte(msgModelType);
        _writer.writeInt(msg.getStreamId());

        int rwfFlags = (baseFlags | RwfUtil.OmmHintFlagsToRwfStatusFlags[hintFlags]);
        // Indication bit 128 becomes rwf flag 0x80, and indication bit 8 below becomes 0x40.
        if (RwfUtil.isFlagSet(128, indicationFlags)) {
            rwfFlags |= 0x80;
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PUBLISHER_INFO)) {
            _current_iterator.pushState(OMMTypes.PUBLISHER_INFO);
            _current_iterator.setPrincipalIdentity((PublisherPrincipalIdentity) msg.getPrincipalIdentity());
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_HEADER)) {
            _current_iterator.pushState(OMMTypes.EXTENDED_HEADER);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_ATTRIB_INFO)) {
            _current_iterator.pushState(OMMTypes.ATTRIB_INFO);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PERMISSION_DATA)) {
            _current_iterator.pushState(OMMTypes.PERMISSION_DATA);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_ITEM_GROUP)) {
            _current_iterator.pushState(OMMTypes.ITEM_GROUP);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_STATE)) {
            _current_iterator.pushState((short) 13);
        }

        if (RwfUtil.isFlagSet(indicationFlags, 8)) {
            rwfFlags |= 0x40;
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }
    }

    /**
     * Writes a refresh header. The ITEM_GROUP state and state 13 are always pushed, which is why
     * encodeMsgInit requires a state and writes a default item group when the message has none.
     */
    private void encMsgInitRespRefresh(short msgModelType, short dataType, int hintFlags,
            int indicationFlags, short respTypeNum, int baseFlags, OMMMsg msg) {
        byte header = RwfUtil.maskTopThreeBits((byte) 2);
        _writer.writeByte(header);
        _writer.writeByte(msgModelType);
        _writer.writeInt(msg.getStreamId());

        int rwfFlags = baseFlags
                | RwfUtil.OmmHintFlagsToRwfRefreshFlags[hintFlags]
                | RwfUtil.OmmIndicationFlagsToRwfRefreshFlags[indicationFlags];
        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PUBLISHER_INFO)) {
            _current_iterator.pushState(OMMTypes.PUBLISHER_INFO);
            _current_iterator.setPrincipalIdentity((PublisherPrincipalIdentity) msg.getPrincipalIdentity());
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PART_NUM)) {
            // The part number is saved now and written by popIterIfClear after the payload-side
            // members are done.
            _sourceOMMMsgPartNumber = ((OMMMsgInt) msg).getPartNum();
            _current_iterator.pushState(OMMTypes.PART_NUMBER);
        }
        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_HEADER)) {
            _current_iterator.pushState(OMMTypes.EXTENDED_HEADER);
        }
        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_ATTRIB_INFO)) {
            _current_iterator.pushState(OMMTypes.ATTRIB_INFO);
        }
        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_QOS)) {
            _current_iterator.pushState((short) 12);
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PERMISSION_DATA)) {
            _current_iterator.pushState(OMMTypes.PERMISSION_DATA);
        }

        _current_iterator.pushState(OMMTypes.ITEM_GROUP);
        _current_iterator.pushState((short) 13);

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_SEQ_NUM)) {
            _current_iterator.pushState(OMMTypes.SEQ_NUM);
        }
        // A response type of 0 sets rwf flag 0x20.
        if (respTypeNum == 0) {
            rwfFlags |= 0x20;
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }
    }

    /**
     * Writes a request header. The ATTRIB_INFO state is always pushed, and encodeMsgInit writes
     * priority, then QoS request, then attrib info, which is the reverse of the order pushed here.
     */
    private void encMsgInitReq(OMMMsg msg, short msgModelType, short dataType,
            int hintFlags, int indicationFlags, int baseFlags) {
        byte header = RwfUtil.maskTopThreeBits((byte) 1);
        _writer.writeByte(header);
        _writer.writeByte(msgModelType);
        _writer.writeInt(msg.getStreamId());

        int rwfFlags = baseFlags
                | RwfUtil.OmmHintFlagsToRwfRequestFlags[hintFlags];
        if ((indicationFlags & 0x80) != 0) {
            rwfFlags = (rwfFlags | 0x100);
            // this indication is mapped here and must not be mapped again below
            indicationFlags = (indicationFlags ^ 0x80);
        }

        rwfFlags |= RwfUtil.OmmIndicationFlagsToRwfRequestFlags[indicationFlags];

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_HEADER)) {
            _current_iterator.pushState(OMMTypes.EXTENDED_HEADER);
        }

        _current_iterator.pushState(OMMTypes.ATTRIB_INFO);

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_QOS_REQ)) {
            // A QoS range uses state 296 and rwf flag 0x80 so that encodeQosRequest also writes
            // the worst QoS; a single QoS uses QOS_REQ.
            if (((RwfQosReq) msg.getQosReq()).isRange()) {
                _current_iterator.pushState((short) 296);
                rwfFlags |= 0x80;
            } else {
                _current_iterator.pushState(OMMTypes.QOS_REQ);
            }
        }

        if (RwfUtil.isFlagSet(hintFlags, OMMMsg.HAS_PRIORITY)) {
            _current_iterator.pushState(OMMTypes.PRIORITY);
        }
        // Indication 256 without the optimized flag clears rwf flags 0x200 and 4 and sets 0x20;
        // indication 512 below clears flag 4 as well.
        if (RwfUtil.isFlagSet(256, indicationFlags) && !_optimizedPAR) {
            rwfFlags = (rwfFlags & ~0x200);
            rwfFlags = (rwfFlags & ~4);
            rwfFlags = (rwfFlags | 0x20);
        }
        if (RwfUtil.isFlagSet(indicationFlags, 512))
        {
            rwfFlags = (rwfFlags & ~4);
        }

        _writer.writeUShort15rb((short) rwfFlags);

        if (dataType == OMMTypes.MSG) {
            _writer.writeUByte(13);
        } else {
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(dataType));
        }

    }

    /**
     * The priority class goes in one byte and the count in the writer's 16ob form; popIter then
     * drops the PRIORITY state.
     */
    private void encodePriority(byte priority, int count) {
        checkState(OMMTypes.PRIORITY);
        _writer.writeByte(priority);
        _writer.writeUShort16ob(count);
        popIter();
    }

    private void encodePermExp(byte[] permData) {
        checkState(OMMTypes.PERMISSION_DATA);
        // The length is written here in the 15rb form before encodeBytes handles the bytes and
        // pops the state.
        _writer.writeUShort15rb((short) permData.length);
        encodeBytes(permData);
    }

    /**
     * Writes a two-byte group of zeros behind a length byte of 2; _groupIdBuffer covers just those
     * two bytes.
     */
    private void encodeDefaultItemGroup() {
        checkState(OMMTypes.ITEM_GROUP);
        _writer.writeUByte(2);
        _groupIdBuffer.startPosition = _writer.position();
        _writer.writeUByte(0);
        _writer.writeUByte(0);

        _groupIdBuffer.length = _writer.position()
                - _groupIdBuffer.startPosition;
        popIter();
    }

    private void encodeItemGroup(OMMItemGroup itemGroup) {
        checkState(OMMTypes.ITEM_GROUP);
        // The group length is written as one unsigned byte in front of the group bytes.
        byte[] bytes = itemGroup.getBytes();
        _writer.writeUByte(bytes.length);
        _groupIdBuffer.startPosition = _writer.position();
        _writer.write(bytes, 0, bytes.length);
        _groupIdBuffer.length = _writer.position()
                - _groupIdBuffer.startPosition;
        popIter();
    }

    /**
     * Writes the attrib info: the type must lie in 128..224 and not be 129. With an attrib info
     * object it writes flags, service id, name, name type, filter, id and optionally opens the
     * attrib container; with none and a type of 130 or more it only opens the container.
     */
    private void encodeAttribInfoInit(OMMAttribInfo attribInfo,
            short actual_dt, short msgModelType, int indicationFlags) {
        if (actual_dt < 128 || actual_dt > 224 || actual_dt == 129) {
            throw new OMMException(OMMKeys.INVALID_DATA_TYPE.format(
                    OMMTypes.toString(OMMTypes.ATTRIB_INFO),
                    OMMTypes.toString(actual_dt)));
        }

        if (attribInfo != null) {
            int attribInfoFlags = ((OMMAttribInfoInt) attribInfo).getFlags();
            // A type of 130 or more means attrib data will follow, so flag 0x20 is forced and the
            // type is remembered for encodeAggregateComplete and the parsed message.
            if (actual_dt >= 130) {
                // data was passed in for the attrib, so its type must be written out
                _attribDataType = actual_dt;
                _msgAttribDataType = actual_dt;
                attribInfoFlags |= 0x20;
            }

            String serviceName = attribInfo.getServiceName();
            if (serviceName == null) {
                serviceName = _currentServiceName;
            }

            int serviceId = 0;
            // A service id of 0 is replaced by the message's service id only when that one is
            // positive.
            if ((serviceId = ((OMMAttribInfoInt) attribInfo).getServiceId()) == 0 && _currentServiceId > 0)
            {
                serviceId = _currentServiceId;
            }

            short nameType = attribInfo.getNameType();
            _attribInfoItemName = attribInfo.getName();
            int filter = attribInfo.getFilter();
            int id = attribInfo.getId();

            checkState(OMMTypes.ATTRIB_INFO);
            // The ATTRIB_INFO state is replaced by an ATTRIB_INFO iterator so the block gets its
            // own back-patched length.
            _current_iterator.popState();
            pushIter(OMMTypes.ATTRIB_INFO);
            int nameLength = 0;
            if (_attribInfoItemName != null) {
                nameLength = _attribInfoItemName.length();
            }
            else if (RwfUtil.isFlagSet(indicationFlags, 8192)
                   && msgModelType != 4
                   && serviceName != null)
            {
                // a batch request without an item name gets a generated one
                _attribInfoItemName = "BATCH_REQ" + System.currentTimeMillis();
                nameLength = _attribInfoItemName.length();
                attribInfoFlags = attribInfoFlags | 2;
            }

            // 5 is added for the flags and the length encoding
            int requiredSize = 5;

            requiredSize += nameLength;
            // 4 is added for a possible filter value
            requiredSize += 4;
            // 4 is added for a possible id value
            requiredSize += 4;
            if (requiredSize <= 127 && actual_dt == 128)
                _current_iterator.saveLengthU15rb(_writer, false);
            else if (shouldUseLarge(actual_dt))
                _current_iterator.saveLengthU15rb(_writer, true);
            else if (requiredSize > 127)
                _current_iterator.saveLengthU15rb(_writer, true);
            else
                _current_iterator.saveLengthU15rb(_writer, false);

            int rflags = attribInfoFlags;
            // For generic messages a service name removes bit 1 so no id is written, and bit 64
            // forces bit 1 and an id; bit 64 itself stays in the written flags here.
            if (_sourceOMMMsg.getMsgType() == OMMMsg.MsgType.GENERIC) {
                if (RwfUtil.isFlagSet(rflags, 1)) {
                    _bServiceInfoAvailable = true;
                    if (_serviceName != null) {
                        rflags = rflags ^ 1;
                        _bServiceInfoAvailable = false;
                    }
                }
                if (RwfUtil.isFlagSet(rflags, 64)) {
                    rflags = rflags | 1;
                    _bServiceInfoAvailable = true;
                }
                _writer.writeUShort15rb((short) rflags);
                if (_bServiceInfoAvailable) {
                    _serviceIdPosition = _writer.position();
                    _writer.writeUShort16ob(serviceId);
                    _serviceId = serviceId;
                }
            } else {
                // For other messages bit 64 is turned into bit 1 and removed, so flags 64 are
                // written as 1 followed by the two-byte service id.
                if (RwfUtil.isFlagSet(attribInfoFlags, 1)) {
                    rflags = rflags | 1;
                    _bServiceInfoAvailable = true;
                }
                // a service id and a service name both map to the same service id flag
                if (RwfUtil.isFlagSet(attribInfoFlags, 64)) {
                    rflags = (rflags | 1) ^ 0x40;
                    _bServiceInfoAvailable = true;
                }
                _writer.writeUShort15rb((short) rflags);
                _aiFlags = attribInfoFlags;
                if (_bServiceInfoAvailable) {
                    // A service bit with neither a name nor a nonzero id throws, and a name
                    // without any service bit throws as well.
                    if (serviceName == null && serviceId == 0) {
                        throw new OMMException(OMMKeys.MISSING_SERVICE_NAME.format());
                    }
                    _serviceIdPosition = _writer.position();
                    _writer.writeUShort16ob(serviceId);
                    _serviceName = serviceName;
                    _serviceId = serviceId;
                    _bServiceInfoAvailable = true;
                } else if (serviceName != null) {
                    throw new OMMException(OMMKeys.SERVICE_NAME_SET_ERROR.format());
                }

            }

            // Each optional value needs its flag: name needs 2, name type needs 4, filter needs 8
            // and id needs 16. A nonzero value without its flag throws rather than being dropped.
            if (RwfUtil.isFlagSet(attribInfoFlags, 2)) {
                if (_attribInfoItemName == null) {
                    throw new OMMException(OMMKeys.MISSING_NAME.format());
                }

                // The name length is a single byte, so the name must be short enough to fit it.
                _writer.writeByte(_attribInfoItemName.length());
                _writer.writeBytes(_attribInfoItemName);

                if (RwfUtil.isFlagSet(attribInfoFlags, 4)) {
                    _writer.writeByte(nameType);
                } else if (nameType != 0) {
                    throw new OMMException(OMMKeys.ENCODER_EXCEPTION_WITH_INPUT.format("nameType", nameType));
                }
            } else if ((_attribInfoItemName != null)) {
                throw new OMMException(OMMKeys.ENCODER_EXCEPTION_WITH_INPUT.format("name", _attribInfoItemName));
            }

            if (RwfUtil.isFlagSet(attribInfoFlags, 8)) {
                _writer.writeUInt(filter);
            }
            else if (filter != 0) {
                throw new OMMException(OMMKeys.ENCODER_EXCEPTION_WITH_INPUT.format("filter", filter));
            }

            if (RwfUtil.isFlagSet(attribInfoFlags, 16)) {
                _writer.writeInt(id);
            }
            else if (id != 0) {
                throw new OMMException(OMMKeys.ENCODER_EXCEPTION_WITH_INPUT.format("id", id));
            }

            // Flag 32 writes the attrib container format and pushes an iterator and state, so the
            // next encode call fills the attrib; without it the attrib info iterator is popped
            // now, which writes its length.
            if (RwfUtil.isFlagSet(attribInfoFlags, 32)) {
                _writer.writeUByte(
                        RwfUtil.dataTypeToDataFormat(actual_dt));
                pushIter(actual_dt);
                _current_iterator.saveLengthU15rb(_writer, shouldUseLarge(actual_dt));
                _current_iterator.pushState(actual_dt);
            }
            else {
                popIter();
            }
        }
        else if (actual_dt >= 130) {
            _attribDataType = actual_dt;
            _writer.writeUByte(
                    RwfUtil.dataTypeToDataFormat(actual_dt));
            pushIter(actual_dt);
            _current_iterator.saveLengthU15rb(_writer, shouldUseLarge(actual_dt));
            _current_iterator.pushState(actual_dt);
        }
    }

    @Override
    public void encodeDataDefsInit() {
        checkState(OMMTypes.DATA_DEFS);
        _current_iterator.popState();

        // Definitions registered through this encode replace any previous set, so lists encoded
        // later look up only these.
        if (_dataDefs == null) {
            _dataDefs = new RwfDataDefs();
        } else {
            _dataDefs.clear((RwfPool) _pool);
        }

        short type = _current_iterator._entryDataType;
        pushIter(OMMTypes.DATA_DEFS);
        _current_iterator.saveLengthU15rb(_writer, (_size != 0));
        _writer.writeByte(0); // flags
        _current_iterator.saveCountU8(_writer);
        _current_iterator
                .pushState(dataDefState(type));

    }

    @Override
    public void encodeDataDefsComplete() {
        checkSpecificState(OMMTypes.ELEMENT_LIST_DEF, OMMTypes.FIELD_LIST_DEF);
        _current_iterator.writeCount(_writer);
        popIter();
        advance();
    }

    @Override
    public void encodeSummaryDataInit() {
        checkSpecificState(OMMTypes.SUMMARY_DATA);
        short dataType = _current_iterator._entryDataType;
        _current_iterator.popState();
        pushIter(OMMTypes.SUMMARY_DATA);
        _current_iterator.saveLengthU15rb(_writer, shouldUseLarge(dataType));
        _current_iterator.pushState(dataType);
    }

    /**
     * Runs after each header part of a container. If the total count hint is next it is written at
     * once; if the entry state is next, the 16-bit entry count placeholder is saved. For a map,
     * type 137 maps to entry state 262.
     */
    private void advance() {
        if (_current_iterator.state() == OMMTypes.TOTAL_COUNT_HINT) {
            _writer.writeUInt30rb(_current_iterator._totalCountHint);
            _current_iterator.popState();
        }

        int type = entryType(_current_iterator._iterType);
        if (type != -1
                && _current_iterator.state() == type) {
            _current_iterator.saveCountU16(_writer);
        }
    }

    /**
     * Writes a 32-bit int in one of three ways: by the def type inside defined data (1 is
     * length-specified; 64, 66 and 68 are fixed at 1, 2 and 4 bytes), by item width inside an
     * array, or length-specified for a plain entry.
     */
    @Override
    public void encodeInt32(int value) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 1);
            switch (_current_iterator.getDefType()) {
                case 1: {
                    _writer.writeInt32ls(value, true);
                    break;
                }
                case 64: {
                    _writer.writeByte(value);
                    break;
                }
                case 66: {
                    _writer.writeShort(value);
                    break;
                }
                case 68: {
                    _writer.writeInt(value);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkDataState((short) 1);
            switch (_current_iterator._arrayItemLength) {
                case 0: {
                    // A variable-width array item drops the length placeholder that
                    // encodeArrayEntryInit reserved, and the length-specified form is written in
                    // its place.
                    _current_iterator.rewindLength(_writer);
                    _writer.writeInt32ls(value, true);
                    break;
                }
                case 1: {
                    _writer.writeByte(value);
                    break;
                }
                case 2: {
                    _writer.writeShort(value);
                    break;
                }
                case 4: {
                    _writer.writeInt(value);
                    break;
                }
                default:
                    throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                            OMMTypes.toString((short) 1),
                            _current_iterator._arrayItemLength));
            }
        } else {
            checkDataState((short) 1);
            _writer.writeInt32ls(value, false);
        }

        // Pops the state or moves to the next defined slot, which may close the entry and
        // back-patch its length.
        completeDataType();
    }

    @Override
    public void encodeUInt32(long value) {
        // Accepts 0 through 4294967295 only, so a negative long or one past 32 bits throws before
        // anything is written.
        if (value > 4294967295L || value < 0L) {
            throw new OMMException(OMMKeys.OUT_OF_RANGE_UINT32.format(value));
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 2);
            switch (_current_iterator.getDefType()) {
                case 2: {
                    _writer.writeUInt32ls(value, true);
                    break;
                }
                case 65: {
                    _writer.writeUByte((short) value);
                    break;
                }
                case 67: {
                    _writer.writeUShort((int) value);
                    break;
                }
                case 69: {
                    _writer.writeUInt(value);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkDataState((short) 2);
            switch (_current_iterator._arrayItemLength) {
                case 0: {
                    _current_iterator.rewindLength(_writer);
                    _writer.writeUInt32ls(value, true);
                    break;
                }
                case 1: {
                    _writer.writeUByte((short) value);
                    break;
                }
                case 2: {
                    _writer.writeUShort((int) value);
                    break;
                }
                case 4: {
                    _writer.writeUInt(value);
                    break;
                }
                default:
                    throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                            OMMTypes.toString((short) 2),
                            _current_iterator._arrayItemLength));
            }
        } else {
            checkDataState((short) 2);
            _writer.writeUInt32ls(value, false);
        }

        completeDataType();
    }

    /**
     * Specific def types are mapped to their general type first, so a fixed-width slot accepts the
     * matching general encode call; a mismatch throws before any bytes are written.
     */
    private void checkCompatibileDefinedState(short type) {
        short actualType = RwfUtil.specificDataTypeToDataType(_current_iterator
                .getDefType());
        if (actualType != type) {
            throw new OMMException(actualType, type);
        }
    }

    private void checkCompatibileDefinedState64(short type) {
        short actualType = RwfUtil
                .specificDataTypeToDataType64(_current_iterator.getDefType());
        if (actualType != type) {
            throw new OMMException(actualType, type);
        }
    }

    @Override
    public void encodeInt64(long value) {
        encodeInt(value);
    }

    /**
     * The 64-bit writer also accepts 32-bit and fixed-width slots; the (int) and (short) casts
     * keep only the low bits of larger values.
     */
    @Override
    public void encodeInt(long value) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState64((short) 3);
            switch (_current_iterator.getDefType()) {
                case 1: {
                    _writer.writeInt32ls((int) value, true);
                    break;
                }
                case 3: {
                    _writer.writeLong64ls(value, true);
                    break;
                }
                case 64: {
                    _writer.writeByte((int) value);
                    break;
                }
                case 66: {
                    _writer.writeShort((short) value);
                    break;
                }
                case 68: {
                    _writer.writeInt((int) value);
                    break;
                }
                case 70: {
                    _writer.writeLong(value);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            // Plain entries and arrays accept either state 3 or state 1 here, so a 32-bit int slot
            // can take a long.
            checkDataState64((short) 3, (short) 1);
            switch (_current_iterator._arrayItemLength) {
                case 0: {
                    _current_iterator.rewindLength(_writer);
                    _writer.writeLong64ls(value, true);
                    break;
                }
                case 1: {
                    _writer.writeByte((int) value);
                    break;
                }
                case 2: {
                    _writer.writeShort((int) value);
                    break;
                }
                case 4: {
                    _writer.writeInt((int) value);
                    break;
                }
                case 8: {
                    _writer.writeLong(value);
                    break;
                }
                default:
                    throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                            OMMTypes.toString((short) 1),
                            _current_iterator._arrayItemLength));
            }
        } else {
            checkDataState64((short) 3, (short) 1);
            _writer.writeLong64ls(value, false);
        }

        completeDataType();
    }

    @Override
    public void encodeUInt64(long value) {
        encodeUInt(value);
    }

    @Override
    public void encodeUInt(long value) {
        // Negative values are refused; values above Long.MAX_VALUE need the BigInteger overload.
        if (value < 0) {
            throw new OMMException(OMMKeys.OUT_OF_RANGE_LESS_THAN_ZERO.format());
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState64((short) 4);
            switch (_current_iterator.getDefType()) {
                case 2: {
                    _writer.writeUInt32ls(value, true);
                    break;
                }
                case 4: {
                    _writer.writeULong64ls(value, true);
                    break;
                }
                case 65: {
                    _writer.writeUByte((short) value);
                    break;
                }
                case 67: {
                    _writer.writeUShort((int) value);
                    break;
                }
                case 69: {
                    _writer.writeUInt(value);
                    break;
                }

                case 71: {
                    _writer.writeULong(value);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkDataState64((short) 4, (short) 2);
            switch (_current_iterator._arrayItemLength) {
                case 0: {
                    _current_iterator.rewindLength(_writer);
                    _writer.writeULong64ls(value, true);
                    break;
                }
                case 1: {
                    _writer.writeUByte((short) value);
                    break;
                }
                case 2: {
                    _writer.writeUShort((int) value);
                    break;
                }
                case 4: {
                    _writer.writeUInt(value);
                    break;
                }
                case 8: {
                    _writer.writeULong(value);
                    break;
                }
                default:
                    throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                            OMMTypes.toString((short) 2),
                            _current_iterator._arrayItemLength));
            }
        } else {
            checkDataState64((short) 4, (short) 2);
            _writer.writeULong64ls(value, false);
        }

        completeDataType();
    }

    @Override
    public void encodeUInt64(java.math.BigInteger value) {
        encodeUInt(value);
    }

    @Override
    public void encodeUInt(java.math.BigInteger value) {
        // Values up to Long.MAX_VALUE take the long path and values above the unsigned 64-bit
        // maximum throw, so only 2^63 through 2^64-1 reach the BigInteger writers below.
        if ((value).compareTo(RwfUtil.LONG_MAX_VALUE_AS_BIG_INTEGER) <= 0) {
            encodeUInt64((value).longValue());
            return;
        } else if ((value)
                .compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER) > 0) {
            throw new OMMException(
                    OMMKeys.INVALID_INPUT_GREATER_THAN_EXPECTED
                            .format(new Object[] {
                                value,
                    OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER }));
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState64((short) 4);
            if (_current_iterator.getDefType() == 4) {
                _writer.writeBigIntegerls(value, true);
            } else {
                _writer.writeBigInteger(value);
            }
        } else if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkDataState64((short) 4, (short) 2);
            if (_current_iterator._arrayItemLength == 0) {
                _current_iterator.rewindLength(_writer);
                _writer.writeBigIntegerls(value, true);
            } else {
                _writer.writeBigInteger(value);
            }
        } else {
            checkDataState64((short) 4, (short) 2);
            _writer.writeBigIntegerls(value, false);
        }
        completeDataType();
    }

    @Override
    public void encodeFloat(float value) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 5);
            // A general float slot in defined data gets a length byte of 4 before the value;
            // fixed-width slots get only the value.
            if (_current_iterator.getDefType() == 5) {
                _writer.writeByte(4);
            }
        } else {
            checkDataState((short) 5);
        }
        _writer.writeFloat(value);
        completeDataType();
    }

    @Override
    public void encodeDouble(double value) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 6);
            // A general double slot in defined data gets a length byte of 8 before the value.
            if (_current_iterator.getDefType() == 6) {
                _writer.writeByte(8);
            }
        } else {
            checkDataState((short) 6);
        }
        _writer.writeDouble(value);
        completeDataType();
    }

    @Override
    public void encodeReal32(int value, byte hint) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 7);
            // A real slot in defined data consumes its def and pushes a 16-bit length-prefixed
            // iterator with an estimate of 5 bytes.
            if (_current_iterator.getDefType() == 7) {
                _current_iterator.advanceDef();
                pushIter((short) 7);
                _current_iterator.saveLengthU16ob(_writer, 5);
            }
        } else {
            checkDataState((short) 7);
        }

        // In states 74 and 75, or when the hint is outside 33..35, the value is written and its
        // first byte is then overwritten with (bytes written - 2) << 6 | hint. Otherwise only the
        // hint byte is written and the value is ignored.
        if (_current_iterator.state() == 74
                || _current_iterator.state() == 75
                || !(hint >= 33 && hint <= 35)) {
            // length prefix, hint, int value
            int savePosition = _writer.position();
            _writer.writeInt32ls(value, true);

            // Completion runs before the patch so any enclosing length is computed over the full
            // value; the patch changes one byte in place and leaves every length unchanged.
            completeDataType();
            // go back and write the prefix and hint
            int currentPosition = _writer.position();
            _writer.position(savePosition);
            // If the writer emitted 3 bytes, the patched byte is (3 - 2) << 6 | hint, that is 0x40
            // | hint.
            _writer
                    .writeUByte(((((currentPosition - savePosition) - 1) - 1) << 6)
                            | hint);
            _writer.position(currentPosition);
        } else {
            _writer.writeUByte(hint);
            completeDataType();
        }
    }

    @Override
    public void encodeReal32(float value, byte hint) {
        // The float is converted to mantissa and hint by a pooled RwfReal64, and the long mantissa
        // is cast to int for the 32-bit path.
        RwfReal64 prim = (RwfReal64) _pool.acquire((short) 7);
        prim.setFloat(value, hint);
        encodeReal32((int) prim.getLongValue(), prim.getHint());
        _pool.release(prim);
    }

    @Override
    public void encodeReal(long value, byte hint) {
        encodeReal64(value, hint);
    }

    @Override
    public void encodeReal64(long value, byte hint) {
        // The def type is kept because the prefix formula below differs when it was 74.
        short oldDefState = 0;
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState64((short) 8);
            oldDefState = _current_iterator.getDefType();
            if (oldDefState == 8
                    || oldDefState == 7) {
                _current_iterator.advanceDef();
                pushIter((short) 8);
                _current_iterator.saveLengthU16ob(_writer, 5);
            }

        } else {
            checkDataState64((short) 8, (short) 7);
        }

        if (_current_iterator.state() == 74
                || _current_iterator.state() == 75
                || !(hint >= 33 && hint <= 35)) {
            // length prefix, hint, int value or long value
            int savePosition = _writer.position();
            // States 8 and 7 use writeLong64ls and any other state uses writeLong64lsBy2, so the
            // bytes-written count feeding the prefix depends on the state.
            if (_current_iterator.state() == 8
                    || _current_iterator.state() == 7) {
                _writer.writeLong64ls(value, true);
            } else
                _writer.writeLong64lsBy2(value, true);

            completeDataType();
            // go back and write the prefix and hint
            int currentPosition = _writer.position();
            _writer.position(savePosition);
            int realValueLength = currentPosition - savePosition;
            int bytes_to_write;
            // For def type 74 the code is n - 2; otherwise it is ((n - 1) >> 1) - 1. With n = 5
            // the second gives 1, so the byte is 0x40 | hint.
            if (oldDefState == 74) {
                bytes_to_write = ((realValueLength - 1 - 1) << 6) | hint;
            } else
                bytes_to_write = ((((realValueLength - 1) >> 1) - 1) << 6) | hint;

            _writer.writeUByte(bytes_to_write);
            _writer.position(currentPosition);
        } else {
            _writer.writeUByte(hint);
            completeDataType();
        }
    }

    @Override
    public void encodeReal64(double value, byte hint) {
        RwfReal64 prim = (RwfReal64) _pool.acquire((short) 8);
        prim.setDouble(value, hint);
        encodeReal64(prim.getLongValue(), prim.getHint());
        _pool.release(prim);
    }

    private void encodeDate(RwfDate date) {
        encodeDate(date.getYear(), date.getMonth(), date.getDate());
    }

    @Override
    public void encodeDate(int year, int month, int day) {
        // An all-zero date is encoded as blank rather than validated; an all-0xff date skips
        // validation and is written as given.
        if (year == 0 && month == 0 && day == 0) {
            encodeBlank();
            return;
        }
        if (year != 0xff || month != 0xff || day != 0xff) {
            RwfDate.checkDate(year, month, day);
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 9);
            if (_current_iterator.getDefType() == 9) {
                _writer.writeByte(4);
            }
        } else {
            checkDataState((short) 9);
        }

        // The layout is day, month, then a two-byte year, for 4 bytes in all, which is the length
        // byte written for the general date slot.
        _writer.writeByte(day);
        _writer.writeByte(month);
        _writer.writeShort(year);

        completeDataType();
    }

    private void encodeTime(RwfTime t) {
        encodeTime(t.getHour(), t.getMinute(), t.getSecond(), t
                .getMillisecond(), t.getMicrosecond(), t.getNanosecond());
    }

    @Override
    public void encodeTime(int hour, int minute, int second, int milli) {
        // Hour, minute and second of 0xff with milli 0xffff are treated as blank.
        if (milli == 0xffff && second == 0xff && minute == 0xff && hour == 0xff) {
            encodeBlank();
            return;
        }

        RwfTime.checkTime(hour, minute, second, milli, 0, 0);

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 10);
            switch (_current_iterator.getDefType()) {
                case 10: {
                    _current_iterator.advanceDef();
                    pushIter((short) 10);
                    // The general time slot reserves a length for up to 5 bytes and omits trailing
                    // zero parts: 10:30:00.000 takes 2 bytes, 10:30:05.000 takes 3, and
                    // 10:30:05.250 takes 5.
                    _current_iterator.saveLengthU16ob(_writer, 5);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    if (second != 0 || milli != 0)
                        _writer.writeByte(second);
                    if (milli != 0)
                        _writer.writeUShort(milli);
                    break;
                }
                // Fixed slots 77 and 78 always write 3 and 5 bytes, whatever the values.
                case 77: {
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    break;
                }
                case 78: {
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else {
            checkDataState((short) 10);

            // a fixed width array item too short for the given values is rejected
            if ((_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0)
                    && ((_current_iterator._arrayItemLength == 2)
                            && (second != 0 || milli != 0)
                            || (_current_iterator._arrayItemLength == 3)
                            && (milli != 0))) {
                throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                        OMMTypes.toString((short) 10),
                        _current_iterator._arrayItemLength));
            }

            _writer.writeByte(hour);
            _writer.writeByte(minute);

            // A fixed-width array item writes exactly its width: 2 gives hour and minute, 3 adds
            // second, and more adds milli; the check above has already rejected nonzero parts that
            // would not fit.
            if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0) {
                if (_current_iterator._arrayItemLength > 2) {
                    _writer.writeByte(second);
                    if (_current_iterator._arrayItemLength > 3)
                        _writer.writeUShort(milli);
                }
            } else {
                // the optional second and millisecond are omitted when 0
                if (second != 0 || milli != 0)
                    _writer.writeByte(second);
                if (milli != 0)
                    _writer.writeUShort(milli);
            }
        }
        completeDataType();
    }

    @Override
    public void encodeTime(int hour, int minute, int second, int milli,
            int micro, int nano) {
        // The six-part blank also needs micro and nano equal to 2047, the value encodeBlank writes
        // for them.
        if (milli == 0xffff && second == 0xff && minute == 0xff && hour == 0xff
                && micro == 2047 && nano == 2047) {
            encodeBlank();
            return;
        }

        RwfTime.checkTime(hour, minute, second, milli, micro, nano);

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 10);
            switch (_current_iterator.getDefType()) {
                case 10: {
                    _current_iterator.advanceDef();
                    pushIter((short) 10);
                    _current_iterator.saveLengthU16ob(_writer, 8);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    if (second != 0 || milli != 0)
                        _writer.writeByte(second);
                    // Milli is written whenever any finer part is nonzero, so micro and nano are
                    // never written without it; nano needs the 3-byte micro-nano form, while micro
                    // alone takes 2 bytes.
                    if (milli != 0 || micro != 0 || nano != 0)
                        _writer.writeUShort(milli);

                    if (nano != 0)
                        encodeMicroNanoseconds(micro, nano);
                    else if (micro != 0)
                        _writer.writeUShort(micro);

                    break;
                }
                case 77: {
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    break;
                }
                case 78: {
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    break;
                }
                // Fixed slots 83 and 84 add micro as 2 bytes, or micro and nano as 3 bytes, after
                // the 5-byte time.
                case 83: {
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    _writer.writeUShort(micro);
                    break;
                }
                case 84: {
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    encodeMicroNanoseconds(micro, nano);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else {
            checkDataState((short) 10);
            // a fixed width array item too short for the given values is rejected
            if ((_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0)
                    && ((_current_iterator._arrayItemLength == 2)
                            && (second != 0 || milli != 0)
                            || (_current_iterator._arrayItemLength == 3)
                            && (milli != 0) || (_current_iterator._arrayItemLength == 5)
                            && (micro != 0 || nano != 0) || (_current_iterator._arrayItemLength == 7)
                            && (nano != 0))) {
                throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                        OMMTypes.toString((short) 10),
                        _current_iterator._arrayItemLength));
            }

            _writer.writeByte(hour);
            _writer.writeByte(minute);

            if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0) {
                if (_current_iterator._arrayItemLength > 2) {
                    _writer.writeByte(second);
                    if (_current_iterator._arrayItemLength > 3) {
                        _writer.writeUShort(milli);
                        // Widths 6 and 7 add micro as 2 bytes; 8 or more add the 3-byte micro-nano
                        // form.
                        if ((_current_iterator._arrayItemLength > 5)
                                && _current_iterator._arrayItemLength < 8)
                            _writer.writeUShort(micro);
                        else if (_current_iterator._arrayItemLength > 7)
                            encodeMicroNanoseconds(micro, nano);
                    }
                }
            } else {
                if (second != 0 || milli != 0)
                    _writer.writeByte(second);
                if (milli != 0 || micro != 0 || nano != 0)
                    _writer.writeUShort(milli);

                if (nano != 0)
                    encodeMicroNanoseconds(micro, nano);
                else if (micro != 0)
                    _writer.writeUShort(micro);
            }
        }
        completeDataType();
    }

    private void encodeDateTime(RwfDateTime datetime) {
        encodeDateTime(datetime.getYear(), datetime.getMonth(), datetime.getDate(),
                datetime.getHour(), datetime.getMinute(), datetime.getSecond(),
                datetime.getMillisecond(), datetime.getMicrosecond(),
                datetime.getNanosecond());
    }

    /**
     * Seven-part date-time; zero date fields with 0xff time fields encode as blank.
     */
    @Override
    public void encodeDateTime(int year, int month, int day,
            int hour, int minute, int second, int milli) {
        if (milli == 0xffff && second == 0xff && minute == 0xff && hour == 0xff
                && year == 0 && month == 0 && day == 0) {
            encodeBlank();
            return;
        }

        // Validation is skipped only when every date and time field is 0xff and milli is 10000.
        if (year != 0xff || month != 0xff || day != 0xff || hour != 0xff
                || minute != 0xff || second != 0xff || milli != 10000) {
            RwfDate.checkDate(year, month, day);
            RwfTime.checkTime(hour, minute, second, milli, 0, 0);
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 11);
            switch (_current_iterator.getDefType()) {
                case 11: {
                    _current_iterator.advanceDef();
                    pushIter((short) 11);
                    // The general date-time slot reserves a length for up to 9 bytes: a 4-byte
                    // date, then 2 to 5 time bytes with trailing zeros omitted.
                    _current_iterator.saveLengthU16ob(_writer, 9);
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    if (second != 0 || milli != 0)
                        _writer.writeByte(second);
                    if (milli != 0)
                        _writer.writeUShort(milli);
                    break;
                }
                // Fixed slots 79 and 80 always write 7 and 9 bytes.
                case 79: {
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    break;
                }
                case 80: {
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else {
            checkDataState((short) 11);

            // a fixed width array item too short for the given values is rejected
            if ((_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0)
                    && ((_current_iterator._arrayItemLength == 6)
                            && (second != 0 || milli != 0) || (_current_iterator._arrayItemLength == 7)
                            && (milli != 0))) {
                throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                        OMMTypes.toString((short) 11),
                        _current_iterator._arrayItemLength));
            }

            _writer.writeByte(day);
            _writer.writeByte(month);
            _writer.writeShort(year);
            _writer.writeByte(hour);
            _writer.writeByte(minute);
            if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0) {
                if (_current_iterator._arrayItemLength > 6) {
                    _writer.writeByte(second);
                    if (_current_iterator._arrayItemLength > 7)
                        _writer.writeUShort(milli);
                }
            } else {
                // the optional second and millisecond are omitted when 0
                if (second != 0 || milli != 0)
                    _writer.writeByte(second);
                if (milli != 0)
                    _writer.writeUShort(milli);
            }

        }
        completeDataType();
    }

    /**
     * Nine-part date-time; the blank form also needs micro and nano of 2047.
     */
    @Override
    public void encodeDateTime(int year, int month, int day,
            int hour, int minute, int second, int milli, int micro, int nano) {
        if (milli == 0xffff && second == 0xff && minute == 0xff && hour == 0xff
                && micro == 2047 && nano == 2047
                && year == 0 && month == 0 && day == 0) {
            encodeBlank();
            return;
        }

        if (year != 0xff || month != 0xff || day != 0xff || hour != 0xff
                || minute != 0xff || second != 0xff || milli != 10000 || micro != 0
                || nano != 0) {
            RwfDate.checkDate(year, month, day);
            RwfTime.checkTime(hour, minute, second, milli, micro, nano);
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 11);
            switch (_current_iterator.getDefType()) {
                case 11: {
                    _current_iterator.advanceDef();
                    pushIter((short) 11);
                    _current_iterator.saveLengthU16ob(_writer, 9);
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    if (second != 0 || milli != 0)
                        _writer.writeByte(second);
                    if (milli != 0 || micro != 0 || nano != 0)
                        _writer.writeUShort(milli);
                    if (nano != 0)
                        encodeMicroNanoseconds(micro, nano);
                    else if (micro != 0)
                        _writer.writeUShort(micro);

                    break;
                }
                case 79: {
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    break;
                }
                case 80: {
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    break;
                }
                // Fixed slots 81 and 82 extend the 9-byte form with 2 bytes of micro, or 3 bytes
                // of micro and nano.
                case 81: {
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    _writer.writeUShort(micro);
                    break;
                }
                case 82: {
                    _writer.writeByte(day);
                    _writer.writeByte(month);
                    _writer.writeShort(year);
                    _writer.writeByte(hour);
                    _writer.writeByte(minute);
                    _writer.writeByte(second);
                    _writer.writeUShort(milli);
                    encodeMicroNanoseconds(micro, nano);
                    break;
                }
                default:
                    throw new OMMException(
                            OMMKeys.ENCODER_EXCEPTION_WITH_DEFINED_DATA
                                    .format());
            }
        } else {
            checkDataState((short) 11);

            // a fixed width array item too short for the given values is rejected
            if ((_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0)
                    && ((_current_iterator._arrayItemLength == 6)
                            && (second != 0 || milli != 0) || (_current_iterator._arrayItemLength == 7)
                            && (milli != 0) || (_current_iterator._arrayItemLength == 9)
                            && (micro != 0 || nano != 0) || (_current_iterator._arrayItemLength == 11)
                            && (nano != 0))) {
                throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                        OMMTypes.toString((short) 11),
                        _current_iterator._arrayItemLength));
            }
            _writer.writeByte(day);
            _writer.writeByte(month);
            _writer.writeShort(year);
            _writer.writeByte(hour);
            _writer.writeByte(minute);
            if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0) {
                if (_current_iterator._arrayItemLength > 6) {
                    _writer.writeByte(second);
                    if (_current_iterator._arrayItemLength > 7) {
                        _writer.writeUShort(milli);
                        if (_current_iterator._arrayItemLength > 9 && _current_iterator._arrayItemLength < 12)
                            _writer.writeUShort(micro);
                        else if (_current_iterator._arrayItemLength > 11)
                            encodeMicroNanoseconds(micro, nano);

                    }
                }
            } else {
                if (second != 0 || milli != 0)
                    _writer.writeByte(second);
                if (milli != 0 || micro != 0 || nano != 0)
                    _writer.writeUShort(milli);

                if (nano != 0)
                    encodeMicroNanoseconds(micro, nano);
                else if (micro != 0)
                    _writer.writeUShort(micro);

            }
        }
        completeDataType();
    }

    @Override
    public void encodeEnum(int value) {
        // Enums must fit 16 bits, 0 through 65535, before any state is checked.
        if (value > 65535L || value < 0) {
            throw new OMMException(OMMKeys.INVALID_ENUM.format(value));
        }

        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkCompatibileDefinedState((short) 14);
            _writer.writeUInt16ls(value, true);
        } else if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkDataState((short) 14);
            switch (_current_iterator._arrayItemLength) {
                case 0: {
                    _current_iterator.rewindLength(_writer);
                    _writer.writeUInt16ls(value, true);
                    break;
                }
                case 1: {
                    _writer.writeUByte(value);
                    break;
                }
                case 2: {
                    _writer.writeUShort(value);
                    break;
                }
                default:
                    throw new OMMException(OMMKeys.INVALID_ARRAY_DATA.format(
                            OMMTypes.toString((short) 14),
                            _current_iterator._arrayItemLength));
            }
        } else {
            checkDataState((short) 14);
            _writer.writeUInt16ls(value, false);
        }

        completeDataType();
    }

    /**
     * Outside defined data this pops one state, which can cascade into closing iterators. Inside,
     * it moves to the next def; once the last def is used, either the whole list is completed or
     * only the separate DEFINED_DATA iterator is popped.
     */
    private void completeDataType() {
        if (_current_iterator.state() != OMMTypes.DEFINED_DATA) {
            popIter();
        } else {
            _current_iterator.advanceDef();
            if (!_current_iterator.hasNextDef()) {
                // A list holding only defined data keeps its defs on the list iterator itself, so
                // finishing them finishes the list.
                if (_current_iterator._iterType != OMMTypes.DEFINED_DATA) {
                    completeDataFormat();
                } else {
                    // the defined data is complete but the enclosing
                    // aggregate must stay on the stack
                    popIter();
                }
            }
        }
    }

    @Override
    public void encodeQos(long timeliness, long rate) {
        // Converts the RFA timeliness and rate into the packed internal form and then writes its
        // four parts.
        long qos = RwfQos.convertRfaValuesToLongValue(timeliness, rate, false);
        encodeQos(RwfQos.timeliness(qos), RwfQos.rate(qos), RwfQos
                .timeInfo(qos), RwfQos.rateInfo(qos));
    }

    @Override
    public void encodeQos(OMMQos qos) {
        RwfQos internalQos = (RwfQos) qos;
        encodeQos(internalQos.timeliness(), internalQos.rate(), internalQos
                .timeInfo(), internalQos.rateInfo());
    }

    /**
     * Writes the best QoS, and for a range the worst QoS too: one byte of timeliness << 5 | rate
     * << 1 | dynamic, followed by 2-byte info values for timeliness or rate above 2. Timeliness 1
     * and rate 1 give 0x22, or 0x23 when dynamic.
     */
    private void encodeQosRequest(OMMQosReq qosReq) {
        RwfQosReq req = (RwfQosReq) qosReq;
        checkSpecificState(OMMTypes.QOS_REQ, (short) 296);
        byte rate = RwfQos.rate(req._bestQosValue);
        byte timeliness = RwfQos.timeliness(req._bestQosValue);
        String message = null;

        // Unspecified timeliness or rate, that is 0, is refused, and both problems are reported in
        // one message.
        if (timeliness == 0) {
            message = String
                    .format("QosRequest Timeliness");
        }

        if (rate == 0) {
            if (message == null)
                message = "QosRequest Rate";
            else
                message += "; QosRequest Rate";
        }

        if (message != null) {
            throw new OMMException(OMMKeys.ENCODER_EXCEPTION_INVALID_INPUT.format(message));
        }

        byte qos = (byte) ((byte) (timeliness << 5) | (byte) (rate << 1));

        if (req._dynamic)
            qos = (byte) (qos | 1);

        _writer.write(qos);
        if (timeliness > 2) {
            _writer.writeUShort(RwfQos.timeInfo(req._bestQosValue));
        }
        if (rate > 2) {
            _writer.writeUShort(RwfQos.rateInfo(req._bestQosValue));
        }
        if (req.isRange()) {
            rate = RwfQos.rate(req._worstQosValue);
            timeliness = RwfQos.timeliness(req._worstQosValue);

            // A range must have been announced with state 296 by encMsgInitReq; a non-range
            // request must still be in QOS_REQ.
            checkSpecificState((short) 296);
            _writer.write((byte) ((byte) (timeliness << 5) | (byte) (rate << 1)));
            if (timeliness > 2) {
                _writer.writeUShort(RwfQos.timeInfo(req._worstQosValue));
            }
            if (rate > 2) {
                _writer.writeUShort(RwfQos.rateInfo(req._worstQosValue));
            }
        } else {
            checkSpecificState(OMMTypes.QOS_REQ);
        }

        _current_iterator.popState();
    }

    private void encodeQos(byte timeliness, byte rate, int timeInfo,
            int rateInfo) {
        // Inside defined data a QoS slot consumes its def and gets its own 16-bit length-prefixed
        // iterator.
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkDefinedDataState((short) 12);
            _current_iterator.advanceDef();
            pushIter((short) 12);
            _current_iterator.saveLengthU16ob(_writer, false);
        } else {
            checkDataState((short) 12);
        }

        String message = null;

        if (timeliness == 0) {
            message = String
                    .format("Qos Timeliness-RwfQos.UNSPECIFIED_DELAY");
        }

        if (rate == 0) {
            if (message == null)
                message = "Qos Rate - RwfQos.UNSPECIFIED_RATE";
            else
                message += "; Qos Rate-RwfQos.UNSPECIFIED_RATE";
        }

        if (message != null) {
            throw new OMMException(OMMKeys.ENCODER_EXCEPTION_INVALID_INPUT.format(message));
        }
        // Same packing as the request byte but with no dynamic bit; the info values follow only
        // for timeliness or rate above 2.
        _writer.write((byte) ((byte) (timeliness << 5) | (byte) (rate << 1)));
        if (timeliness > 2) {
            _writer.writeUShort(timeInfo);
        }
        if (rate > 2) {
            _writer.writeUShort(rateInfo);
        }

        completeDataType();
    }

    @Override
    public void encodeState(byte streamState, byte dataState, short code,
            String text) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkDefinedDataState((short) 13);
            _current_iterator.advanceDef();
            pushIter((short) 13);

            // A defined-data state slot reserves a length from its known size: 4 plus the text
            // length, or 3 when there is no text.
            if (text != null)
                _current_iterator.saveLengthU16ob(_writer, 4 + text.length());
            else
                _current_iterator.saveLengthU16ob(_writer, 3);
        } else {
            checkDataState((short) 13);
            // Text longer than 248 characters in a variable-width array item replaces the narrow
            // length placeholder with the wide form.
            if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength == 0
                    && text != null
                    && text.length() > 248) {
                _current_iterator.rewindLength(_writer);
                _current_iterator.saveLengthU16ob(_writer, true);
            }
        }

        String message = null;

        // A stream state of 0 is refused; the data state is not checked.
        if (streamState == 0)
            message = String.format("StreamState-OMMState.Stream.UNSPECIFIED");

        if (message != null) {
            throw new OMMException(OMMKeys.ENCODER_EXCEPTION_INVALID_INPUT.format(message));
        }

        // Stream state fills the upper bits and data state the lower 3, so stream 1 with data 1
        // gives 9; then come the code byte and the 15rb text length with the text.
        _writer.writeUByte((byte) ((byte) (streamState << 3) | dataState));
        _writer.writeUByte(code);
        if (text == null) {
            _writer.writeUShort15rb((short) 0);
        } else {
            _writer.writeUShort15rb((short) text.length());
            _writer.writeBytes(text);
        }
        completeDataType();
    }

    @Override
    public void encodeString(String value, short type) {
        // Null writes nothing and leaves the state unchanged, so the caller must still satisfy the
        // pending state.
        if (value == null)
            return;

        // Types below 16 are trimmed before parsing, and any text that becomes empty is encoded as
        // blank.
        if (type < 16)
            value = value.trim();

        if (value.length() == 0) {
            encodeBlank();
            return;
        }

        switch (type) {

            case 0: {
                // Type 0 takes the type from the current state, or from the next def type inside
                // defined data, mapping specific def types to their general type.
                short eType = _current_iterator.state();
                if (eType == 278) {
                    eType = _current_iterator.getDefType();
                    if (eType >= 64 && eType <= 127)
                        eType = RwfUtil.specificDataTypeToDataType(eType);
                }
                if (eType == 0) {
                    throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD
                            .format("encodeString", type));
                }
                encodeString(value, eType);
                break;
            }
            case 1: {
                // The text "+0" is blank for every integer type handled below.
                if (value.equals("+0")) {
                    encodeBlank();
                    return;
                }
                try {
                    // Parse failures from the unsafe parsers are wrapped as OMMException.
                    encodeInt32(ByteRoutines.toIntegerUnsafe(value));
                } catch (NumberFormatException e) {
                    throw new OMMException(e);
                }
                break;
            }
            case 2: {
                if (value.equals("+0")) {
                    encodeBlank();
                    return;
                }
                try {
                    encodeUInt32(ByteRoutines.toLongUnsafe(value));
                } catch (NumberFormatException e) {
                    throw new OMMException(e);
                }
                break;
            }
            case 3: {
                if (value.equals("+0")) {
                    encodeBlank();
                    return;
                }
                try {
                    encodeInt64(ByteRoutines.toLongUnsafe(value));
                } catch (NumberFormatException e) {
                    throw new OMMException(e);
                }
                break;
            }
            case 4: {
                if (value.equals("+0")) {
                    encodeBlank();
                    return;
                }
                // Strings shorter than 19 characters are parsed as a long; longer ones go through
                // BigInteger. So 18446744073709551615 (20 characters) is still accepted, while
                // 18446744073709551616 throws.
                if (value.length() < STRING_LENGTH_OF_LONG_MAX - 1) {
                    try {
                        encodeUInt64(ByteRoutines.toLongUnsafe(value));
                    } catch (NumberFormatException e) {
                        throw new OMMException(e);
                    }
                } else {
                    BigInteger biggie = new BigInteger(value);
                    if (biggie.compareTo(RwfUtil.LONG_MAX_VALUE_AS_BIG_INTEGER) <= 0) {
                        encodeUInt64(biggie.longValue());
                    } else if (biggie
                            .compareTo(OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER) <= 0) {
                        encodeUInt64(biggie);
                    } else {
                        throw new OMMException(
                                OMMKeys.INVALID_INPUT_GREATER_THAN_EXPECTED
                                        .format(new Object[] {
                                            biggie,
                                OMMNumeric.MAX_UINT64_VALUE_AS_BIG_INTEGER }));
                    }
                }
                break;
            }
            case 5: {
                // Parse errors from Float.parseFloat and Double.parseDouble are not wrapped here.
                float v = Float.parseFloat(value);
                encodeFloat(v);
                break;
            }
            case 6: {
                double v = Double.parseDouble(value);
                encodeDouble(v);
                break;
            }
            case 7: {
                // A pooled RwfReal64 parses the text; a blank result becomes encodeBlank, and the
                // object is released on success either way.
                RwfReal64 t = (RwfReal64) _pool.acquire((short) 7);
                t.setString(value);
                if (t.isBlank()) {
                    encodeBlank();
                } else {
                    encodeReal32((int) t.getLongValue(), t.getHint());
                }
                _pool.release(t);
                break;
            }
            case 8: {
                RwfReal64 t = (RwfReal64) _pool
                        .acquire((short) 8);
                t.setString(value);
                if (t.isBlank()) {
                    encodeBlank();
                } else {
                    encodeReal64(t.getLongValue(), t.getHint());
                }
                _pool.release(t);
                break;
            }
            case 9: {
                RwfDate t = (RwfDate) _pool.acquire((short) 9);
                t.setString(value);
                encodeDate(t);
                _pool.release(t);
                break;
            }
            case 10: {
                RwfTime t = (RwfTime) _pool.acquire((short) 10);
                t.setString(value);
                encodeTime(t);
                _pool.release(t);
                break;
            }
            case 11: {
                RwfDateTime t = (RwfDateTime) _pool
                        .acquire((short) 11);
                // The date-time object is cleared first, so fields the text leaves out do not keep
                // values from an earlier use.
                t.clear();
                t.setString(value);
                encodeDateTime(t);
                _pool.release(t);
                break;
            }
            case 12:
            case 13: {
                throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD
                        .format("encodeString", OMMTypes.toString(type)));
            }
            case 14: {
                // Range errors surface from encodeEnum, while parse errors come from
                // Integer.parseInt.
                encodeEnum(Integer.parseInt(value));
                break;
            }
            case 15: {
                throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD
                        .format("encodeString", OMMTypes.toString(type)));
            }
            // The third argument is a length estimate for reserving the prefix: one byte per
            // character for single-byte charsets, three for UTF-8, since Java's UTF-8 never needs
            // more than 3 bytes per char.
            case 16: {
                encString(value, type, value.length(), "ISO8859-1");
                break;
            }
            case 17: {
                encString(value, type, value.length(), "RBCS");
                break;
            }
            case 18: {
                encString(value, type, value.length() * 3, "UTF8");
                break;
            }
            case 19: {
                encString(value, type, value.length(), "RBCS");
                break;
            }
            case 130: {
                encString(value, type, value.length(), "ISO8859-1");
                break;
            }
            case 131: {
                encString(value, type, value.length(), "ISO8859-1");
                break;
            }
            case 134: {
                encString(value, type, value.length(), "ISO8859-1");
                break;
            }
            default: {
                // Specific types 64 through 127 are mapped to their general type and parsed as
                // that type.
                if (type >= 64 && type <= 127) {
                    encodeString(value, RwfUtil.specificDataTypeToDataType(type));
                } else {
                    throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD
                            .format("encodeString", OMMTypes.toString(type)));
                }
            }
        }
    }

    @Override
    public void encodeRmtesString(String value) {
        // RMTES text is estimated at 3 bytes per character plus 3 for the length reservation.
        encString(value, (short) 19, value.length() * 3 + 3, "RMTES");
    }

    private void encString(String value, short type, int prefixDefEstimate,
            String encoding) {
        // Inside defined data the slot consumes its def and reserves a length from the estimate.
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkDefinedDataState(type);
            _current_iterator.advanceDef();
            pushIter(type);
            _current_iterator.saveLengthU16ob(_writer, prefixDefEstimate);
        } else {
            checkDataState(type);
            // Outside defined data, an estimate above 253 in a variable-width array item or a map
            // entry widens the reserved length; a 100-character UTF-8 value gives an estimate of
            // 300 and takes the wide form.
            if (prefixDefEstimate > 253
                    && ((_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength == 0) || (_current_iterator._iterType == OMMTypes.MAP_ENTRY))) {
                _current_iterator.rewindLength(_writer);
                _current_iterator.saveLengthU16ob(_writer, true);
            }
        }

        try {

            // RBCS and RMTES go through RwfUtil writers; any other name goes to the writer as a
            // Java charset, and an unknown name is rethrown as OMMException.
            if (encoding.equals("RBCS"))
                RwfUtil.writeRBCS(_writer, value);
            else if (encoding.equals("RMTES"))
                RwfUtil.writeRMTES(_writer, value);
            else
                _writer.writeBytes(value, encoding);

        } catch (UnsupportedEncodingException e) {
            throw new OMMException(e);
        }

        if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkArrayItemLength();
        }

        completeDataType();
    }

    /**
     * A fixed-width array item must end exactly at its width: bytes written since the item started
     * are compared with it, so a 2-byte value in a 3-byte array throws.
     */
    private void checkArrayItemLength() {
        if (_current_iterator._arrayItemLength != 0) {
            int length = _writer.position() - _current_iterator._start;
            if (_current_iterator._arrayItemLength != length) {
                throw new OMMException(OMMKeys.INVALID_ARRAY_LENGTH.format(
                        length, _current_iterator._arrayItemLength));
            }
        }
    }

    /**
     * Writes a one-byte length and the header bytes, but only when the extended header state is on
     * top; in any other state it writes nothing.
     */
    private void encodeBytesForExtendedHeader(byte[] value) {
        if (_current_iterator.state() == OMMTypes.EXTENDED_HEADER) {
            _writer.writeUByte(value.length);
            _writer.write(value);
            completeDataType();
        }
    }

    @Override
    public void encodeBytes(byte[] value) {
        // Defined data takes the 16ob length directly; otherwise the iterator sizes the length it
        // had reserved to fit the byte count.
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA)
            _writer.writeUShort16ob(value.length);
        else
            _current_iterator.optimizeVarLength(_writer, value.length);

        // More than 253 bytes in a variable-width array item replaces the narrow length with the
        // wide form.
        if ((value.length > 253)
                && ((_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength == 0))) {
            _current_iterator.rewindLength(_writer);
            _current_iterator.saveLengthU16ob(_writer, true);
        }
        _writer.write(value);

        if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY) {
            checkArrayItemLength();
        }
        // When the pending state is a container, these bytes are a complete pre-encoded container,
        // so the container is closed instead of popping one state.
        if (OMMTypes.isAggregate(_current_iterator.state())) {
            completeDataFormat();
        } else
            completeDataType();

    }

    @Override
    public void encodeBlank() {
        // A fixed-width array item cannot be blank, so this throws before writing anything.
        if (_current_iterator._iterType == OMMTypes.ARRAY_ENTRY && _current_iterator._arrayItemLength != 0) {
            throw new OMMException(
                    OMMKeys.BLANK_ENCODING_ERROR_FIXED_WIDTH.format());
        }

        short state = getEncoderState();
        switch (state) {
            // Blank bytes depend on the type: 74 and 75 get one byte of 0x20; date and time fixed
            // widths get zeros for date parts, 0xff for time parts, 0xffff for milli and 2047 for
            // micro and nano.
            case 74:
            case 75: {
                _writer.writeUByte(0x20);
                break;
            }
            case 76: {
                _writer.writeUByte(0x00);
                _writer.writeUByte(0x00);
                _writer.writeUShort(0x0000);
                break;
            }
            case 77: {
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                break;
            }
            case 78: {
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUShort(0xFFFF);
                break;
            }
            case 79: {
                _writer.writeUByte(0x00);
                _writer.writeUByte(0x00);
                _writer.writeUShort(0x0000);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                break;
            }
            case 80: {
                _writer.writeUByte(0x00);
                _writer.writeUByte(0x00);
                _writer.writeUShort(0x0000);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUShort(0xFFFF);
                break;
            }
            case 81: {
                _writer.writeUByte(0x0);
                _writer.writeUByte(0x0);
                _writer.writeUShort(0x0);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUShort(0xFFFF);
                _writer.writeUShort(2047);
                break;
            }
            case 82: {
                _writer.writeUByte(0x0);
                _writer.writeUByte(0x0);
                _writer.writeUShort(0x0);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUShort(0xFFFF);
                encodeMicroNanoseconds(2047, 2047);
                break;
            }
            case 83: {
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUShort(0xFFFF);
                _writer.writeUShort(2047);
                break;
            }
            case 84: {
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUByte(0xFF);
                _writer.writeUShort(0xFFFF);
                encodeMicroNanoseconds(2047, 2047);
                break;
            }
            default: {
                // Specific types without a blank pattern above, and types above 224, cannot be
                // blank; other defined-data slots get a zero 16ob length, and plain entries get no
                // value bytes at all.
                if (state >= 64 && state <= 127 || state > 224) {
                    throw new OMMException(
                            OMMKeys.BLANK_ENCODING_ERROR.format(OMMTypes
                                    .toString(state)));
                }
                if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
                    _writer.writeUShort16ob(0);
                }
            }
        }
        // A blank container closes the container, while a blank primitive pops one state.
        if (OMMTypes.isDataFormat(_current_iterator.state()))
            completeDataFormat();
        else
            completeDataType();
    }

    /**
     * Field lists (132) use state 266 and element lists (133) use state 264; any other entry type
     * cannot carry data definitions.
     */
    private short dataDefState(int type) {
        if (type == 132) {
            return 266;
        } else if (type == 133) {
            return 264;
        }

        throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
    }

    /**
     * Unlike checkState this has no -1 pass-through, so the state must match exactly.
     */
    private void checkSpecificState(short correctState) {
        if (_current_iterator == null
                || _current_iterator.state() != correctState) {
            throw new OMMException(_current_iterator.state(), correctState);
        }
    }

    private void checkSpecificState(short correctState, short alternative) {
        if (_current_iterator == null
                || (_current_iterator.state() != correctState && _current_iterator
                        .state() != alternative)) {
            throw new OMMException(_current_iterator.state(), correctState,
                    alternative);
        }
    }

    /**
     * Completion is allowed only when an entry state from 256 to 263 is on top, or for the 302
     * nested-message iterator.
     */
    private void checkCompleteState() {
        if (_current_iterator != null && _current_iterator.state() >= 256 && _current_iterator.state() <= 263)
            return;
        else if (_current_iterator._iterType == 302)
            return;

        throw new OMMException(OMMKeys.AGGREGATE_COMPLETE_ERROR.format());
    }

    /**
     * State -1 accepts anything, so calls made before a state is set are not rejected here.
     */
    private void checkState(short correctState, short alternative) {
        short curState = _current_iterator.state();
        if (curState == -1)
            return;

        if (curState != correctState && curState != alternative) {
            throw new OMMException(curState, correctState, alternative);
        }
    }

    private void checkState(short correctState) {
        short curState = _current_iterator.state();
        if (curState == -1)
            return;

        if (curState != correctState) {
            throw new OMMException(curState, correctState);
        }
    }

    /**
     * State 277 is accepted for every type, as is -1.
     */
    private void checkDataState(short type) {
        short state = _current_iterator.state();
        if (state == -1)
            return;

        if (state != type && state != 277) {
            throw new OMMException(_current_iterator.state(), type);
        }
    }

    private void checkDataState64(short type1, short type2) {
        short state = _current_iterator.state();

        if (state == -1)
            return;

        if (state != type1 && state != type2 && state != 277)
            throw new OMMException(state, type1, type2);
    }

    private void checkDefinedDataState(short type) {
        if (_current_iterator == null) {
            throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
        }

        if (type != _current_iterator.getDefType()) {
            throw new OMMException(_current_iterator.getDefType(), type);
        }
    }

    /**
     * Opens a container at the current position. Inside defined data it consumes a def and pushes
     * a length-prefixed iterator; otherwise it pops the expected state and reuses the current
     * iterator, whose type the caller then overwrites.
     */
    private void checkAndAdjustForType(short type) {
        if (_current_iterator.state() == OMMTypes.DEFINED_DATA) {
            checkDefinedDataState(type);
            _current_iterator.advanceDef();
            pushIter(type);
            _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(type));
        } else {
            checkState(type, OMMTypes.DATA);
            _current_iterator.popState();
        }
    }

    /**
     * Writes the pending entry count, pops the container, then lets advance prepare whatever the
     * parent expects next; it returns the size measured before those steps.
     */
    private int completeDataFormat() {
        int encodedSize = getEncodedSize();

        if (_current_iterator.needsCount()) {
            _current_iterator.writeCount(_writer);
        }

        popIter();
        advance();
        return encodedSize;
    }

    private void pushIter(short type) {
        // The new slot's start is recorded so that lengths, typed buffers and array widths are
        // measured from it.
        _current_iterator_idx++;
        getCurrentIterator();
        _current_iterator._start = _writer.position();
        _current_iterator._iterType = type;
    }

    private void popIter() {
        if (_current_iterator.hasMoreStates()) {
            _current_iterator.popState();
        }

        popIterIfClear();
    }

    private void completeTypedBuffer(RwfTypedBuffer buffer, short type) {
        int len = _writer.position() - _current_iterator._start;
        buffer.set(type, _current_iterator._start, len, null);
    }

    /**
     * When the iterator has no states left, its length is back-patched, its message part recorded,
     * and control returns to the parent; a count still pending at that point throws.
     */
    private void popIterIfClear() {
        if (!_current_iterator.hasMoreStates()) {
            if (_current_iterator.needsCount()) {
                throw new OMMException(OMMKeys.ENCODER_EXCEPTION.format());
            }
            _current_iterator.writeLength(_writer);
            switch (_current_iterator._iterType) {
                case 270:
                    completeTypedBuffer(_msgBuffer, OMMTypes.MSG);
                    break;
                case 271:
                    completeTypedBuffer(_attribInfoBuffer, OMMTypes.ATTRIB_INFO);
                    break;
                case 289:
                    completeTypedBuffer(_extendedHeaderBuffer, OMMTypes.EXTENDED_HEADER);
                    break;
                case 292:
                    completeTypedBuffer(_headerBuffer, OMMTypes.MESSAGE_HEADER);
                    break;
                default:
                    break;
            }

            // The root iterator is never popped, so the index never drops below 0.
            if (_current_iterator_idx == 0) {
                return;
            }

            _current_iterator.reset();
            _current_iterator_idx--;
            _current_iterator = _iterator_pool[_current_iterator_idx];
            // A map entry pushes its key as a separate iterator, so once the key is done the
            // payload's length placeholder is saved here, just before the payload is written.
            if (_current_iterator._iterType == OMMTypes.MAP_ENTRY
                    && _current_iterator.hasMoreStates()) {
                _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(_current_iterator.state()));
            }
        }
        // Trailing message members are written when their states reach the top: publisher info,
        // then part number, then user rights, each popping itself and possibly closing more
        // levels.
        if (_current_iterator.state() == OMMTypes.PUBLISHER_INFO) {
            PublisherPrincipalIdentity pId = _current_iterator.getPrincipalIdentity();
            _writer.writeUInt(pId.getPublisherAddress());
            _writer.writeUInt(pId.getPublisherId());
            popIter();
        }

        if (_current_iterator.state() == OMMTypes.PART_NUMBER) {
            _writer.writeUShort15rb((short) _sourceOMMMsgPartNumber);
            popIter();
        }

        if (_current_iterator.state() == OMMTypes.USER_RIGHTS)
        {
            _writer.writeUShort15rb(_userRights);
            popIter();
        }

        // If the parent is now empty too, or its defined data is used up, its length is written
        // and it is popped, so a single completion can close several levels.
        if (!_current_iterator.hasMoreStates() || (_current_iterator.state() == OMMTypes.DEFINED_DATA && !_current_iterator.hasNextDef()))
        {
            _current_iterator.writeLength(_writer);
            popIter();
        }
    }

    @Override
    public void printState(PrintWriter p, boolean printData) {
        int i;
        p.write("Encoder position: ");
        p.write(Integer.toString(_writer.position()));
        p.write("\nCurrent>  ");
        _current_iterator.dumpState(p);

        for (i = _current_iterator_idx - 1; i >= 0; i--) {
            p.write("          ");
            p.write(Integer.toString(i));
            p.write(">  ");
            RwfEncIter itr = _iterator_pool[i];
            if (itr != null) {
                itr.dumpState(p);
            }
        }

        p.write("\n");
        if (printData) {
            byte[] b = getBytes();
            HexDump.hexDump(b, b.length, p);
        }
        p.flush();
    }

    @Override
    public void initialize(short type, int initialSize, DataDefDictionary dataDefs) {
        initialize(type, initialSize);
        if (dataDefs.getType() == 268) {
            _current_iterator._entryDataType = 265;
        }
        if (_dataDefs == null) {
            _dataDefs = new RwfDataDefs();
        } else {
            _dataDefs.clear((RwfPool) _pool);
        }
        convertDataDefDictionaryToRwfDataDefs(dataDefs, _dataDefs,
                (RwfPool) _pool);
    }

    /**
     * Each def is registered by id, then its entry types in order, then closed with
     * completeDataDef. Types 264 and 266 are accepted, and any other type throws on its first
     * entry.
     */
    private static void convertDataDefDictionaryToRwfDataDefs(DataDefDictionary src,
            RwfDataDefs dest, RwfPool pool) {
        for (Iterator it = src.iterator(); it.hasNext();) {
            DataDef dataDef = (DataDef) it.next();
            dest.addDataDef(dataDef.getDataDefId(), pool);
            Iterator dataDefIt = dataDef.iterator();
            while (dataDefIt.hasNext()) {
                if (dataDef.getType() == 264) {
                    ElementEntryDef elementEntryDef = (ElementEntryDef) dataDefIt
                            .next();
                    dest.addDataType(elementEntryDef.getName(), elementEntryDef
                            .getDataType());
                } else if (dataDef.getType() == 266) {
                    FieldEntryDef fieldEntryDef = (FieldEntryDef) dataDefIt
                            .next();
                    dest.addDataType(fieldEntryDef.getFieldId(), fieldEntryDef
                            .getDataType());
                } else {
                    throw new OMMException("DataDef can be only either ELEMENT_LIST_DEF or FIELD_LIST_DEF");
                }
            }
            dest.completeDataDef();
        }
    }

    @Override
    public void encodeElementListInit(int flags, short listNum, short dataDefId) {
        checkAndAdjustForType(OMMTypes.ELEMENT_LIST);
        _current_iterator._iterType = 133;
        _writer.writeByte(flags);

        if (RwfUtil.isFlagSet(flags, 1)) {
            _writer.writeUByte(2);
            _writer.writeUShort(listNum);
        }

        if (RwfUtil.isFlagSet(flags, 2)) {
            if (RwfUtil.isFlagSet(flags, 8)) {
                _current_iterator.pushState(OMMTypes.ELEMENT_ENTRY);
                pushIter(OMMTypes.DEFINED_DATA);
                _current_iterator.pushState(OMMTypes.DEFINED_DATA);
                _current_iterator.activateDef(_dataDefs.getDataDef(dataDefId));
                if (RwfUtil.isFlagSet(flags, 4)) {
                    _writer.writeUShort15rb(dataDefId);
                }
                _current_iterator.saveLengthU15rb(_writer, (_size != 0));
            } else {
                _current_iterator.pushState(OMMTypes.DEFINED_DATA);
                _current_iterator.activateDef(_dataDefs.getDataDef(dataDefId));
                if (RwfUtil.isFlagSet(flags, 4)) {
                    _writer.writeUShort15rb(dataDefId);
                }
            }
        } else {
            _current_iterator.pushState(OMMTypes.ELEMENT_ENTRY);
            // Standard entries get a 16-bit count placeholder, back-patched when the list closes.
            _current_iterator.saveCountU16(_writer);
        }
    }

    @Override
    public void encodeElementEntryInit(String name, short type) {
        checkState(OMMTypes.ELEMENT_ENTRY);
        // When defined data came first, no count was saved at init, so the first standard entry
        // saves it now.
        if (_current_iterator.isFirst()) {
            if (!_current_iterator.needsCount())
                _current_iterator.saveCountU16(_writer);
        }
        _current_iterator.incCount();
        // Name length, name bytes and entry type are written before the length-prefixed payload,
        // and the pushed type state makes the next encode call write the value.
        _writer.writeUShort15rb((short) name.length());
        _writer.writeBytes(name);
        _writer.writeUByte(type);
        pushIter(OMMTypes.ELEMENT_ENTRY);
        _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(type));
        _current_iterator.pushState(type);
    }

    @Override
    public void encodeElementEntryDef(String name, short type) {
        checkState(OMMTypes.ELEMENT_ENTRY_DEF);
        // The type is also registered in _dataDefs, so defined-data lists encoded later know each
        // slot's type in order.
        _dataDefs.addDataType(type);
        _writer.writeUShort15rb((short) name.length());
        _writer.writeBytes(name);
        _writer.writeUByte(type);
        _current_iterator.incCount();
    }

    @Override
    public void encodeElementListDefInit(short id) {
        checkState(OMMTypes.ELEMENT_LIST_DEF);
        // Registers the def unless the root type is 280 or 264, counts it in the parent, and
        // writes the id followed by an 8-bit entry count placeholder.
        if (_encoderType != 280
                && _encoderType != 264) {
            _dataDefs.addDataDef(id, (RwfPool) _pool);
        }
        _current_iterator.incCount();
        pushIter(OMMTypes.ELEMENT_LIST_DEF);
        _writer.writeUShort15rb(id);
        _current_iterator.saveCountU8(_writer);
        _current_iterator.pushState(OMMTypes.ELEMENT_ENTRY_DEF);
    }

    @Override
    public void encodeFieldEntryDef(short fieldID, short type) {
        checkState(OMMTypes.FIELD_ENTRY_DEF);
        _dataDefs.addDataType(type);
        _writer.writeUShort(fieldID);
        _writer.writeUByte(type);
        _current_iterator.incCount();
    }

    @Override
    public void encodeListDefComplete() {
        checkState(OMMTypes.FIELD_ENTRY_DEF, OMMTypes.ELEMENT_ENTRY_DEF);
        _dataDefs.completeDataDef();
        _current_iterator.writeCount(_writer);
        popIter();
    }

    @Override
    public void encodeFieldListDefInit(short id) {
        checkState(OMMTypes.FIELD_LIST_DEF);
        if (_encoderType != 280
                && _encoderType != 266) {
            _dataDefs.addDataDef(id, (RwfPool) _pool);
        }
        _current_iterator.incCount();
        pushIter(OMMTypes.FIELD_LIST_DEF);
        _writer.writeUShort15rb(id);
        _current_iterator.saveCountU8(_writer);
        _current_iterator.pushState(OMMTypes.FIELD_ENTRY_DEF);
    }

    @Override
    public void encodeFieldEntryInit(short entryFid, short type) {
        checkState(OMMTypes.FIELD_ENTRY);
        if (_current_iterator.isFirst()) {
            if (!_current_iterator.needsCount())
                _current_iterator.saveCountU16(_writer);
        }
        _current_iterator.incCount();
        // The field id is written as two bytes before the length-prefixed value.
        _writer.writeUShort(entryFid);
        pushIter(OMMTypes.FIELD_ENTRY);
        _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(type));
        _current_iterator.pushState(type);
    }

    @Override
    public void encodeFieldListInit(int flags, short dictId, short fieldListNum, short dataDefId) {
        checkAndAdjustForType(OMMTypes.FIELD_LIST);
        _current_iterator._iterType = 132;
        _writer.writeByte(flags);
        // The info block's one-byte length is skipped and patched once its size is known:
        // dictionary id plus 2 bytes of list number, so 3 if the id takes one byte.
        if (RwfUtil.isFlagSet(flags, 1)) {
            int infoLenPos = _writer.position();
            _writer.skipBytes(1);// for length
            _writer.writeUShort15rb(dictId);
            _writer.writeShort(fieldListNum);
            int curPos = _writer.position();
            _writer.position(infoLenPos);
            _writer.writeUByte(curPos - infoLenPos - 1);
            _writer.position(curPos);
        }

        if (RwfUtil.isFlagSet(flags, 2)) {
            // With flag 8 the defined data sits in its own length-prefixed iterator and
            // FIELD_ENTRY waits underneath for the standard entries.
            if (RwfUtil.isFlagSet(flags, 8)) {
                _current_iterator.pushState(OMMTypes.FIELD_ENTRY);
                pushIter(OMMTypes.DEFINED_DATA);
                _current_iterator.pushState(OMMTypes.DEFINED_DATA);
                _current_iterator.activateDef(_dataDefs.getDataDef(dataDefId));
                if (RwfUtil.isFlagSet(flags, 4)) {
                    _writer.writeUShort15rb(dataDefId);
                }
                _current_iterator.saveLengthU15rb(_writer, (_size != 0));
            } else {
                if (_dataDefs == null) {
                    throw new OMMException(OMMKeys.DATA_DEF_DB_EMPTY.format());
                }
                _current_iterator.pushState(OMMTypes.DEFINED_DATA);
                _current_iterator.activateDef(_dataDefs.getDataDef(dataDefId));
                if (RwfUtil.isFlagSet(flags, 4)) {
                    _writer.writeUShort15rb(dataDefId);

                }
            }
        } else {
            _current_iterator.pushState(OMMTypes.FIELD_ENTRY);
            _current_iterator.saveCountU16(_writer);
        }

    }

    @Override
    public void encodeSeriesInit(int flags, short type, int totalCountHint) {
        if (!OMMTypes.isDataFormat(type)) {
            throw new OMMException(OMMKeys.INVALID_DATA_TYPE.format(
                    OMMTypes.toString((short) 138),
                    OMMTypes.toString(type)));
        }

        checkAndAdjustForType(OMMTypes.SERIES);
        int rflags = flags;

        //if total hint is not applied, reset the flag
        if (totalCountHint < 1 && RwfUtil.isFlagSet(rflags, 4)) {
            // Flags 5 with a hint of 0 become 1, so no hint is written.
            rflags = rflags - 4;
        }

        _current_iterator._iterType = 138;
        _current_iterator._entryDataType = type;
        _current_iterator._totalCountHint = totalCountHint;
        _writer.writeByte(rflags);

        _writer.writeUByte(RwfUtil.dataTypeToDataFormat(type));
        _current_iterator.pushState(OMMTypes.SERIES_ENTRY);

        if (RwfUtil.isFlagSet(rflags, 4)) {
            _current_iterator.pushState(OMMTypes.TOTAL_COUNT_HINT);
        }

        if (RwfUtil.isFlagSet(rflags, 2)) {
            _current_iterator.pushState(OMMTypes.SUMMARY_DATA);
        }

        if (RwfUtil.isFlagSet(rflags, 1)) {
            _current_iterator.pushState(OMMTypes.DATA_DEFS);
        }

        advance();
    }

    @Override
    public void encodeSeriesEntryInit() {
        checkState(OMMTypes.SERIES_ENTRY);
        // Each series entry takes the series' entry type and gets a length-prefixed iterator.
        short type = _current_iterator._entryDataType;
        _current_iterator.incCount();

        pushIter(OMMTypes.SERIES_ENTRY);
        _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(type));
        _current_iterator.pushState(type);
    }

    @Override
    public void encodeFilterEntryInit(int flags, byte action, int id,
            short type, byte[] data) {
        checkState(OMMTypes.FILTER_ENTRY);
        int rflags = flags;

        // An entry type that differs from the list's, unless it is 129, sets flag 2 and writes its
        // own format byte; otherwise the list's type is used.
        if (type != _current_iterator._entryDataType && type != 129) {
            rflags = rflags | 2;
        }

        // Flags go in the high nibble and the action in the low one, so flags 2 with action 1 give
        // 0x21.
        _writer.writeByte((byte) ((rflags << 4) + action));
        _writer.writeUByte(id);

        if (RwfUtil.isFlagSet(rflags, 2))
            _writer.writeUByte(RwfUtil.dataTypeToDataFormat(type));
        else
            type = _current_iterator._entryDataType;

        if (RwfUtil.isFlagSet(rflags, 1)) {
            _writer.writeUShort16ob(data.length);
            _writer.write(data);
            // Permission data on any entry sets bit 1 in the list flags, which
            // encodeAggregateComplete patches into the skipped flags byte.
            _current_iterator._parentRwfFlags = _current_iterator._parentRwfFlags | 1;
        }

        _current_iterator.incCount();
        // Type 128 or action 3 leaves the entry without a payload, so no iterator is pushed.
        if (type != 128
                && action != 3) {
            pushIter(OMMTypes.FILTER_ENTRY);
            _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(type));
            _current_iterator.pushState(type);
        }
    }

    @Override
    public void encodeFilterListInit(int flags, short type, int totalCountHint) {
        if (!OMMTypes.isDataFormat(type)) {
            throw new OMMException(OMMKeys.INVALID_DATA_TYPE.format(
                    OMMTypes.toString((short) 135),
                    OMMTypes.toString(type)));
        }

        checkAndAdjustForType(OMMTypes.FILTER_LIST);
        // Bit 1 is cleared and the flags byte skipped; entries may set bit 1 before
        // encodeAggregateComplete writes the byte.
        _current_iterator.saveRwfFlags((flags & ~1),
                _writer.position());
        _writer.skipBytes(1);

        _writer.writeUByte(RwfUtil.dataTypeToDataFormat(type));

        if (RwfUtil.isFlagSet(flags, 2)) {
            // The total count hint is a single byte here and is written only when flag 2 is set.
            _writer.writeUByte(totalCountHint);
        }

        _current_iterator._iterType = 135;
        _current_iterator._entryDataType = type;
        _current_iterator.pushState(OMMTypes.FILTER_ENTRY);
        _current_iterator.saveCountU8(_writer);
    }

    void encodeArray(RwfArray array) {
        // Copies a pre-encoded array; if the iterator reserved a length, that length is rewritten
        // with the array's buffer length first.
        checkState(array.getType(), OMMTypes.DATA);
        if (_current_iterator.needsLength())
        {
            _current_iterator.rewindLength(_writer);
            _writer.writeUShort16ob(array.getBuffer().length());
        }
        encodeBytes(array.getBuffer().getBytes());
    }

    void encodeDataFormat(RwfDataFormat data) {
        checkState(data.getType(), OMMTypes.DATA);
        if (_current_iterator.needsLength()) {
            _current_iterator.writeLength(_writer, data.getEncodedLength());
        }
        encodeBytes(data.getBytes());
    }

    @Override
    public void encodeAggregateEntries(OMMData aggregateData) {
        int type = aggregateData.getType();
        switch (type) {
            case 15: {
                checkState(OMMTypes.ARRAY_ENTRY);
                RwfArray array = (RwfArray) aggregateData;
                if (array._dataType != _current_iterator._entryDataType) {
                    throw new OMMException(OMMKeys.INVALID_AGGREGATE.format(
                            OMMTypes.toString(array._dataType),
                            OMMTypes.toString(_current_iterator._entryDataType)));
                }
                if (array._width != _current_iterator._arrayItemLength) {
                    throw new OMMException(OMMKeys.INVALID_ARRAY_DATA_LENGTH.format(array._width));
                }
                _current_iterator._count += array.getCount();
                _writer.write(array._entriesBuffer.decoder.getReader(), array._entriesBuffer.startPosition, array._entriesBuffer.length);
                break;
            }
            case 132: {
                checkState(OMMTypes.FIELD_ENTRY);
                RwfFieldList fList = (RwfFieldList) aggregateData;
                // Lists holding defined data cannot be appended, since their slots depend on def
                // ids.
                if (RwfUtil.isFlagSet(fList._flags, 2)) {
                    throw new OMMException(
                            OMMKeys.UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD
                                    .format("encodeAggregateEntries",
                            "defined data"));
                } else {
                    if (_current_iterator.isFirst()) {
                        if (!_current_iterator.needsCount())
                            _current_iterator.saveCountU16(_writer);
                    }
                    _current_iterator._count += fList.getStandardCount();
                    _writer.write(fList._standardEntriesBuffer.decoder
                            .getReader(), fList._standardEntriesBuffer.startPosition, fList._standardEntriesBuffer.length);
                }
                break;
            }
            case 133: {
                checkState(OMMTypes.ELEMENT_ENTRY);
                RwfElementList eList = (RwfElementList) aggregateData;
                if (RwfUtil.isFlagSet(eList._flags, 2)) {
                    throw new OMMException(
                            OMMKeys.UNSUPPORTED_DATA_TYPE_IN_THIS_METHOD
                                    .format("encodeAggregateEntries",
                            "defined data"));
                }
                else {
                    if (_current_iterator.isFirst()) {
                        if (!_current_iterator.needsCount())
                            _current_iterator.saveCountU16(_writer);
                    }
                    _current_iterator._count += eList.getCount();
                    _writer.write(eList._standardEntriesBuffer.decoder
                            .getReader(), eList._standardEntriesBuffer.startPosition, eList._standardEntriesBuffer.length);
                }
                break;
            }
            case 135: {
                checkState(OMMTypes.FILTER_ENTRY);
                RwfFilterList fList = (RwfFilterList) aggregateData;
                _current_iterator._count += fList.getCount();
                _writer.write(fList._entriesBuffer.decoder.getReader(),
                        fList._entriesBuffer.startPosition, fList._entriesBuffer.length);
                break;
            }
            case 136: {
                checkState(OMMTypes.VECTOR_ENTRY);
                RwfVector fList = (RwfVector) aggregateData;
                if (fList._dataType != _current_iterator._entryDataType) {
                    throw new OMMException(OMMKeys.INVALID_AGGREGATE.format(
                            OMMTypes.toString(fList._dataType),
                            OMMTypes.toString(_current_iterator._entryDataType)));
                }
                _current_iterator._count += fList.getCount();
                _writer.write(fList._entries.decoder.getReader(),
                        fList._entries.startPosition, fList._entries.length);
                break;
            }
            case 137: {
                checkState(OMMTypes.MAP_ENTRY);
                RwfMap fList = (RwfMap) aggregateData;
                if (fList._valueDataType != _current_iterator._entryDataType) {
                    throw new OMMException(OMMKeys.INVALID_AGGREGATE.format(
                            OMMTypes.toString(aggregateData.getType()),
                            OMMTypes
                                    .toString(_current_iterator._entryDataType)));
                }
                _current_iterator._count += fList.getCount();
                _writer.write(fList._entriesBuffer.decoder.getReader(),
                        fList._entriesBuffer.startPosition, fList._entriesBuffer.length);
                break;
            }
            case 138: {
                checkState(OMMTypes.SERIES_ENTRY);
                RwfSeries fList = (RwfSeries) aggregateData;
                if (fList._dataType != _current_iterator._entryDataType) {
                    throw new OMMException(
                            OMMKeys.INVALID_AGGREGATE.format(
                                    OMMTypes.toString(fList._dataType),
                                    OMMTypes.toString(_current_iterator._entryDataType)));
                }
                _current_iterator._count += fList.getCount();
                _writer.write(fList._entriesBuffer.decoder.getReader(),
                        fList._entriesBuffer.startPosition, fList._entriesBuffer.length);
                break;
            }
            default: {
                throw new OMMException(
                        OMMKeys.INVALID_AGGREGATE.format(
                                OMMTypes.toString(aggregateData.getType()),
                                OMMTypes.toString(aggregateData.getType())));
            }
        }
    }

    @Override
    public void encodeAggregateComplete() {
        checkCompleteState();
        // Closing the attrib container directly under the attrib info iterator records
        // _attribBuffer once, then the marker is zeroed.
        if (_attribDataType != 0 && _current_iterator._iterType == _attribDataType && _current_iterator_idx > 0
                && _iterator_pool[_current_iterator_idx - 1]._iterType == OMMTypes.ATTRIB_INFO) {
            completeTypedBuffer(_attribBuffer, _attribDataType);
            _attribDataType = 0;
        }

        // Closing the payload at the root records _payloadBuffer from the end of the header to the
        // current position.
        if (_payloadDataType != 0 && _current_iterator._iterType == _payloadDataType && _current_iterator_idx == 0) {
            int start = _headerBuffer.startPosition + _headerBuffer.length;
            int len = _writer.position() - start;
            _payloadBuffer.set(_payloadDataType, start, len, null);
            _payloadDataType = 0;
        }

        // Writes the container's deferred flags byte, including bits set by entries, at the
        // position reserved in the init call.
        if (_current_iterator._bWriteRwfFlagsPending)
        {
            int currentWritePosition = _writer.position();
            _writer.position(_current_iterator._rwfFlagsPosition);
            _writer.writeByte(_current_iterator._parentRwfFlags);
            _writer.position(currentWritePosition);
            _current_iterator._bWriteRwfFlagsPending = false;
        }

        completeDataFormat();
    }

    @Override
    public void encodeVectorEntryInit(int flags, byte action, int index,
            byte[] data) {
        checkState(OMMTypes.VECTOR_ENTRY);
        _writer.writeByte((byte) ((flags << 4) + action));
        _writer.writeUInt30rb(index);

        if (RwfUtil.isFlagSet(flags, 1))
        {
            _writer.writeUShort15rb((short) data.length);
            _writer.write(data);
            _current_iterator._parentRwfFlags = _current_iterator._parentRwfFlags | 4;
        }

        _current_iterator.incCount();
        short type = _current_iterator._entryDataType;
        // Type 128 and actions 5 and 3 carry no payload, so the entry needs no iterator.
        if (type != 128
                && action != 5
                && action != 3) {
            pushIter(OMMTypes.VECTOR_ENTRY);
            _current_iterator.pushState(type);
            _current_iterator.saveLengthU16ob(_writer, shouldUseLarge(type));
        }

    }

    private boolean shouldUseLarge(short type) {
        // The wide length form is used only for types that may be large, and only while _size is
        // nonzero.
        return RwfUtil.mayBeLarge(type) && (_size != 0);
    }

    @Override
    public void encodeVectorInit(int flags, short type, int totalCountHint) {
        if (!OMMTypes.isDataFormat(type)) {
            throw new OMMException(OMMKeys.INVALID_DATA_TYPE.format(
                    OMMTypes.toString((short) 136),
                    OMMTypes.toString(type)));
        }
        checkAndAdjustForType(OMMTypes.VECTOR);

        int rflags = flags;

        //if total hint is not applied, reset the flag
        if (totalCountHint < 1 && RwfUtil.isFlagSet(rflags, 8)) {
            rflags = rflags - 8;
        }

        //reset the flag that denotes whether container type for an entry is encoded
        rflags = rflags & ~4;
        _current_iterator._iterType = 136;
        _current_iterator._entryDataType = type;
        _current_iterator._totalCountHint = totalCountHint;
        _current_iterator.saveRwfFlags(rflags, _writer.position());
        _writer.skipBytes(1);

        _writer.writeUByte(RwfUtil.dataTypeToDataFormat(type));
        _current_iterator.pushState(OMMTypes.VECTOR_ENTRY);

        if (RwfUtil.isFlagSet(rflags, 8))
            _current_iterator.pushState(OMMTypes.TOTAL_COUNT_HINT);

        if (RwfUtil.isFlagSet(rflags, 2))
            _current_iterator.pushState(OMMTypes.SUMMARY_DATA);

        if (RwfUtil.isFlagSet(rflags, 1))
            _current_iterator.pushState(OMMTypes.DATA_DEFS);

        advance();
    }

    public void encodeEntry(OMMEntry e) {
        // The entry's reserved length is replaced by the payload's length, then the bytes are
        // written.
        checkState(e.getType());
        byte[] payload = e.getData().getBytes();
        _current_iterator.rewindLength(_writer);
        _writer.writeUShort16ob((short) payload.length);
        encodeBytes(payload);
        _current_iterator.incCount();
    }

    @Override
    public void encodeMapEntryInit(int flags, byte action, byte[] data) {
        checkState(OMMTypes.MAP_ENTRY);
        _writer.writeByte((byte) ((flags << 4) + action));

        if (RwfUtil.isFlagSet(flags, 1))
        {
            _writer.writeUShort15rb((short) data.length);
            _writer.write(data);
            _current_iterator._parentRwfFlags = _current_iterator._parentRwfFlags | 4;
        }

        _current_iterator.incCount();
        short type = _current_iterator._entryDataType;
        short keyDataType = _current_iterator._keyDataType;
        pushIter(OMMTypes.MAP_ENTRY);
        if (type != 128 && action != 3)
            _current_iterator.pushState(type);
        pushIter(keyDataType);
        _current_iterator.saveLengthU15rb(_writer, false);
        _current_iterator.pushState(keyDataType);
    }

    @Override
    public void encodeMapInit(int flags, short keyDataType, short type,
            int totalCountHint, short keyFieldId) {
        // Key types above 63 are refused, as are entry types that are not containers.
        if (keyDataType > 63) {
            throw new OMMException(
                    OMMKeys.INVALID_KEY_DATA_TYPE.format(OMMTypes
                            .toString(keyDataType)));
        }

        if (!OMMTypes.isDataFormat(type)) {
            throw new OMMException(OMMKeys.INVALID_DATA_TYPE.format(
                    OMMTypes.toString((short) 137), OMMTypes.toString(type)));
        }

        checkAndAdjustForType(OMMTypes.MAP);

        int rflags = flags;
        // if total hint is not applied, reset the flag
        if (totalCountHint < 1 && RwfUtil.isFlagSet(rflags, 8)) {
            rflags = rflags & ~8;
        }

        // reset the flag that denotes whether container type for map entry is
        // encoded
        rflags = rflags & ~4;

        _current_iterator._iterType = 137;
        _current_iterator._entryDataType = type;
        _current_iterator._totalCountHint = totalCountHint;
        _current_iterator._keyDataType = keyDataType;
        // The flags byte is deferred and followed by key type, entry format and, with flag 16, a
        // 2-byte key field id.
        _current_iterator.saveRwfFlags(rflags, _writer.position());
        _writer.skipBytes(1);

        _writer.writeByte(_current_iterator._keyDataType);
        _writer.writeUByte(RwfUtil.dataTypeToDataFormat(type));

        if (RwfUtil.isFlagSet(rflags, 16))
            _writer.writeShort(keyFieldId);

        _current_iterator.pushState(OMMTypes.MAP_ENTRY);

        if (RwfUtil.isFlagSet(rflags, 8))
            _current_iterator.pushState(OMMTypes.TOTAL_COUNT_HINT);

        if (RwfUtil.isFlagSet(rflags, 2))
            _current_iterator.pushState(OMMTypes.SUMMARY_DATA);

        if (RwfUtil.isFlagSet(rflags, 1))
            _current_iterator.pushState(OMMTypes.DATA_DEFS);

        advance();

    }

    /**
     * set the state for a map when replacing keys
     * 
     * @param keyDataType
     *            -- the new data type of the keys.
     */
    @Override
    public void encodeMapReplaceKeys(OMMMap existingMap, Map<?, ?> newKeys,
            short keyDataType) {
        if (keyDataType > 63) {
            throw new OMMException(
                    OMMKeys.INVALID_KEY_DATA_TYPE.format(OMMTypes
                            .toString(keyDataType)));
        }

        // State 137 must be on top; a blank source map is encoded as blank and nothing more.
        checkState((short) 137);

        if (existingMap.isBlank()) {
            encodeBlank();
            return;
        } else {
            _current_iterator.popState();
            _current_iterator._keyDataType = keyDataType;
        }

        byte[] existingMapBytes = existingMap.getBytes();
        RwfMap existingMapType = (RwfMap) _pool.acquireDataFor(
                OMMTypes.MAP, existingMapBytes);

        // copy the map header up to the entries, replacing the key data type
        int payloadStart = existingMapType._entriesBuffer.startPosition;
        // The source header is copied up to the first entry, and its second byte, the key type
        // after the flags byte, is overwritten with the new type.
        int savePos = _writer.position();
        _writer.write(existingMapBytes, 0, payloadStart);
        _writer.position(savePos + 1);
        _writer.writeByte(keyDataType);
        _writer.position(savePos + payloadStart);
        short refMapKeyDataType = existingMapType._keyDataType;
        RwfEncoder keyEncoder;

        ByteArrayHashMap newKeysMap = new ByteArrayHashMap();
        // A scratch encoder converts keys, since initializing this encoder would wipe the map
        // being written; it is given back through releaseEncoder.
        keyEncoder = new RwfEncoder(_pool);
        for (Map.Entry<?, ?> entry : newKeys.entrySet())
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Old keys are encoded with the source key type so their bytes match the stored keys;
            // new keys use the new type.
            newKeysMap.put(
                    getBytesFromWellKnownClass(keyEncoder, key, refMapKeyDataType),
                    getBytesFromWellKnownClass(keyEncoder, value, keyDataType));
        }

        byte[] key = null;
        int keyLength = 0;

        RwfMapEntry e = null;
        int keyOffset = 0;
        for (Iterator mapIt = existingMapType.iterator(); mapIt.hasNext();) {

            e = (RwfMapEntry) mapIt.next();
            key = existingMapBytes;
            keyOffset = e._keyBuffer.startPosition;
            keyLength = e._keyBuffer.length;
            // The lookup compares raw key bytes inside the source map without copying them.
            byte[] newKey = (byte[]) newKeysMap.get(key, keyOffset, keyLength);
            if (newKey != null) {
                key = newKey;
                keyOffset = 0;
                keyLength = newKey.length;
            } else if (refMapKeyDataType != keyDataType)
            {
                // with a changed key type every key must have a replacement;
                // with the same key type the old key is kept
                _pool.releaseEncoder(keyEncoder);
                _pool.release(existingMapType);
                throw new OMMException(
                        OMMKeys.KEY_NOT_FOUND_CANNOT_MAP.format());
            }

            // copy the entry header up to the key length, then write the key
            // with its full length prefix
            _writer.write(existingMapBytes, e._entryBuffer.startPosition, e._keyLengthPosition - e._entryBuffer.startPosition);
            _writer.writeUShort15rb((short) keyLength);
            _writer.write(key, keyOffset, keyLength);
            if (!e.noDataAction())
            {
                _writer.writeUShort16ob(e._entryPayloadBuffer.length);
                _writer.write(existingMapBytes, e._entryPayloadBuffer.startPosition, e._entryPayloadBuffer.length);
            }
        }

        _pool.releaseEncoder(keyEncoder);
        _pool.release(existingMapType);
        completeDataFormat();
    }

    @Override
    public void encodeArrayEntryInit() {
        checkState(OMMTypes.ARRAY_ENTRY);
        _current_iterator.incCount();
        short type = _current_iterator._entryDataType;
        int width = _current_iterator._arrayItemLength;
        pushIter(OMMTypes.ARRAY_ENTRY);
        if (width == 0)
            _current_iterator.saveLengthU16ob(_writer, false);
        _current_iterator.pushState(type);
        _current_iterator._arrayItemLength = width;
    }

    @Override
    public void encodeArrayInit(short dataType, int itemLength) {
        // Specific types are validated with their length and then mapped to the general type
        // written in the header, followed by the 16ob item length and a 16-bit count placeholder.
        RwfUtil.validateArrayTypeAndLength(dataType, itemLength);

        if (dataType >= 64 && dataType <= 127) {
            dataType = RwfUtil.specificDataTypeToDataType(dataType);
        }
        checkAndAdjustForType((short) 15);
        _writer.writeByte(dataType);
        _writer.writeUShort16ob(itemLength);
        _current_iterator.saveCountU16(_writer);
        _current_iterator._iterType = 15;
        _current_iterator._entryDataType = dataType;
        _current_iterator._arrayItemLength = itemLength;
        _current_iterator.pushState(OMMTypes.ARRAY_ENTRY);
    }

    // the stream id follows the message class and domain bytes of the header
    @Override
    public void writeStreamId(int streamId) {
        if (_writer == null)
        {
            throw new OMMException(OMMKeys.INVALID_ENCODER_STATE.format("OMMMsg.setEncodedMsg"));
        }
        int currentPosition = _writer.position();
        _writer.position(_headerBuffer.startPosition + 2);
        _writer.writeInt(streamId);
        _writer.position(currentPosition);
    }

    /**
     * Patches the service id saved by encodeAttribInfoInit as a two-byte value at
     * _serviceIdPosition plus offset, using only the low 16 bits. Does nothing when no service
     * id was written.
     */
    @Override
    public void writeServiceId(int serviceId, int offset) {
        if (_writer == null)
        {
            throw new OMMException(OMMKeys.INVALID_ENCODER_STATE.format("OMMMsg.setEncodedMsg"));
        }

        if (_serviceIdPosition == -1)
            return;

        int currentPosition = _writer.position();
        _writer.position(_serviceIdPosition + offset);
        _writer.writeUShort(serviceId & 0xFFFF);
        _writer.position(currentPosition);
    }

    /**
     * Rebuilds root iterator 0 with _encoderType and a single matching state, keeping the writer
     * and buffers.
     */
    void resetIterator() {
        _current_iterator_idx = 0;
        _current_iterator.reset();
        _current_iterator_idx = 0;
        _current_iterator = _iterator_pool[_current_iterator_idx];
        _current_iterator.reset();
        _current_iterator._iterType = _encoderType;
        _current_iterator.pushState(_encoderType);
    }

    @Override
    public void encode2RwfMsgParsed(RwfMsgImpl msg, RwfMsgParsed parsedMsg) {
        resetIterator();
        byte[] b = parsedMsg.fetchByteArrayForDesiredLength(msg.getEncodedLength());
        _writer.setData(b, 0);
        if (!msg.has(OMMMsg.HAS_ATTRIB_INFO))
            encodeMsgInit(msg, OMMTypes.NO_DATA, msg.getDataType());
        else
        {
            encodeMsgInit(msg, msg.getAttribDataType(), msg.getDataType());
            parsedMsg._attribinfoFlags = msg.getAttribInfoFlags();
        }

        if (msg.has(OMMMsg.HAS_HEADER))
            encodeBytesForExtendedHeader(msg.getExtendedHeader());

        if (msg.getDataType() != 128)
            encodeData(msg.getPayload());

        parsedMsg._msgBuffer.length = _writer.position();

        parsedMsg._rwfDataLength = _writer.position();

        parsedMsg._majorVersion = msg._majorVersion;
        parsedMsg._minorVersion = msg._minorVersion;
        parsedMsg._msgType = msg._msgType;
        parsedMsg._msgModelType = msg._msgModelType;
        // Hint flags come from the encoder, including 0x20 when a default item group was written.
        parsedMsg._hintFlags = _sourceHintFlags;
        parsedMsg._indicationFlags = msg._indicationFlags;

        parsedMsg._attribinfoFlags = msg.getAttribInfoFlags();
        parsedMsg._attribInfoBuffer.initializeParameters(_attribInfoBuffer);

        parsedMsg._bServiceInfoAvailable = _bServiceInfoAvailable;
        parsedMsg._serviceidWritePosition = _serviceIdPosition;

        parsedMsg._attribInfoServiceId = _serviceId;
        parsedMsg._attribInfoServiceName = _serviceName;
        parsedMsg._attribInfoItemName = _attribInfoItemName;
        parsedMsg._itemGroup = null;
        parsedMsg._groupIdBuffer.initializeParameters(_groupIdBuffer);
        parsedMsg._streamId = msg._streamId;
        if (msg.has(OMMMsg.HAS_STATE)) {
            parsedMsg._state.copyFrom(msg._state);
        }

        parsedMsg._payloadDataType = msg.getDataType();
        // A payload type of 128 records no payload; otherwise the payload buffer is copied.
        if (msg.getDataType() == 128)
        {
            parsedMsg._payloadBuffer.initializeParameters(OMMTypes.NO_DATA, -1, -1);
        }
        else
        {
            parsedMsg._payloadBuffer.initializeParameters(_payloadBuffer);
        }
    }

    @Override
    public void encodeMsg(OMMMsg msg) {
        if (_current_iterator.state() == 302)
        {
            checkAndAdjustForType((short) 302);
            _current_iterator._iterType = 302;
            ((OMMMsgInt) msg).write2Writer(_writer, this);
            _current_iterator._iterType = 302;
            encodeAggregateComplete();
            return;
        }

        // Service fields are saved because a nested message overwrites them; they are restored
        // only when the enclosing payload type was 270.
        int savedAiFlags = _aiFlags;
        String savedServiceName = _serviceName;
        int savedServiceId = _serviceId;
        short savedPayloadDatatype = _payloadDataType;

        int savedServiceIdPosition = _serviceIdPosition;
        if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
        {
            // Fallback service name and id for encodeAttribInfoInit, cleared after this message.
            _currentServiceName = ((OMMMsgInt) msg).getServiceName();
            _currentServiceId = ((OMMMsgInt) msg).getServiceID();
            encodeMsgInit(msg, ((OMMMsgInt) msg).getAttribDataType(), msg.getDataType());
        }
        else
            encodeMsgInit(msg, OMMTypes.NO_DATA, msg.getDataType());

        if (msg.has(OMMMsg.HAS_HEADER))
            encodeBytesForExtendedHeader(msg.getExtendedHeader());

        // a nested message payload is encoded recursively
        if (msg.getDataType() == 270)
        {
            // A message payload goes through encodeMsg again; the payload state pushed for a
            // message is 302, which sends that call into the branch above.
            RwfMsgParsed nestedMsg = (RwfMsgParsed) msg.getPayload();
            encodeMsg(nestedMsg);
        }
        else if (msg.getDataType() != 128)
            encodeData(msg.getPayload());

        // The stream id is patched at the end from the message, overwriting whatever the header
        // writer put there.
        writeStreamId(msg.getStreamId());
        if (savedPayloadDatatype == 270)
        {
            _serviceName = savedServiceName;
            _serviceIdPosition = savedServiceIdPosition;
            _aiFlags = savedAiFlags;
            _serviceId = savedServiceId;
        }
        _currentServiceName = null;
        _currentServiceId = 0;
    }

    @Override
    public void encodeMsgInit(OMMMsg msg, short attribDataType, short dataType) {
        _sourceOMMMsg = (OMMMsgInt) msg;
        _sourceHintFlags = _sourceOMMMsg.hintFlags();
        // The payload type must be a container other than 129, or a message.
        if ((dataType != 129
                && OMMTypes.isDataFormat(dataType))
                || dataType == OMMTypes.MSG) {
            if (msg.getDataType() != 128
                    && msg.getDataType() != dataType && dataType != OMMTypes.NO_DATA) {
                String[] params = new String[] {
                    OMMTypes.toString(OMMTypes.MSG),
                    OMMTypes.toString(msg.getDataType()),
                    OMMTypes.toString(dataType) };
                throw new OMMException(
                        OMMKeys.DATA_TYPE_MISMATCH.format(params));
            }

            if (attribDataType != 129 && OMMTypes
                    .isDataFormat(attribDataType)) {
                if (_sourceOMMMsg.has(OMMMsg.HAS_ATTRIB_INFO)
                        && _sourceOMMMsg.internalGetAttribInfoQuick().getAttribType() != 128
                        && _sourceOMMMsg.internalGetAttribInfoQuick().getAttribType() != attribDataType) {
                    String[] params = new String[] {
                        OMMTypes.toString(OMMTypes.ATTRIB_INFO),
                        OMMTypes.toString(msg.getAttribInfo().getAttribType()),
                        OMMTypes.toString(attribDataType) };
                    throw new OMMException(
                            OMMKeys.DATA_TYPE_MISMATCH
                                    .format(params));
                }

                // A secondary sequence number is allowed only on generic messages.
                if (msg.getMsgType() != OMMMsg.MsgType.GENERIC
                        && RwfUtil.isFlagSet(((OMMMsgInt) msg).hintFlags(), OMMMsg.HAS_SECONDARY_SEQ_NUM))
                {
                    Object[] params = new Object[] {
                            "secondary sequence number",
                            OMMMsg.MsgType.toString(msg.getMsgType()) };
                    throw new OMMException(OMMKeys.MUST_NOT_BE_SET
                            .format(params));
                }
                // Typed buffers are cleared and versions taken from the message before any bytes
                // are written, so verifyDataWriter can rebuild the writer in time.
                clearTypedBuffers();

                _rwfMajorVersion = msg.getMajorVersion();
                _rwfMinorVersion = msg.getMinorVersion();
                _optimizedPAR = ((OMMMsgInt) msg).getOptimizedPAR();
                verifyDataWriter();
                _payloadDataType = dataType;

                _bServiceInfoAvailable = false;
                encodeMsgInit(msg,
                        msg.getMsgType(),
                        msg.getMsgModelType(),
                        dataType,
                        ((OMMMsgInt) msg).hintFlags(),
                        ((OMMMsgInt) msg).indicationFlags(),
                        msg.getRespTypeNum(),
                        attribDataType,
                        msg);

                switch (msg.getMsgType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        if (msg.has(OMMMsg.HAS_PRIORITY)) {
                            encodePriority(msg.getPriority());
                        }
                        if (msg.has(OMMMsg.HAS_QOS_REQ)) {
                            encodeQosRequest(msg.getQosReq());
                        }
                        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
                            OMMAttribInfo ai = msg.getAttribInfo();
                            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
                            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                            if (hasAttrib)
                                encodeData(ai.getAttrib());
                        } else if (attribDataType != 128) {
                            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                        }
                        break;
                    }
                    case 5:
                    case 9:
                    case 11: {
                        break;
                    }
                    case 6: {
                        if (msg.has(OMMMsg.HAS_SEQ_NUM)) {
                            _writer.writeUInt(msg.getSeqNum());
                            // Values written directly rather than through an encode call have
                            // their state popped by hand.
                            _current_iterator.popState();
                        }
                        if (!msg.has(OMMMsg.HAS_STATE)) {
                            throw new OMMException(OMMKeys.MISSING_REQUIRED_STATE.format());
                        }
                        encodeData(msg.getState());
                        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
                            encodeItemGroup(msg.getItemGroup());
                        } else {
                            // Without an item group, a zero group is written and hint 0x20 is
                            // added so the parsed message reports a group.
                            encodeDefaultItemGroup();
                            _sourceHintFlags |= 0x20;
                        }
                        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
                            encodePermExp(msg.getPermissionData());
                        }
                        if (msg.has(OMMMsg.HAS_QOS)) {
                            encodeData(msg.getQos());
                        }
                        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
                            OMMAttribInfo ai = msg.getAttribInfo();
                            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
                            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                            if (hasAttrib)
                                encodeData(ai.getAttrib());
                        } else if (attribDataType != 128) {
                            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                        }
                        if (msg.has(OMMMsg.HAS_HEADER)) {
                        }
                        break;
                    }
                    case 7: {
                        if (msg.has(OMMMsg.HAS_STATE)) {
                            encodeData(msg.getState());
                        }
                        if (msg.has(OMMMsg.HAS_ITEM_GROUP)) {
                            encodeItemGroup(msg.getItemGroup());
                        }
                        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
                            encodePermExp(msg.getPermissionData());
                        }
                        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
                            OMMAttribInfo ai = msg.getAttribInfo();
                            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
                            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                            if (hasAttrib)
                                encodeData(ai.getAttrib());
                        } else if (attribDataType != 128) {
                            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                        }
                        if (msg.has(OMMMsg.HAS_HEADER)) {
                        }
                        break;
                    }
                    case 8: {
                        if (msg.has(OMMMsg.HAS_SEQ_NUM)) {
                            _writer.writeUInt(msg.getSeqNum());
                            _current_iterator.popState();
                        }
                        if (msg.has(OMMMsg.HAS_CONFLATION_INFO)) {
                            _writer.writeUShort15rb(msg.getConflationCount());
                            _writer.writeUShort(msg.getConflationTime());
                            _current_iterator.popState();
                        }
                        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
                            encodePermExp(msg.getPermissionData());
                        }
                        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
                            OMMAttribInfo ai = msg.getAttribInfo();
                            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
                            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                            if (hasAttrib)
                                encodeData(ai.getAttrib());
                        } else if (attribDataType != 128) {
                            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                        }
                        if (msg.has(OMMMsg.HAS_HEADER)) {
                        }
                        break;
                    }
                    case 10: {
                        if (msg.has(OMMMsg.HAS_SEQ_NUM))
                        {
                            _writer.writeUInt(msg.getSeqNum());
                            // the state for the written value is popped by hand
                            _current_iterator.popState();
                        }
                        if (msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
                        {
                            _writer.writeUInt(msg.getSecondarySeqNum());
                            // the state for the written value is popped by hand
                            _current_iterator.popState();
                        }

                        if (msg.has(OMMMsg.HAS_PERMISSION_DATA)) {
                            encodePermExp(msg.getPermissionData());
                        }

                        if (_bWriteAI)
                        {
                            OMMAttribInfoInt ai = (OMMAttribInfoInt) msg.getAttribInfo();
                            boolean hasAttrib = ai.has(OMMAttribInfo.HAS_ATTRIB);
                            encodeAttribInfoInit(ai, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                            if (hasAttrib)
                                encodeData(ai.getAttrib());
                        }
                        else if (attribDataType != 128) {
                            encodeAttribInfoInit(null, attribDataType, msg.getMsgModelType(), ((OMMMsgInt) msg).indicationFlags());
                        }
                        break;
                    }
                    default: {
                        throw new OMMException(
                                OMMKeys.UNSUPPORTED_MESSAGE
                                        .format(OMMMsg.MsgType.toString(msg
                                                .getMsgType())));
                    }
                }
                // If the header iterator is still current with nothing pending, it is closed here;
                // otherwise a remaining state such as the extended header closes it later.
                if (_current_iterator._iterType == OMMTypes.MESSAGE_HEADER) {
                    popIterIfClear();
                }
            } else {
                throw new OMMException(
                        OMMKeys.INVALID_DATA_TYPE.format(OMMTypes
                                .toString(OMMTypes.ATTRIB_INFO), OMMTypes
                                .toString(attribDataType)));
            }
        } else {
            throw new OMMException(
                    OMMKeys.INVALID_DATA_TYPE.format(OMMMsg.MsgType
                            .toString(msg.getMsgType()), OMMTypes
                            .toString(dataType)));
        }
    }

    @Override
    public void encodeData(OMMData ommData) {
        // Null writes nothing; blank data writes blank bytes; any other data encodes itself by
        // calling back into this encoder.
        if (ommData == null)
            return;

        if (ommData.isBlank())
            encodeBlank();
        else
            ((RwfData) ommData).encode(this);
    }

    private void encodePriority(OMMPriority priority) {
        encodePriority(priority.getPriorityClass(), priority.getCount());
    }

    @Override
    public void encodeDate(Calendar cal) {
        // Calendar.MONTH counts from 0, hence the +1.
        encodeDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
                .get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void encodeTime(Calendar cal) {
        // Only down to milliseconds; the 4-part time overload is used.
        encodeTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal
                .get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    @Override
    public void encodeDateTime(Calendar cal) {
        encodeDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
                .get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal
                .get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal
                .get(Calendar.MILLISECOND));
    }

    /**
     * Maps a container type to its entry state, for example 132 to 257; -1 means the iterator is
     * not a container.
     */
    private int entryType(int type) {
        switch (type) {
            case 15: {
                return 263;
            }
            case 132: {
                return 257;
            }
            case 133: {
                return 258;
            }
            case 135: {
                return 259;
            }
            case 136: {
                return 260;
            }
            case 137: {
                return 262;
            }
            case 138: {
                return 261;
            }
            default: {
                return -1;
            }
        }
    }

    public void encodeExtendedHeaderInit() {
        // Opens the extended header with an 8-bit length placeholder.
        checkState(OMMTypes.EXTENDED_HEADER);
        _current_iterator.popState();
        pushIter(OMMTypes.EXTENDED_HEADER);
        _current_iterator.saveLengthU8(_writer);
    }

    @Override
    public boolean isComplete() {
        if (_current_iterator._iterType == 302)
            return true;

        if (_current_iterator_idx == 0 && !_current_iterator.needsCount()
                && !_current_iterator.needsLength())
            return true;

        return (_current_iterator_idx == -1);
    }

    @Override
    public Object acquireEncodedObject() {
        Object encodedObject = getEncodedObject();
        _currentEncodedObject = null;
        return encodedObject;
    }

    @Override
    public Object getEncodedObject() {
        if (_currentEncodedObject != null) {
            return _currentEncodedObject;
        }

        if (!isComplete())
            throw new OMMException(
                    OMMKeys.ENCODER_NOT_COMPLETE.format(OMMTypes
                            .toString(getEncoderState())));

        // For root type 270 the writer's array becomes the message's data: a reader over it is
        // wrapped in a pooled RwfMsgParsed, and encoder-side information is then copied onto it.
        if (_encoderType == 270) {
            int currentPosition = _writer.position();
            int currentLimit = _writer.limit();
            byte[] data = _writer.getData();
            _writer.resetFlip(currentPosition, currentLimit);
            // unlike the other datatypes
            // the output will be a RwfMsgParsed object
            DataReader dr = ((RwfPool) _pool).acquireArrayReader(data, _rwfMajorVersion, _rwfMinorVersion);
            // A limit the reader rejects is ignored, and it keeps its previous limit.
            try {
                dr.limit(getEncodedSize());
            } catch (OutOfBoundsException e) {
            }

            RwfMsgParsed msg = _pool
                    .acquireReadOnlyMsgWithSingleReaderInDecoder(dr, true);
            //ownership of buffer now passed to RwfMsgParsed.
            msg._rwfData = msg._msgBuffer.getReferenceToByteArrayData();
            msg._rwfDataLength = msg._msgBuffer.length;

            msg._attribDataType = _msgAttribDataType;
            _msgAttribDataType = 128;
            msg.setServiceIdPosition(_serviceIdPosition, _bServiceInfoAvailable);
            _serviceIdPosition = -1;
            msg._attribInfoItemName = _attribInfoItemName;

            // Service information is attached only when the last attrib info had bit 1 or 64, and
            // the id only when positive.
            if (RwfUtil.isFlagSet(_aiFlags, 1)
                || RwfUtil.isFlagSet(_aiFlags, 64))
            {
                RwfAttribInfoReadOnly ai = (RwfAttribInfoReadOnly) msg._attribInfoBuffer.decode();
                ai._serviceName = _serviceName;
                msg.setServiceName(_serviceName);
                if (_serviceId > 0)
                    msg.setServiceId(ai, _serviceId);
            }

            msg._indicationFlags = msg._indicationFlags | _sourceOMMMsgIndicationFlags;

            // For post messages, 0x4000 and 4 are removed unless the source had them, as is hint
            // 0x2000.
            if (msg.getMsgType() == OMMMsg.MsgType.POST)
            {
                if ((_sourceOMMMsgIndicationFlags & 0x4000) == 0)
                {
                    msg.removeIndicationFlag(16384);
                }
                if ((_sourceOMMMsgIndicationFlags & 4) == 0)
                {
                    msg.removeIndicationFlag(4);
                }

                if ((_sourceHintFlags & 0x2000) == 0)
                {
                    msg.removeHintFlag(8192);
                }
            }

            _sourceOMMMsgIndicationFlags = 0;

            _currentEncodedObject = msg;

            // The local writer lets go of the array now owned by the message, so clear will not
            // return it to the pool.
            if (_localWriter != null && _localWriter == _writer) {
                _writer.clear();
                if (_writer.getDataWriterType() == 1) {
                    _writer.removeData();
                }
                _writer = null;
            }

            return msg;
        }

        // Other root types produce a pooled object built from a copy of the bytes and the current
        // versions.
        _currentEncodedObject = _pool.acquireFor(_encoderType, getBytes(), _rwfMajorVersion, _rwfMinorVersion);

        if (needsDef(_currentEncodedObject)) {
            embedDef(_currentEncodedObject);
        }

        return _currentEncodedObject;
    }

    /**
     * Only a top-level list with defined data whose def id is known here needs its def attached.
     */
    private boolean needsDef(RwfPoolableInt rfaData) {
        if (_encoderType == 133) {
            RwfElementList data = (RwfElementList) rfaData;
            return (data._parent == null
                    && _dataDefs != null
                    && data.has(OMMElementList.HAS_DEFINED_DATA) && _dataDefs
                    .getDataDef(data.getDataDefId()) != null);
        } else if (_encoderType == 132) {
            RwfFieldList data = (RwfFieldList) rfaData;
            return (data._parent == null
                    && _dataDefs != null
                    && data.has(OMMFieldList.HAS_DEFINED_DATA) && _dataDefs
                    .getDataDef(data.getDataDefId()) != null);
        }
        return false;
    }

    private void embedDef(RwfPoolableInt rfaData) {
        // Attaches the def from _dataDefs, acquiring a holder if the list has none, and copies the
        // count and id into it.
        if (_encoderType == 133) {
            RwfElementList data = (RwfElementList) rfaData;
            RwfDataDef dataDef = _dataDefs.getDataDef(data.getDataDefId());
            RwfElementListDef actual = data._dataDef;
            if (actual == null) {
                actual = (RwfElementListDef) _pool
                        .acquire(OMMTypes.ELEMENT_LIST_DEF);
                data._dataDef = actual;
            }
            actual._dataDef = dataDef;
            actual._count = (short) actual._dataDef._count;
            actual._dataDefId = data.getDataDefId();
        } else if (_encoderType == 132) {
            RwfFieldList data = (RwfFieldList) rfaData;
            RwfDataDef dataDef = _dataDefs.getDataDef(data.getDataDefId());
            RwfFieldListDef actual = data._dataDef;
            if (actual == null) {
                actual = (RwfFieldListDef) _pool
                        .acquire(OMMTypes.FIELD_LIST_DEF);
                data._dataDef = actual;
            }
            actual._dataDef = dataDef;
            actual._count = (short) actual._dataDef._count;
            actual._dataDefId = data.getDataDefId();
        }
    }

    @Override
    public void encodeDataDefs(OMMDataDefs dataDefs) {
        RwfDataDefDb src = (RwfDataDefDb) dataDefs;
        encodeDataDefsInit();
        for (Iterator it = src.iterator(); it.hasNext();) {
            if (src.getType() == 268) {
                RwfElementListDef dataDef = (RwfElementListDef) it.next();
                encodeElementListDefInit(dataDef.getDataDefId());
                for (Iterator dataDefIt = dataDef.iterator(); dataDefIt.hasNext();) {
                    RwfElementEntryDef elementEntryDef = (RwfElementEntryDef) dataDefIt.next();
                    encodeElementEntryDef(elementEntryDef.getName(),
                            elementEntryDef.getDataType());
                }
                encodeListDefComplete();
            } else {
                RwfFieldListDef dataDef = (RwfFieldListDef) it.next();
                encodeFieldListDefInit(dataDef.getDataDefId());
                for (Iterator dataDefIt = dataDef.iterator(); dataDefIt.hasNext();) {
                    RwfFieldEntryDef fieldEntryDef = (RwfFieldEntryDef) dataDefIt.next();
                    encodeFieldEntryDef(fieldEntryDef.getFieldId(),
                            fieldEntryDef.getDataType());
                }
                encodeListDefComplete();
            }
        }
        encodeDataDefsComplete();
    }

    // Resizes the iterator pool to a given size.
    public final void resizeIteratorStackTo(int newSize)
    {
        int size = _iterator_pool.length;

        RwfEncIter[] dest = new RwfEncIter[newSize];
        System.arraycopy(_iterator_pool, 0, dest, 0, size);
        _iterator_pool = dest;
    }

    void dumpCurrentIteratorState(String message) {
        // Flushes but does not close, since the PrintWriter wraps System.out.
        PrintWriter p = new PrintWriter(System.out);
        p.write("! " + message + " Iter State *\n");
        _current_iterator.dumpState(p);
        p.write("......................\n");
        p.flush();
    }

    void dumpAvailableIterators(String message) {
        // Lists each slot not marked -3, numbered from 1.
        System.out.println("! " + message + " Iterators *\n");
        for (int i = 0; i < _iterator_pool.length; i++) {
            int iterPoolIdx = i + 1;
            RwfEncIter iter = _iterator_pool[i];
            if (iter != null
                    && iter._iterType != -3) {
                System.out.println("\t->" + iterPoolIdx
                                + ": IterType = "
                                + iter._iterType
                                + "("
                                + OMMTypes.toString(iter._iterType)
                                + "); dataType = " + iter._entryDataType
                                + "; states=" + iter.dumpState());
            }
        }

        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~");

    }

    static byte[] getBytesFromWellKnownClass(RwfEncoder encoder, Object obj,
            short entryValue) {
        Class<? extends Object> cls = obj.getClass();
        if (cls == byte[].class) {
            return (byte[]) obj;
        }

        if (cls == Short.class) {
            // A Short is widened to Integer; the flag only chooses the class named in the error.
            return getBytesFromInteger(encoder, new Integer(((Short) obj)
                    .intValue()), entryValue, true);
        }

        if (cls == Integer.class) {
            return getBytesFromInteger(encoder, (Integer) obj, entryValue, false);
        }

        if (cls == Long.class) {
            return getBytesFromLong(encoder, (Long) obj, entryValue);
        }

        if (cls == Float.class) {
            return getBytesFromFloat(encoder, (Float) obj, entryValue);
        }

        if (cls == Double.class) {
            return getBytesFromDouble(encoder, (Double) obj, entryValue);
        }

        if (cls == String.class) {
            String entryStr = (String) obj;
            // Reserves 4 bytes per character as the starting array size.
            encoder.initialize(entryValue, entryStr.length() * 4);
            encoder.encodeString(entryStr, entryValue);
            // getBytes returns a new array, so the result stays valid after the next initialize of
            // the same encoder.
            return (encoder.getBytes());
        }

        if (obj instanceof Calendar)
            return getBytesFromCalendar(encoder, (Calendar) obj, entryValue);

        if (obj instanceof OMMData) {
            OMMData data = (OMMData) obj;
            encoder.initialize(data.getType(), data.getEncodedLength());
            encoder.encodeData(data);
            return (encoder.getBytes());
        }

        throw new OMMException(
                OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED.format(cls.toString(),
                        OMMTypes.toString(entryValue)));
    }

    static byte[] getBytesFromCalendar(RwfEncoder encoder,
            Calendar obj, short entryValue) {
        switch (entryValue) {
            case 9: {
                encoder.initialize((short) 9, 4);
                encoder.encodeDate(obj);
                return (encoder.getBytes());
            }
            case 10: {
                encoder.initialize((short) 10, 5);
                encoder.encodeTime(obj);
                return (encoder.getBytes());
            }
            case 11: {
                encoder.initialize((short) 11, 9);
                encoder.encodeDateTime(obj);
                return (encoder.getBytes());
            }
            default: {
                throw new OMMException(OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED
                        .format(Calendar.class, OMMTypes
                                .toString(entryValue)));
            }
        }
    }

    static byte[] getBytesFromInteger(RwfEncoder encoder,
            Integer obj, short entryValue, boolean shortObj) {

        int i = obj.intValue();
        switch (entryValue) {
            case 1: {
                encoder.initialize((short) 1, 4);
                encoder.encodeInt32(i);
                return (encoder.getBytes());
            }
            case 2: {
                encoder.initialize((short) 2, 4);
                // The unsigned targets reject a negative int through encodeUInt.
                encoder.encodeUInt(i);
                return (encoder.getBytes());
            }
            case 3: {
                encoder.initialize((short) 3, 8);
                encoder.encodeInt64(i);
                return (encoder.getBytes());
            }
            case 4: {
                encoder.initialize((short) 4, 8);
                encoder.encodeUInt64(i);
                return (encoder.getBytes());
            }
            case 5: {
                encoder.initialize((short) 5, 4);
                encoder.encodeFloat(i);
                return (encoder.getBytes());
            }
            case 6: {
                encoder.initialize((short) 6, 8);
                encoder.encodeDouble(i);
                return (encoder.getBytes());
            }
            case 7: {
                // A real target is converted to mantissa and hint by an RwfReal64 built directly,
                // not taken from the pool.
                RwfReal64 prim = new RwfReal64(encoder._pool);
                prim.setInt(i);
                encoder.initialize((short) 7, 4);
                encoder.encodeReal32((int) prim.getLongValue(), prim.getHint());
                return (encoder.getBytes());
            }
            case 8: {
                RwfReal64 prim = new RwfReal64(encoder._pool);
                prim.setInt(i);
                encoder.initialize((short) 8, 8);
                encoder.encodeReal64(prim.getLongValue(), prim.getHint());
                return (encoder.getBytes());
            }
            case 14: {
                encoder.initialize((short) 14, 4);
                encoder.encodeEnum(i);
                return (encoder.getBytes());
            }
            default: {
                if (shortObj) {
                    throw new OMMException(OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED
                            .format(Short.class, OMMTypes
                                    .toString(entryValue)));
                } else {
                    throw new OMMException(OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED
                            .format(Integer.class, OMMTypes
                                    .toString(entryValue)));
                }
            }
        }
    }

    static byte[] getBytesFromLong(RwfEncoder encoder, Long obj,
            short entryValue) {
        long l = obj.longValue();
        switch (entryValue) {
            case 2: {
                encoder.initialize((short) 2, 8);
                encoder.encodeUInt(l);
                return (encoder.getBytes());
            }
            case 3: {
                encoder.initialize((short) 3, 8);
                encoder.encodeInt64(l);
                return (encoder.getBytes());
            }
            case 4: {
                encoder.initialize((short) 4, 8);
                encoder.encodeUInt64(l);
                return (encoder.getBytes());
            }
            case 6: {
                encoder.initialize((short) 6, 8);
                encoder.encodeDouble(l);
                return (encoder.getBytes());
            }
            case 8: {
                RwfReal64 prim = new RwfReal64(encoder._pool);
                prim.setLong(l);
                encoder.initialize((short) 8, 8);
                encoder.encodeReal64(prim.getLongValue(), prim.getHint());
                return (encoder.getBytes());
            }
        }
        throw new OMMException(
                OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED.format(Long.class,
                        OMMTypes.toString(entryValue)));
    }

    static byte[] getBytesFromFloat(RwfEncoder encoder, Float obj,
            short entryValue) {
        switch (entryValue) {
            case 5: {
                encoder.initialize((short) 5, 4);
                encoder.encodeFloat(obj.floatValue());
                return (encoder.getBytes());
            }
            case 6: {
                encoder.initialize((short) 6, 8);
                encoder.encodeDouble(obj.floatValue());
                return (encoder.getBytes());
            }
            case 7: {
                RwfReal64 prim = new RwfReal64(encoder._pool);
                prim.setFloat(obj.floatValue());
                encoder.initialize((short) 7, 4);
                encoder.encodeReal32((int) prim.getLongValue(), prim.getHint());
                return (encoder.getBytes());
            }
            case 8: {
                RwfReal64 prim = new RwfReal64(encoder._pool);
                prim.setFloat(obj.floatValue());
                encoder.initialize((short) 8, 8);
                encoder.encodeReal64(prim.getLongValue(), prim.getHint());
                return (encoder.getBytes());
            }
        }
        throw new OMMException(
                OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED.format(Float.class,
                        OMMTypes.toString(entryValue)));
    }

    static byte[] getBytesFromDouble(RwfEncoder encoder,
            Double obj, short entryValue) {
        switch (entryValue) {
            case 6: {
                encoder.initialize((short) 6, 8);
                encoder.encodeDouble(obj.doubleValue());
                return (encoder.getBytes());
            }
            case 8: {
                RwfReal64 prim = new RwfReal64(encoder._pool);
                prim.setDouble(obj.doubleValue());
                encoder.initialize((short) 8, 8);
                encoder.encodeReal64(prim.getLongValue(), prim.getHint());
                return (encoder.getBytes());
            }
            default: {
                throw new OMMException(
                        OMMKeys.KEY_TYPE_CANNOT_BE_CHANGED.format(
                                Double.class, OMMTypes.toString(entryValue)));
            }
        }
    }

    @Override
    public void encodeMsg2Writer(OMMMsg msg, DataWriter writer) {
        initialize(OMMTypes.MSG, writer);
        short attribDataType = ((OMMMsgInt) msg).getAttribDataType();
        short dataType = msg.getDataType();
        encodeMsgInit(msg, attribDataType,
                dataType);

        if (dataType == OMMTypes.NO_DATA) {
            return;
        }

        RwfMsgParsed rwfmsg = ((RwfMsgParsed) msg);

        DataReader reader = rwfmsg.getMessageReader();
        // a message payload is copied over as already encoded bytes
        if (dataType == OMMTypes.MSG)
        {
            writer.write(reader, rwfmsg._payloadBuffer.startPosition, rwfmsg._payloadBuffer.length);
            completeDataFormat();
            return;
        }
        else
            checkState(dataType, OMMTypes.DATA);
        writer.write(reader, rwfmsg._payloadBuffer.startPosition, rwfmsg._payloadBuffer.length);

        // Closes the payload as a container or pops one state, depending on what was pending.
        if (OMMTypes.isAggregate(_current_iterator.state())) {
            completeDataFormat();
        } else
            completeDataType();
    }

    private void encodeMicroNanoseconds(int micro, int nano)
    {
        byte temp = (byte) nano;
        _writer.writeUShort((short) ((nano & 0xFF00) << 3 | micro));
        _writer.writeByte(temp);
    }

    @Override
    public void writeMsgBytes(RwfMsgParsed parsedMsg) {
        _localWriter.write(parsedMsg._rwfData, 0, parsedMsg._rwfDataLength);
    }
}
