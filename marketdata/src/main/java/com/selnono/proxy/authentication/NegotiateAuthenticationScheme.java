/*
 * Exchanges GSS-API tokens with the proxy, one per 407 response, for whichever of the two scheme
 * names the scheme was created with. The first bare challenge logs in, creates the security
 * context and returns its opening token. Each later challenge carrying a token is decoded and fed
 * to that same context, and a second bare challenge counts as a refusal. initSecContext runs under
 * the Subject from login(), so the login must come first, and any failure sets _stopped so that
 * ProxyAuthenticatorImpl can fall back to another scheme.
 */
package com.selnono.proxy.authentication;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The Negotiate (SPNEGO) and Kerberos schemes, through the JDK's GSS-API. The user logs in to
 * Kerberos with the username and password (or, without a username, from the ticket cache), using
 * the krb5 configuration file of the credentials when one is given, and the tokens of a security
 * context for the proxy's HTTP service are exchanged until the proxy accepts.
 */
class NegotiateAuthenticationScheme implements IAuthenticationScheme
{
   static final String NEGOTIATE = "Negotiate";
   static final String KERBEROS = "Kerberos";

   private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
   private static final String KERBEROS_OID = "1.2.840.113554.1.2.2";

   private final IProxyAuthenticator _proxyAuthenticator;
   /**
    * Either NEGOTIATE or KERBEROS, spelled as the proxy spelled it; it picks the mechanism OID and
    * appears in the header and in the error messages.
    */
   private final String _name;
   /**
    * Holds the Kerberos credentials from login(); initSecContext runs as this subject.
    */
   private Subject _subject;
   /**
    * Created by the first bare challenge and kept for the rest of the exchange, so a non-null
    * value means a token was already sent.
    */
   private GSSContext _context;
   private boolean _stopped = false;

   NegotiateAuthenticationScheme(IProxyAuthenticator proxyAuthenticator, String name)
   {
      _proxyAuthenticator = proxyAuthenticator;
      _name = name;
   }

   @Override
   public IProxyAuthenticator getProxyAuthenicator()
   {
      return _proxyAuthenticator;
   }

   @Override
   public void validateCredentials() throws ProxyAuthenticationException
   {
      ICredentials credentials = _proxyAuthenticator.getCredentials();
      // A password is needed only together with a username; without a username, login() uses the
      // ticket cache.
      if (credentials.isSet("username") && !credentials.isSet("password"))
      {
         throw new ProxyAuthenticationException("The " + _name + " proxy authentication needs a password with the username");
      }
      // The proxy host names the service principal HTTP@host.
      if (_proxyAuthenticator.getProxyHost() == null)
      {
         throw new ProxyAuthenticationException("The " + _name + " proxy authentication needs the proxy host");
      }
   }

   /**
    * @param scheme the challenge: the scheme name alone starts the exchange, the name with a token
    *               carries the proxy's next token.
    */
   @Override
   public String processResponse(int response, String scheme) throws ProxyAuthenticationException
   {
      // Strips the scheme name in whatever case the proxy used it, so "negotiate abc" leaves abc.
      String token = scheme.substring(ProxyAuthenticatorImpl.schemeName(scheme).length()).trim();
      try
      {
         final byte[] input;
         if (token.isEmpty())
         {
            if (_context != null)
            {
               // the proxy refused the token already sent
               throw new ProxyAuthenticationException("The proxy refused the " + _name + " credentials");
            }
            login();
            // The target is the host-based service HTTP@proxy host, and mutual authentication asks
            // the proxy to authenticate itself as well.
            _context = GSSManager.getInstance().createContext(
               GSSManager.getInstance().createName("HTTP@" + _proxyAuthenticator.getProxyHost(), GSSName.NT_HOSTBASED_SERVICE),
               new Oid(_name.equalsIgnoreCase(NEGOTIATE) ? SPNEGO_OID : KERBEROS_OID), null, GSSContext.DEFAULT_LIFETIME);
            _context.requestMutualAuth(true);
            // An empty input token makes the first initSecContext call produce the opening token.
            input = new byte[0];
         }
         else
         {
            if (_context == null)
               throw new ProxyAuthenticationException("The proxy sent a " + _name + " token before the exchange started");
            input = Base64.getDecoder().decode(token);
         }

         // Running as the login subject lets the GSS mechanism find the Kerberos credentials that
         // login() obtained.
         byte[] output = Subject.doAs(_subject, new PrivilegedExceptionAction<byte[]>()
         {
            @Override
            public byte[] run() throws GSSException
            {
               return _context.initSecContext(input, 0, input.length);
            }
         });
         // No output token means there is nothing to send, and null is returned as the
         // authorization.
         if (output == null || output.length == 0)
            return null;
         return "Proxy-Authorization: " + _name + " " + Base64.getEncoder().encodeToString(output) + "\r\n";
      }
      catch (ProxyAuthenticationException e)
      {
         // Caught first so that refusals keep their own message; both catches set _stopped, so
         // ProxyAuthenticatorImpl falls back to another scheme.
         _stopped = true;
         throw e;
      }
      catch (Exception e)
      {
         // Covers login, GSS and base64 decoding failures, wrapped with the scheme name.
         _stopped = true;
         throw new ProxyAuthenticationException(_name + " proxy authentication failed: " + e.getMessage(), e);
      }
   }

   @Override
   public boolean stopScheme()
   {
      return _stopped;
   }

   @Override
   public String name()
   {
      return _name;
   }

   /**
    * Logs in to Kerberos with the credentials.
    */
   private void login() throws LoginException
   {
      final ICredentials credentials = _proxyAuthenticator.getCredentials();
      if (credentials.isSet("krb5.ini"))
      {
         // Sets the JVM-wide krb5 configuration path before the login module reads it.
         System.setProperty("java.security.krb5.conf", credentials.get("krb5.ini"));
      }

      final boolean withPassword = credentials.isSet("username");
      Configuration configuration = new Configuration()
      {
         @Override
         public AppConfigurationEntry[] getAppConfigurationEntry(String name)
         {
            Map<String, String> options = new HashMap<String, String>();
            // Without a username the module takes the ticket cache and must not prompt; with one,
            // it asks the callback handler below for the name and password.
            if (!withPassword)
            {
               options.put("useTicketCache", "true");
               options.put("doNotPrompt", "true");
            }
            return new AppConfigurationEntry[] {
               new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                         AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
         }
      };

      // Any callback other than a name or password callback fails the login.
      LoginContext loginContext = new LoginContext("ProxyAuthentication", new Subject(), callbacks ->
      {
         for (Callback callback : callbacks)
         {
            if (callback instanceof NameCallback)
               ((NameCallback)callback).setName(credentials.get("username"));
            else if (callback instanceof PasswordCallback)
               ((PasswordCallback)callback).setPassword(credentials.get("password").toCharArray());
            else
               throw new UnsupportedCallbackException(callback);
         }
      }, configuration);
      loginContext.login();
      _subject = loginContext.getSubject();
   }
}
