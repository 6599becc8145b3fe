/*
 * Names the two string keys read for each standby list, serverList and startingActiveServer, both
 * defaulting to null.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.config.StringConfigKey;

public class StandbyListConfigKeys
{
    public static final StringConfigKey serverList =
        new StringConfigKey("serverList", null);
    public static final StringConfigKey startingActiveServer =
        new StringConfigKey("startingActiveServer", null);

}
