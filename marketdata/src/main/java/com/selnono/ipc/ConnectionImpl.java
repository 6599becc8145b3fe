/*
 * Reads framed transport messages from a Session and hands each one to the attached
 * TransportClient, and frames outgoing data for writing back to the session. On input,
 * readDispatch loops over the bytes: the Protocol reads each message's size and header, then the
 * bytes are decompressed, split into packed sub-messages or gathered into fragment reassembly
 * writers before dispatchData passes a bounded reader in the shared _indata. On output,
 * getTransportData hands out one of three writers and sendMessage adds the header and magic bytes
 * to what was written, compressing or fragmenting first when needed. The HTTP variants do the same
 * with chunk framing added. _protocol, _timer and _transportSession must be set, and the init
 * methods run, before compressed or fragmented traffic flows.
 */
package com.selnono.ipc;

import com.selnono.common.RwfDataConstants;
import com.selnono.io.DataArrayReader;
import com.selnono.io.DataArrayWriter;
import com.selnono.io.DataReader;
import com.selnono.io.DataWindowReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.mainloop.ConnectClient;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.Session;
import com.selnono.util.Now;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

/**
 * Subclasses supply getOutBufferSize and shouldCompress. Most members share mutable readers,
 * writers and headers without locking, so each connection is meant to be driven by one thread at a
 * time.
 */
abstract class ConnectionImpl implements Connection, Transport, ConnectClient {

    /**
     * Nulled by cleanup, which is why setReaderToMsgEnd checks it before tracing.
     */
    protected TraceLogger _logger;
    /**
     * Bit mask of the TRACE_ flags from Connection; setTracing reads it only once, in the
     * constructor.
     */
    protected int         _trace;
    protected boolean     _shouldTraceIn;            //connection and bytes read (in)
    protected boolean     _shouldTraceOut;           //connection and bytes written (out)
    protected boolean     _shouldTraceData;          //incoming and outgoing data flag
    protected boolean     _shouldTraceConnect;       //connection on and off status
    protected boolean     _shouldTraceCompression;   //traces data regarding compression

    //trace options
    protected boolean     _shouldTraceInIpcData;     //incoming ipc
    protected boolean     _shouldTraceInBuffer;      //start, end, and available buffer positions
    protected boolean     _shouldTraceInHeader;      //headers being read
    protected boolean     _shouldTraceInPacking;     //packing/unpacking messages
    protected boolean     _shouldTraceInFragmentation; //fragmentation/unfragmentation of messages
    protected boolean     _shouldTraceInCompression; //compression/decompression
    protected boolean     _shouldTraceOutHeader;     //headers being written
    protected boolean     _shouldTraceOutData;       //outgoing data flag
    protected boolean     _shouldTraceOutFragmentation; //fragmentation/unfragmentation of messages
    protected boolean     _shouldTraceOutCompression;   //compression/decompression
    protected boolean     _shouldTraceOutIpcData;    //outgoing ipc

    /**
     * Reset on every readDispatch, so any received bytes count as activity; told the connection is
     * gone in cleanup.
     */
    protected ConnectionTimer         _timer;
    /**
     * Decides every framing detail used here: header and magic sizes, how sizes and headers are
     * read, packing and fragment headers.
     */
    protected Protocol                _protocol;
    /**
     * Receives dispatched data, the disconnect notice and byte counts; when null,
     * dispatchTransportData drops incoming messages.
     */
    protected TransportClient         _rfaTransportClient;
    /**
     * Supplies the writers that outgoing bytes are framed in and takes them back through write.
     */
    protected Session                 _transportSession;
    /**
     * Largest payload sent in one transport message; larger ones are fragmented. It also sizes the
     * compression buffers, so it must be set before initForCompression and initForDecompression.
     */
    protected int                     _maxUserMsgSize;

    /**
     * When true, each incoming message is stamped with Now.now() before its header is decoded.
     */
    protected boolean                 _latencyMeasure;

    protected ProtocolManager         _protocolManager;

    //output stuff
    protected TransportData           _outdata;
    /**
     * Zlib stream whose output lands in _reuseBAOutputStream; built by initForCompression.
     */
    protected DeflationOutputStream   _deflationOutputStream;
    /**
     * Holds the output of whichever codec ran last; sendMessage sends its first retLen bytes via
     * getBytes.
     */
    protected InternalAccessByteArrayOutputStream _reuseBAOutputStream;
    /**
     * Zero means no compression; set by initForCompression and cleared by clearCompression.
     */
    int                               _compressionType = 0;
    /**
     * Writer handed out by getTransportData for messages larger than _maxUserMsgSize, backed by
     * _fragmentWriterByteArray.
     */
    protected DataArrayWriter         _fragmentWriter;
    /**
     * Grows to fit the largest such message and is reused while later messages fit.
     */
    protected byte[]                  _fragmentWriterByteArray;
    /**
     * Backing array of _uncompressedWriter, exactly _maxUserMsgSize bytes long.
     */
    protected byte []                 _uncompressedData;
    /**
     * Gathers a message that may be compressed before sending; while null, getTransportData never
     * picks the compression branch and fragments are sent uncompressed.
     */
    protected DataWriter              _uncompressedWriter;

    //input stuff
    protected TransportData           _indata;
    /**
     * Bounds what the client may read to one message's bytes inside the larger shared reader.
     */
    protected DataWindowReader        _windowReader;
    /**
     * Header of the message being read; reset after each message and whenever its size is not yet
     * complete.
     */
    protected Header                  _header;
    /**
     * Header of the current sub-message inside a packed message, kept apart from _header so the
     * outer message's bounds survive the loop.
     */
    protected Header                  _packedHeader;
    /**
     * Zlib decompressor created by initForDecompression and released by cleanup.
     */
    protected Inflater                _inflater;
    /**
     * Holds compressed bytes copied out of the reader before decompression; three times
     * _maxUserMsgSize long.
     */
    protected byte []                 _compressedBuffer;
    /**
     * Backing array of _decompressedWriter, sized for one message plus its header and magic bytes.
     */
    protected byte []                 _decompressedBuffer;
    /**
     * Receives decompressed bytes; cleared for each compressed message.
     */
    protected DataArrayWriter         _decompressedWriter;
    /**
     * Reassembly writers keyed by fragment id; created by initFragmentedBuffers, which must run
     * before any fragmented input arrives.
     */
    protected Map<Integer, DataArrayWriter> _fragInputs;
    /**
     * Reads data that was decompressed or reassembled before it is dispatched; its RWF version is
     * kept in step by updateReaderWriters.
     */
    protected DataArrayReader         _arrayReader;
    /**
     * The reassembly writer most recently looked up by getFragWriter.
     */
    protected DataArrayWriter         _fragwriter;

    /**
     * RWF version used for writers built here; compared after a cast to byte.
     */
    protected int                     _rwfMajorVersion = RwfDataConstants.DEFAULT_MAJOR_VERSION;
    protected int                     _rwfMinorVersion = RwfDataConstants.DEFAULT_MINOR_VERSION;
    /**
     * When true, existing writers are rebuilt whenever their version bytes differ from the
     * connection's.
     */
    protected boolean                 _negotiatedVersion = false;
    protected String                  _clientComponentVersion = null;

    static final int                  MIN_SIZE_FOR_COMPRESSION = 30;
    static final int                  ZLIB_DEFAULT_COMPRESSION_THRESHOLD = 30;
    /**
     * Default thresholds for zlib and LZ4; the threshold in force is whatever initForCompression
     * receives.
     */
    static final int                  LZ4_DEFAULT_COMPRESSION_THRESHOLD = 300;
    /**
     * Zlib level given to the DeflationOutputStream.
     */
    static final int                  COMPRESSION_LEVEL = 6;
    /**
     * Payloads must be strictly larger than this to be compressed, so zero allows any non-empty
     * payload.
     */
    protected int                     _compressionThreshold = 0;
    /**
     * Gates forwarding of read and written byte counts to the client.
     */
    protected boolean                 _needRetrieveConnStats = false;

    /**
     * Null until initForCompression is given COMP_ZLIB or COMP_LZ4; all compression and
     * decompression calls go through it.
     */
    protected CodecAlgorithm          _codec = null;

