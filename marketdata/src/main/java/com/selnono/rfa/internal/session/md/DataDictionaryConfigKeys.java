/*
 * Configuration keys, with defaults and bounds, that DictLoader reads under the data dictionaries
 * path to control automatic download and retry of failed downloads.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;

/** @exclude */
class DataDictionaryConfigKeys 
{
    protected static final BooleanConfigKey autoDictionaryDownload = 
        new BooleanConfigKey("autoDictionaryDownload", true);    

    protected static final IntegerConfigKey recoveryRetryInterval = 
        new IntegerConfigKey("recoveryRetryInterval", 15000, 1000, Integer.MAX_VALUE, true);

    protected static final IntegerConfigKey recoveryRetryLimit = 
        new IntegerConfigKey("recoveryRetryLimit", -1, -1, Integer.MAX_VALUE, true);
}
