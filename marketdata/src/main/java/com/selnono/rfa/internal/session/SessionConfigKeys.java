/*
 * Gathers the session's configuration keys as static constants; nothing here reads a value. Each
 * field pairs a configuration name with a default. Many integer keys also take two further
 * integers that set a lower and upper limit. The string passed to each constructor, not the field
 * name, is the name the key is known by.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

public class SessionConfigKeys {
  /**
   * The default of -1 is also the lowest value allowed, so a key left unset sits at the bottom of
   * its 10000-wide range.
   */
  public static final IntegerConfigKey threadPriority = new IntegerConfigKey("threadPriority", -1, -1, 10000);
  /**
   * Uses the no-default string key type, so unlike serviceGroupList below it carries no fallback
   * value at all.
   */
  public static final StringConfigKeyNoDefault connectionList = new StringConfigKeyNoDefault("connectionList");
  /**
   * Defaults to null, so code reading this key must cope with an absent list.
   */
  public static final StringConfigKey serviceGroupList = new StringConfigKey("serviceGroupList", null);
  public static final BooleanConfigKey shareConnections = new BooleanConfigKey("shareConnections", false);
  public static final IntegerConfigKey mainLoopTrace = new IntegerConfigKey("mainLoopTrace", 0);
  public static final BooleanConfigKey traceQos = new BooleanConfigKey("traceQos", false);
  public static final BooleanConfigKey traceSG = new BooleanConfigKey("traceSG", false);
  public static final BooleanConfigKey traceCachedNames = new BooleanConfigKey("traceCachedNames", false);
  public static final BooleanConfigKey traceItemMessages = new BooleanConfigKey("traceItemMessages", false);
  public static final IntegerConfigKey traceMessageRate = new IntegerConfigKey("traceMessageRate", 0);
  /**
   * With a floor of 1000 and a default of 10000, values below 1000 fall outside the range, while
   * anything up to Integer.MAX_VALUE is accepted.
   */
  public static final IntegerConfigKey connectionTimeout = new IntegerConfigKey("connectionTimeout",
                                                                     10000, 1000, Integer.MAX_VALUE);
  public static final BooleanConfigKey renameRecall = new BooleanConfigKey("renameRecall", true);
  public static final IntegerConfigKey recoveryRetryInterval 
                                                        = new IntegerConfigKey("recoveryRetryInterval", 15000, 1000, Integer.MAX_VALUE);
  /**
   * Same pattern as threadPriority: the default -1 equals the minimum, as it does for
   * dacsRetryRate and dacsUsageSize below.
   */
  public static final IntegerConfigKey recoveryRetryLimit = new IntegerConfigKey("recoveryRetryLimit", -1, -1, Integer.MAX_VALUE);
  public static final StringConfigKey dacsDaemon = new StringConfigKey("dacsDaemon", "dacs_lib");
  public static final IntegerConfigKey dacsRetryRate = new IntegerConfigKey("dacsRetryRate",
                                                   -1, -1, Integer.MAX_VALUE);
  public static final StringConfigKey dacsUsagePath = new StringConfigKey("dacsUsagePath", null);
  /**
   * The upper limit 2*1024*1024 works out to 2097152.
   */
  public static final IntegerConfigKey dacsUsageSize = new IntegerConfigKey("dacsUsageSize",
                                            -1, -1, 2*1024*1024);
  public static final StringConfigKey dacsDaemonPath = new StringConfigKey("dacsDaemonPath", null);
  /**
   * The range 0 to 65535 is exactly what an unsigned 16-bit value can hold, and 0 is the default.
   */
  public static final IntegerConfigKey dacsDaemonTimeout = new IntegerConfigKey("dacsDaemonTimeout",
        0, 0, 65535);

  public static final BooleanConfigKey groupStatusFanoutEnabled = new BooleanConfigKey("groupStatusFanoutEnabled", true);

  public static final BooleanConfigKey staleDiscovery = new BooleanConfigKey("staleDiscovery", false);

  /**
   * The default 2 * 8192 is 16384, and any value down to 2 is allowed.
   */
  public static final IntegerConfigKey initialWatchlistSize = new IntegerConfigKey("initialWatchlistSize",
                                                                    2 * 8192, 2, Integer.MAX_VALUE);

  public static final BooleanConfigKey dacsForceUserNameLowerCase 
                                           = new BooleanConfigKey("dacsForceUserNameLowerCase", false);
  
  /**
   * The configuration name "OMMAllowMultiVersion" differs from the field name, so a setting must
   * use that string to reach this key.
   */
  public static final StringConfigKey allowMultipleVersion = new StringConfigKey("OMMAllowMultiVersion", 
                                                                        RfaConstants.ALLOW_MULTIPLE_CONN_VERSION); 
  /**
   * Takes only a name and a default, with no limits given, like minorVersion and startupPoolSize.
   */
  public static final IntegerConfigKey majorVersion = new IntegerConfigKey("majorVersion", 
                                                                      RfaConstants.DEFAULT_MAJOR_VERSION);
  public static final IntegerConfigKey minorVersion = new IntegerConfigKey("minorVersion", 
                                                                      RfaConstants.DEFAULT_MINOR_VERSION);
  
  public static final BooleanConfigKey disableLoadBalancing = new BooleanConfigKey("disableLoadBalancing", true);
  
  /**
   * The default 0x1400 is 5120 in decimal.
   */
  public static final IntegerConfigKey startupPoolSize = new IntegerConfigKey("startupPoolSize", 0x1400);
}
