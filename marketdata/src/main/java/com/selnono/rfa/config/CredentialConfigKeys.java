package com.selnono.rfa.config;

import com.selnono.rfa.internal.config.RfaCredentialConfigKeys;

/**
 * Configuration Keys for HTTP Proxy Authentication (for RSSL PROV and RSSL NIPROV connection types only).
 * 
 * <pre>
 * Usage of Http Proxy Credential fields : 
 * Most Http Proxy servers only need the "tunnelingHTTPproxyUsername" and "tunnelingHTTPproxyPasswd" fields to be set. 
 * If the use of other Http Proxy Credential fields become necessary (often only used along with these two settings), 
 * only the "tunnelingHTTPproxyDomain" setting should be used for NTLM Http Proxy servers, and only 
 * "tunnelingHTTPproxyKRB5configFile" setting should be used for Kerberos Http Proxy servers.
 *  
 * The "tunnelingHTTPproxyLocalHostname" is an optional field and can be used by itself or along with other 
 * Http Proxy Credential fields.
 * </pre>
 * <p>The settings can be passed to {@link Context#initialize(ConfigDb)}
 * by {@link ConfigDb#addVariable(String, String)}.</p>
 * <p>Example: </p>
 * <pre>
 * public static void main(String[] args)
 * {
 *     ConfigDb rfaConfigDb = new ConfigDb();
 *     rfaConfigDb.addVariable("RFA.Rssl.tunnelingHTTPproxyUsername", "User101");
 *     rfaConfigDb.addVariable("RFA.Rssl.tunnelingHTTPproxyPasswd", "user101_password_sample");
 *     Context.initialize(rfaConfigDb);
 *     ...
 * }
 * </pre>
 */
public abstract class CredentialConfigKeys
{
    /**
     * Username for NTLM Http Proxy.
     */
    public static String tunnelingHTTPproxyUsername = RfaCredentialConfigKeys.tunnelingHTTPproxyUsername;

    /**
     * Password for NTLM and Kerberos Http Proxies.
     */
    public static String tunnelingHTTPproxyPasswd = RfaCredentialConfigKeys.tunnelingHTTPproxyPasswd;

    /**
     * Domain to be used when using NTLM authentication protocol.
     * 
     * <pre>
     * This should only be used if the Http Proxies in the specified namespace use the NTLM authentication protocol.
     * </pre>
     */
    public static String tunnelingHTTPproxyDomain = RfaCredentialConfigKeys.tunnelingHTTPproxyDomain;

    /**
     * Http Proxy local hostname to be used by the client. Intended for usage with NTLM or Kerberos Http Proxies.
     * 
     * <pre>
     * This is an optional field that may be used by itself or in conjunction with the other credential fields.
     * </pre>
     */
    public static String tunnelingHTTPproxyLocalHostname = RfaCredentialConfigKeys.tunnelingHTTPproxyLocalHostname;

    /**
     * Location of the krb5.conf file to be used when using Kerberos authentication protocol.
     */
    public static String tunnelingHTTPproxyKRB5configFile = RfaCredentialConfigKeys.tunnelingHTTPproxyKRB5configFile;
}