    /**
     * Builds the reusable readers, writers and headers once; compression buffers and the fragment
     * map are made later by the init methods.
     */
    public ConnectionImpl(ProtocolManager protocolManager, TraceLogger logger, int trace, String rwfVersion) {
        _protocolManager = protocolManager;
        _logger = logger;
        _trace = trace;

        _header = new Header();
        _packedHeader = new Header();
        _arrayReader = new DataArrayReader(true);

        _indata = new TransportData();
        _windowReader = new DataWindowReader();
        _outdata = new TransportData();
        _fragmentWriter = new DataArrayWriter(true);
        _fragwriter = new DataArrayWriter();

        // Must follow the assignments of _logger and _trace, which it reads; changing _trace later
        // has no effect on the cached flags.
        setTracing();
    }


    public abstract int getOutBufferSize();

    /**
     * Caches each trace decision as a boolean so the hot read and write paths test a field instead
     * of calling the logger; the two-flag calls pair a direction flag with a detail flag.
     */
    private void setTracing()
    {
        _shouldTraceIn              = _logger.shouldTrace(_trace, TRACE_IN);
        _shouldTraceOut             = _logger.shouldTrace(_trace, TRACE_OUT);
        _shouldTraceData            = _logger.shouldTrace(_trace, TRACE_DATA);

        //trace options
        _shouldTraceInIpcData       = _logger.shouldTrace(_trace, TRACE_IN, TRACE_IPC_DATA);
        _shouldTraceInBuffer        = _logger.shouldTrace(_trace, TRACE_IN, TRACE_BUFFER);
        _shouldTraceInHeader        = _logger.shouldTrace(_trace, TRACE_IN, TRACE_HEADER);
        _shouldTraceInPacking       = _logger.shouldTrace(_trace, TRACE_IN, TRACE_PACKING);
        _shouldTraceInFragmentation = _logger.shouldTrace(_trace, TRACE_IN, TRACE_FRAGMENTATION);
        _shouldTraceInCompression   = _logger.shouldTrace(_trace, TRACE_IN, TRACE_COMPRESSION);
        _shouldTraceOutHeader       = _logger.shouldTrace(_trace, TRACE_OUT, TRACE_HEADER);
        _shouldTraceOutData         = _logger.shouldTrace(_trace, TRACE_OUT, TRACE_DATA);
        _shouldTraceOutFragmentation= _logger.shouldTrace(_trace, TRACE_OUT, TRACE_FRAGMENTATION);
        _shouldTraceOutCompression  = _logger.shouldTrace(_trace, TRACE_OUT, TRACE_COMPRESSION);
        _shouldTraceOutIpcData      = _logger.shouldTrace(_trace, TRACE_OUT, TRACE_IPC_DATA);
        _shouldTraceConnect         = _logger.shouldTrace(_trace, TRACE_CONNECT);
        _shouldTraceCompression     = _logger.shouldTrace(_trace, TRACE_COMPRESSION);
    }

    /**
     * Detaches from timer and session, then drops references so nothing here keeps buffers alive;
     * after this isConnected is expected to be false, which every entry point checks before using
     * the nulled fields.
     */
    protected void cleanup() {
        if(_timer != null)
            _timer.setDisconnected();
        if(_transportSession != null)
            _transportSession.disconnect("");

        _indata = null;
        _outdata = null;
        _windowReader = null;
        _logger = null;
        _header = null;
        _timer = null;

        _protocol = null;
        _rfaTransportClient = null;
        _transportSession = null;

        // end() frees the Inflater's native memory; the object cannot be used afterwards, so it is
        // nulled too.
        if (_inflater != null)
            _inflater.end();
        _inflater = null;
        _compressedBuffer = null;
        _decompressedBuffer = null;
        _arrayReader = null;
        _decompressedWriter = null;
        _fragmentWriterByteArray = null;
        _fragmentWriter = null;
        _packedHeader = null;
        _fragwriter = null;

        _needRetrieveConnStats = false;
    }

    /**
     * With _uncompressedWriter null, getTransportData stops offering the compression writer to new
     * messages.
     */
    void clearCompression() {
        _compressionType = 0;
        _uncompressedWriter = null;
    }

    @Override
    public TraceLogger logger() {
        return _logger;
    }

    @Override
    public void readDispatch(Session session, DataReader reader) throws DispatchException {
        if (_shouldTraceInIpcData) {
            try {
                traceHexData(TransportMessageKey.READ_DISPATCH_IPC_DATA.format(), reader, reader.available());
            } catch (TransportException e) {
               throw new DispatchException(e);
            }
        }
        // Any incoming bytes, even a partial message, count as proof the peer is alive.
        _timer.resetPing();
        int startReadPos = reader.position();
        int endReadPos = reader.limit();
        if(_shouldTraceInBuffer)
        {
            String[] args = { Integer.toString(reader.position()), Integer.toString(reader.limit()), Integer.toString(reader.available()) };
            _logger.traceData(TransportMessageKey.BUFFER_STATE3.format(args));
        }
        while ((reader.available() > 0) && (startReadPos != endReadPos) && isConnected()) {
            startReadPos = reader.position();
            try {
                readAndDispatchData(reader);

                // A dispatched client may disconnect, which runs cleanup and nulls the state this
                // loop uses, so return at once.
                if (!isConnected())
                    return;
            } catch (TransportException e) {
                // Read errors surface to the main loop as DispatchException.
                throw new DispatchException(e);
            }
            endReadPos = reader.position();
            if(_shouldTraceInBuffer)
            {
                String[] args = { Integer.toString(reader.position()), Integer.toString(reader.limit()), Integer.toString(reader.available()) };
                _logger.traceData(TransportMessageKey.BUFFER_STATE3.format(args));
            }
        }
    }

    @Override
    public void readDispatchHTTP(Session session, DataReader reader) throws DispatchException {
        if (_shouldTraceInIpcData) {
            try {
                traceHexData(TransportMessageKey.READ_DISPATCH_IPC_DATA.format(), reader, reader.available());
            } catch (TransportException e) {
               throw new DispatchException(e);
            }
        }
        _timer.resetPing();
        int startReadPos = reader.position();
        int endReadPos = reader.limit();
        if(_shouldTraceInBuffer)
        {
            String[] args = { Integer.toString(reader.position()), Integer.toString(reader.limit()), Integer.toString(reader.available()) };
            _logger.traceData(TransportMessageKey.BUFFER_STATE3.format(args));
        }
        while ((reader.available() > 0) && (startReadPos != endReadPos) && isConnected()) {
            startReadPos = reader.position();
            try {
                readAndDispatchDataHTTP(reader);

                if (!isConnected())
                    return;
            } catch (TransportException e) {
                throw new DispatchException(e);
            }
            endReadPos = reader.position();
            if(_shouldTraceInBuffer)
            {
                String[] args = { Integer.toString(reader.position()), Integer.toString(reader.limit()), Integer.toString(reader.available()) };
                _logger.traceData(TransportMessageKey.BUFFER_STATE3.format(args));
            }
        }
    }

    /**
     * Asks the protocol how many more bytes it needs to know this message's size. A positive
     * answer means the message is incomplete: the header is reset so the next attempt starts
     * clean, and false is returned. On true, _header holds the message size.
     */
    boolean hasEnoughData(DataReader reader) throws OutOfBoundsException, TransportException {
        int bytesNeededToReadSize = _protocol.readMsgSize(reader, _header);

        if (bytesNeededToReadSize > 0) {
            if(_shouldTraceInBuffer)
                _logger.traceData(TransportMessageKey.NOT_ENOUGH_DATA_IN_BUFFER.format(reader.available(), bytesNeededToReadSize));

            _header.reset();
            return false;
        }

        if(_shouldTraceInBuffer)
            _logger.traceData(TransportMessageKey.TRANSPORT_MESSAGE_SIZE.format(_header.getMsgSize()));

        if(_shouldTraceInIpcData)
            traceHexData(TransportMessageKey.DETECTED_IPC_MESSAGE.format(), reader, _header.getMsgSize());
        return true;
    }

