/*
 * Manages one non-blocking TCP connection driven by ChannelMainLoop. On the client side it opens
 * and connects a SocketChannel; on the server side it accepts from the server session's channel;
 * either way it registers interest ops and passes events to a ConnectClient. Reads scatter into
 * two direct buffers: postRead flips them to the unread range, readDispatch hands readers over
 * them to the client, and postReadDispatch carries leftover bytes into the next read. Writes use
 * the shared writer from getWriter and are sent directly when nothing is pending; otherwise they
 * are queued and drained by writeSelected on OP_WRITE. initBuffers must run before any read or
 * write.
 */
package com.selnono.mainloop.channel;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataBufferReader;
import com.selnono.io.DataBufferWriter;
import com.selnono.io.DataDoubleReader;
import com.selnono.io.DataWriter;
import com.selnono.ipc.TransportMessageKey;
import com.selnono.mainloop.ConnectClient;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Generic ChannelSession.
 * 
 */
class ChannelSession
    implements Session, ChannelReadSelectedClient
{
    /**
     * Stack of cleared write buffers for reuse, with _buffersAvailable as the count of filled
     * slots; poolBuffer pushes onto it, getWriter pops from it, and it never holds more than
     * _numOutBuf.
     */
    ByteBuffer[] _bufferPool;
    int _buffersAvailable = 0;
    protected boolean _tcpNoDelay;

    /**
     * Leaves the main loop, readers, writer and buffers all unset; neither init nor initBuffers
     * runs here.
     */
    public ChannelSession()
    {
    }

    /**
     * This is to be used on the server, for an accepted connection.
     */
    public ChannelSession(ChannelMainLoop mainloop,
                         ChannelServerSession serverSession,
                         boolean tcpNoDelay)
    {
        // No address is set here; connect takes it from the accepted socket.
        _mainloop = mainloop;
        _trace = _mainloop.getTrace();
        _serverSession = serverSession;
        _tcpNoDelay = tcpNoDelay;
        init();
    }
    
    /**
     * This is to be used on the client.
     */
    public ChannelSession(ChannelMainLoop mainloop,
                         String host,
                         int port,
                         boolean tcpNoDelay)
    {
        _mainloop = mainloop;
        _trace = _mainloop.getTrace();
        // The address is built once here; if the host cannot be resolved, the later connect throws
        // an IllegalArgumentException, which connect turns into a disconnect.
        _address = new InetSocketAddress(host, port);
        _tcpNoDelay = tcpNoDelay;
        init();
    }

    /**
     * @see com.selnono.mainloop.Session#getRemoteHost()
     */    
    public String getRemoteHost() {
        // Needs a live channel, because _channel is null before connect and after cleanup;
        // getHostName may perform a reverse lookup.
        return _channel.socket().getInetAddress().getHostName();
    }

    public void init()
    {
        // Creates the writer and both readers fresh but allocates no buffers, which initBuffers
        // must supply; initialize is the subclass hook and runs last.
        _lastPosition = 0;
        _needsFlush = false;
        _writer = new DataBufferWriter(true);
        _readers = new DataDoubleReader();
        _reader0 = new DataBufferReader(true);
        _reader1 = new DataBufferReader(true);
        initialize();
    }

    /**
     * Sets up the read buffers, the write buffer queue and the write
     * buffer pool.
     */
   public void initBuffers(int ignoredCtrlBufferSize,
                            int inBufSize,
                            int numOutBuf,
                            int outBufSize)
    {
        // The read side is fixed at two buffers because the scatter read, postRead,
        // postReadDispatch and traceBuffers all address indexes 0 and 1 directly.
        _numInBuf = 2;
        _outBufSize = outBufSize;
        _numOutBuf = numOutBuf;
        _inBufSize = inBufSize;
        _readBuffers = new ByteBuffer[_numInBuf];
        _tmpReadBuffers = new ByteBuffer[_numInBuf];
        _starts = new int[_numInBuf];

        _starts[0] = 0;
        _readBuffers[0] = ByteBuffer.allocateDirect(_inBufSize);

        _starts[1] = 0;
        _readBuffers[1] = ByteBuffer.allocateDirect(_inBufSize);

        if ((_trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0) {
            System.err.println("Allocating 2 write buffers of size " +
                               _outBufSize);
        }
        // The write queue starts with two slots and grows through resizeWriteBuffers. The pool has
        // _numOutBuf slots and starts empty, so getWriter allocates write buffers lazily.
        _writeBuffers = new ByteBuffer[2];
        _bufferPool = new ByteBuffer[_numOutBuf];      
    }


    public void connect(ConnectClient connectClient)
    {
        _connectClient = connectClient;
        try {
            int initialOptions = 0;
            // Server side: accept the pending connection, make it non-blocking and register for
            // reads; the remote address comes from the accepted socket.
            if ( (_serverSession != null) &&
                 (_serverSession instanceof ChannelServerSession) ) {
                _channel = _serverSession._channel.accept();
                _channel.socket().setTcpNoDelay(_tcpNoDelay);
                _channel.configureBlocking(false);
                _address = _channel.socket().getRemoteSocketAddress();
                if ((_trace & MainLoop.TRACE_CONNECT) != 0) {
                    System.err.println("Accepted " + _address.toString());
                }
                _mainloop.addOption(this, _channel,
                                    initialOptions | SelectionKey.OP_READ);
            }
            else {
                if ((_trace & MainLoop.TRACE_CONNECT) != 0) {
                    System.err.println("Connecting to " + _address.toString());
                }

                // Client side: a non-blocking connect either completes at once or returns false,
                // in which case it completes later through OP_CONNECT and connectSelected.
                _channel = SocketChannel.open();
                _channel.configureBlocking(false);
                _channel.socket().setTcpNoDelay(_tcpNoDelay);

                try {
                    if (_channel.connect(_address)) {
                        connectSelected();
                        // connectSelected may have disconnected, which nulls _channel, so stop
                        // before the socket is touched below.
                        if (_channel == null) {
                            return;
                        }
                    }
                    else {
                        _mainloop.addOption(this, _channel,
                                            initialOptions |
                                            SelectionKey.OP_CONNECT);
                    }
                }
                catch (IllegalArgumentException iae) {
                    // SocketChannel.connect throws UnresolvedAddressException, a subclass of
                    // IllegalArgumentException, for an unresolved address; it is reported as a
                    // disconnect.
                    disconnect(iae.getMessage());
                    return;
                }
            }

            _channel.socket().getSendBufferSize();
            _channel.socket().getReceiveBufferSize();
            // Both the send and the receive socket buffers are requested at 64 KiB.
            _channel.socket().setSendBufferSize(65536);
            _channel.socket().setReceiveBufferSize(65536);
            _channel.socket().getSendBufferSize();
            _channel.socket().getReceiveBufferSize();
        }
        catch (IOException ioe) {
            // Any I/O failure during setup closes the channel and notifies the client through
            // disconnect.
            disconnect(ioe.getMessage());
        }
    }

    // Writes out the queued buffers once the channel is writable again.
    protected void writeSelected()
    {
        try {
            if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                System.err.println("write select triggered write of " +
                                   _writeBufferCount + " buffers");
            }

            // Gathering write of all queued buffers in queue order; it may send only part of them,
            // leaving each buffer's position at its first unsent byte.
            long num = _channel.write(_writeBuffers, 0, _writeBufferCount);
            // A zero-byte write changes nothing and leaves OP_WRITE registered for another try.
            if (num > 0) {
                _connectClient.setBytesWritten(num);
                // Defaults to the whole count, so that if every buffer drained, the count below
                // drops to zero.
                int indexWithBytesLeft = _writeBufferCount;

                if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                    System.err.print("wrote: ");
                    System.err.println(num);
                    System.err.print("remaining: ");
                    for (int i = 0; i < _writeBufferCount; i++) {
                        ByteBuffer buf = _writeBuffers[i];
                        System.err.print(buf.remaining() + " ");
                    }
                    System.err.println();
                }

                // release fully written buffers up to the first one with data left
                for (int i = 0; i < _writeBufferCount; i++) {
                    ByteBuffer buf = _writeBuffers[i];
                    if (buf.remaining() > 0) {
                        indexWithBytesLeft = i;
                        break;
                    }
                    _writeBuffers[i] = null;
                    poolBuffer(buf);
                }

                // Example: with three buffers queued, the first two drained and the third with
                // bytes left, indexWithBytesLeft is 2 and the new count is 1.
                _writeBufferCount -= indexWithBytesLeft;

                if ((_trace & MainLoop.TRACE_WRITE_BUFFER) != 0) {
                    System.err.println("indexWithBytesLeft " + indexWithBytesLeft);
                    System.err.println("new writeBufferCount " + _writeBufferCount);
                }

                if (_writeBufferCount > 0) {
                    // The remaining buffers move to a fresh array starting at index 0, with two
                    // spare slots for queueBuffer.
                    ByteBuffer[] newBuf = new ByteBuffer[_writeBufferCount + 2];
                    System.arraycopy(_writeBuffers, indexWithBytesLeft,
                                     newBuf, 0, _writeBufferCount);
                    _writeBuffers = newBuf;
                }
                else {
                    // The queue is empty, so stop watching OP_WRITE and let write() send directly
                    // again.
                    _needsFlush = false;
                    _mainloop.removeOption(this, _channel, SelectionKey.OP_WRITE);
                }
            }
        }
        catch (IOException ioe) {
            disconnect(ioe.getMessage());
        }
    }

    protected void connectSelected()
    {
        if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
            System.err.println(ByteRoutines.traceFunction("", getClass().getName()));
        }

        try {
            // finishConnect completes the pending connect or throws. Interest then moves from
            // OP_CONNECT to OP_READ before the client is told the session is connected.
            _channel.finishConnect();
            _mainloop.addOption(this, _channel, SelectionKey.OP_READ);
            _mainloop.removeOption(this, _channel,
                                   SelectionKey.OP_CONNECT);
            _connectClient.connectDispatch(this);
        }
        catch (IOException ioe) {
            disconnect(ioe.getMessage());
        }
        catch (DispatchException e) {       
            // A DispatchException from the client's connect handler also drops the connection.
            disconnect(e.getMessage());
        }
    }

    // this method may be called multiple times until all the data
    // in the socket has been read. This could take multiple passes.
    // The number of passes is limited to prevent a single channel from
    // hogging the I/O thread in the case where another channel is
    // waiting for data. See MAX_READS.
    public void readSelected()
    {
        if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
            System.err.println(ByteRoutines.traceFunction("start", getClass().getName()));
        }

        boolean readMore = true;
        int limit = MAX_READS;
        // Runs up to MAX_READS passes per selection; another pass happens only when the last read
        // buffer filled completely, which means more data may be waiting.
        while (readMore && limit-- > 0) {

            // we only read more if the last read buffer was filled
            readMore = false;
            if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
                System.err.println(ByteRoutines.traceFunction("loop", getClass().getName()));
            }

            if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
                System.err.print("Before read starts: ");
                System.err.print(_starts[0] + " ");
                System.err.println(_starts[1] + " ");
                traceBuffers("Before read", _readBuffers);
            }

            try {
                // The scatter read fills _readBuffers[0] and then [1], each from its current
                // position (after any kept data) up to its limit.
                long num = _channel.read(_readBuffers);
                if ((_trace & MainLoop.TRACE_BYTES) != 0) {
                    System.err.println(
                        ByteRoutines.traceFunction("Bytes read: " + num, getClass().getName()));
                }

                // -1 means the peer closed its end of the connection.
                if (num == -1) {
                    disconnect("Channel disconnected");
                    return;
                }

                // Example: with two 4096-byte buffers and 8192 bytes waiting, both fill, the
                // second has 0 remaining, and the loop reads again after dispatching.
                if (_readBuffers[_numInBuf - 1].remaining() == 0) {
                    if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
                        System.err.print("read() could not read everything, will need to read again");
                    }
                    
                    readMore = true;
                }

                _connectClient.setBytesRead(num);
            }
            catch (NullPointerException npe) {
                // _channel is null if a dispatch in an earlier pass disconnected; the resulting
                // NullPointerException ends the loop through disconnect, which then has no client
                // left to notify.
                disconnect(npe.getMessage());
                return;
            }
            catch (IOException ioe) {
                disconnect(ioe.getMessage());
                return;
            }

            // postRead takes the buffer (or buffers) and "prepares"
            // them for reading again
            postRead();
      
            // The order is fixed: postRead limits each buffer to its unread bytes, the client
            // consumes from them here, and postReadDispatch keeps whatever was not consumed before
            // the next read.
            readDispatch();

            // postReadDispatch takes the buffer (or buffers) and moves the
            // still referenced data to the front in preparation
            // for a new read. buffers will be interchanged.
            postReadDispatch();
        }
        if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
            System.err.println(ByteRoutines.traceFunction("end", getClass().getName()));
        }
    }

  
    private void postReadDispatch()
    {
        if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
            traceBuffers("postReadDispatch", _readBuffers);
        }

        // first figure out which buffer to start shifting at
        int index = 0;
        // Shifting starts at the first buffer that still has unread bytes; if both are fully
        // consumed, index stays 0.
        if (_readBuffers[0].remaining() > 0) {
            index = 0;
        }
        else if (_readBuffers[1].remaining() > 0) {
            index = 1;
        }

        // compact the unread data into the temporary buffers and swap them in
        ByteRoutines.shiftCopy(_readBuffers, _tmpReadBuffers, index);
        // shiftCopy gets the current pair, the temporary pair and the start index; the arrays are
        // then swapped, so the old pair becomes the scratch pair for the next pass.
        ByteBuffer[] tempBuf = _readBuffers;
        _readBuffers = _tmpReadBuffers;
        _tmpReadBuffers = tempBuf;

        if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
            traceBuffers("After shifting", _readBuffers);
        }

        // Each buffer's position now marks its first unread byte. It is saved so postRead starts
        // the readers there, or 0 is saved when that buffer is empty.
        if (_readBuffers[0].remaining() > 0) {
            _starts[0] = _readBuffers[0].position();
        }
        else {
            _starts[0] = 0;
        }

        if (_readBuffers[1].remaining() > 0) {
            _starts[1] = _readBuffers[1].position();
        }
        else {
            _starts[1] = 0;
        }

        if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
            System.err.print("Saved starts: ");
            System.err.print(_starts[0] + " ");
            System.err.print(_starts[1] + " ");
            System.err.println();
        }

        // cycle buffers
        ByteBuffer buf = _readBuffers[0];
        // An emptied buffer is cleared for a full-size read; a buffer holding data is opened after
        // that data so the next read appends. Example: capacity 4096 with unread bytes from 0 to
        // 300 gives position 300 and room for 3796 more.
        if (buf.remaining() == 0) {
            buf.clear();
        }
        else {
            buf.position(buf.limit());
            buf.limit(buf.capacity());
        }
        
        buf = _readBuffers[1];
        if (buf.remaining() == 0) {
            buf.clear();
        }
        else {
            buf.position(buf.limit());
            buf.limit(buf.capacity());
        }

        if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
            traceBuffers("After postReadDispatch reset", _readBuffers);
        }
    }

    
    private void readDispatch()
    {
        if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
            System.err.println(
                ByteRoutines.traceFunction("about to readDispatch()",
                               getClass().getName()));
        }

        try {
            // When the second buffer has nothing to read, the client gets the single reader over
            // buffer 0; otherwise it gets the double reader spanning both buffers.
            if (_reader1.available() == 0) {
                _connectClient.readDispatch(this, _reader0);
            }
            else {
                _connectClient.readDispatch(this, _readers);
            }
        }
        catch (DispatchException e) {
            disconnect(e.getMessage());
        }
        catch (RuntimeException e) {
            // RuntimeExceptions are caught as well, so an exception from the handler drops only
            // this connection rather than propagating to the main loop; the class name is kept in
            // the reason.
            disconnect(e.getClass().getName() + ": " + e.getMessage());
        }

        if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
            System.err.println(
                ByteRoutines.traceFunction("after readDispatch()",
                                           getClass().getName()));
        }

        // now call postReadDispatch to prepare for new reads
    }

    
    private void postRead()
    {
        if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
            traceBuffers("postRead", _readBuffers);
        }

        // now prepare for readDispatch() a.k.a. flip
        int eofCount = 0;
        
        ByteBuffer buf = _readBuffers[0];

        // Each buffer is flipped to the range from its saved start to the end of the newly read
        // data. Example: start 10 and position 100 in buffer 0, with start 0 and position 20 in
        // buffer 1, gives 90 + 20 = 110 for eofCount.
        int position = buf.position();
        buf.limit(position);
        buf.position(_starts[0]);
        eofCount += buf.limit() - buf.position();
        buf.mark(); // so readers can use reset

        buf = _readBuffers[1];
        position = buf.position();
        buf.limit(position);
        buf.position(_starts[1]);
        eofCount += buf.limit() - buf.position();
        buf.mark(); // so readers can use reset

        if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0) {
            traceBuffers("postRead reset", _readBuffers);
        }


        _reader0.setData(_readBuffers[0]);
        _reader1.setData(_readBuffers[1]);
        // The double reader receives eofCount, the total number of readable bytes across both
        // buffers.
        _readers.setData(_reader0, _reader1, eofCount);
    }


    public DataWriter getWriter(int minCapacity) throws IOException
    {
        if ((_trace & MainLoop.TRACE_WRITE_FUNCTION) != 0) {
            System.err.println(ByteRoutines.traceFunction("", getClass().getName()));
        }

        ByteBuffer buf = null;

        // If we have part buffers, try to use them
        // Check the last write buffer first
        if (_writeBufferCount > 0) {
            // Tries to append to the last queued, partly sent buffer so that small messages share
            // one buffer; its free room runs from its limit, the end of the queued data, to its
            // capacity.
            buf = _writeBuffers[_writeBufferCount - 1];

            if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                System.err.println("trying from part buf " + (_writeBufferCount - 1));
            }
        
            int remainingSize = buf.capacity() - buf.limit();
            if (remainingSize >= minCapacity) {
                if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                    traceIndexes("part buf was", buf);
                }
                // We got one!
                // We can remove it from the write queue because
                // the writer puts it back when it is written
                _writeBufferCount--;
                // begin records where the unsent data starts and offset where the new message
                // starts. Because the count was decremented, write() puts the buffer back into
                // that same last slot.
                int partBufBegin = buf.position();
                int partBufOffset = buf.limit();
                buf.position(buf.limit());
                buf.limit(buf.capacity());

                if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                    traceIndexes("part buf now", buf);
                }
                
                _writer.setData(buf);
                _writer.begin(partBufBegin);
                _writer.offset(partBufOffset);
                _writer.position(partBufOffset);

                if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                    traceIndexes("writer for part buf is", _writer);
                }
        
                return _writer;
            }
            else if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                traceIndexes("part buf can write " + remainingSize + " but needs " +
                             minCapacity, buf);
            }
        }

        // Choosing a fresh buffer works in this order. An oversized request gets a dedicated
        // buffer, which poolBuffer later refuses to keep. Otherwise a pooled buffer is used, or a
        // new one while fewer than _numOutBuf are queued. Example: _numOutBuf 4 with four buffers
        // queued and an empty pool throws an IOException.
        if (minCapacity > _outBufSize) {
            if ((_trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0) {
                System.err.println("Need large write buffer, allocating " + minCapacity);
            }
            buf = ByteBuffer.allocateDirect(minCapacity);
        }
        else if (_buffersAvailable > 0) {
            buf = _bufferPool[--_buffersAvailable];
            // The slot is nulled so the pool does not keep a reference to a buffer that is now in
            // use.
            _bufferPool[_buffersAvailable] = null;
        }
        else if (_writeBufferCount < _numOutBuf) {
            if ((_trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0) {
                System.err.println("Empty write pool, allocating " + _outBufSize);
            }
            buf = ByteBuffer.allocateDirect(_outBufSize);
        }
        else {
            throw new IOException(TransportMessageKey.WRITE_BUFFER_OVERFLOW.format( _numOutBuf));
        }

        _writer.setData(buf);
        return _writer;
    }


    public void write(DataWriter writer) throws IOException
    {
        // After cleanup there is no channel, and the data is dropped without an error.
        if (_channel == null)
            return;
            
        if ((_trace & MainLoop.TRACE_WRITE_FUNCTION) != 0) {
            System.err.println(ByteRoutines.traceFunction("", getClass().getName()));
        }

        if ((_trace & MainLoop.TRACE_WRITE_BUFFER) != 0 ||
            ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0 && _needsFlush) ) {
            traceIndexes("writer ", writer);
        }
        
        // Works on the buffer held by the session's own _writer, as prepared by getWriter; flip
        // switches it from filling to draining.
        _writer.flip();
        ByteBuffer buf = _writer.getBuffer();

        if ((_trace & MainLoop.TRACE_WRITE_BUFFER) != 0 ||
            ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0 && _needsFlush) ) {
            traceIndexes("write flipped buf ", buf);
        }

        // While older data is still queued, a direct write could overtake it, so the buffer joins
        // the queue behind that data.
        if (_needsFlush) {
            // we must queue any writes that are succeeding prior writes
            queueBuffer(buf);
        }
        else {
            int before = buf.remaining();
            // A non-blocking write may send only part of the buffer when the socket send buffer is
            // full.
            int num = _channel.write(buf);
            
            if (num > 0)
                _connectClient.setBytesWritten(num);
                
            if (num < before) {
                // some data was not written
                queueBuffer(buf);
            
                if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
                    System.err.println("wrote " + num + " of " + before);
                }            

                // On the first partial write, OP_WRITE is registered so writeSelected drains the
                // queue later, and later writes go to the queue.
                if (!_needsFlush) {
                    _mainloop.addOption(this, _channel, SelectionKey.OP_WRITE);
                    _needsFlush = true;
                }
                return;
            }
            else {
                if ((_trace & MainLoop.TRACE_BYTES) != 0) {
                    System.err.println("Bytes written " + num);
                }
            }
            
            if (_needsFlush) {
                _needsFlush = false;
                _mainloop.removeOption(this, _channel, SelectionKey.OP_WRITE);
            }
        
            // Once fully sent, the buffer goes back to the pool unless it is oversized or the pool
            // is full.
            poolBuffer(buf);
        }  
    }

    private void queueBuffer( ByteBuffer buf )
    { 
        if ((_trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) {
            traceIndexes("queued buf", buf);
            System.err.println("   writeBufferCount " + _writeBufferCount);
        }
  
        // The queue grows instead of refusing; the _numOutBuf limit is checked only when getWriter
        // allocates a new buffer.
        if (_writeBufferCount == _writeBuffers.length) {
            resizeWriteBuffers();
        }
        _writeBuffers[_writeBufferCount++] = buf;
    }
    
    /**
     * Closes the channel and drops the references to the session's peers.
     */
    protected void cleanup()
    {
        // _channel is nulled before the close so that write() and the other checks treat the
        // session as closed even if close fails; close errors are ignored.
        java.nio.channels.SocketChannel tmpChannel = _channel;
        _channel = null;

        try {
            if (tmpChannel != null)
                tmpChannel.close();
        }
        catch (IOException ioe) {}

        // With these dropped, a later disconnect finds no client to notify, and the main loop and
        // server session are released.
        _connectClient = null;
        _serverSession = null;
        _mainloop = null;
        _address = null;
    }


    /**
     * Disconnect cleans up inner references and calls the provider's disconnect method.
     */
    public void disconnect(String reason)
    {
        if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0) {
            System.err.println(ByteRoutines.traceFunction(reason, getClass().getName()));
        }

        // The client and address are captured first because cleanup nulls them; the client is
        // notified only after the channel is closed.
        ConnectClient connectClient = _connectClient;
        String addy = (_address != null) ? _address.toString() : "";

        // Clean up before we tell channel's client
        cleanup();
        
        if (connectClient != null)
            connectClient.disconnectDispatch(this, addy, reason);
    }

    //=======================================================================
    // Private
    //=======================================================================

    
    private void resizeWriteBuffers()
    {
        ByteBuffer[] oldBuf = _writeBuffers;
        // Grows by DEFAULT_PART_COUNT slots and copies the queued buffers over in order.
        _writeBuffers = new ByteBuffer[oldBuf.length +
                                            DEFAULT_PART_COUNT];

        System.arraycopy(oldBuf, 0, _writeBuffers, 0, oldBuf.length);
        if ((_trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0) {
            System.err.println("Write buffer pool resized to " + _writeBuffers.length);
        }
    }

    private void poolBuffer(ByteBuffer buf)
    {
        // Buffers larger than the standard size, and any arriving when _numOutBuf are already
        // pooled, are left to the garbage collector.
        if (buf.capacity() > _outBufSize)
            return;
        if (_buffersAvailable == _numOutBuf)
            return;
        // clear resets position and limit, so getWriter hands out an empty buffer.
        buf.clear();
        _bufferPool[_buffersAvailable++] = buf;
    }

    public void sendPing() {}

    //=======================================================================
    // User overrides
    //=======================================================================

    
    public void initialize() {}

    
    public String toString()
    {
        return "ChannelSession";
    }

    public void setSessionID(int value)
    {
        _sessionID = value;
    }

    public int getSessionID()
    {
        return _sessionID;
    }


    protected void traceIndexes(String msg, DataWriter writer)
    {
        System.err.println(msg +
                           " beg: " + writer.begin() +
                           " off: " + writer.offset() +
                           " pos: " + writer.position() +
                           " lim: " + writer.limit() +
                           " cap: " + writer.capacity());
    }


    
    protected void traceIndexes(String msg, ByteBuffer buf)
    {
        System.err.println(msg + 
                           " pos: " + buf.position() +
                           " lim: " + buf.limit() +
                           " cap: " + buf.capacity());
    }

    private void traceBuffers(String msg, ByteBuffer[] array)
    {
        System.err.print(msg + " (pos, lim, rem): ");

        // identityHashCode tells the two read buffers apart across the array swaps in
        // postReadDispatch.
        System.err.print(System.identityHashCode(array[0]));
        System.err.print("(" + array[0].position() + ", " + array[0].limit() +
                         ", " + array[0].remaining() + ") ");

        System.err.print(System.identityHashCode(array[1]));
        System.err.print("(" + array[1].position() + ", " + array[1].limit() +
                         ", " + array[1].remaining() + ") ");

        System.err.println();
    }

    /**
     * Number of read buffers, which initBuffers sets to 2.
     */
    int _numInBuf;
    
    /**
     * Capacity of the buffer pool, and the number of queued buffers at which getWriter stops
     * allocating new standard buffers.
     */
    int _numOutBuf;
    
    /**
     * Size of the pooled write buffers.
     */
    private int _outBufSize;

    private int _inBufSize;

    /**
     * Input buffers that real data arrives in.
     */
    ByteBuffer[] _readBuffers;

    /**
     * Temporary input buffers that the unread data is shifted into.
     */
    ByteBuffer[] _tmpReadBuffers;

    /**
     * For each read buffer, the position of its first unread byte after the last dispatch;
     * postRead uses it as the readers' start.
     */
    int[] _starts;


    /**
     * Buffers for data before its written.
     */
    ByteBuffer[] _writeBuffers;

    /**
     * Count of real, filled in writeBuffers
     */
    int _writeBufferCount;

    /**
     * Writer over the write buffers above.
     */
    DataBufferWriter _writer;


    /**
     * True while queued data waits for OP_WRITE; during that time write() queues instead of
     * writing directly.
     */
    boolean _needsFlush;

    private static final int DEFAULT_PART_COUNT = 2;

    /**
     * Set by updateReaderWriters and returned by isUpdatedReaderWriter; nothing in this class
     * clears it.
     */
    private boolean updateReaderWriter;
    
    /**
     * These go *from* ChannelMainLoop to the *Provider's impl
     * of Session*.
     */
    DataBufferReader _reader0;
    DataBufferReader _reader1;
    DataDoubleReader _readers;

    int _lastPosition;

    /**
     * Null before connect and after cleanup; write and connect test it to detect a closed session.
     */
    SocketChannel _channel;

    SocketAddress _address;
    ChannelMainLoop _mainloop;

    ChannelServerSession _serverSession;
    ConnectClient _connectClient;
    /**
     * Bit mask of MainLoop.TRACE_* flags copied from the main loop; each trace block checks its
     * own bit.
     */
    int _trace;
    int  _sessionID=0;
  
    /**
     * Example: with a cap of 4 and buffers that fill every time, one readSelected call performs at
     * most 4 reads, and the rest waits for the next selection.
     */
    private static final int MAX_READS = 4;

    
  /**
   * Rebuilds both readers and the writer over their current buffers only when the version differs
   * from _reader0's; the flag is set either way.
   */
  public void updateReaderWriters(byte major, byte minor) {
    if (major!=_reader0.getMajorVersion() || minor!=_reader0.getMinorVersion()) {
      _reader0.setReader(_reader0.getBuffer(), major, minor);
      _reader1.setReader(_reader1.getBuffer(), major, minor);
      _writer.setWriter(_writer.getBuffer(), major, minor);
    }
    updateReaderWriter = true;
  }
  
  public boolean isUpdatedReaderWriter() {
    return updateReaderWriter;
  }
}
