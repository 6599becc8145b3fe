/*
 * Manages one client connection to one server over a plain socket or an http/https tunnel. The
 * constructor arms a connection-timeout timer and a zero-offset timer whose callback picks a
 * protocol and calls connect, which opens a session with this object as its handler. When the
 * socket comes up, connectDispatch sends a connect request; readDispatch or readDispatchHTTP then
 * decodes reads as the connect reply until one is accepted, and passes later reads to the base
 * class. If the session drops before acceptance, disconnectDispatch reconnects with the protocol
 * manager's next protocol until none are left. isConnected needs both _isConnected and
 * _connectAcked.
 */
package com.selnono.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.Session;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.util.ServerInfo;

import java.io.EOFException;
import java.io.IOException;

/**
 * Connection to a single server, either over plain TCP or over an HTTP/HTTPS tunnel.
 * Falls back to the next protocol offered by the protocol manager when a connect attempt fails.
 */
public class SubConnection extends ConnectionImpl
{
    /**
     * Connect Ack Field of this connection
     */
    boolean _connectAcked;
    /**
     * connection established or not.
     */
    boolean _isConnected;
    Options _options;
    protected MainLoop _mainloop;
    ServerInfo _connectedServer;
    /**
     * Flag indicating if Key Exchange is supported by the protocol or not.
     */
    boolean _isKeyExchangeSupported;

    /**
     * The connection timer is created and its timeout scheduled before NullConnectTimer is built,
     * so the first connect is started through the main loop's timer rather than called here
     * directly.
     */
    public SubConnection(Options options, MainLoop mainloop, ProtocolManager protocolManager, ServerInfo connectedServer)
    {
        super(protocolManager, options.logger, options.trace, options.tunnelingType);
        _latencyMeasure = options.latencyMeasure;
        _mainloop = mainloop;
        _options = options;
        int interval = _options.pingInterval;
        int timeout = _options.connectionTimeout;
        _timer = new ConnectionTimer(this, _mainloop, timeout, interval);
        _timer.scheduleConnectionTimeoutTimer();
        _isConnected = false;
        _connectAcked = false;
        _connectedServer = connectedServer;
        // The object is not kept, because its constructor registers it with the main loop. It must
        // come after _mainloop and _options are set, since its constructor reads _mainloop and its
        // callback reads _options.
        new NullConnectTimer();
    }

    /**
     * Nulling _mainloop and _options disarms late callbacks: disconnectDispatch returns early on a
     * null _mainloop, and NullConnectTimer skips connect on null _options.
     */
    protected void cleanup()
    {
        _isConnected = false;
        _connectAcked = false;
        _options = null;
        _mainloop = null;
        _connectedServer = null;
        super.cleanup();
    }

    public void setClient(TransportClient rfaTransportClient)
    {
        _rfaTransportClient = rfaTransportClient;
    }

    public void unsetClient()
    {
        _rfaTransportClient = null;
    }

    /**
     * _isConnected becomes true when the socket connects, but _connectAcked only after an accepted
     * connect reply, so a socket still awaiting its reply reports false.
     */
    public boolean isConnected()
    {
        return (_isConnected && _connectAcked);
    }

    /**
     * A null or "None" tunnelingType means plain TCP. Any value other than http or https
     * (case-insensitive) disconnects without creating a session. _protocol must already be set, by
     * the timer callback or by disconnectDispatch.
     */
    public void connect()
    {
        if ((_options.tunnelingType != null) && !_options.tunnelingType.equalsIgnoreCase("None"))
        {
            if ((!_options.tunnelingType.equalsIgnoreCase("http")) && (!_options.tunnelingType.equalsIgnoreCase("https")))
            {
                disconnect(" Invalid tunnelingType: " + _options.tunnelingType);
                return;
            }

            // The tunnel opcode depends on the protocol's connection version: version 20 gives
            // 0x60, and every other version gives 0x80.
            if (_protocol.connectionVersion() == 20)
                _options.httpOpCode = 0x60;
            else
                _options.httpOpCode = 0x80;
            _transportSession = _mainloop.createTunnelingSession(_options, _connectedServer);
        }
        else
        {
            _transportSession = _mainloop.createSession(_connectedServer.getHostname(), _connectedServer.getPort(), _options.tcpNoDelay);
        }
        // Each attempt, including each protocol fallback, builds a new session, so buffers are
        // sized again from the options every time.
        _transportSession.initBuffers(_options.numInBuf, _options.inBufSize, _options.numOutBuf, _options.outBufSize);

        if (_shouldTraceConnect)
        {
            _logger.traceData(TransportMessageKey.TRYING_TO_CONNECT.format(url(), _protocolManager.protocolString(_protocol.connectionVersion())));
        }
        _transportSession.connect(this);
    }