    /**
     * HTTP twin of hasEnoughData using readMsgSizeHTTP.
     */
    boolean hasEnoughDataHTTP(DataReader reader) throws OutOfBoundsException, TransportException {
        int bytesNeededToReadSize = _protocol.readMsgSizeHTTP(reader, _header);

        if (bytesNeededToReadSize > 0) {
            if(_shouldTraceInBuffer)
                _logger.traceData(TransportMessageKey.NOT_ENOUGH_DATA_IN_BUFFER.format(reader.available(), bytesNeededToReadSize));

            _header.reset();
            return false;
        }

        if(_shouldTraceInBuffer)
            _logger.traceData(TransportMessageKey.TRANSPORT_MESSAGE_SIZE.format(_header.getMsgSize()));

        if(_shouldTraceInIpcData)
            traceHexData(TransportMessageKey.DETECTED_IPC_MESSAGE.format(), reader, _header.getMsgSize());
        return true;
    }

    /**
     * Reads one message: checks its size is complete, decodes the header, then takes one of four
     * paths: more data needed, fragment, packed or plain, with decompression first when flagged.
     * Finally moves the reader to the end of the message so the next call starts at the next
     * header.
     */
    void readAndDispatchData(DataReader reader) throws TransportException
    {
        try
        {
            boolean hasEnoughData = hasEnoughData(reader);
            if (!hasEnoughData)
                return;

            if(_latencyMeasure)
                _indata.setCreationTime(Now.now());

            //decode the full header in context of protocol, not size only
            _protocol.decodeDataHeader(reader, _header);
            if(_shouldTraceInHeader)
                _logger.traceData(_header.toString());

            // The protocol has flagged that this message is not yet complete, so nothing is
            // consumed and readDispatch's loop ends.
            if (_header.isMoreData()) //bail out, nothing to do yet
                return;

            if (_header.isFragmented()) { //still dont have full message, add bytes to fragment writer
                // Fragments are only accumulated here; a message is dispatched once its last
                // fragment arrives.
                readAndDispatchFragmentedData(reader);
                return;
            }

            DataReader dataReader = reader;

            if (_header.isCompressed()) {
                // After this the payload comes from the decompressed copy, while the original
                // reader has already been moved past the message.
                dataReader = readCompressedFullData(reader);
            }

            // For compressed data the header's data size is the compressed length, so the
            // decompressed length is taken from the reader instead.
            int dataSize = _header.isCompressed() ? dataReader.available() : _header.getDataSize();
            // Alias of _header kept for the final repositioning after the packed or plain
            // dispatch.
            Header mainHeader = _header;

            //check data for packed messages
            if (_header.isPacked()) {
                readAndDispatchPackedData(dataReader, dataSize);

            } else { //normal message

                // The window stops the client at dataSize bytes so it cannot read into the next
                // message.
                _windowReader.setData(dataReader, dataSize);
                dispatchData(_windowReader);
            }

            //sets window reader and actual reader data
            if (mainHeader.isCompressed())
                setReaderToMsgEnd(reader, mainHeader);
            else
                setReaderToMsgEnd(dataReader, mainHeader);
        }
        catch(OutOfBoundsException ex) {
            // Reader overruns are reported to readDispatch as TransportException.
            throw new TransportException(ex);
        }
    }

    /**
     * HTTP twin of readAndDispatchData; it differs only in the size, header, fragment and
     * repositioning calls, which account for chunk framing.
     */
    void readAndDispatchDataHTTP(DataReader reader) throws TransportException
    {
        try
        {
            boolean hasEnoughData = hasEnoughDataHTTP(reader);
            if (!hasEnoughData)
                return;

            if(_latencyMeasure)
                _indata.setCreationTime(Now.now());

            //decode the full header in context of protocol, not size only
            _protocol.decodeDataHeaderHTTP(reader, _header);
            if(_shouldTraceInHeader)
                _logger.traceData(_header.toString());

            if (_header.isMoreData()) //bail out, nothing to do yet
                return;

            if (_header.isFragmented()) { //still dont have full message, add bytes to fragment writer
                readAndDispatchFragmentedDataHTTP(reader);
                return;
            }

            DataReader dataReader = reader;

            if (_header.isCompressed()) {
                dataReader = readCompressedFullData(reader);
            }

            int dataSize = _header.isCompressed() ? dataReader.available() : _header.getDataSize();
            Header mainHeader = _header;

            //check data for packed messages
            if (_header.isPacked()) {
                readAndDispatchPackedData(dataReader, dataSize);

            } else { //normal message

                _windowReader.setData(dataReader, dataSize);
                dispatchData(_windowReader);
            }

            //sets window reader and actual reader data
            if (mainHeader.isCompressed())
                setReaderToMsgEndHTTP(reader, mainHeader);
            else
                setReaderToMsgEndHTTP(dataReader, mainHeader);
        }
        catch(OutOfBoundsException ex) {
            throw new TransportException(ex);
        }
    }

    /**
     * Walks the sub-messages of a packed message. end marks the last byte of the packed payload,
     * for example position 10 and dataSize 100 give 110, and hasPackedMessage fills _packedHeader
     * for each sub-message until none remains before end. Each one is dispatched through the
     * window reader, then the reader is moved to that sub-message's end.
     */
    void readAndDispatchPackedData(DataReader reader, int dataSize)
            throws OutOfBoundsException, TransportException {
        int packedMessageCount = 0;
        int end = reader.position() + dataSize;

        if(_shouldTraceInPacking)
            _logger.traceData(TransportMessageKey.PACKED_SIZE.format(dataSize));

        // Checked each time because a dispatched client may disconnect in the middle of the
        // packet.
        while (isConnected() && _protocol.hasPackedMessage(reader, _packedHeader, end)) {
            packedMessageCount++;
            _windowReader.setData(reader, _packedHeader.getDataSize());
            if(_shouldTraceInPacking)
            {
                Object[] args = { Integer.toString(packedMessageCount), Integer.toString(reader.position()),
                                  Integer.toString(_packedHeader.getDataSize()) };
                _logger.traceData(TransportMessageKey.PACKED_DISPATCH.format(args));
            }
            dispatchData(_windowReader);
            // Also resets _packedHeader for the next sub-message.
            setReaderToMsgEnd(reader, _packedHeader);
        }
        if(_shouldTraceInPacking)
            _logger.traceData(TransportMessageKey.PACKED_COUNT.format(packedMessageCount));
    }


    /**
     * Decompresses the current message's payload into _decompressedWriter and returns the shared
     * _arrayReader over it, leaving the original reader past the whole message. Needs
     * initForDecompression and a codec; the returned reader is only valid until the next
     * compressed message.
     */
    DataReader readCompressedFullData(DataReader originalReader) throws TransportException
    {
        try {
            // Starts each message at offset zero, so decompressed bytes never pile up across
            // messages.
            _decompressedWriter.clear();

            //decompress
            _codec.readCompressedData(originalReader, _decompressedWriter, _header.getDataSize());

            // Exposes exactly the bytes written, from 0 to the writer's position.
            _arrayReader.setData(_decompressedWriter.getData(), 0, _decompressedWriter.position());

            //unknown header size: take it from the decompressed data and skip one more byte
            if (_header.getHeaderSize() == -1)
            {
                _header.setHeaderSize(_arrayReader.readByte());
                _arrayReader.readByte();
                // The data size becomes what is left after those two bytes; for example 50
                // decompressed bytes leave 48.
                _header.setDataSize(_arrayReader.available());
            }

            //reset real data after decompressing
            originalReader.position(_header.getStart() + _header.getMsgSize());

            // Shared reader, so callers must finish with it before another message is
            // decompressed.
            return _arrayReader;

        } catch (OutOfBoundsException e) {
            throw new TransportException(e);
        }
    }

    /**
     * Adds one fragment to the reassembly writer for its id. The writer was sized to the full
     * length by the first fragment, so when remaining reaches zero the message is complete: its
     * array is taken out, wrapped in _arrayReader and dispatched. For example a 10000-byte message
     * sent as 6000 then 4000 bytes is dispatched after the second fragment.
     */
    void readAndDispatchFragmentedData(DataReader reader) throws TransportException, OutOfBoundsException {
        DataArrayWriter fragwriter = getFragWriter(_header.getFragmentedId());
        if(_shouldTraceInFragmentation)
        {
            Object[] args = { Integer.toString(_header.getFragmentedId()), Integer.toString(fragwriter.capacity()),
                              Integer.toString(fragwriter.position()), Integer.toString(fragwriter.position() + _header.getDataSize()) };
            _logger.traceData(TransportMessageKey.FRAGMENT_FOUND.format(args));
        }

        if (_header.isCompressed())
            _codec.readCompressedData(reader, fragwriter, _header.getDataSize());
        else {
            // readFully fills the writer's backing array directly, which does not move the writer,
            // so skipBytes advances it by the same amount.
            reader.readFully(fragwriter.getData(), fragwriter.position(), _header.getDataSize());
            fragwriter.skipBytes(_header.getDataSize());
        }

        if (fragwriter.remaining()== 0)
        {
            // The assembled array is taken out of the writer and the writer cleared before
            // dispatch, so the next first fragment for this id starts empty.
            byte [] data = fragwriter.removeData();
            fragwriter.clear();
            _arrayReader.setData(data, 0, data.length);
            dispatchData(_arrayReader);
        }

        // Also resets _header for the next message.
        setReaderToMsgEnd(reader, _header);
    }

