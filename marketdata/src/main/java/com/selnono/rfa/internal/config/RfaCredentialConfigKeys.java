/*
 * Exposes, as static strings, the variable names of the tunneling HTTP proxy credential keys
 * defined on RSSLConnectionConfigKeys, so callers can refer to those settings by name.
 */
package com.selnono.rfa.internal.config;

import com.selnono.rfa.internal.connection.rssl.RSSLConnectionConfigKeys;

public class RfaCredentialConfigKeys
{
  public static String tunnelingHTTPproxyUsername = RSSLConnectionConfigKeys.tunnelingHTTPproxyUsername
      .varName();

  public static String tunnelingHTTPproxyPasswd = RSSLConnectionConfigKeys.tunnelingHTTPproxyPasswd
      .varName();

  public static String tunnelingHTTPproxyDomain = RSSLConnectionConfigKeys.tunnelingHTTPproxyDomain
      .varName();

  public static String tunnelingHTTPproxyLocalHostname = RSSLConnectionConfigKeys.tunnelingHTTPproxyLocalHostname
      .varName();

  public static String tunnelingHTTPproxyKRB5configFile = RSSLConnectionConfigKeys.tunnelingHTTPproxyKRB5configFile
      .varName();
  
  /**
   * Holds only static fields, so the private constructor keeps it from being instantiated.
   */
  private RfaCredentialConfigKeys()
  {
  }

}
