package com.selnono.rfa.internal.session;

import com.selnono.rfa.internal.config.StringConfigKey;

/**
 * Configuration keys of a service group (_System/ServiceGroups/<group>).
 */
public class ServiceGroupConfigKeys {
  /**
   * Comma-separated names of the services in the group; no default.
   */
  public static final StringConfigKey serviceList = new StringConfigKey("serviceList", null);
}