    /**
     * @return String
     */
    private String url()
    {
        if ((_options.tunnelingType != null) && !_options.tunnelingType.equalsIgnoreCase("None"))
        {
            return _options.tunnelingType + "://" + _connectedServer.getHostname() + ":" + _connectedServer.getPort();
        }
        return "tcp://" + _connectedServer.getHostname() + ":" + _connectedServer.getPort();
    }

    public int getOutBufferSize()
    {
        return _options.outBufSize;
    }

    /**
     * @param session
     * @throws DispatchException
     */
    public void connectDispatch(Session session) throws DispatchException
    {
        if (_shouldTraceConnect)
        {
            _logger.traceData(TransportMessageKey.SOCKET_CONNECTED.format());
        }

        // Must be set before the reply can arrive, because readDispatch discards every read while
        // _isConnected is false.
        _isConnected = true;// it means connection established.

        DataWriter out = null;

        initFragmentedBuffers();
        try
        {
            int _pingInterval = _options.pingInterval;
            // Clamps the configured interval into the protocol's range. For example, with a range
            // of 10 to 60, a setting of 5 becomes 10, 90 becomes 60 and 30 stays 30.
            // _options.pingInterval itself is left unchanged here.
            _pingInterval = Math.min(Math.max(_options.pingInterval, _protocol.minPingInterval()), _protocol.maxPingInterval());

            _protocol.clientComponentVersion(_options.clientComponentVersionInfo);
            int _len = 0;
            if (_options.clientComponentVersionInfo != null)
                _len = _options.clientComponentVersionInfo.length();

            // The writer gets 64 bytes plus the length of the version string that was handed to
            // the protocol just above, or 64 when that string is null.
            out = session.getWriter(64 + _len);

            _protocol.encodeConnectReq(out, _options.compressionType, _pingInterval);

            // Recorded now so that readConnect knows, once the reply is accepted, whether to send
            // the client key.
            _isKeyExchangeSupported = _protocol.iskeyExchangeSupported();

            if (_shouldTraceOut)
            {
                if (_logger.shouldTrace(_trace, TRACE_IPC_DATA))
                    traceHexData(TransportMessageKey.SEND_MESSAGE.format(), out, 0, out.used());
                else
                    _logger.traceData(TransportMessageKey.SEND_MESSAGE.format());
            }
            session.write(out);
        } catch (IOException ex)
        {
            // The IOException is wrapped because connectDispatch may only throw DispatchException.
            throw new DispatchException(ex);
        }
    }

    /**
     * @param session
     * @param reason
     * @param detail
     */
    public void disconnectDispatch(Session session, String reason, String detail)
    {
        // A null _mainloop means cleanup has run, so late disconnect notices are ignored.
        if (_mainloop == null)
        {
            return;
        }

        if (_shouldTraceConnect)
            _logger.traceData(TransportMessageKey.SOCKET_DISCONNECTED.format(detail));

        _timer.setDisconnected();

        // A drop after an accepted reply is a real disconnect. A drop before acceptance counts as
        // failure of the current protocol and triggers fallback.
        if (_isConnected && _connectAcked)
        {
            disconnect(detail);
        }
        else
        {
            if (_protocol != null)
            {
                if (_shouldTraceConnect)
                    _logger.traceData(TransportMessageKey.PROTOCOL_FAILED.format(_protocolManager.protocolString(_protocol.connectionVersion()), detail));
            }

            // Advances from the failed protocol. A null result means no protocol is left, and the
            // connection is closed with the last failure detail.
            _protocol = _protocolManager.nextProtocol(_protocol);
            if (_protocol != null)
            {
                connect();
            }
            else
            {
                if (_shouldTraceConnect)
                {
                    _logger.traceData(TransportMessageKey.NO_MORE_PROTOCOLS_TO_TRY.format());
                }
                disconnect(detail);
            }

        }
    }

    /**
     * @return boolean
     */
    boolean shouldCompress()
    {
        // True only when the protocol supports client-to-server compression and the configured
        // compressionType is positive.
        return (_protocol.supportsClientToServerCompression() && _options.compressionType > 0);
    }