    /**
     * HTTP twin of readAndDispatchFragmentedData.
     */
    void readAndDispatchFragmentedDataHTTP(DataReader reader) throws TransportException, OutOfBoundsException {
        DataArrayWriter fragwriter = getFragWriterHTTP(_header.getFragmentedId());
        if(_shouldTraceInFragmentation)
        {
            Object[] args = { Integer.toString(_header.getFragmentedId()), Integer.toString(fragwriter.capacity()),
                              Integer.toString(fragwriter.position()), Integer.toString(fragwriter.position() + _header.getDataSize()) };
            _logger.traceData(TransportMessageKey.FRAGMENT_FOUND.format(args));
        }

        if (_header.isCompressed())
            _codec.readCompressedData(reader, fragwriter, _header.getDataSize());
        else {
            reader.readFully(fragwriter.getData(), fragwriter.position(), _header.getDataSize());
            fragwriter.skipBytes(_header.getDataSize());
        }

        if (fragwriter.remaining()== 0)
        {
            byte [] data = fragwriter.removeData();
            fragwriter.clear();
            _arrayReader.setData(data, 0, data.length);
            dispatchData(_arrayReader);
        }

        // setReaderToMsgEndHTTP always ends at start plus message size plus two, so this step only
        // changes the starting position it compares and traces.
        reader.position(reader.position() - 6);
        setReaderToMsgEndHTTP(reader, _header);
    }


