/*
 * Adds size monitoring to the event queue: a maximum depth plus high and low thresholds, each with
 * at most one registered notification client. enqueue queues the message, reads the live size
 * under the inherited _mutex, and fires the max-depth and high callbacks once per crossing,
 * tracked by the *Reached flags. Low callbacks come only from dispatch, and only after a high
 * crossing, which gives high/low hysteresis. After max depth is reached, enqueue drops messages
 * until resetEventQueue clears the flags. With the inherited _batching flag set, registrations
 * also go to the BatchingMessageQueue and the low test becomes "size at or below"; callbacks
 * always run after the mutex is released.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.common.DispatchQueueInGroupException;
import com.selnono.rfa.common.DispatchableNotificationClient;

public class EventQueueImplStats extends EventQueueImpl {
    
    /**
     * Holder for the client and closure told when the queue drains to the low threshold; null when
     * none is registered. Only one client of each kind is kept.
     */
    protected NotificationClientStats _nClientLowThreshold = null;
    protected NotificationClientStats _nClientHighThreshold = null;
    protected NotificationClientStats _nClientMaxDepth = null;
    /**
     * Zero means no maximum depth, and enqueue then uses only the high and low thresholds.
     */
    protected int _maxDepth = 0;
    /**
     * Zero turns the low threshold off; when positive it is strictly below _highThreshold, as
     * setEventQueueThreshold enforces.
     */
    protected int _lowThreshold = 0;
    /**
     * Zero turns the high threshold off; when _maxDepth is nonzero it stays strictly below it,
     * which both setters check.
     */
    protected int _highThreshold = 0;
    /**
     * Set the first time enqueue sees the size reach _maxDepth; while it is set, enqueue drops
     * messages. In this class only resetEventQueue clears it.
     */
    boolean _maxDepthReached = false;
    boolean _lowThresholdReached = false;
    /**
     * Set when the size reaches the high threshold and cleared when a low crossing is handled; it
     * arms the low notification and blocks repeated high notifications.
     */
    boolean _highThresholdReached = false;
    /**
     * Set by enqueue when a low crossing follows a high one, so the next dispatch delivers the low
     * notification even if its size no longer matches the threshold.
     */
    boolean _doLowThresholdNotifyOnDispatch = false;
    /**
     * Last size seen: the value returned by super.dispatch, or the live count read in enqueue.
     */
    int _currentQueueSize = 0;

    public EventQueueImplStats(String name)
    {
        super(name);
    }
    /**
     * Registers the client notified when the queue drains to the low threshold.
     */
    public void registerLowThresholdNotificationClient(DispatchableNotificationClient client, Object closure) throws IllegalArgumentException
    {
        // A null client is rejected before the mutex is taken.
        if (client == null)
        {
            String message = CommonKeys.NULL_NOTIFICATION_CLIENT.format();
            throw new IllegalArgumentException(message);
        }
        try
        {
            _mutex.lock();
            // Checked under the mutex so two concurrent registrations cannot both succeed; an
            // existing client must be unregistered before another can take its place.
            if (_nClientLowThreshold != null) {
                String message = CommonKeys.ALREADY_REGISTERED.format();
                throw new IllegalArgumentException(message);
            }
            _nClientLowThreshold = new NotificationClientStats(client,closure);
            // With batching, the same holder is also handed to the batching queue together with
            // this queue.
            if (_batching)
            {
                ((BatchingMessageQueue) _queue).setLowThresholdClient(_nClientLowThreshold,this);
            }
        }
        finally
        {
            _mutex.unlock();
        }
    }
    /**
     * Unregisters the low threshold client if it is the registered one.
     */
    public void unregisterLowThresholdNotificationClient(DispatchableNotificationClient client)
    {
        try
        {
            _mutex.lock();
            if (client != null && _nClientLowThreshold != null)
            {
                // The match is by reference to the stored client; a different or null client
                // leaves the registration unchanged and raises no error.
                if (client == _nClientLowThreshold._client)
                {
                    _nClientLowThreshold = null;
                }
            }
        }
        finally
        {
            _mutex.unlock();
        }
    }
    /**
     * Same rules as the low registration: a null client or a second registration is rejected with
     * IllegalArgumentException.
     */
    public void registerHighThresholdNotificationClient(DispatchableNotificationClient client, Object closure) throws IllegalArgumentException
    {
        if (client == null)
        {
            String message = CommonKeys.NULL_NOTIFICATION_CLIENT.format();
            throw new IllegalArgumentException(message);
        }
        try
        {
            _mutex.lock();
            if (_nClientHighThreshold != null) {
                String message = CommonKeys.ALREADY_REGISTERED.format();
                throw new IllegalArgumentException(message);
            }
            _nClientHighThreshold = new NotificationClientStats(client,closure);
            if (_batching)
            {
                ((BatchingMessageQueue) _queue).setHighThresholdClient(_nClientHighThreshold, this);
            }
        }
        finally
        {
            _mutex.unlock();
        }
    }
    /**
     * Unregisters the high threshold client if it is the registered one.
     */
    public void unregisterHighThresholdNotificationClient(DispatchableNotificationClient client)
    {
        try
        {
            _mutex.lock();
            if (client != null && _nClientHighThreshold != null)
            {
                if (client == _nClientHighThreshold._client)
                {
                    _nClientHighThreshold = null;
                }
            }
        }
        finally
        {
            _mutex.unlock();
        }
    }
    public void registerMaxDepthNotificationClient(DispatchableNotificationClient client, Object closure) throws IllegalArgumentException
    {
        if (client == null)
        {
            String message = CommonKeys.NULL_NOTIFICATION_CLIENT.format();
            throw new IllegalArgumentException(message);
        }
        try
        {
            _mutex.lock();
            if (_nClientMaxDepth != null) {
                String message = CommonKeys.ALREADY_REGISTERED.format();
                throw new IllegalArgumentException(message);
            }
            _nClientMaxDepth = new NotificationClientStats(client,closure);
            if (_batching)
            {
                ((BatchingMessageQueue) _queue).setMaxDepthClient(_nClientMaxDepth, this);
            }
        }
        finally
        {
            _mutex.unlock();
        }

    }
    /**
     * Unregisters the max depth client if it is the registered one.
     */
    public void unregisterMaxDepthNotificationClient(DispatchableNotificationClient client)
    {
        try
        {

            _mutex.lock();
            if (client != null && _nClientMaxDepth != null)
            {
                if (client == _nClientMaxDepth._client)
                {
                    _nClientMaxDepth = null;
                }
            }
        }
        finally
        {
            _mutex.unlock();
        }
    }
    /**
     * Dispatches through the superclass, keeps its return value as _currentQueueSize, then may
     * deliver the low notification. Example, no batching, low 10, high 100: once enqueue has
     * reached 100 and set _highThresholdReached, a dispatch returning 10 notifies and clears the
     * flag, while one returning 9 does not.
     */
    public int dispatch(long timeout) throws DeactivatedException, DispatchQueueInGroupException
    {
        _currentQueueSize = super.dispatch(timeout);

        //after we dispatch, now handle low threshold if registered
        if (_nClientLowThreshold == null)
        {
            return _currentQueueSize;
        }
        // A zero low threshold means low monitoring is off, so nothing more is checked.
        if (_lowThreshold == 0)
        {
            return _currentQueueSize;
        }
        // Without batching only an exact size match triggers; with batching any size at or below
        // the threshold does.
        if ( ( !_batching && _currentQueueSize == _lowThreshold)
             || ( _batching && _currentQueueSize <= _lowThreshold)
             || _doLowThresholdNotifyOnDispatch )
        {
            // Requiring a prior high crossing, or the pending flag from enqueue, stops repeated
            // low notifications while the size hovers near the low threshold.
            if (_highThresholdReached || _doLowThresholdNotifyOnDispatch)
            {
                // The flags are reset under the mutex so enqueue sees a consistent high/low state;
                // the next high crossing re-arms this path.
                _mutex.lock();

                _doLowThresholdNotifyOnDispatch = false; // dispatched [no longer in pending state]
                _highThresholdReached = false;
                _lowThresholdReached = true;

                // Client and closure are copied while locked and the callback is made after
                // unlocking, so client code never runs while this queue's mutex is held.
                DispatchableNotificationClient client = null;
                Object closure = null;
                try
                {
                    client      = _nClientLowThreshold._client;
                    closure     = _nClientLowThreshold._closure;
                }
                catch (NullPointerException e)
                {}
                finally
                {
                    _mutex.unlock();
                }
                if (client != null)
                {
                    client.notify(this, closure);
                }
            }

        }
        return _currentQueueSize;
    }

    // See EventQueue.size().
    public int size()
    {
        // Live count from the underlying queue, unlike the cached _currentQueueSize.
        return _queue.count();
    }
    
    public int getEventQueueCurrentSize()
    {
        return size();
    }
    public int getEventQueueMaxDepth()
    {
        return _maxDepth;
    }
    /**
     * Zero turns max depth off. Because the test is high > 0 and high >= maxDepth, with a high
     * threshold of 50 both 50 and 0 are rejected, so the high threshold must be cleared before max
     * depth can be turned off.
     */
    public void setEventQueueMaxDepth(int maxDepth) throws IllegalArgumentException
    {
        if (maxDepth < 0)
        {
            String message = CommonKeys.INVALID_MAXIMUM_DEPTH_NEGATIVE.format();
            throw new IllegalArgumentException(message);
        }

        _mutex.lock();

        if ((_highThreshold > 0) && (_highThreshold >= maxDepth)) {
            // The lock is taken and freed by hand rather than in a finally block, so it must be
            // released before throwing.
            _mutex.unlock();

            String message = CommonKeys.INVALID_HIGH_THRESHOLD.format();
            throw new IllegalArgumentException(message);

        }

        _maxDepth = maxDepth;
        _mutex.unlock();

        return;
    }
    /**
     * Sign and ordering checks need no lock, but the comparison with _maxDepth runs under the
     * mutex because setEventQueueMaxDepth changes it. With max depth 1000: (10, 999) is accepted,
     * (10, 1000) and (999, 10) are rejected, and (0, 0) turns both thresholds off.
     */
    public void setEventQueueThreshold(int lowThreshold, int highThreshold) throws IllegalArgumentException
    {
        if (lowThreshold < 0)
        {
            String message = CommonKeys.INVALID_LOW_THRESHOLD_NEGATIVE.format();
            throw new IllegalArgumentException(message);
        }

        if (highThreshold < 0)
        {
            String message = CommonKeys.INVALID_HIGH_THRESHOLD_NEGATIVE.format();
            throw new IllegalArgumentException(message);
        }

        // A zero low threshold skips the ordering checks, so (0, 50) is accepted; a positive low
        // with high 0 fails the low > high test.
        if (lowThreshold > 0)
        {
            if (lowThreshold > highThreshold) {
                String message = CommonKeys.INVALID_LOW_THRESHOLD.format();
                throw new IllegalArgumentException(message);
            }
            if (lowThreshold == highThreshold)
            {
                String message = CommonKeys.INVALID_LOW_HIGH_THRESHOLD.format();
                throw new IllegalArgumentException(message);
            }
        }

        _mutex.lock();


        if ((_maxDepth > 0) && (highThreshold >= _maxDepth))
        {
            _mutex.unlock();

            String message = CommonKeys.INVALID_HIGH_THRESHOLD.format();
            throw new IllegalArgumentException(message);
        }

        // Both values change under one lock, so enqueue, which reads them under the mutex, never
        // pairs a new low with an old high.
        _lowThreshold = lowThreshold;
        _highThreshold = highThreshold;
        _mutex.unlock();

        return;
    }
    public int getEventQueueLowThreshold()
    {
        return _lowThreshold;
    }
    public int getEventQueueHighThreshold()
    {
        return _highThreshold;
    }
    
    // Enqueues the message, then checks the size thresholds and notifies the registered clients.
    public void enqueue(Message message) {
        //no enqueue after max depth is reached
        if (_maxDepthReached) {
            // The message is dropped without being queued and no callback runs; only
            // resetEventQueue re-enables queuing.
            return;
        }

        // The message is queued before the mutex is taken, so the size read next includes it.
        super.enqueue(message);

        //continue with check + callbacks:
        _mutex.lock();
        _currentQueueSize = size();

        // With no max depth the high check runs first. Example, high 100: the enqueue that brings
        // the size to 100 sets _highThresholdReached and notifies; later enqueues at 101 or more
        // do nothing until a low crossing clears the flag.
        if (_maxDepth == 0) { //then use low-high thresholds only
            if (_highThreshold == 0) {
                _mutex.unlock();
                return;
            }

            if (_currentQueueSize >= _highThreshold) {
                if (_highThresholdReached) {
                    //prevents tripping sequential - same as below
                } else {
                    _highThresholdReached = true;
                    // Without a high client the flag is still set, and the low check below still
                    // runs for this message.
                    if (_nClientHighThreshold != null) {
                        DispatchableNotificationClient client = null;
                        Object closure = null;
                        try {
                            client = _nClientHighThreshold._client;
                            closure = _nClientHighThreshold._closure;
                        } catch (NullPointerException e) {
                        } finally {
                            _mutex.unlock();
                        }
                        if (client != null) {
                            client.notify(this, closure);
                        }
                        // Every exit unlocks exactly once: here the finally released the lock, and
                        // returning keeps control from reaching the final unlock.
                        return;
                    }
                }
            }

            if (_lowThreshold == 0) {
                _mutex.unlock();
                return;
            }

            //handle low threshold
            if ((!_batching && _currentQueueSize == _lowThreshold)
                    || (_batching && _currentQueueSize <= _lowThreshold)
                    ) {

                // A low crossing after a high one does not notify here; it clears the high flag
                // and leaves the notification pending for the next dispatch.
                if (_highThresholdReached) {
                    //prepare for next high low cycle, but callback at dispatch
                    _highThresholdReached = false;
                    _lowThresholdReached = true;
                    _doLowThresholdNotifyOnDispatch = true;

                    _mutex.unlock();
                    return;

                } else //low prev not reached
                {
                    if (!_lowThresholdReached) {
                        _lowThresholdReached = true;
                    }
                }

            }
        }

        // With a max depth, the max-depth check comes first, and when it notifies it returns
        // without evaluating the thresholds for this message.
        if (_maxDepth != 0) { //then use low-high with max depth
            if (_currentQueueSize >= _maxDepth) {
                if (!_maxDepthReached) {
                    _maxDepthReached = true;
                    // Without a max-depth client the flag is still set, so later messages are
                    // dropped, and this message continues to the threshold checks.
                    if (_nClientMaxDepth != null) {
                        DispatchableNotificationClient client = null;
                        Object closure = null;
                        try
                        {
                            client = _nClientMaxDepth._client;
                            closure = _nClientMaxDepth._closure;
                        }
                        catch (NullPointerException e)
                        {}
                        finally
                        {
                            _mutex.unlock();
                        }
                        if (client != null)
                        {
                            client.notify(this, closure);
                        }
                        return;
                    }
                }
            }

            // With no high threshold this path returns here, so the low threshold is not evaluated
            // when a max depth is set.
            if (_highThreshold == 0) {
                if (_lowThreshold == 0) {
                    _mutex.unlock();
                    return;
                }
                else {
                    _mutex.unlock();
                    return;
                }
            }

            // Same one-shot high logic as the path without a max depth.
            if (_currentQueueSize >= _highThreshold) {
                if (_highThresholdReached) {
                    //prevents tripping sequential
                } else {
                    _highThresholdReached = true;
                    if (_nClientHighThreshold != null) {
                        DispatchableNotificationClient client = null;
                        Object closure = null;
                        try {
                            client = _nClientHighThreshold._client;
                            closure = _nClientHighThreshold._closure;
                        } catch (NullPointerException e) {
                        } finally {
                            _mutex.unlock();
                        }
                        if (client != null) {
                            client.notify(this, closure);
                        }
                        return;
                    }
                }
            }

            if (_lowThreshold == 0) {
                _mutex.unlock();
                return;
            }

            if ((!_batching && _currentQueueSize == _lowThreshold)
                    || (_batching && _currentQueueSize <= _lowThreshold)
                    ) {

                // Unlike the path without a max depth, this branch does not return; it falls
                // through to the single unlock below.
                if (_highThresholdReached) {
                    //prepare for next high low cycle, but callback at dispatch
                    _highThresholdReached = false;
                    _lowThresholdReached = true;
                    _doLowThresholdNotifyOnDispatch = true;

                } else //low prev not reached
                {
                    if (!_lowThresholdReached) {
                        _lowThresholdReached = true;
                    }
                }

            }
        }

        _mutex.unlock();
        return;

    }

    /**
     * Empties the queue and the recent message list and clears every crossing flag, so queuing
     * resumes after max depth and the next high crossing notifies again. Thresholds, max depth and
     * registered clients are kept.
     */
    public void resetEventQueue() {
        _queue.clear();
        _recentMessageList.clear();

        _currentQueueSize = 0;

        _maxDepthReached = false;
        _lowThresholdReached = false;
        _doLowThresholdNotifyOnDispatch = false;
        _highThresholdReached = false;
    }

    /**
     * Pairs a registered client with its closure; it is this holder, not the raw client, that goes
     * to the batching queue.
     */
    class NotificationClientStats
    {
        Object _closure;
        DispatchableNotificationClient _client;

        NotificationClientStats(DispatchableNotificationClient client, Object closure)
        {
            _client = client;
            _closure = closure;
        }

        /**
         * Compare two objects, either references to the same object, or
         * NotificationClient objects.
         */
        public boolean equals(Object o)
        {
            // Only the client reference counts and closures are ignored, so holders for the same
            // client with different closures are equal.
            if (this == o)
                return true;
            else if (o instanceof DispatchableNotificationClient)
                return _client == (DispatchableNotificationClient) o;
            else if (o instanceof NotificationClientStats)
                return _client == ((NotificationClientStats)o)._client;
            else
                return false;
        }
    }

}