    /**
     * Decodes the connect reply on a plain session. With no bytes it throws EOFException, wrapped
     * as TransportException. If hasEnoughData is false it returns with _connectAcked still false,
     * so the next read tries again. A rejection disconnects the session with the server's reason.
     * On acceptance the negotiated settings are applied and the server's ping interval and
     * component version overwrite those in _options.
     */
    void readConnect(DataReader in) throws TransportException, IOException
    {
        try
        {
            if (_shouldTraceInIpcData)
            {
                traceHexData(TransportMessageKey.READ_SUB_CONNECT_IPC_DATA.format(), in, in.available());
            }
            if (in.available() == 0)
            {
                throw new EOFException();
            }

            if (!hasEnoughData(in))
            {
                return;
            }

            ConnectReplyData replyData = new ConnectReplyData();
            _protocol.decodeConnectReply(in, _header, replyData);

            if (replyData.rejected())
            {
                _transportSession.disconnect(replyData.rejectedString());
            }
            else
            {
                _maxUserMsgSize = replyData.maxUserMsgSize();

                // compression types 1 and 2 are supported, 0 means no compression
                boolean shouldCompressWrites = false;
                // For example, reply type 2 turns on both compression and decompression, 0 leaves
                // both off, and 3 throws before _connectAcked is set.
                switch (replyData.compressionType())
                {
                    case 1:
                    case 2:
                    {
                        shouldCompressWrites = true;
                        break;
                    }
                    case 0:
                    {
                        break;
                    }
                    default:
                    {
                        throw new TransportException(TransportMessageKey.UNSUPPORTED_COMPRESSION_TYPE.format(replyData.compressionType()));
                    }
                }

                _rwfMajorVersion = _protocol.getRwfMajorVersion();
                _rwfMinorVersion = _protocol.getRwfMinorVersion();
                // readDispatch checks this flag after the call returns and then pushes the RWF
                // version into the session and this connection.
                _negotiatedVersion = true;

                if (shouldCompressWrites)
                {
                    initForDecompression();
                    initForCompression(replyData.compressionType(), _options.compressionThreshold);
                }

                // The client key is written after compression is set up and before _connectAcked
                // is set.
                if (_isKeyExchangeSupported)
                {
                    DataWriter out = _transportSession.getWriter(16);
                    _protocol.encodeClientKey(out);
                    _transportSession.write(out);
                }

                _connectAcked = true;
                // If the server does not want pings, the timer is put in its disconnected state
                // even though the connection is now accepted.
                if (replyData.receivePings())
                    _timer.setConnected(replyData.pingInterval());
                else
                    _timer.setDisconnected();

                _options.pingInterval = replyData.pingInterval();

                _options.clientComponentVersionInfo = replyData.receivedComponentVersion();

                // setClient must have been called before the reply arrives, because the client is
                // called without a null check.
                _rfaTransportClient.processTransportConnected();
            }

            // The header is reset on both the reject and accept paths, so the next message is
            // parsed from scratch.
            if (_header != null)
            {
                _header.reset();
            }
        } catch (EOFException ex)
        {
            throw new TransportException(ex);
        } catch (OutOfBoundsException ex)
        {
            throw new TransportException(ex);
        }
    }

    /**
     * Works like readConnect, except that it skips the 4-byte tunneling header and decodes with
     * decodeConnectReplyHTTP.
     */
    void readConnectHTTP(DataReader in) throws TransportException, IOException
    {
        try
        {
            if (_shouldTraceInIpcData)
            {
                traceHexData(TransportMessageKey.READ_SUB_CONNECT_IPC_DATA.format(), in, in.available());
            }
            if (in.available() == 0)
            {
                throw new EOFException();
            }

            // Skip the tunneling header
            in.skipBytes(4);
            // The size check runs after the 4 header bytes are skipped, so it covers only the
            // reply itself.
            if (!hasEnoughData(in))
            {
                return;
            }

            ConnectReplyData replyData = new ConnectReplyData();
            _protocol.decodeConnectReplyHTTP(in, _header, replyData);

            if (replyData.rejected())
            {
                _transportSession.disconnect(replyData.rejectedString());
            }
            else
            {
                _maxUserMsgSize = replyData.maxUserMsgSize();

                // compression types 1 and 2 are supported, 0 means no compression
                boolean shouldCompressWrites = false;
                switch (replyData.compressionType())
                {
                    case 1:
                    case 2:
                    {
                        shouldCompressWrites = true;
                        break;
                    }
                    case 0:
                    {
                        break;
                    }
                    default:
                    {
                        throw new TransportException(TransportMessageKey.UNSUPPORTED_COMPRESSION_TYPE.format(replyData.compressionType()));
                    }
                }

                _rwfMajorVersion = _protocol.getRwfMajorVersion();
                _rwfMinorVersion = _protocol.getRwfMinorVersion();
                _negotiatedVersion = true;

                if (shouldCompressWrites)
                {
                    initForDecompression();
                    initForCompression(replyData.compressionType(), _options.compressionThreshold);
                }

                if (_isKeyExchangeSupported)
                {
                    DataWriter out = _transportSession.getWriter(16);
                    _protocol.encodeClientKey(out);
                    _transportSession.write(out);
                }

                _connectAcked = true;
                if (replyData.receivePings())
                    _timer.setConnected(replyData.pingInterval());
                else
                    _timer.setDisconnected();

                _options.pingInterval = replyData.pingInterval();

                _options.clientComponentVersionInfo = replyData.receivedComponentVersion();

                _rfaTransportClient.processTransportConnected();
            }

            if (_header != null)
            {
                _header.reset();
            }
        } catch (EOFException ex)
        {
            throw new TransportException(ex);
        } catch (OutOfBoundsException ex)
        {
            throw new TransportException(ex);
        }
    }

