package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;

/**
 * Keys read per service under _System/Services/<service> (timeliness and rate under its QoS
 * node) and, for datadictType, per dictionary under _System/DataDictionaries/<dictionary>.
 * A key that is not set reads as null, serviceId as 0.
 */
public class ServiceConfigKeys
{
    public static final StringConfigKey    feedName             = new StringConfigKey ( "feedName", null );
    public static final IntegerConfigKey   serviceId            = new IntegerConfigKey ( "serviceId", 0 );
    public static final StringConfigKey    dataDictList         = new StringConfigKey ( "dataDictList", null );
    public static final StringConfigKey    infrastructureType   = new StringConfigKey ( "infrastructureType", null );
    public static final StringConfigKey    dataFormat           = new StringConfigKey ( "dataFormat", null );
    public static final StringConfigKey    newsRic              = new StringConfigKey ( "newsRic", null );
    public static final StringConfigKey    timeliness           = new StringConfigKey ( "timeliness", null );
    public static final StringConfigKey    rate                 = new StringConfigKey ( "rate", null );
    public static final StringConfigKey    datadictType         = new StringConfigKey ( "datadictType", null );
}
