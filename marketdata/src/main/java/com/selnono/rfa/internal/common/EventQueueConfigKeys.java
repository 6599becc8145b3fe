/*
 * Declares the event queue configuration keys with their names and defaults: batching off, a batch
 * size of 100 and a flush timer interval of 50, both bounded to 1 through Integer.MAX_VALUE, a
 * recent message retention count of 0, and a mutex named WaitNotifyMutex.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;

/**
 * @exclude
 */
class EventQueueConfigKeys {
    
    protected static final BooleanConfigKey batchingEnabled = new BooleanConfigKey("batchingEnabled", 
                                                                                   false);
    protected static final IntegerConfigKey batchSize = new IntegerConfigKey("batchSize", 
                                                                             100, 
                                                                             1, Integer.MAX_VALUE,
                                                                             true);
    protected static final IntegerConfigKey flushTimerInterval = new IntegerConfigKey("flushTimerInterval", 
                                                                                       50, 
                                                                                       1, Integer.MAX_VALUE,
                                                                                       true);
    	
    /**
     * Declared without the bounds that batchSize and flushTimerInterval carry.
     */
    protected static final IntegerConfigKey recentMessageRetentionCount = new IntegerConfigKey("recentMessageRetentionCount", 0);
    protected static final StringConfigKey mutex = new StringConfigKey("mutex", "WaitNotifyMutex");
}