    /**
     * @param session
     * @param in
     * @throws DispatchException
     */
    public void readDispatch(Session session, DataReader in) throws DispatchException
    {
        // Reads that arrive before the socket connects are dropped. Until a reply is accepted,
        // each read is treated as the connect reply; after that, reads go to the base class.
        if (!_isConnected)
        {
            return;
        }
        if (!_connectAcked)
        {
            try
            {
                readConnect(in);
                if (_negotiatedVersion)
                {
                    // The negotiated major and minor versions are narrowed to bytes for the
                    // session.
                    session.updateReaderWriters((byte)_rwfMajorVersion, (byte)_rwfMinorVersion);
                    updateReaderWriters();
                }
            } catch (TransportException ex)
            {
                throw new DispatchException(ex);
            } catch (IOException ex)
            {
                throw new DispatchException(ex);
            }
        }
        else
        {
            super.readDispatch(session, in);

        }
    }

    /**
     * @param session
     * @param in
     * @throws DispatchException
     */
    public void readDispatchHTTP(Session session, DataReader in) throws DispatchException
    {
        if (!_isConnected)
        {
            return;
        }
        if (!_connectAcked)
        {
            try
            {
                readConnectHTTP(in);
                if (_negotiatedVersion)
                {
                    session.updateReaderWriters((byte)_rwfMajorVersion, (byte)_rwfMinorVersion);
                    updateReaderWriters();
                }
            } catch (TransportException ex)
            {
                throw new DispatchException(ex);
            } catch (IOException ex)
            {
                throw new DispatchException(ex);
            }
        }
        else
        {
            super.readDispatchHTTP(session, in);

        }
    }

    /**
     * Fires once immediately to start the first connect attempt.
     */
    class NullConnectTimer implements TimerClient
    {
        /**
         * An offset of 0 schedules the callback on the main loop's next timer dispatch.
         */
        NullConnectTimer()
        {
            TimerCmd timerCmd = _mainloop.createTimerCmd(this);
            timerCmd.setOffset(0L);
            timerCmd.activate();
        }

        public void timerDispatch(TimerCmd timerCmd)
        {
            // When bUPA is set, the current protocol is kept. Otherwise the protocol manager
            // advances from _protocol, which on the first firing chooses the starting protocol.
            if (_options!=null && _options.bUPA==true)
            {
                // UPA keeps the current protocol.
            }
            else
            {
                _protocol = _protocolManager.nextProtocol(_protocol);
            }
            // Null _options means cleanup has already run, so no connection is attempted.
            if (_options!=null)
            {
                connect();
            }
        }
    }

    public MainLoop getMainLoop()
    {
        return _mainloop;
    }

    /**
     * Sends the buffer from getTransportData(0) through the base class. An IOException is printed
     * and not rethrown, so the caller gets no failure signal.
     */
    public void sendPing()
    {
        try {
            super.sendMessage(super.getTransportData(0));
        } catch (IOException e) {            
            e.printStackTrace();
        }      
    }
    public boolean isSupportExchangeKey()
    {
        return _isKeyExchangeSupported;
    }
    
    /**
     * The protocol method takes the length argument before the two buffers, unlike this method's
     * own parameter order.
     */
    public String encryptBuffer(byte[] pReadBuffer, int in, byte[] pWriteBuffer)
    {
        return _protocol.encryptBuffer(in, pReadBuffer, pWriteBuffer);
    }
    
    public int calculateEncryptedSize(byte[] pReadBuffer)
    {
        return _protocol.calculateEncryptedSize(pReadBuffer);
    }

    /**
     * This reads _options, so it must run before cleanup nulls that field.
     */
    public void dumpTrace()
    {
        super.dumpTrace();
        _options.dumpTrace();
    }


}
