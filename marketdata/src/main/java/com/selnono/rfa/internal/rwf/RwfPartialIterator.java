/*
 * Steps through the partial pieces of a typed buffer by asking its decoder to find each one and
 * fill a single pooled data buffer. activate acquires that buffer and rewinds the position;
 * deactivate returns the buffer to the pool.
 */
package com.selnono.rfa.internal.rwf;

class RwfPartialIterator extends RwfReusableIterator
{
    int _nextPosition;
    RwfTypedBuffer _buffer;
    RwfDataBuffer _dataBuffer;

    RwfPartialIterator(RwfTypedBuffer buffer)
    {
        _buffer = buffer;
        _nextPosition = buffer.startPosition;
        _remainingEntriesBuffer = new RwfTypedBuffer();
        this.activate();
    }

    public void activate()
    {
        _remainingEntriesBuffer.set(_buffer);
        _nextPosition = _buffer.startPosition;
        _dataBuffer = (RwfDataBuffer)(((OMMPoolInt) _buffer.decoder.getPool()).acquire((short) 19));
        _dataBuffer._payloadBuffer.decoder = _buffer.decoder;
        super.activate();
    }

    public boolean hasNext()
    {
        // For example, with start 10 and length 20, iteration continues while the next position is
        // below 30.
        return (_nextPosition < _buffer.startPosition + _buffer.length);
    }

    public Object next()
    {
        _nextPosition = _buffer.decoder.findPartial(_nextPosition, _buffer,
                _dataBuffer);
        return _dataBuffer;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public void deactivate()
    {
        // After this, next needs activate to run again, which acquires a fresh data buffer.
        _dataBuffer._pool.release(_dataBuffer);
        _dataBuffer = null;
    }
}