    /**
     * Finds or creates the reassembly writer for a fragment id. Only a first fragment has a total
     * length above zero; it gives the writer a fresh array of that size, for example 10000 bytes,
     * while later fragments leave the writer and its position as they are. With a negotiated
     * version the writer is rebuilt whenever its version bytes differ from the connection's.
     */
    DataArrayWriter getFragWriter(int fragmentedId) {
        int fragment_id = fragmentedId;
        int msgsize = _header.getTotalMsgLen();

        // _fragInputs must already exist; initFragmentedBuffers creates it.
        _fragwriter = _fragInputs.get(fragment_id);

        /* Create new stream if no old available */
        if (_fragwriter == null)
        {
            _fragwriter = new DataArrayWriter();
            _fragInputs.put(fragment_id, _fragwriter);
        }

        // Later fragments carry a total length of zero, as sendMessage shows, and must not replace
        // the partly filled array.
        if (msgsize > 0) {
            if (_negotiatedVersion == true)
            {
                if (_fragwriter.getWriter() != null)
                {
                    if (_fragwriter.getMajorVersion() == (byte) _rwfMajorVersion &&
                        _fragwriter.getMinorVersion() == (byte) _rwfMinorVersion) {
                        // Versions match, so only the array is replaced.
                        _fragwriter.setData(new byte[msgsize], 0); //Reuse
                    } else
                        _fragwriter.setWriter(msgsize,
                                              (byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
                }
                else
                    _fragwriter.setWriter(msgsize, (byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
            } else {
                // Without negotiation an existing writer keeps whatever version it was built with.
                if (_fragwriter.getWriter() != null)
                    _fragwriter.setData(new byte[msgsize], 0);
                else
                    _fragwriter.setWriter(msgsize, (byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
            }
        }

        return _fragwriter;
    }

    /**
     * HTTP twin of getFragWriter, with identical logic.
     */
    DataArrayWriter getFragWriterHTTP(int fragmentedId) {
        int fragment_id = fragmentedId;
        int msgsize = _header.getTotalMsgLen();

        _fragwriter = _fragInputs.get(fragment_id);

        /* Create new stream if no old available */
        if (_fragwriter == null)
        {
            _fragwriter = new DataArrayWriter();
            _fragInputs.put(fragment_id, _fragwriter);
        }

        if (msgsize > 0) {
            if (_negotiatedVersion == true)
            {
                if (_fragwriter.getWriter() != null)
                {
                    if (_fragwriter.getMajorVersion() == (byte) _rwfMajorVersion &&
                        _fragwriter.getMinorVersion() == (byte) _rwfMinorVersion) {
                        _fragwriter.setData(new byte[msgsize], 0); //Reuse
                    } else
                        _fragwriter.setWriter(msgsize,
                                              (byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
                }
                else
                    _fragwriter.setWriter(msgsize, (byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
            } else {
                if (_fragwriter.getWriter() != null)
                    _fragwriter.setData(new byte[msgsize], 0);
                else
                    _fragwriter.setWriter(msgsize, (byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
            }
        }

        return _fragwriter;
    }


    /**
     * Moves the reader to start plus message size, the first byte after the message, and resets
     * the header in every case, even when the reader is already there. For example a header
     * starting at 0 with message size 120 leaves the position at 120.
     */
    void setReaderToMsgEnd(DataReader reader, Header header) throws OutOfBoundsException {
        int positn = reader.position();
        int maxpos = header.getStart() + header.getMsgSize();

        header.reset();

        if (positn == maxpos)
            return;

        reader.position(maxpos);

        if(_shouldTraceInBuffer)
            if( _logger != null) _logger.traceFunction(this.getClass(), TransportMessageKey.BUFFER_POSITION.format(positn, maxpos));
    }

    /**
     * Ends two bytes further than setReaderToMsgEnd, matching the CR LF that sendBytesHTTP writes
     * after each message.
     */
    void setReaderToMsgEndHTTP(DataReader reader, Header header) throws OutOfBoundsException {
        int positn = reader.position();
        int maxpos = header.getStart() + header.getMsgSize() + 2;

        header.reset();

        if (positn == maxpos)
            return;

        reader.position(maxpos);

        if(_shouldTraceInBuffer)
            if( _logger != null) _logger.traceFunction(this.getClass(), TransportMessageKey.BUFFER_POSITION.format(positn, maxpos));
    }


    /**
     * Publishes the message through the shared _indata, so the client must finish reading before
     * the next dispatch replaces the reader.
     */
    void dispatchData(DataReader reader) throws TransportException {
        _indata.setReader(reader);

        if (_shouldTraceIn) {
            if (_shouldTraceData) {
                // A message with no payload is traced as a ping.
                if (reader.available() == 0) {
                    if (_logger.shouldTrace(_trace, TRACE_PING))
                        _logger.traceData(TransportMessageKey.RECEIVED_PING.format());
                } else
                    traceHexData(TransportMessageKey.DISPATCHING_TRANSPORT_CLIENT.format(), reader, reader.available());
            } else
                _logger.traceData(TransportMessageKey.DISPATCHING_TRANSPORT_CLIENT.format());
        }

        dispatchTransportData();
    }

    /**
     * Subclasses can override this to route data elsewhere; here it goes to the client when one is
     * attached.
     */
    protected void dispatchTransportData() throws TransportException
    {
        if (_rfaTransportClient != null) {
            _rfaTransportClient.processTransportData(_indata);
        }
    }

    /**
     * Reuses the fragment buffer when the message fits, otherwise allocates one exactly the
     * message size; the first allocation is at least getOutBufferSize. For example, with an out
     * buffer of 6144, a 5000-byte message gets 6144 bytes, a later 20000-byte message gets 20000,
     * a 15000-byte one reuses that, and 30000 allocates again.
     */
    protected void initializeFragmentWriter(int msgSize) {
        boolean updateFragmentWriter = false;
        int size = msgSize;

        if (_fragmentWriterByteArray != null) {
            if (msgSize <= _fragmentWriterByteArray.length) {
                _fragmentWriter.clear();
                // On reuse, only the version is brought up to date.
                if (isNegotiatedRwfVersion() &&
                    (_fragmentWriter.getMajorVersion() != _rwfMajorVersion ||
                    _fragmentWriter.getMinorVersion() != _rwfMinorVersion))
                    _fragmentWriter.setWriter((byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
                return;
            } else
                updateFragmentWriter = true;
        } else {
            size = (msgSize > getOutBufferSize()) ? msgSize : getOutBufferSize();
            updateFragmentWriter = true;
        }

        if (!updateFragmentWriter)
            return;

        _fragmentWriterByteArray = new byte[size];

        // The version is switched before the array is attached.
        if (isNegotiatedRwfVersion() &&
            (_fragmentWriter.getMajorVersion() != _rwfMajorVersion ||
            _fragmentWriter.getMinorVersion() != _rwfMinorVersion)) {
            _fragmentWriter.setWriter((byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
            _fragmentWriter.setData(_fragmentWriterByteArray, 0);
        } else {
            _fragmentWriter.setData(_fragmentWriterByteArray, 0);
        }
    }

    @Override
    public TransportData getTransportData(int dataSize) throws IOException {
        if(!isConnected())
            throw new IOException(TransportMessageKey.DISCONNECTED.format());

        if (dataSize > _maxUserMsgSize && _protocol.maxNumberOfConcurrentFragmentedBuffers() > 0) {
            initializeFragmentWriter(dataSize);
            _outdata.setSessionWriter(false);
            _outdata.setWriter(_fragmentWriter);
            _outdata.setOffset(0);
        } else if (shouldCompress() && (dataSize > _compressionThreshold) &&
                            (dataSize <= _maxUserMsgSize) && _uncompressedWriter != null) {
            if(dataSize > _maxUserMsgSize)
                throw new OutOfBoundsException(TransportMessageKey.MESSAGE_TOO_BIG.format(dataSize, _maxUserMsgSize));
            _uncompressedWriter.clear();
            DataWriter writer = _uncompressedWriter;
            _outdata.setSessionWriter(false);
            _outdata.setWriter(writer);
            _outdata.setOffset(0);
        } else {
            int headerSize = _protocol.headerSize();
            // Room for payload, header and magic in one session writer.
            DataWriter writer = _transportSession.getWriter(dataSize + headerSize + _protocol.magicSize());

            // The limit keeps the caller inside its payload; offset marks where the header will
            // go. For example at position 100 with a 3-byte header and 50 bytes of data, offset is
            // 100, the payload starts at 103 and the limit is 153.
            writer.limit(writer.position() + dataSize + headerSize);
            _outdata.setOffset(writer.position());
            writer.skipBytes(headerSize);

            _outdata.setSessionWriter(true);
            _outdata.setWriter(writer);
        }

        return _outdata;
    }

    /**
     * Fills in the header that was skipped before the payload, then appends the magic bytes. The
     * payload length is the distance from initPosition to the current position minus the header;
     * for example init 100, end 153 and a 3-byte header give 50. The limit is lifted first so the
     * header and magic can be written past the caller's limit.
     */
    void prepareDataForSending(DataWriter writer, int initPosition, boolean isCompressed)
            throws IOException {

        writer.limit(writer.capacity());
        int endPosition = writer.position();
        int length = endPosition - initPosition - _protocol.headerSize();

        if(_shouldTraceOutHeader)
            traceHeader(initPosition, length, endPosition, isCompressed);

        // Jumps back to write the header over the reserved space, then returns to the end for the
        // magic bytes.
        writer.position(initPosition);
        _protocol.encodeIpcHeader(writer, length, isCompressed);
        writer.position(endPosition);
        _protocol.encodeIpcMagic(writer);

        if(_shouldTraceOutData)
            traceHexData(TransportMessageKey.PREPARING_IPC_DATA.format(), writer, initPosition, endPosition);
    }

    /**
     * Like prepareDataForSending, but the length excludes two bytes instead of the protocol header
     * size, and the header is encoded with encodeIpcHeaderHTTP.
     */
    void prepareDataForSendingHTTP(DataWriter writer, int initPosition, boolean isCompressed)
            throws IOException {

        writer.limit(writer.capacity());
        int endPosition = writer.position();
        int length = endPosition - initPosition - 2;

        if(_shouldTraceOutHeader)
            traceHeader(initPosition, length, endPosition, isCompressed);

        writer.position(initPosition);
        _protocol.encodeIpcHeaderHTTP(writer, length, isCompressed);
        writer.position(endPosition);
        _protocol.encodeIpcMagic(writer);

        if(_shouldTraceOutData)
            traceHexData(TransportMessageKey.PREPARING_IPC_DATA.format(), writer, initPosition, endPosition);
    }

    /**
     * Same as prepareDataForSendingHTTP, except the limit is left as the caller set it.
     */
    void prepareDataForSendingPingHTTP(DataWriter writer, int initPosition, boolean isCompressed)
            throws IOException {

        int endPosition = writer.position();
        int length = endPosition - initPosition - 2;

        if(_shouldTraceOutHeader)
            traceHeader(initPosition, length, endPosition, isCompressed);

        writer.position(initPosition);
        _protocol.encodeIpcHeaderHTTP(writer, length, isCompressed);
        writer.position(endPosition);
        _protocol.encodeIpcMagic(writer);

        if(_shouldTraceOutData)
            traceHexData(TransportMessageKey.PREPARING_IPC_DATA.format(), writer, initPosition, endPosition);
    }

    /**
     * Writes the fragment header at the writer's current position; initPosition is only used for
     * tracing.
     */
    void prepareFragmentForSending(DataWriter writer, int initPosition, int fragmentedId, int totalLength, int dataSize, boolean isCompressed)
            throws IOException {

        writer.limit(writer.capacity());
        int endPosition = writer.position();

        if(_shouldTraceOutHeader)
            traceHeader(initPosition, dataSize, dataSize, isCompressed);

        writer.position(endPosition);
        _protocol.encodeFragIpcHeader(writer, dataSize, isCompressed, fragmentedId, totalLength);
    }

    /**
     * Builds a throwaway Header from positions so sent headers are traced in the same form as
     * received ones; the header size is message size minus data size, for example 53 minus 50
     * gives 3.
     */
    private void traceHeader(int initPosition, int length, int endPosition, boolean isCompressed) {
        Header dataHeader = new Header(); //just for trace purposes
        dataHeader.setStart(initPosition);
        dataHeader.setDataSize(length);
        dataHeader.setMsgSize(endPosition - initPosition);
        dataHeader.setHeaderSize(dataHeader.getMsgSize() - dataHeader.getDataSize());
        _protocol.setCompressed(dataHeader, isCompressed);
        dataHeader.setMoreData(false);
        _logger.traceData(dataHeader.toString());
    }

    /**
     * Temporarily narrows the writer to the traced range to copy its bytes, then restores position
     * and limit so the send continues unchanged. Without hex tracing only the size is logged.
     */
    void traceHexData(String dataIdentifier, DataWriter writer, int startPosition, int endPosition) {

        if (_logger.shouldTrace(_trace, TRACE_HEX)) {
            int oldPos = writer.position();
            int oldLimit = writer.limit();
            writer.position(startPosition);
            writer.limit(endPosition);
            byte[] bytes = writer.getBytes();
            writer.limit(oldLimit);
            writer.position(oldPos);
            _logger.traceHex(dataIdentifier, true, bytes, endPosition - startPosition);
        } else
            _logger.traceDataSize(dataIdentifier, true, (endPosition - startPosition));
    }

    /**
     * Hex dump of length bytes from the reader, always restoring its position afterwards. When the
     * current header has no data size, the dump starts at the header instead of the data; when the
     * header size is also zero it starts at position 0, and only if connect tracing is on.
     */
    void traceHexData(String dataIdentifier, DataReader reader, int length) throws
            TransportException {
        if (_logger.shouldTrace(_trace, TRACE_HEX)) {
            try {
                int savedPosition = reader.position();
                /* This is for better tracing.  If it is possible to determine the packing message
                 * header size, then set the beginning of the reader to the start of the header
                 * rather than the start of the data
                 */
                if (_header.getDataSize() == 0) {
                    if (_header.getHeaderSize() == 0) {
                        if (!_logger.shouldTrace(_trace, TRACE_CONNECT))
                            return;
                        reader.position(0);
                    } else
                    	reader.position(savedPosition - _header.getHeaderSize());
                }
                byte[] bytes = reader.readByteArray(length);
                reader.position(savedPosition);
                _logger.traceHex(dataIdentifier, false, bytes, length);
            } catch (OutOfBoundsException e) {
                throw new TransportException(e);
            }
        } else {
            _logger.traceDataSize(dataIdentifier, false, length);
        }

    }

    @Override
    public void disconnect(String reason) {
        TransportClient client = _rfaTransportClient;
        Session session = _transportSession;

        cleanup();

        if (session != null) {
            session.disconnect(reason);
            session = null;
        }

        if (client != null) {
            client.processTransportDisconnected(reason);
            client = null;
        }
    }

    /**
     * Sends one fragment in its own session writer: fragment header, payload, magic. The header is
     * larger for the first fragment, the one with a non-zero total length.
     */
    void sendFragmentBytes(byte[] buffer, int offset, int length, boolean compress,
                           int fragmentedId, int totalLength) throws IOException {
        int headerSize = _protocol.fragHeaderSize(totalLength != 0);
        DataWriter writer = _transportSession.getWriter(length + headerSize +
                                                      _protocol.magicSize());
        int initPosition = writer.position();
        prepareFragmentForSending(writer, 0, fragmentedId, totalLength, length, compress);
        writer.write(buffer, offset, length);
        _protocol.encodeIpcMagic(writer);

        if(_shouldTraceOutData)
            traceHexData(TransportMessageKey.PREPARING_IPC_FRAGMENTED_DATA.format(), writer, initPosition, writer.position());

        _transportSession.write(writer);
    }

    /**
     * HTTP twin of sendFragmentBytes, wrapping the fragment in a chunk: a four-byte size line in
     * hex, CR LF, the fragment, then CR LF and the magic bytes. initPosition skips the six-byte
     * size line so only the fragment is traced.
     */
    void sendFragmentBytesHTTP(byte[] buffer, int offset, int length, boolean compress,
                           int fragmentedId, int totalLength) throws IOException {
        int headerSize = _protocol.fragHeaderSize(totalLength != 0);
        DataWriter writer = _transportSession.getWriter(length + headerSize +
                                                      _protocol.magicSize());
        int initPosition = writer.position() + 6;

        //chunk size as hex, padded with ';' to four bytes
        byte[] chunkSizeData = Integer.toHexString(length + headerSize + _protocol.magicSize()).getBytes();
        // Pads the hex size to four bytes with ';', so a chunk size of 300 is written as '1', '2',
        // 'c', ';'.
        byte[] zero = new byte[] {';', ';', ';', ';'};
        for (int i = 0; i < chunkSizeData.length; i++)
            zero[i] = chunkSizeData[i];

        writer.writeByte(zero[0]);
        writer.writeByte(zero[1]);
        writer.writeByte(zero[2]);
        writer.writeByte(zero[3]);
        writer.writeByte('\r');
        writer.writeByte('\n');

        // The fragment header goes right after the six-byte size line.
        prepareFragmentForSending(writer, 6, fragmentedId, totalLength, length, compress);
        writer.write(buffer, offset, length);
        writer.writeByte('\r');
        writer.writeByte('\n');

        _protocol.encodeIpcMagic(writer);

        if(_shouldTraceOutData)
            traceHexData(TransportMessageKey.PREPARING_IPC_FRAGMENTED_DATA.format(), writer, initPosition, writer.position());

        _transportSession.write(writer);
    }

    /**
     * Reserves the header, copies the payload after it, and lets prepareDataForSending fill the
     * header and append magic.
     */
    void sendBytes(byte[] buffer, int offset, int length, boolean isCompressed) throws IOException {
        int headerSize = _protocol.headerSize();
        DataWriter writer = _transportSession.getWriter(length + headerSize + _protocol.magicSize());

        int initPosition = writer.position();
        writer.skipBytes(headerSize);
        writer.write(buffer, offset, length);
        prepareDataForSending(writer, initPosition, isCompressed);

        _transportSession.write(writer);
    }

    /**
     * HTTP twin of sendBytes: reserves the header plus a four-byte slot and CR LF, has
     * prepareDataForSending place the IPC header six bytes after the start, and closes with CR LF
     * after the magic bytes.
     */
    void sendBytesHTTP(byte[] buffer, int offset, int length, boolean isCompressed) throws IOException {
        int headerSize = _protocol.headerSize();
        DataWriter writer = _transportSession.getWriter(length + headerSize + _protocol.magicSize());

        int initPosition = writer.position();
        writer.skipBytes(headerSize + 4);
        writer.writeByte('\r');
        writer.writeByte('\n');

        writer.write(buffer, offset, length);
        prepareDataForSending(writer, initPosition + 6, isCompressed);

        writer.writeByte('\r');
        writer.writeByte('\n');

        _transportSession.write(writer);
    }


    /****************************
     * Compression Related Code *
     ****************************/

    abstract boolean shouldCompress();

    /**
     * Finishes a message written into the writer from getTransportData. A session writer already
     * holds the payload after its reserved header, so only the header and magic are added. An
     * array writer is split into fragments when over _maxUserMsgSize, otherwise compressed when
     * worthwhile, otherwise sent as is. If fragHeaderSize gave 10 for the first and 6 for the
     * rest, a 15000-byte message with a limit of 6000 would go out as 5990, 5994 and 3016 bytes.
     */
    @Override
    public void sendMessage(TransportData outdata) throws IOException {
        if (_shouldTraceOut) {
            if (_logger.shouldTrace(_trace, TRACE_IPC_DATA))
                traceHexData(TransportMessageKey.SEND_MESSAGE.format(), outdata.getWriter(), _outdata.offset(), outdata.getWriter().position());
            else
                _logger.traceData(TransportMessageKey.SEND_MESSAGE.format());
        }

        if (outdata.isSessionWriter()) {
            DataWriter writer = outdata.getWriter();
            prepareDataForSending(writer, _outdata.offset(), false);
            _transportSession.write(writer);
        } else {
            // Any writer that is not a session writer comes from getTransportData as a
            // DataArrayWriter, so the cast holds for data obtained there.
            DataArrayWriter writer = (DataArrayWriter)outdata.getWriter();
            int length = writer.used();
            byte[] buffer = writer.getData();
            if (length > _maxUserMsgSize) {
                int offset = 0;
                // Every fragment of one message carries id 1, the key the receiver reassembles by.
                int fragmentId = 1;
                boolean isFirst = true;
                while (offset < length) {
                    int totalLength;
                    int fragmentLength;
                    if (isFirst) {
                        // Only the first fragment carries the full length, which tells the
                        // receiver how large a buffer to allocate.
                        totalLength = length;
                        isFirst = false;
                        fragmentLength = Math.min(_maxUserMsgSize - _protocol.fragHeaderSize(true), length - offset);
                    } else {
                        totalLength = 0;
                        fragmentLength = Math.min(_maxUserMsgSize - _protocol.fragHeaderSize(false), length - offset);
                    }
                    if(_shouldTraceOutFragmentation)
                    {
                        Object[] args = { Integer.toString(fragmentId), Boolean.toString(totalLength != 0), Integer.toString(length), 
                                          Integer.toString(offset), Integer.toString(offset + fragmentLength) };
                        _logger.traceData(TransportMessageKey.FRAGMENT_CREATED.format(args));
                    }

                    if (shouldCompress() && fragmentLength > _compressionThreshold && _uncompressedWriter != null) {
                        int retLen = _codec.compress(buffer, offset, fragmentLength);
                        // A zero result means compression failed or produced nothing, and the
                        // fragment goes out uncompressed.
                        if (retLen > 0)
                            sendFragmentBytes(_reuseBAOutputStream.getBytes(), 0, retLen, true, fragmentId, totalLength);
                        else
                            sendFragmentBytes(buffer, offset, fragmentLength, false, fragmentId, totalLength);
                    } else
                        sendFragmentBytes(buffer, offset, fragmentLength, false, fragmentId, totalLength);

                    offset += fragmentLength;
                }
            } else if (shouldCompress() && length > _compressionThreshold) {
                int retLen = _codec.compress(buffer, 0, writer.used());
                // Falls back to the raw bytes when the codec returns zero.
                if (retLen == 0)
                    sendBytes(buffer, 0, length, false);
                else
                    sendBytes(_reuseBAOutputStream.getBytes(), 0, retLen, true);
            } else {
                sendBytes(buffer, 0, length, false);
            }
        }
    }

    /**
     * HTTP twin of sendMessage; fragment payloads are the limit minus 6 bytes for the first and
     * minus 2 for the rest.
     */
    public void sendMessageHTTP(TransportData outData, boolean isValidResponse) throws IOException
    {
        if (_shouldTraceOut) {
            if (_logger.shouldTrace(_trace, TRACE_IPC_DATA))
                traceHexData(TransportMessageKey.SEND_MESSAGE.format(), outData.getWriter(), _outdata.offset(), outData.getWriter().position());
            else
                _logger.traceData(TransportMessageKey.SEND_MESSAGE.format());
        }

        if (outData.isSessionWriter()) {
            DataWriter writer = outData.getWriter();
            // The six bytes skipped are the chunk size line ahead of the IPC header.
            prepareDataForSendingHTTP(writer, _outdata.offset() + 6, false);
            _transportSession.write(writer);
        } else {
            DataArrayWriter writer = (DataArrayWriter)outData.getWriter();

            int length = writer.used();
            byte[] buffer = writer.getData();

            if (length > _maxUserMsgSize) {
                int offset = 0;
                int fragmentId = 1;
                boolean isFirst = true;
                while (offset < length) {
                    int totalLength;
                    int fragmentLength;
                    if (isFirst) {
                        totalLength = length;
                        isFirst = false;
                        fragmentLength = Math.min(_maxUserMsgSize - 6, length - offset);
                    } else {
                        totalLength = 0;
                        fragmentLength = Math.min(_maxUserMsgSize - 2, length - offset);
                    }

                    if(_shouldTraceOutFragmentation)
                    {
                        Object[] args = { Integer.toString(fragmentId), Boolean.toString(totalLength != 0), Integer.toString(length),
                                          Integer.toString(offset), Integer.toString(offset + fragmentLength) };
                        _logger.traceData(TransportMessageKey.FRAGMENT_CREATED.format(args));
                    }

                    if (shouldCompress() && fragmentLength > _compressionThreshold && _uncompressedWriter != null) {
                        int retLen = _codec.compress(buffer, offset, fragmentLength);
                        if (retLen > 0)
                            sendFragmentBytesHTTP(_reuseBAOutputStream.getBytes(), 0, retLen, true, fragmentId, totalLength);
                        else
                            sendFragmentBytesHTTP(buffer, offset, fragmentLength, false, fragmentId, totalLength);
                    } else
                        sendFragmentBytesHTTP(buffer, offset, fragmentLength, false, fragmentId, totalLength);

                    offset += fragmentLength;
                }
            } else if (shouldCompress() && length > _compressionThreshold) {
                int retLen = _codec.compress(buffer, 0, writer.used());
                if (retLen == 0)
                    sendBytesHTTP(buffer, 0, length, false);
                else
                    sendBytesHTTP(_reuseBAOutputStream.getBytes(), 0, retLen, true);
            } else {
                sendBytesHTTP(buffer, 0, length, false);
            }
        }
    }

    /**
     * Frames a ping held in a session writer as a three-byte HTTP chunk: it rewinds three bytes,
     * writes the size '3' and CR LF, skips the three payload bytes and ends with CR LF before the
     * header and magic. Data from any other writer is not sent.
     */
    public void sendPingHTTP(TransportData outData) throws IOException
    {
        if (_shouldTraceOut) {
            if (_logger.shouldTrace(_trace, TRACE_IPC_DATA))
                traceHexData(TransportMessageKey.SEND_MESSAGE.format(), outData.getWriter(), _outdata.offset(), outData.getWriter().position());
            else
                _logger.traceData(TransportMessageKey.SEND_MESSAGE.format());
        }

        if (outData.isSessionWriter()) {
            DataWriter writer = outData.getWriter();
            writer.position(writer.position() - 3);
            writer.limit(writer.capacity());

            writer.writeByte('3');
            writer.writeByte('\r');
            writer.writeByte('\n');
            writer.skipBytes(3);
            writer.writeByte('\r');
            writer.writeByte('\n');

            prepareDataForSendingPingHTTP(writer, _outdata.offset() + 3, false);
            _transportSession.write(writer);
        }

    }

    /**
     * LZ4 codec that compresses into a scratch array three times _maxUserMsgSize long and copies
     * the result into _reuseBAOutputStream, the same place the zlib codec leaves its output.
     */
    private class Lz4Algorithm implements CodecAlgorithm {
        protected LZ4Factory _lz4Factory;
        protected LZ4Compressor _lz4Compressor;
        protected LZ4SafeDecompressor _lz4Uncompressor;
        protected byte []       _lz4CompressionData;

        Lz4Algorithm() {
            _lz4Factory = LZ4Factory.safeInstance();
            _lz4Compressor = _lz4Factory.fastCompressor();
            _lz4Uncompressor = _lz4Factory.safeDecompressor();
            // _maxUserMsgSize is read here, so it must be set before initForCompression builds
            // this codec.
            _lz4CompressionData =  new byte[_maxUserMsgSize * 3];
        }

        @Override
        public int compress(byte []data, int offset, int length) {
            if (_reuseBAOutputStream == null)
                return 0;

            _reuseBAOutputStream.reset();
            int bytesToSend = 0;
            try {
                // An LZ4Exception, such as output not fitting the scratch array, leads to a return
                // of zero and an uncompressed send.
                int ret = _lz4Compressor.compress(data, offset, length, _lz4CompressionData, 0, _lz4CompressionData.length);
                _reuseBAOutputStream.write(_lz4CompressionData, 0, ret);
                bytesToSend = _reuseBAOutputStream.size();
            } catch (LZ4Exception e) {
                bytesToSend = 0;
                _reuseBAOutputStream.reset();
            }

            if(_shouldTraceOutCompression)
                _logger.traceData(TransportMessageKey.COMPRESSED_LENGTH.format(bytesToSend, length));

            return bytesToSend;
        }

        /**
         * Copies dataSize compressed bytes out of the reader, decompresses them into the writer's
         * array at its position, bounded by its remaining space, and then advances the writer by
         * the decompressed length.
         */
        @Override
        public void readCompressedData(DataReader reader, DataArrayWriter writer, int dataSize) throws TransportException {
            try {
                reader.readFully(_compressedBuffer, dataSize);

                byte []data = writer.getData();
                int position = writer.position();
                int remaining = writer.remaining();
                int retLen = _lz4Uncompressor.decompress(_compressedBuffer, 0, dataSize, data, position, remaining);
                writer.skipBytes(retLen);

                if(_shouldTraceInCompression)
                    _logger.traceData(TransportMessageKey.COMPRESSED_LENGTH.format(dataSize, retLen));

            } catch (OutOfBoundsException e) {
                throw new TransportException(e);
            }
        }
    }

    /**
     * Zlib codec writing through _deflationOutputStream; flush pushes out the compressed bytes for
     * this message so they can be sent now.
     */
    private class ZlibAlgorithm implements CodecAlgorithm {
        @Override
        public int compress(byte []data, int offset, int length) {
            if (_reuseBAOutputStream == null)
                return 0;

            _reuseBAOutputStream.reset();
            try {
                _deflationOutputStream.write(data, offset, length);
                _deflationOutputStream.flush();
            } catch (IOException e) {
                //ignored; whatever reached the stream is reported below
            }

            // After an IOException this is whatever reached the buffer, possibly zero, which makes
            // the caller send raw bytes.
            int bytesToSend = _reuseBAOutputStream.size();

            if(_shouldTraceOutCompression)
                _logger.traceData(TransportMessageKey.COMPRESSED_LENGTH.format(bytesToSend, length));

            return bytesToSend;
        }

        /**
         * Nothing here resets the Inflater between messages, so each compressed message continues
         * the zlib stream of the ones before it.
         */
        @Override
        public void readCompressedData(DataReader reader, DataArrayWriter writer, int dataSize) throws TransportException {
            try {
                reader.readFully(_compressedBuffer, dataSize);
                _inflater.setInput(_compressedBuffer, 0, dataSize);

                byte []data = writer.getData();
                int position = writer.position();
                int remaining = writer.remaining();
                // inflate writes straight into the writer's array, so skipBytes then advances the
                // writer by the bytes produced.
                int retLen = _inflater.inflate(data, position, remaining);
                writer.skipBytes(retLen);

                if(_shouldTraceInCompression)
                    _logger.traceData(TransportMessageKey.COMPRESSED_LENGTH.format(dataSize, retLen));

            } catch (OutOfBoundsException e) {
                throw new TransportException(e);
            } catch (DataFormatException e) {
                throw new TransportException(e);
            }
        }
    }

    /**
     * compress returns how many bytes it left in _reuseBAOutputStream, with zero meaning send
     * uncompressed; readCompressedData appends decompressed bytes to the writer.
     */
    private interface CodecAlgorithm {
        public int compress(byte []data, int offset, int length);

        public void readCompressedData(DataReader reader, DataArrayWriter writer, int dataSize)
            throws TransportException;
    }

    public boolean isNegotiatedRwfVersion()
    {
        return _negotiatedVersion;
    }

    public int getRwfMajorVersion()
    {
        return _rwfMajorVersion;
    }

    public int getRwfMinorVersion()
    {
        return _rwfMinorVersion;
    }

    /**
     * Needs a session; throws a NullPointerException once cleanup has run.
     */
    public int getSessionID() {
        return _transportSession.getSessionID();
    }

    public Session getSession() {
        return _transportSession;
    }

    public void setSession(Session session) {
        _transportSession = session;
    }

    public Protocol getProtocol() {
        return _protocol;
    }

    public void setProtocol(Protocol protocol) {
        _protocol = protocol;
    }


    @Override
    public void setBytesRead(long nbytes) {
        if (_needRetrieveConnStats)         //Update the connection statistics only when desired
            _rfaTransportClient.processTransportBytesRead(nbytes);
    }

    @Override
    public void setBytesWritten(long nbytes) {
        if (_needRetrieveConnStats)         //Update the connection statistics only when desired
            _rfaTransportClient.processTransportBytesWritten(nbytes);
    }

    public void setNeedRetrieveConnStats(boolean value) {
        _needRetrieveConnStats = value;
    }

    public boolean getNeedRetrieveConnStats() {
        return _needRetrieveConnStats;
    }

    /**
     * Where the payload begins: after the reserved header in a session writer, and at the offset,
     * which is zero, in an array writer.
     */
    public int calculateStartBufferPosition(TransportData outdata) {
        if (outdata.isSessionWriter()) {
            return outdata.offset() + _protocol.headerSize();
        } else {
            return outdata.offset();
        }
    }

    /**
     * Rebuilds _arrayReader only when its version bytes differ from the connection's, which avoids
     * needless rebuilds.
     */
    public void updateReaderWriters()
    {
        byte currentMajorVersion = _arrayReader.getMajorVersion();
        byte currentMinorVersion = _arrayReader.getMinorVersion();

        if (((byte) _rwfMajorVersion != currentMajorVersion) ||
             ((byte) _rwfMinorVersion != currentMinorVersion)) {
            _arrayReader.setReader((byte) _rwfMajorVersion, (byte) _rwfMinorVersion);
        }
    }


    /**
     * Creates the reassembly map when it is missing, or replaces it when its entry count differs
     * from the protocol's buffer count, which drops any partly assembled messages.
     */
    protected void initFragmentedBuffers() {
        /* Input */
        int numOfFragBuffers = _protocol.maxNumberOfConcurrentFragmentedBuffers();
        if (numOfFragBuffers > 0) {
            if (_fragInputs == null || _fragInputs.size() != numOfFragBuffers)
                _fragInputs = new HashMap<Integer, DataArrayWriter>(_protocol.maxNumberOfConcurrentFragmentedBuffers());
        }
    }

    /**
     * Builds a manager by reflection; a class that cannot be instantiated or accessed yields null
     * rather than an exception.
     */
    public static ProtocolManager createProtocolManager(Class<ProtocolManager> managerClass) {
        try {
            return managerClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Sets up input decompression. The output buffer holds one message plus header and magic; the
     * input copy is three times _maxUserMsgSize. Inflater(false) expects zlib-wrapped data.
     * _maxUserMsgSize and _protocol must be set first.
     */
    void initForDecompression() {
        _inflater = new Inflater(false);
        _decompressedBuffer = new byte[_maxUserMsgSize + _protocol.headerSize() + _protocol.magicSize()];
        _decompressedWriter = new DataArrayWriter(
                (byte)getRwfMajorVersion(), (byte)getRwfMinorVersion());
        _decompressedWriter.setData(_decompressedBuffer, 0);
        _compressedBuffer = new byte[_maxUserMsgSize * 3];
    }

    /**
     * Sets up output compression for the given type. Any type other than zlib or LZ4 leaves _codec
     * unchanged, so compression can only run once one of those two has been chosen.
     */
    void initForCompression(int compressionType, int compressionThreshold) {
        _compressionType = compressionType;
        _compressionThreshold = compressionThreshold;
        if (_compressionType == Protocol.COMP_ZLIB)
            _codec = new ZlibAlgorithm();
        else if (_compressionType == Protocol.COMP_LZ4)
            _codec = new Lz4Algorithm();

        _uncompressedData = new byte[_maxUserMsgSize];
        _uncompressedWriter = new DataArrayWriter(
                (byte)getRwfMajorVersion(), (byte)getRwfMinorVersion());
        _uncompressedWriter.setData(_uncompressedData, 0);
        _reuseBAOutputStream = new InternalAccessByteArrayOutputStream(_maxUserMsgSize * 3);
        _deflationOutputStream = new DeflationOutputStream(_reuseBAOutputStream, COMPRESSION_LEVEL, false, _maxUserMsgSize);
    }

    /**
     * Brings the compression and decompression writers to the negotiated version, keeping their
     * arrays; it does nothing when both init methods have not yet run.
     */
    public void reinitializeDecompressionAndCompression() {
        /* If the connection negotiated version differs, then set the proper version */
        if (_negotiatedVersion == true && _uncompressedWriter != null && _decompressedWriter != null) {
        	if (_uncompressedWriter.getMajorVersion() != (byte)_rwfMajorVersion ||
        		_uncompressedWriter.getMinorVersion() != (byte)_rwfMinorVersion) {
        		((DataArrayWriter)_uncompressedWriter).setWriter(_uncompressedData,
                                                                  (byte)_rwfMajorVersion,
                                                                  (byte)_rwfMinorVersion);
        		_decompressedWriter.setWriter(_decompressedBuffer,
                                               (byte)_rwfMajorVersion,
                                               (byte)_rwfMinorVersion);
        	}
        }
    }



    /**
     * Prints each cached trace flag to standard output, unaffected by the logger.
     */
    void dumpTrace() {
        System.out.println("\nConnectionImpl Trace Options:");
        System.out.format("\t_shouldTraceIn = %s\n", _shouldTraceIn);
        System.out.format("\t_shouldTraceOut = %s\n", _shouldTraceOut);
        System.out.format("\t_shouldTraceData = %s\n", _shouldTraceData);

        System.out.format("\t_shouldTraceInIpcData = %s\n", _shouldTraceInIpcData);
        System.out.format("\t_shouldTraceInBuffer = %s\n", _shouldTraceInBuffer);
        System.out.format("\t_shouldTraceInHeader = %s\n", _shouldTraceInHeader);
        System.out.format("\t_shouldTraceInPacking = %s\n", _shouldTraceInPacking);
        System.out.format("\t_shouldTraceInFragmentation = %s\n", _shouldTraceInFragmentation);
        System.out.format("\t_shouldTraceInCompression = %s\n", _shouldTraceInCompression);
        System.out.format("\t_shouldTraceOutHeader = %s\n", _shouldTraceOutHeader);
        System.out.format("\t_shouldTraceOutData = %s\n", _shouldTraceOutData);
        System.out.format("\t_shouldTraceOutFragmentation = %s\n", _shouldTraceOutFragmentation);
        System.out.format("\t_shouldTraceOutCompression = %s\n", _shouldTraceOutCompression);
        System.out.format("\t_shouldTraceOutIpcData = %s\n", _shouldTraceOutIpcData);
        System.out.format("\t_shouldTraceConnect = %s\n", _shouldTraceConnect);
        System.out.format("\t_shouldTraceCompression = %s\n", _shouldTraceCompression);
    }
}
